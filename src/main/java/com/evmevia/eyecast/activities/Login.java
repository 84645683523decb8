/*
 * Collects a user id and password, prefilled from the stored pair, and sends them to the server on
 * a background task behind a non-cancelable progress dialog. Only a success stores the pair,
 * starts CmdConnectService and replaces this screen with TabHostActivity. Any other result leaves
 * the form up with a toast naming the cause. A disconnect intent adds an alert with the passed
 * title and message over the form.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evmevia.eyecast.AppConstants;
import com.evmevia.eyecast.CmdConnectService;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;

/**
 * Logs the user in. On success the streaming service starts and the tabs open. Started after a
 * disconnect ("isdis"), it first shows the disconnect title and message.
 */
public class Login extends Activity {
	EditText et_user_id, et_password;
	LocalPref pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		pref = new LocalPref(getApplicationContext());
		et_user_id = (EditText) findViewById(R.id.et_user_id);
		et_password = (EditText) findViewById(R.id.et_password);
		et_user_id.setText(pref.getUserLogginId());
		et_password.setText(pref.getUserPassword());

		Button btn_settings = (Button) findViewById(R.id.btn_settings);
		btn_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, SettingsActivity.class));
			}
		});

		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user_id = et_user_id.getText().toString();
				String password = et_password.getText().toString();
				// An empty field stops the request before any network work; a field holding only
				// spaces still counts as filled.
				if (user_id.isEmpty() || password.isEmpty()) {
					Toast.makeText(getApplicationContext(), "Please enter user id and password", Toast.LENGTH_SHORT).show();
				} else {
					new LoginTask(user_id, password).execute();
				}
			}
		});

		// Checked after the listeners are set, so the form works once the alert is dismissed;
		// without the extra, the flag defaults to false.
		if (getIntent().getBooleanExtra(AppConstants.INTENT_KEY_IS_DISCONNECTED, false)) {
			new AlertDialog.Builder(this)
					.setTitle(getIntent().getStringExtra(AppConstants.INTENT_KEY_SESSION_DISCONNECTED_TITLE))
					.setMessage(getIntent().getStringExtra(AppConstants.INTENT_KEY_SESSION_DISCONNECTED_MESSAGE))
					.setPositiveButton("OK", null).show();
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, Integer> {
		String mUserId, mPassword;
		ProgressDialog progress;

		LoginTask(String user_id, String password) {
			mUserId = user_id;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(Login.this);
			progress.setMessage(getResources().getString(R.string.Please_Wait));
			progress.setIndeterminate(true);
			// Not cancelable, so the user cannot send a second login while this one runs.
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return new ServerUtil(getApplicationContext()).login(mUserId, mPassword);
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.cancel();
			String message;
			switch (result) {
			// Credentials are saved only here, so the next Login prefills the last pair that
			// worked rather than the last one typed.
			case AppConstants.LogginSucces:
				pref.saveUserLogginId(mUserId);
				pref.saveUserPassword(mPassword);
				startService(new Intent(getApplicationContext(), CmdConnectService.class));
				startActivity(new Intent(Login.this, TabHostActivity.class));
				// finish removes the login screen, so going back from the tabs does not return to
				// it.
				finish();
				return;
			case AppConstants.LOGIN_FAILED:
				message = "Invalid user id or password";
				break;
			case AppConstants.NoNetwork:
				message = "Server not reachable, please check the settings";
				break;
			case AppConstants.LoggedInElsewhere:
				message = "Login refused by the server";
				break;
			// Any code other than the three named failures falls here.
			default:
				message = "Login failed";
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}
}
