/*
 * A TextView that loads an asset font in all three constructors, so views made from XML or in code
 * look the same.
 */
package com.alsavel.videodownload.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TitleTextView extends TextView {
	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}
	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}
	public TitleTextView(Context context) {
		super(context);
		applyFont();
	}
	private void applyFont(){
		String fileLocation = "fonts/Billabong.ttf";
		// Each new view loads the asset again, because nothing caches the Typeface.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fileLocation);
		setTypeface(tf);
	}
}
