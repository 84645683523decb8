/*
 * Shows an alert built from a title and a message, both empty until set; set them before showing,
 * since they are read only when the dialog is created.
 */
package com.evmevia.eyecast.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A title, a message and an OK that closes it.
 */
public class Default_Dialog extends DialogFragment {
	String mTitle = "";
	String mMessage = "";

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(mTitle).setMessage(mMessage)
				.setPositiveButton("OK", null).create();
	}
}
