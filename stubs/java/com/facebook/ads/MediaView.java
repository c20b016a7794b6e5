// Stand-in for the Facebook Audience Network media view: shows the native ad's cover image.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MediaView extends ImageView {
	public MediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows only this stub's fixed grey cover; the real view loads the ad's image or video.
	 */
	public void setNativeAd(NativeAd nativeAd) {
		setImageDrawable(nativeAd.getAdCoverImage());
	}
}
