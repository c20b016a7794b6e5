/*
 * Shows a paged walkthrough: four full-size image pages inside a scroll view, with one tip view
 * shown per page. onCreateView inflates the layout and defers building the pages to a one-shot
 * global layout listener, because each page takes the scroll view's measured width and height. The
 * scroll view reports the current page back through onPageChanged, which shows the matching tip
 * view and hides the other three.
 */
package com.alsavel.videodownload.download;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alsavel.videodownload.R;
import com.alsavel.videodownload.config.Constants;
import com.alsavel.videodownload.views.MyScrollView;

public class GuideFragment extends BaseFragment implements MyScrollView.PageChangeListener {
	/**
	 * One tip view per page; onPageChanged leaves exactly one of them visible for pages 0 to 3.
	 */
	private View tipView1, tipView2, tipView3, tipView4;
	private MyScrollView scrollView;
	private LinearLayout scrollContainer;
	/**
	 * Both are zero until onGlobalLayout copies the scroll view's size, so createPage must not run
	 * before that.
	 */
	private int pageWidth, pageHeight;

	/**
	 * Array order is page order: index i becomes page i and is paired with tip view i+1 in
	 * onPageChanged.
	 */
	private int[] pageImages = new int[] { R.drawable.page1, R.drawable.page2, R.drawable.page3, R.drawable.page4 };

	/**
	 * Builds a container exactly one page in size holding the image, inset by padding; for a
	 * 1080x1920 page the image gets 1070x1910 layout params plus 10 px padding on each side.
	 */
	private View createPage(int imageResId) {
		final RelativeLayout rl = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlPara = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
		rl.setLayoutParams(rlPara);

		ImageView guide = new ImageView(getActivity());
		int marginImg = 10;
		guide.setPadding(marginImg, marginImg, marginImg, marginImg);
		rlPara = new RelativeLayout.LayoutParams(pageWidth - marginImg, pageHeight - marginImg);
		guide.setImageResource(imageResId);
		rl.addView(guide, rlPara);

		return rl;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_guide_old, null);
		scrollView = (MyScrollView) v.findViewById(R.id.guide_scrollview);
		scrollContainer = (LinearLayout) v.findViewById(R.id.guide_scroll_container);
		tipView1 = v.findViewById(R.id.guide_tv_1);
		tipView2 = v.findViewById(R.id.guide_tv_2);
		tipView3 = v.findViewById(R.id.guide_tv_3);
		tipView4 = v.findViewById(R.id.guide_tv_4);

		// Registering this fragment as listener is what lets scrolling drive the tip views in
		// onPageChanged.
		scrollView.setOnPageChangeListener(this);

		// Pages are sized to the scroll view, so they are added once it has been laid out
		ViewTreeObserver vto = scrollView.getViewTreeObserver();
		// If the observer is no longer alive no listener is added, so no pages are ever built.
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onGlobalLayout() {
					// The listener is removed first so pages are built only once; otherwise every
					// later layout pass, including the one caused by adding pages, would append
					// four more pages. When the flag is set the newer removal method is used,
					// otherwise the deprecated one.
					if(Constants.hasJellyBean){
						scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else{
						scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);	
					}

					pageWidth = scrollView.getWidth();
					pageHeight = scrollView.getHeight();
					// The scroll view receives the same size that createPage uses for every page.
					scrollView.setPageSize(pageWidth, pageHeight);

					for (int i = 0; i < pageImages.length; i++) {
						scrollContainer.addView(createPage(pageImages[i]));
					}
				}
			});
		}
		return v;
	}

	@Override
	public void onPageChanged(int currentPage) {
		// Values outside 0 to 3 fall to default and leave all tip views as they were.
		switch (currentPage) {
		case 0:
			tipView1.setVisibility(View.VISIBLE);
			tipView2.setVisibility(View.INVISIBLE);
			tipView3.setVisibility(View.INVISIBLE);
			tipView4.setVisibility(View.INVISIBLE);
			break;
		case 1:
			tipView2.setVisibility(View.VISIBLE);
			tipView1.setVisibility(View.INVISIBLE);
			tipView3.setVisibility(View.INVISIBLE);
			tipView4.setVisibility(View.INVISIBLE);
			break;
		case 2:
			tipView3.setVisibility(View.VISIBLE);
			tipView2.setVisibility(View.INVISIBLE);
			tipView1.setVisibility(View.INVISIBLE);
			tipView4.setVisibility(View.INVISIBLE);
			break;
		case 3:
			tipView4.setVisibility(View.VISIBLE);
			tipView2.setVisibility(View.INVISIBLE);
			tipView3.setVisibility(View.INVISIBLE);
			tipView1.setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}

	}

}
