/*
 * Shows the profile fields stored in preferences and offers two actions. Change password sends the
 * old and new values on a background task; on success it stores the new one and clears both
 * fields. Logout stops the heartbeat loop and opens the Login screen.
 */
package com.evmevia.eyecast.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.eyecast.EyeCastApplication;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.activities.Login;

/**
 * Shows the names and e-mail stored at login, changes the password and logs out.
 */
public class Tab_Profile extends Parent_Fragment {
	Context context;
	LocalPref local_pref;
	EditText et_old_password, et_new_password;

	/**
	 * Replaces the tab's own view entirely, so no child screen is placed in a container here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		// The application context outlives this fragment; it is used for toasts and preferences,
		// including from the task's callback.
		context = getActivity().getApplicationContext();
		local_pref = new LocalPref(context);
		((TextView) rootView.findViewById(R.id.tv_first_name)).setText(local_pref.getFirstName());
		((TextView) rootView.findViewById(R.id.tv_last_name)).setText(local_pref.getLastName());
		((TextView) rootView.findViewById(R.id.tv_email)).setText(local_pref.getEmail());
		et_old_password = (EditText) rootView.findViewById(R.id.et_old_password);
		et_new_password = (EditText) rootView.findViewById(R.id.et_new_password);

		Button btn_change_password = (Button) rootView.findViewById(R.id.btn_change_password);
		btn_change_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String old_password = et_old_password.getText().toString();
				String new_password = et_new_password.getText().toString();
				// Both fields must be non-empty; the new password is not compared with the old
				// one.
				if (old_password.isEmpty() || new_password.isEmpty()) {
					Toast.makeText(context, "Please enter the old and the new password", Toast.LENGTH_SHORT).show();
				} else {
					new ChangePasswordTask(old_password, new_password).execute();
				}
			}
		});

		Button btn_logout = (Button) rootView.findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EyeCastApplication.stopHeartBeatLoop();
				// Login is started without the disconnect extra, so it shows no alert and prefills
				// the stored credentials.
				startActivity(new Intent(getActivity(), Login.class));
			}
		});
		return rootView;
	}

	private class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {
		String mOld, mNew;

		ChangePasswordTask(String old_password, String new_password) {
			mOld = old_password;
			mNew = new_password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return new ServerUtil(context).changePassword(mOld, mNew);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Storing the new password keeps the Login prefill in step with the server.
				local_pref.saveUserPassword(mNew);
				et_old_password.setText("");
				et_new_password.setText("");
				Toast.makeText(context, "Password changed", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "The password could not be changed", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
