/*
 * Plays back a saved video whose frames are rows in LocalDatabase, looked up under the video name
 * plus "1stc". onCreate opens the cursor, gives the first and last frame times to the controls and
 * reads the frame period. startNormalStreaming then runs a Timer task that reads one row per tick,
 * forward or backward as the controls report, and posts the bytes to tHandler, which draws them on
 * the main thread. The cursor, timer and CurruntTime are shared by both threads, and
 * startStreamingFrom repositions the cursor before restarting the timer.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evmevia.eyecast.LocalDatabase;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.Utility;
import com.evmevia.eyecast.objects.Image;

import java.util.Timer;
import java.util.TimerTask;

public class SingleOnDeviceActivity extends Activity {
	private static final String TAG = "SingleOnDevice";
	public static Activity activity;
	public static Cursor cursor=null;
	public static String video_name="";
	LocalDatabase db;
	ImageView img_video_frame;
	SavedVideoConstrols videoControls;
	int i=0;
	static Timer myTimer;
	Long startTime =0l;
	Long EndtTime =0l;
	Long CurruntTime=0l;
	int frameRate=0;
/**
 * Bound to the main thread that created it, so the ImageView is only touched here; CurruntTime
 * holds the time the timer task stored just before sending.
 */
private Handler tHandler= new Handler() {
    	
    	@Override
    	public void handleMessage (Message msg)
    	{
    		byte[] img_bytes =msg.getData().getByteArray("1stc");
    		img_video_frame.setImageBitmap(Utility.getBitmapFromBytes(img_bytes));
    		videoControls.setFrameTime(CurruntTime, true);
    	}
    } ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_single_frame);
		activity=this;
		img_video_frame=(ImageView)findViewById(R.id.img_video_frame);
		img_video_frame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				videoControls.show();
			}
		});
		
		video_name =getIntent().getStringExtra("videoName");
		Log.i(TAG, "DONE");
		db = new LocalDatabase(getApplicationContext());
		cursor =db.getVideoCursor(video_name+"1stc");
		 videoControls=new SavedVideoConstrols(getApplicationContext(),getHeight(),this);
		
		
		// With a null cursor the controls get no times or anchor, and frameRate stays 0.
		if(cursor!=null){
			EndtTime = db.getMaxTime(video_name+"1stc");
			startTime=db.getMinTime(video_name+"1stc");
			videoControls.setStartEndTimes(startTime, EndtTime);
	    videoControls.setAnchorView( (FrameLayout) findViewById(R.id.videoSurfaceContainer));
	    videoControls.show();
	    videoControls.setFrameTime(startTime, true);
		// This also leaves the cursor on its first row, where forward play starts.
		frameRate=getFrameRateFromCursor();
		}
	} 

	public void startNormalStreaming()
	{
		
		if(cursor!=null){
		// A cancelled Timer cannot be scheduled again, so any running one is cancelled and a new
		// one is built.
		endNormalStreaming();
		
		myTimer = new Timer();
		// Runs at once, then every frameRate milliseconds; Timer rejects a period of zero or less
		// with IllegalArgumentException.
		myTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				 Image img =null;
				
				// When the controls report neither direction, img stays null and nothing is
				// posted, though the timer keeps ticking.
				if(videoControls.isPlayingNormalBackward()){
					img = getPreviousImage();
				}
				else if(videoControls.isPlayingNormalForward()){
					img =getNextImage();
					}
			
			 if(img!=null )	{
				
				 byte[] img_bytes = img.getByteArray();
				 
				 if(img_bytes!=null){
					 Message ms=new Message();
				     Bundle bundle=new Bundle();
				     bundle.putByteArray("1stc", img_bytes);
				     ms.setData(bundle);
				      // Set before sending so the handler shows this frame's time.
				      CurruntTime =img.getFrameTime();
				      tHandler.sendMessage(ms);
				    }
				 
				 
			 }
				
			}
		}, 0,frameRate);
		}
	}
	
	@Override
	protected void onStop() {
		endNormalStreaming();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(cursor!=null)
			cursor.close();
		db.close();
	}
	
	public void endNormalStreaming()
	{
		if(myTimer!=null){
			myTimer.cancel();
		}
	}
	public synchronized void startStreamingFrom(long time)
	{
		boolean stopCondition =true;
		// The timer's task is ended first, so only this thread moves the cursor.
		endNormalStreaming();
		// The loop stops on the first row later than the given time, then steps once more. With
		// rows at 100, 200 and 300 and a time of 150, the cursor ends on the 300 row. A time at or
		// after the last row leaves it past the end, with nothing more to play.
		cursor.moveToFirst();
		while(stopCondition && !cursor.isAfterLast()){
			Long cursor_time  = cursor.getLong(cursor.getColumnIndex("time"));
			if(cursor_time > time){
				stopCondition =false;
			}
			cursor.moveToNext();
		}
		startNormalStreaming();
		
	}

	public int getHeight() {
		DisplayMetrics metrics=new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 int height=metrics.heightPixels;
		return height; 
	}
	
	@SuppressWarnings("deprecation")
	public int getFrameRateFromCursor()
	{
		// Used when the cursor has no rows; otherwise the first row's frate column becomes the
		// timer period in milliseconds.
		int frameRate=1000;
		if(cursor.moveToFirst() ){
			frameRate =cursor.getInt(cursor.getColumnIndex("frate"));
		}
		
		return frameRate;
	}
	
	/**
	 * Reads the current row, then steps forward; a failed step means the last row was just read,
	 * so the timer is cancelled. If backward play left the cursor before the first row, the read
	 * throws CursorIndexOutOfBoundsException, the cursor moves onto the first row and one
	 * recursive call reads it.
	 */
	@SuppressWarnings("deprecation")
	private synchronized Image getNextImage()
	{
		Image image=null;
		try {
			
			Long time=cursor.getLong(cursor.getColumnIndex("time"));
			byte[] blob = cursor.getBlob(cursor.getColumnIndex("img_byte"));
			image =new Image(0, time, blob);
			if(!cursor.moveToNext()){
				endNormalStreaming();
			}
		
		} catch (CursorIndexOutOfBoundsException e) {
			Log.i("cursor_error", "next");
			if(cursor.moveToNext()){
				image=getNextImage();
			}
		}
		
		return image;
	}
	
	/**
	 * Backward twin of getNextImage: when startStreamingFrom leaves the cursor past the last row,
	 * the read throws, moveToPrevious lands on the last row and the recursive call returns it.
	 */
	@SuppressWarnings("deprecation")
	private synchronized Image getPreviousImage()
	{
		Image image=null;
		try {
			
			Long time=cursor.getLong(cursor.getColumnIndex("time"));
			byte[] blob = cursor.getBlob(cursor.getColumnIndex("img_byte"));
			image =new Image(0, time, blob);
			if(!cursor.moveToPrevious()){
				endNormalStreaming();
			}
		
		} catch (CursorIndexOutOfBoundsException e) {
			Log.i("cursor_error", "privious");
			if(cursor.moveToPrevious()){
				 image=getPreviousImage();
			}
		}
		
		return image;
	}


	
}
