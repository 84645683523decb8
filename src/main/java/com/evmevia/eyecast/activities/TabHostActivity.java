/*
 * Hosts the main three-tab screen, one fragment per tab, and ties the heartbeat kept by
 * EyeCastApplication to this screen's lifecycle. onCreate builds the tabs and registers a
 * screen-off receiver that stops the heartbeat quietly; onStart and onStop register and remove a
 * local receiver that stops it with a server-not-found message when a disconnect is broadcast.
 * Back presses go first to the current tab's fragment stack, and only when that has nothing to pop
 * does a second press within five seconds close the activity.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.eyecast.AppConstants;
import com.evmevia.eyecast.CmdConnectService;
import com.evmevia.eyecast.EyeCastApplication;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.fragments.ChooseCameraGroup;
import com.evmevia.eyecast.fragments.Parent_Fragment;
import com.evmevia.eyecast.fragments.Tab_Camera;
import com.evmevia.eyecast.fragments.Tab_Profile;
import com.evmevia.eyecast.fragments.Tab_Videos;

public class TabHostActivity extends FragmentActivity {
	FragmentTabHost tabhost;
	public static Activity activity;
	public static String TAB_CAMERA="android";
	public static String TAB_VIDEO="iphone";
	public static String TAB_PROFILE ="profie";
	/**
	 * Static, so the double-back state outlives one instance of the activity.
	 */
	private static Boolean  isBackAlreadyClicked=false;
	private static long LastBackClickTime=0;
	// Stops the heartbeat when a connection loss is broadcast
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
  	{
  		@Override
  		public void onReceive(Context context, Intent intent) 
  		{
  			boolean isDisconnected = intent.getBooleanExtra("isdis", false);
  			if(isDisconnected)
  			{
  				Log.i("disc","done");
  				// Passes the message strings and true, while the screen-off receiver below passes
  				// empty strings and false.
  				EyeCastApplication.stopHeartBeatLoop(getBaseContext(),getString(R.string.Server_Not_Found),getString(R.string.Server_Not_Found1),true );
  			}

  		}
  	};
  	 BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            EyeCastApplication.stopHeartBeatLoop(getBaseContext(),"","",false);
	        }
	    };	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_layout);
		setImageScallingSettings();
		activity=this;
		// Clears camera group data held statically by ChooseCameraGroup before the tabs are built.
		ChooseCameraGroup._CameraGroupData=null;
		tabhost=(FragmentTabHost)findViewById(android.R.id.tabhost);
		tabhost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		Resources res=getResources();
		Drawable ic_camera=res.getDrawable(R.drawable.tab_camera_selector);
		Drawable ic_video=res.getDrawable(R.drawable.tab_video_selector);
		Drawable ic_profile=res.getDrawable(R.drawable.tab_profile_selector);
	
		setupTab(new TextView(this), getResources().getString(R.string.Cameras), ic_camera, Tab_Camera.class);
		setupTab(new TextView(this), getResources().getString(R.string.Videos), ic_video, Tab_Videos.class);
		setupTab(new TextView(this), getResources().getString(R.string.Profile), ic_profile, Tab_Profile.class);
		// Kept for the activity's whole life and removed in onDestroy, unlike broadcastReceiver.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so a pause alone keeps the one registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(AppConstants.FrameIntent));
	}
	@Override
	public void onBackPressed() {
		pop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		CmdConnectService.isSingleFrame = true;
	}
	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		 // The handler runs on the main thread; a second later the heartbeat is stopped only if
		 // IsAppRunning reports false.
		 Handler handler = new Handler();
	      handler.postDelayed(new Runnable() {
	          @Override
	          public void run() {
	              if (!EyeCastApplication.IsAppRunning()) {
	                  EyeCastApplication.stopHeartBeatLoop();
	              }
	          }
	      }, 1000);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (screenOffReceiver != null)
			unregisterReceiver(screenOffReceiver);
	}

	public void pop()
	{

		 // FragmentTabHost tags each tab's fragment with the tab's tag, here its display text, so
		 // this finds the visible tab's fragment, which must be a Parent_Fragment or the cast
		 // throws.
		 String currentTabTag = tabhost.getCurrentTabTag();
		 FragmentManager manager = getSupportFragmentManager();
		 Fragment fr = manager.findFragmentByTag(currentTabTag);
		 boolean isBehindFragment=((Parent_Fragment)fr).popFragment();	
		 // Example: a press at 0 ms shows the toast and one at 3000 ms finishes. If the second
		 // comes at 6000 ms instead, the toast shows again and the flag clears, so the next press
		 // opens a new five-second window.
		 if(!isBehindFragment)
		 {
			if(isBackAlreadyClicked ){
				if((System.currentTimeMillis()-LastBackClickTime)<5000){
					finish();
				}
				else{
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.Message_Single_Tab),Toast.LENGTH_SHORT).show();
					isBackAlreadyClicked =false;
				}
			}
			else{
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.Message_Single_Tab),Toast.LENGTH_SHORT).show();
				isBackAlreadyClicked  =true;
				LastBackClickTime=System.currentTimeMillis();
			}
		 }
	
	}

	private  static View createTabView(Context context, String text,Drawable drawable) {
		
		// Inflated without a parent; tabs_bg must contain views with ids tabsText and img.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		ImageView img=(ImageView)view.findViewById(R.id.img);
		img.setImageDrawable(drawable);
		tv.setText(text);
		return view;
	}

	private void setupTab(final View view, final String tag,Drawable drawable,Class fragment) {
		

		View tabview =  createTabView(tabhost.getContext(), tag,drawable);
		
		TabHost.TabSpec tabSpec = tabhost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag) {return view;}
		});
		// FragmentTabHost creates the fragment from this class, with null arguments, when the tab
		// is selected.
		tabhost.addTab(tabSpec,fragment, null);
	}

public void setImageScallingSettings()
{
	 // Stores display pixel sizes in static fields on CmdConnectService; onCreate calls this
	 // before any tab is added.
	 DisplayMetrics metrics=new DisplayMetrics();
	 getWindowManager().getDefaultDisplay().getMetrics(metrics);
	 int width=metrics.widthPixels;
	 int height=metrics.heightPixels;
	 CmdConnectService.screenHeight =width;
	 CmdConnectService.screenWidth =height;
}

}
