// Stand-in for the Facebook Audience Network native ad (an ad service that is not rebuilt here).
// Asked to load, it reports a load to its listener at once; its texts and icon are plain.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class l implements a_2 {
	public enum b { e }

	private final String placementId;
	private d listener;

	public l(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void a(d listener) {
		this.listener = listener;
	}

	/** Loads the ad: the stand-in has it at once and tells its listener. */
	public void a(b cacheFlag) {
		if (listener != null) {
			listener.a(this);
		}
	}

	/** Registers the view that shows this ad. */
	public void a(View view) {
	}

	/** The ad's icon. */
	public Drawable c() {
		return new ColorDrawable(Color.rgb(66, 103, 178));
	}

	/** The ad's cover image. */
	public Drawable d() {
		return new ColorDrawable(Color.rgb(200, 200, 200));
	}

	public String e() {
		return "Sample ad";
	}

	public String f() {
		return "Placement " + placementId;
	}

	public String g() {
		return "Install";
	}

	public String h() {
		return "Sponsored";
	}

	public static void a(Drawable image, ImageView view) {
		view.setImageDrawable(image);
	}
}
