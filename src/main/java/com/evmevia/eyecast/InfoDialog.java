package com.evmevia.eyecast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message and an OK that closes it.
 */
public class InfoDialog extends AlertDialog {

	public InfoDialog(Activity activity) {
		super(activity);
		setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
	}

	public void setInfoMessage(String message) {
		setMessage(message);
	}
}
