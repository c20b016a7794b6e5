// Stand-in for the Facebook Audience Network "ad choices" label shown on a native ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdChoicesView extends TextView {
	/**
	 * The ad and the expandable flag are ignored here and a fixed label is shown; the real view
	 * shows the AdChoices icon linked to the ad.
	 */
	public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
		super(context);
		setText("AdChoices");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}
}
