/*
 * A tab that opens on VideosListFragment as its first screen.
 */
package com.evmevia.eyecast.fragments;

import android.support.v4.app.Fragment;

public class Tab_Videos extends Parent_Fragment {
	@Override
	protected Fragment getRootFragment() {
		return new VideosListFragment();
	}
}
