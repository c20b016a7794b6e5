/*
 * Common fragment base whose refresh hook subclasses may override.
 */
package com.alsavel.videodownload.download;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void refresh() {
	}
}
