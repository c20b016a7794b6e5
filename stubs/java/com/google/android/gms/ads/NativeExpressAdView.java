// Stand-in for the AdMob native express ad view: loading shows a plain labelled box.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class NativeExpressAdView extends TextView {
	private AdSize adSize;
	private String adUnitId;

	public NativeExpressAdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * Only the size and unit id are shown as text; the real view fetches and renders an ad
	 * asynchronously.
	 */
	public void loadAd(AdRequest request) {
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 243, 224));
		setTextColor(Color.BLACK);
		setText("AdMob ad " + adSize + "\n" + adUnitId);
	}
}
