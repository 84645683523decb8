/*
 * Holds app-wide static state for two repeating timers, one sending a heartbeat and one fetching
 * camera ranges through ServerUtil, each tick on its own AsyncTask. Each timer cancels itself once
 * this app's task is no longer in front. The two stopHeartBeatLoop variants end the session: they
 * stop CmdConnectService, clear its run flag, cancel the timers and log out. The first also
 * finishes the known activities and the second relaunches the app with a message. The static
 * context is set in onCreate, and the static methods depend on it.
 */
package com.evmevia.eyecast;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.evmevia.eyecast.activities.MultiFrameActivity;
import com.evmevia.eyecast.activities.MultiOnDeviceAcitvity;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.evmevia.eyecast.activities.SingleOnDeviceActivity;
import com.evmevia.eyecast.activities.TabHostActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

public class EyeCastApplication extends Application {

	/**
	 * The stop methods cancel only the Timer object each field holds at that moment.
	 */
	static Timer myTimer, rangesTimer;
	static Context context;
	static ScheduledExecutorService scheduler;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Installed only on the thread running onCreate. A crash there stops streaming, logs out
		// and relaunches with a dialog; failures inside the handler are swallowed. The default
		// handler then ends the process as usual.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread,
							Throwable ex) {
						Log.wtf("exception", "" + ex.toString());
						try {
							EyeCastApplication.stopHeartBeatLoop(EyeCastApplication.this.getBaseContext(),
									"Unexpected Error",
									"There is a unexpected error occured please login again",
									true);
						} catch (Exception e) {
						}
						if (defaultHandler != null)
							defaultHandler.uncaughtException(thread, ex);
					}
				});

	}

	/**
	 * This method would start heart beat application thread
	 */
	public static void startHeartBeatLoop() {
		myTimer = new Timer();
		// The first tick runs at once, then one every HeartBeatDuration milliseconds.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.i("Heart Beeat LOOP ", "cREATE");
				if (IsAppRunning())
					new HeartBeat().execute();
				else {
					Log.wtf("HeartBeatLoop", "Finish");
					stopHeartBeatLoop();
				}
			}

		}, 0, AppConstants.HeartBeatDuration);
	}

	/**
	 * To Stop heart beat thread and all running intents/activity
	 */
	public static void stopHeartBeatLoop() {
		context.stopService(new Intent(context, CmdConnectService.class));
		if (myTimer != null)
			myTimer.cancel();
		try {
			// Each finish is wrapped on its own, so a null or failing activity field does not skip
			// the rest.
			MultiFrameActivity.activity.finish();
		} catch (Exception e) {
		}
		try {
			TabHostActivity.activity.finish();
		} catch (Exception e) {
		}
		try {
			SingleFrameActivity.activity.finish();
		} catch (Exception e) {
		}
		try {
			SingleOnDeviceActivity.activity.finish();
		} catch (Exception e) {
		}
		try {
			MultiOnDeviceAcitvity.activity.finish();
		} catch (Exception e) {
		}
		
		// Also ends reader loops in an instance that is still running, not just through onDestroy.
		CmdConnectService.mKeepRunning = false;
		stopCameraRangeLoop();
		new LogOutUser().execute();
	}

	
	/**
	 * To Stop heart beat thread and streaming, log out and relaunch the app
	 * with the given error message
	 */
	public static void stopHeartBeatLoop(Context context, String title,
			String error_message, boolean showDialog) {
		context.stopService(new Intent(context, CmdConnectService.class));
		if (myTimer != null)
			myTimer.cancel();
		CmdConnectService.mKeepRunning = false;
		stopCameraRangeLoop();
		new LogOutUser().execute();
		// The app's launch intent carries the disconnect flag, title, message and whether to show
		// a dialog.
		Intent i = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		i.putExtra("isdis", true);
		i.putExtra("session_disconnect", error_message);
		i.putExtra("session_TITLE", title);
		i.putExtra("show_dialog_or_not", showDialog);
		context.startActivity(i);
	}

	public static void startCameraRangesLoop() {
		rangesTimer = new Timer();
		rangesTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.i("Camera Ranges LOOP ", "Created");
				if (IsAppRunning())
					new EyeCastCameraRange().execute();
				else {
					Log.wtf("CameraRange Loop", "Finish");
					stopCameraRangeLoop();
				}
			}

		}, 0, AppConstants.CameraRangeDuration);
	}

	public static void stopCameraRangeLoop() {
		// Ending the ranges loop also stops the streaming service.
		context.stopService(new Intent(context, CmdConnectService.class));
		if (rangesTimer != null)
			rangesTimer.cancel();
		
	}

	/**
	 * Looks only at the top activity of the most recent task; true when its package name contains
	 * this app's package name, false when not or when no task is returned.
	 */
	public static boolean IsAppRunning() {
		ActivityManager m = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = m.getRunningTasks(1);
		boolean running_status = false;
		if (runningTaskInfo != null && runningTaskInfo.size() > 0) {
			ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().contains("com.evmevia.eyecast")) {
				running_status = true;
			} else {
				running_status = false;
			}
		}
		return running_status;
	}

	/**************
	 * 
	 * 
	 * Async Task classes
	 * 
	 ***************/
	private static class HeartBeat extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			new ServerUtil(context).HeartBeatLoop();
			return null;
		}

	}
	
	private static class EyeCastCameraRange extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			new ServerUtil(context).CameraRangesLoop();
			return null;
		}
	}
	private static class LogOutUser extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Logout failures are swallowed so teardown continues.
			try {
				new ServerUtil(context).LogoutUser();
			} catch (Exception e) {
			}
			return null;
		}
	}
}
