package com.alsavel.videodownload.adapter;

import android.support.v4.app.k;
import android.support.v4.app.p;
import android.support.v4.app.s;

import java.util.List;

public class FragmentAdapter extends s {

	private List<k> fragments;
	
	public FragmentAdapter(p fm, List<k> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public k a(int position) {
		return fragments.get(position);
	}

	@Override
	public int b() {
		return fragments.size();
	}

}
