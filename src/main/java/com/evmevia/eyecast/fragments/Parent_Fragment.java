package com.evmevia.eyecast.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmevia.eyecast.R;

/**
 * A tab. Its screens go into container_framelayout through the child fragment manager, which keeps
 * the tab's own back stack.
 */
public class Parent_Fragment extends Fragment {

	/** The tab's first screen; null when the tab shows its own view. */
	protected Fragment getRootFragment() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_parent, container, false);
		FragmentManager fm = getChildFragmentManager();
		Fragment root = getRootFragment();
		if (root != null && fm.findFragmentById(R.id.container_framelayout) == null) {
			fm.beginTransaction().add(R.id.container_framelayout, root).commit();
		}
		return rootView;
	}

	/** Pops this tab's back stack; false when it was already at its first screen. */
	public boolean popFragment() {
		FragmentManager fm = getChildFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}
		return false;
	}
}
