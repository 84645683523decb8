/*
 * Plays back up to four recorded camera streams side by side from the local database, each in its
 * own ImageView. A background task opens one cursor per camera, keyed by the video name plus a
 * per-camera suffix, and reads each stream's frame rate. It then gives the controls object the
 * composite start and end times. While streaming, each camera has its own Timer that reads the
 * next or previous row on a background thread and passes the image bytes to a main-thread Handler
 * for display. A separate one-second timer moves the controls' time and stops everything once all
 * four cameras are flagged finished.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evmevia.eyecast.EyeCastApplication;
import com.evmevia.eyecast.LocalDatabase;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.Utility;
import com.evmevia.eyecast.objects.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class MultiOnDeviceAcitvity extends Activity {

    private static final String TAG = "MultiOnDeviceAcitvity";
    /**
     * Set in onCreate and used as the context for the progress dialog and the controls object.
     */
    public static Activity activity;
    LocalDatabase localdb;
    ImageView cam1, cam2, cam3, cam4;
    /**
     * Static, so these timers are shared by every instance of the screen; null means that timer is
     * not running.
     */
    static Timer myTimer = null;
    static Timer _1stCameraTimer = null;
    static Timer _2ndCameraTimer = null;
    static Timer _3rdCameraTimer = null;
    static Timer _4thCameraTimer = null;
    /**
     * A cursor stays null when the requested camera count does not reach it; getFrameRate leaves a
     * non-empty one at its first row.
     */
    Cursor cursor1 = null;
    Cursor cursor2 = null;
    Cursor cursor3 = null;
    Cursor cursor4 = null;
    /**
     * Taken from the "frate" column and used directly as the timer period in milliseconds; 0 means
     * the camera has no cursor or no rows.
     */
    int _1stCameraFrameRate = 0;
    int _2ndCameraFrameRate = 0;
    int _3rdCameraFrameRate = 0;
    int _4thCameraFrameRate = 0;
    private GestureDetector gestureDetector;
    String mVideoTitle;
    SavedVideoConstrols videoControls;
    /**
     * Set true by a camera's timer when it runs out of frames, or at start when that camera has a
     * frame rate of 0.
     */
    private boolean is1stCamFinished = false;
    private boolean is2ndCamFinished = false;
    private boolean is3rdCamFinished = false;
    private boolean is4thCamFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_multi_frame);
        activity = this;
        // Runs after setContentView, so the camera views exist when the task looks them up.
        new LoadDatabase().execute();
    }

    public class LoadDatabase extends AsyncTask<Void, Void, Void> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(activity);
            progress.setMessage(getResources().getString(R.string.Please_Wait));
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            localdb = new LocalDatabase(getApplicationContext());
            cam1 = (ImageView) findViewById(R.id.cam1);
            cam2 = (ImageView) findViewById(R.id.cam2);
            cam3 = (ImageView) findViewById(R.id.cam3);
            cam4 = (ImageView) findViewById(R.id.cam4);
            mVideoTitle = getIntent().getStringExtra("videoName");
            // Defaults to 0 when the extra is absent, in which case no cursor is opened at all.
            int cameraCount = getIntent().getIntExtra("kkamerac",0);
            Log.wtf(TAG, cameraCount+"");

            // Cameras are filled in order, so a count of 2 opens only the "1stc" and "2stc"
            // cursors and leaves the other two null with rate 0.
            if(cameraCount > 0){
                cursor1 = localdb.getVideoCursor(mVideoTitle + "1stc");
                _1stCameraFrameRate = getFrameRate(cursor1);
            }

            if(cameraCount > 1){
                cursor2 = localdb.getVideoCursor(mVideoTitle + "2stc");
                _2ndCameraFrameRate = getFrameRate(cursor2);
            }

            if(cameraCount > 2){
                cursor3 = localdb.getVideoCursor(mVideoTitle + "3stc");
                _3rdCameraFrameRate = getFrameRate(cursor3);
            }

            if(cameraCount > 3){
                cursor4 = localdb.getVideoCursor(mVideoTitle + "4stc");
                _4thCameraFrameRate = getFrameRate(cursor4);
            }

            if(cursor1 != null){
                Log.wtf("cursor1", cursor1.getCount()+"");
            }
            if(cursor2 != null){
                Log.wtf("cursor2", cursor2.getCount()+"");
            }
            if(cursor3 != null){
                Log.wtf("cursor3", cursor3.getCount()+"");
            }
            if(cursor4 != null){
                Log.wtf("cursor4", cursor4.getCount()+"");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread after every cursor and frame rate is set, so
            // the controls are built only from final values.
            videoControls = new SavedVideoConstrols(getApplicationContext(), getHeight(), activity);
            videoControls.setStartEndTimes(getCompositeStartTime(),getCompositeEndTime());
            videoControls.setAnchorView((FrameLayout) findViewById(R.id.video_grid));
            videoControls.show();
            // Moves the controls to the earliest frame time before playback starts.
            videoControls.setFrameTime(getCompositeStartTime(), true);
            progress.cancel();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels all timers so no background task keeps reading cursors once the screen is
        // hidden.
        endNormalStreaming();

        // Stop the heartbeat only if no other screen of the app came up meanwhile
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!EyeCastApplication.IsAppRunning()) {
                    EyeCastApplication.stopHeartBeatLoop();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cursors are closed only here; the timers that read them were already cancelled in
        // onStop.
        for (Cursor cursor : new Cursor[]{cursor1, cursor2, cursor3, cursor4})
            if (cursor != null)
                cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, which comes before any touch event reaches onTouchEvent.
        initializeGestureDetector();
    }

    /**
     * Zero from getMinTime is treated as a camera with no data. Example: starts 0, 3000, 2000, 0
     * give the list [3000, 2000] and a result of 2000. If all four are 0 the list is empty and
     * Collections.min throws NoSuchElementException.
     */
    private long getCompositeStartTime(){

        ArrayList<Long> timeArray = new ArrayList<Long>();
        long _1stStart = localdb.getMinTime(mVideoTitle + "1stc");
        long _2ndStart = localdb.getMinTime(mVideoTitle + "2stc");
        long _3rdStart = localdb.getMinTime(mVideoTitle + "3stc");
        long _4thStart = localdb.getMinTime(mVideoTitle + "4stc");

       if(_1stStart != 0){
           timeArray.add(_1stStart);
       }
       if(_2ndStart != 0){
           timeArray.add(_2ndStart);
       }
       if(_3rdStart != 0){
           timeArray.add(_3rdStart);
       }
       if(_4thStart != 0){
           timeArray.add(_4thStart);
       }

        return Collections.min(timeArray);
    }

    /**
     * Reads each camera's largest time the same way, drops zeros and reduces the rest with
     * Collections.min. An all-zero set throws as in getCompositeStartTime.
     */
    private long getCompositeEndTime(){

        ArrayList<Long> timeArray = new ArrayList<Long>();
        long _1stEnd = localdb.getMaxTime(mVideoTitle + "1stc");
        long _2ndEnd = localdb.getMaxTime(mVideoTitle + "2stc");
        long _3rdEnd = localdb.getMaxTime(mVideoTitle + "3stc");
        long _4thEnd = localdb.getMaxTime(mVideoTitle + "4stc");

        if(_1stEnd != 0){
            timeArray.add(_1stEnd);
        }
        if(_2ndEnd != 0){
            timeArray.add(_2ndEnd);
        }
        if(_3rdEnd != 0){
            timeArray.add(_3rdEnd);
        }
        if(_4thEnd != 0){
            timeArray.add(_4thEnd);
        }

        return Collections.min(timeArray);
    }

    /**
     * Full display height in pixels, passed to the controls constructor.
     */
    public int getHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        return height;
    }

    public void startNormalStreaming(){
        // Cancels any timers first, so calling this twice does not leave an older set running on
        // the static fields.
        endNormalStreaming();

        startCameraTimers(true);

        myTimer = new Timer();
        // Fires immediately and then every 1000 ms, sending an empty message so tHandler does its
        // work on the main thread.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message ms = new Message();
                tHandler.sendMessage(ms);
            }

        }, 0, 1000);
    }

    /**
     * With isNormal true, each camera ticks at its own frame rate. With false, each camera ticks
     * once every 1000 ms.
     */
    private void startCameraTimers(boolean isNormal){
        startFirstCamera(isNormal);
        startSecondCamera(isNormal);
        startThirdCameraTimer(isNormal);
        startFourthCameraTimer(isNormal);
    }

    public void endNormalStreaming(){

        if(myTimer != null){
            myTimer.cancel();
            myTimer = null;
        }

        if (_1stCameraTimer != null) {
            _1stCameraTimer.cancel();
            _1stCameraTimer = null;
        }

        if(_2ndCameraTimer != null){
            _2ndCameraTimer.cancel();
            _2ndCameraTimer = null;
        }

        if(_3rdCameraTimer != null){
            _3rdCameraTimer.cancel();
            _3rdCameraTimer = null;
        }

        if(_4thCameraTimer != null){
            _4thCameraTimer.cancel();
            _4thCameraTimer = null;
        }
    }

    /**
     * Moving to the first row both reads the rate and positions the cursor for forward playback.
     * An empty cursor gives 0.
     */
    private int getFrameRate(Cursor cursor){
        int frameRate = 0;
        if(cursor == null){
            return frameRate;
        }
        if(cursor.moveToFirst()){
            frameRate = cursor.getInt(cursor.getColumnIndex("frate"));
        }
        return frameRate;
    }

    private void startFirstCamera(boolean isNormal){
        // A camera without frames counts as finished at once, so the all-flags check in tHandler
        // can still pass.
        is1stCamFinished = _1stCameraFrameRate == 0;
        int frameRate = 1000;
        if(isNormal){
            frameRate = _1stCameraFrameRate;
        }

        // Also keeps Timer.schedule from being called with a period of 0, which would throw
        // IllegalArgumentException.
        if (_1stCameraFrameRate != 0) {
            _1stCameraTimer = new Timer();
            _1stCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    Image img = null;
                    // When the controls report neither backward nor forward playback, img stays
                    // null and this camera is flagged finished.
                    if(videoControls.isPlayingNormalBackward()){
                        img = getPreviousImage(cursor1);
                    }
                    else if(videoControls.isPlayingNormalForward()){
                        img = getNextImage(cursor1);
                    }

                    if(img == null){

                        is1stCamFinished = true;
                        Log.wtf(TAG, "1st _end");
                    }
                    else{
                        // The bytes go to a Handler because the ImageView can only be changed on
                        // the main thread, not on the Timer's thread.
                        byte[] img_bytes = img.getByteArray();

                        if (img_bytes != null) {
                            Message ms = new Message();
                            Bundle bundle = new Bundle();
                            // Every camera uses the key "1stc"; each display handler reads that
                            // same key, so sender and receiver must change together.
                            bundle.putByteArray("1stc", img_bytes);
                            ms.setData(bundle);
                            _1stCameraHandler.sendMessage(ms);
                        }
                    }
                }

            }, 0, frameRate);
        }
    }

    private void startSecondCamera(boolean isNormal){
        // Same steps as startFirstCamera, using cursor2 and the second view.
        is2ndCamFinished = _2ndCameraFrameRate == 0;
        int frameRate = 1000;
        if(isNormal){
            frameRate = _2ndCameraFrameRate;
        }

        if (_2ndCameraFrameRate != 0) {
            _2ndCameraTimer = new Timer();
            _2ndCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    Image img = null;
                    if(videoControls.isPlayingNormalBackward()){
                        img = getPreviousImage(cursor2);
                    }
                    else if(videoControls.isPlayingNormalForward()){
                        img = getNextImage(cursor2);
                    }

                    if(img == null){

                        is2ndCamFinished = true;
                        Log.wtf(TAG, "2nd _end");
                    }
                    else{
                        byte[] img_bytes = img.getByteArray();

                        if (img_bytes != null) {
                            Message ms = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("1stc", img_bytes);
                            ms.setData(bundle);
                            _2ndCameraHandler.sendMessage(ms);
                        }
                    }
                }

            }, 0, frameRate);
        }
    }

    private void startThirdCameraTimer(boolean isNormal){
        // Same steps as startFirstCamera, using cursor3 and the third view.
        is3rdCamFinished = _3rdCameraFrameRate == 0;
        int frameRate = 1000;
        if(isNormal){
            frameRate = _3rdCameraFrameRate;
        }

        if(_3rdCameraFrameRate != 0) {
            _3rdCameraTimer = new Timer();
            _3rdCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    Image img = null;
                    if(videoControls.isPlayingNormalBackward()){
                        img = getPreviousImage(cursor3);
                    }
                    else if(videoControls.isPlayingNormalForward()){
                        img = getNextImage(cursor3);
                    }

                    if(img == null){

                        is3rdCamFinished = true;
                        Log.wtf(TAG, "3rd _end");
                    }
                    else{
                        byte[] img_bytes = img.getByteArray();

                        if (img_bytes != null) {
                            Message ms = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("1stc", img_bytes);
                            ms.setData(bundle);
                            _3rdCameraHandler.sendMessage(ms);
                        }
                    }
                }

            }, 0, frameRate);
        }
    }

    private void startFourthCameraTimer(boolean isNormal){

        // Same steps as startFirstCamera, using cursor4 and the fourth view.
        is4thCamFinished = _4thCameraFrameRate == 0;
        int frameRate = 1000;
        if(isNormal){
            frameRate = _4thCameraFrameRate;
        }

        if (_4thCameraFrameRate != 0) {
            _4thCameraTimer = new Timer();
            _4thCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    Image img = null;
                    if(videoControls.isPlayingNormalBackward()){
                        img = getPreviousImage(cursor4);
                    }
                    else if(videoControls.isPlayingNormalForward()){
                        img = getNextImage(cursor4);
                    }

                    if(img == null){

                        is4thCamFinished = true;
                        Log.wtf(TAG, "4th _end");
                    }
                    else{
                        byte[] img_bytes = img.getByteArray();

                        if (img_bytes != null) {
                            Message ms = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("1stc", img_bytes);
                            ms.setData(bundle);
                            _4thCameraHandler.sendMessage(ms);
                        }
                    }
                }

            }, 0, frameRate);
        }
    }

    /**
     * Built as a field on the main thread, so handleMessage runs there, once per second while
     * myTimer is active.
     */
    private Handler tHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // All four flags must be true before the timers stop. A camera that got no timer counts
            // as finished from its start method on.
            if(is1stCamFinished && is2ndCamFinished && is3rdCamFinished && is4thCamFinished){
                endNormalStreaming();
            }
            else{
                long time = videoControls.getCursorTime();
                long updatedtime;
                // A playing rate of 1000 counts as forward. Example: cursor time 5000 becomes 6000
                // when forward and 4000 otherwise.
                if(videoControls.getMediaPlayingRate() == 1000){
                    updatedtime = time + 1000;
                }
                else{
                    updatedtime = time - 1000;
                }

                videoControls.setFrameTime(updatedtime, true);
                Log.wtf(TAG, "" + updatedtime);
            }
        }
    };

    /**
     * Decodes the frame bytes into a bitmap for the first view and sets a black background behind
     * it.
     */
    private Handler _1stCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] img_bytes = msg.getData().getByteArray("1stc");
            cam1.setImageBitmap(Utility.getBitmapFromBytes(img_bytes));
            cam1.setBackgroundColor(Color.parseColor("#000000"));
        }
    };

    private Handler _2ndCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] img_bytes = msg.getData().getByteArray("1stc");
            cam2.setImageBitmap(Utility.getBitmapFromBytes(img_bytes));
            cam2.setBackgroundColor(Color.parseColor("#000000"));
        }
    };

    private Handler _3rdCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] img_bytes = msg.getData().getByteArray("1stc");
            cam3.setImageBitmap(Utility.getBitmapFromBytes(img_bytes));
            cam3.setBackgroundColor(Color.parseColor("#000000"));
        }
    };

    private Handler _4thCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] img_bytes = msg.getData().getByteArray("1stc");
            cam4.setImageBitmap(Utility.getBitmapFromBytes(img_bytes));
            cam4.setBackgroundColor(Color.parseColor("#000000"));
        }
    };

    /**
     * Reads the current row, then advances. After the last row, moveToNext moves past the end, the
     * next getLong throws CursorIndexOutOfBoundsException, and the catch returns null, which the
     * timer treats as the end of this camera.
     */
    public Image getNextImage(Cursor cursor) {

        Image image = null;
        try {
            Long time = cursor.getLong(cursor.getColumnIndex("time"));
            byte[] blob = cursor.getBlob(cursor.getColumnIndex("img_byte"));
            Log.wtf("time of Downloaded frames", time + "");
            image = new Image(0, time, blob);
            cursor.moveToNext();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Reads the current row, then steps back. From row 0 it moves to position -1, so the following
     * call throws inside the try and returns null.
     */
    private Image getPreviousImage(Cursor cursor) {

        Image image = null;
        try {
            Long time = cursor.getLong(cursor.getColumnIndex("time"));
            byte[] blob = cursor.getBlob(cursor.getColumnIndex("img_byte"));
            image = new Image(0, time, blob);
            cursor.moveToPrevious();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // gestureDetector is set in onResume, so it is not null when touches arrive.
        if (gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        } else return super.onTouchEvent(motionEvent);
    }

    public void initializeGestureDetector() {

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are consumed and do nothing.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

                // videoControls is null until the loading task finishes, so taps before then are
                // ignored.
                if (videoControls != null)
                    videoControls.show();
                return super.onSingleTapConfirmed(motionEvent);
            }
        });
    }
}
