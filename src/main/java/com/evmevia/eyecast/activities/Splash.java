/*
 * Shows the splash layout full screen, then after a delay opens Login and finishes itself. With
 * the "isdis" extra, the delay drops from 3000 to 100 ms and the session title, message and dialog
 * flag are read to pass on.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.evmevia.eyecast.R;

public class Splash extends Activity {
	SharedPreferences _prefs;
	protected int _splashTime = 3000;
	String error_title,error_message;
	boolean isDis,isShowTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.activity_splash);
		isDis = getIntent().getBooleanExtra("isdis",false);
		if(isDis)
		{
			_splashTime =100;
			error_title = getIntent().getStringExtra("session_TITLE");
			error_message = getIntent().getStringExtra("session_disconnect");
			isShowTitle = getIntent().getBooleanExtra("show_dialog_or_not",false);
		}

		this._prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// open the login screen after the splash delay
		Handler handler = new Handler();
		handler.postDelayed(new SplashHandler(), _splashTime);
	}

	class SplashHandler implements Runnable {
		@Override
		public void run(){			
			 Intent inte =new Intent(Splash.this,Login.class);
			 if(isDis)
			 {
				 // Login gets the dialog flag under "isdis", not isDis itself; without the
				 // disconnect extra, the title and message below are put as null.
				 inte.putExtra("isdis",isShowTitle);	
			 }
			 inte.putExtra("session_TITLE", error_title);
			 inte.putExtra("session_disconnect", error_message);
			 startActivity(inte );
			 finish();
		}
	}

}
