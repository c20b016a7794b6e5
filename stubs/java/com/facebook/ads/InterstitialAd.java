// Stand-in for the Facebook Audience Network interstitial: loads at once, shows a plain dialog.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAd {
	private final Context context;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.context = context;
	}

	/**
	 * The ad is marked loaded at once, with no request and no listener call; the real one loads
	 * over the network and reports through its listener.
	 */
	public void loadAd() {
		loaded = true;
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		Dialog dialog = new Dialog(context);
		TextView text = new TextView(context);
		text.setText("Facebook interstitial ad");
		text.setPadding(48, 48, 48, 48);
		dialog.setContentView(text);
		dialog.show();
		return true;
	}
}
