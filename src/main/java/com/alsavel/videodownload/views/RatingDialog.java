/*
 * Asks for a star rating and saves the outcome as an int under "show rating" in the "rating"
 * preferences. A rating or a cancel saves 2 and "later" saves 1. A rating of 4 or more opens the
 * store's rating page, and a lower one shows a thank-you toast.
 */
package com.alsavel.videodownload.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavel.videodownload.R;
import com.alsavel.videodownload.network.AppUtils;

public class RatingDialog extends Dialog {
	private TextView laterView, cancelView;

	private RatingBar ratingBar;

	private SharedPreferences preferences;


	public RatingDialog(Context context) {
		super(context);
		// Loaded in the constructor so every handler set in onCreate can write to it.
		preferences = context.getSharedPreferences("rating", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_rating);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		laterView = (TextView) findViewById(R.id.late);
		cancelView = (TextView) findViewById(R.id.cancel);

		ratingBar = (RatingBar) findViewById(R.id.rating_bar);

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// With a threshold of 4, a rating of 3.5 gets the toast and 4.0 opens the store.
				if (rating >= 4) {
					AppUtils.openPlayStoreRating(getContext());
				} else {
					Toast.makeText(getContext(), "Thank you for your rating", Toast.LENGTH_LONG).show();
				}
				// commit writes the value synchronously before the dialog closes.
				preferences.edit().putInt("show rating", 2).commit();
				dismiss();
			}
		});
		setCanceledOnTouchOutside(false);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				preferences.edit().putInt("show rating", 2).commit();
			}
		});
		laterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// 1 is kept apart from 2 so that "later" can be told apart from a finished or
				// declined prompt.
				preferences.edit().putInt("show rating", 1).commit();
			}
		});
	}
}
