package com.alsavel.videodownload.download;

import android.support.v4.app.k;

public class BaseFragment extends k {

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void refresh() {
	}
}
