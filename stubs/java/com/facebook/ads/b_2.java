// Stand-in for the Facebook Audience Network "ad choices" label shown on a native ad.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class b_2 extends TextView {
	public b_2(Context context, l nativeAd, boolean expandable) {
		super(context);
		setText("AdChoices");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}
}
