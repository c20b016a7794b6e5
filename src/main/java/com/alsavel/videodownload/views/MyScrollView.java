package com.alsavel.videodownload.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	private int pageWidth;
	private int pageHeight;
	private long touchDownTime;
	private int touchDownY;
	private int scrollStartY;
	private PageChangeListener pageChangeListener;
	public interface PageChangeListener{
		public void onPageChanged(int newPage);
	}
	public MyScrollView(Context context) {
		super(context);
	}
	public MyScrollView(Context context, AttributeSet attrs){
		super(context,attrs);
	}
	public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
	}
	/**
	 * Top edge of page pageno goes to the top of the view, e.g. page 2 with pageHeight 800 scrolls
	 * to y 1600. pageno is not clamped, and the listener gets it even if the scroll stops short.
	 */
	public void scrollToPage(int pageno){
		smoothScrollTo(0, pageno * pageHeight);
		if(pageChangeListener != null)
			pageChangeListener.onPageChanged(pageno);
	}
	/**
	 * Sets the width and the height of pages
	 * @param width width of the page in this view
	 * @param height height of the page in this view
	 */
	public void setPageSize(int width, int height){
		pageWidth = width;
		pageHeight = height;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			touchDownTime = System.currentTimeMillis();
			touchDownY = (int)ev.getY();
			scrollStartY = getScrollY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Content follows the finger one to one: dragging up 30 px from a start of 800 scrolls
			// to 830. While the guide can still scroll that way, the parent pager keeps out.
			int targetScrollY = scrollStartY + (touchDownY - (int)ev.getY());
			getParent().requestDisallowInterceptTouchEvent(canScrollVertically(touchDownY - (int)ev.getY()));
			scrollTo(0, targetScrollY);
			break;
		case MotionEvent.ACTION_UP:
			// A touch under 400 ms changes page after 20 px of travel; slower drags need more than
			// half a page. setPageSize must give a nonzero height before the first lift, since the
			// page is scrollStartY divided by it.
			if(System.currentTimeMillis() - touchDownTime < 400){	
				if((int)(touchDownY - ev.getY()) > 20)
					scrollToPage((scrollStartY/pageHeight) + 1);
				else if((int)(touchDownY - ev.getY()) < -20)
					scrollToPage((scrollStartY/pageHeight) - 1);
				else
					scrollToPage((scrollStartY/pageHeight));
			}else{
				if ((int)(touchDownY - ev.getY()) > pageHeight/2)
					scrollToPage((scrollStartY/pageHeight) + 1);
				else if((int)(touchDownY - ev.getY()) < -pageHeight/2)
					scrollToPage((scrollStartY/pageHeight) - 1);
				else
					scrollToPage((scrollStartY/pageHeight));
			}
			break;
		}
		// super.onTouchEvent is never called, so ScrollView's own drag and fling handling never
		// runs.
		return true;
	}
	public void setOnPageChangeListener(PageChangeListener onPageChangeListener){
		this.pageChangeListener = onPageChangeListener;
	}
}
