// Stand-in for the Facebook Audience Network native ad (an ad service that is not rebuilt here).
// Asked to load, it reports a load to its listener at once; its texts and icon are plain.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
	public enum MediaCacheFlag { ALL }

	private final String placementId;
	private AdListener listener;

	public NativeAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Loads the ad: the stand-in has it at once and tells its listener. */
	public void loadAd(MediaCacheFlag cacheFlag) {
		// The listener is called inside loadAd, before it returns; the real ad calls back later,
		// after its network load.
		if (listener != null) {
			listener.onAdLoaded(this);
		}
	}

	/** Registers the view that shows this ad. */
	public void registerViewForInteraction(View view) {
	}

	public Drawable getAdIcon() {
		return new ColorDrawable(Color.rgb(66, 103, 178));
	}

	public Drawable getAdCoverImage() {
		return new ColorDrawable(Color.rgb(200, 200, 200));
	}

	public String getAdTitle() {
		return "Sample ad";
	}

	public String getAdBody() {
		return "Placement " + placementId;
	}

	public String getAdCallToAction() {
		return "Install";
	}

	public String getAdSocialContext() {
		return "Sponsored";
	}

	public static void downloadAndDisplayImage(Drawable image, ImageView view) {
		view.setImageDrawable(image);
	}
}
