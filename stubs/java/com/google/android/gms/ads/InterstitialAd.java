// Stand-in for the AdMob interstitial: loads at once, shows a plain dialog.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAd {
	private final Context context;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * The ad is marked loaded at once and the request and unit id are ignored; the real one
	 * fetches asynchronously and reports through its AdListener.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		Dialog dialog = new Dialog(context);
		TextView text = new TextView(context);
		text.setText("AdMob interstitial ad");
		text.setPadding(48, 48, 48, 48);
		dialog.setContentView(text);
		dialog.show();
	}
}
