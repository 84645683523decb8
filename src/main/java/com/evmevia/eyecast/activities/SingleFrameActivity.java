/*
 * Shows one camera full-screen, either as a live feed or as recorded playback, from image frames
 * delivered by broadcast. Live frames are decoded and drawn as soon as they arrive. Playback
 * frames are kept in a time-sorted queue, and a timer tick on the main thread draws them one at a
 * time and moves the control box's cursor. Queue length drives pause and resume requests to the
 * frame source. On stop, the camera selection in preferences is restored, or the server is told to
 * stop watching the current camera.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evmevia.eyecast.AppConstants;
import com.evmevia.eyecast.CmdConnectService;
import com.evmevia.eyecast.EyeCastApplication;
import com.evmevia.eyecast.LocalDatabase;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.VideoConstrols;
import com.evmevia.eyecast.objects.Image;
import com.evmevia.eyecast.objects.SingleFrame;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SingleFrameActivity extends Activity {

    /**
     * Static reference to the latest created instance, assigned in onCreate.
     */
    public static Activity activity;
    /**
     * Static flag read in onStop; this class only resets it to false there. While it is false,
     * onStop restores the earlier selection or removes the camera.
     */
    static boolean isSelectionDone = false;
    LocalDatabase _localDatabase;
    LocalPref _localPref;
    ImageView img_video_frame;
    public String GridCameraIds = "";
    /**
     * Static, so every instance shares one timer; endTimer before each schedule keeps at most one
     * running.
     */
    static Timer timer;
    ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> list;
    /**
     * Sorted by ascending frame time with no two equal times (see addFrameInQueue). The frame
     * receiver fills it and the tick handler drains it.
     */
    ArrayList<SingleFrame> frameQueue = new ArrayList<>();
    /**
     * Grid selection passed in at launch; null when the screen was not opened from a grid. Back,
     * double tap and onStop write it back to preferences.
     */
    ArrayList<String> old_selection = null;
    ArrayList<String> currunt_selection = new ArrayList<>();
    Boolean isArchive = false;
    String Tag = "SingleFrameActivity";
    ServerUtil _serverUtil;
    long mArchiveStartTime = 0;
    long mArchiveEndTime = 0;
    Context mContext;
    GestureDetector gDetector;
    /**
     * Starts true because onCreate starts the timer itself; onPause clears it so onResume knows to
     * restart.
     */
    private boolean isTimerRunning = true;
    /**
     * Sent time of the newest live frame drawn. A live frame with an earlier sent time is dropped.
     */
    private Long LiveTime = 0L;
    /**
     * Buffering gate for playback: ticks draw nothing until the queue has grown past the start
     * threshold.
     */
    private boolean isPlaybackStreamingRunning = false;
    /**
     * Frame period in milliseconds rather than a rate. It is both the timer interval and the
     * cursor step at normal speed.
     */
    private int FrameRate = 1000;
    /**
     * Runs once per timer tick. The Handler is built on the main thread during field setup, so
     * handleMessage can touch views even though the TimerTask posts from the Timer thread.
     */
    private Handler tHandler = new Handler() {
        public void handleMessage(Message msg) {

            // Live frames are drawn by the receiver, so a tick here only moves the cursor to now.
            if (cn.isLive()) {
                cn.setFrameTime(System.currentTimeMillis(), false);

            } else if (cn.isStoped()) {

                Log.wtf("Stopped in Handler", "in Handler");
                // Clearing also cancels the timer, so ticks stop until startTimer runs again.
                clearAllQueue();

            } else {
                if (isPlaybackStreamingRunning) {

                    SingleFrame frame = null;

                    // A positive rate plays forward from the oldest queued frame; a zero or
                    // negative rate takes the newest frame, which gives reverse order.
                    if (cn.getMediaPlayingRate() > 0) {
                        frame = getEarliestFrame();
                    } else {
                        frame = getLatestFrame();
                    }

                    if (frame != null) {
                        if (frame.isEmpty())
                            showEmptyFrame();

                        // At normal speed the cursor steps by one period, e.g. 10000 + 1000 =
                        // 11000 forward or 9000 backward. At any other speed it jumps to the
                        // frame's own time.
                        long newTime = 0;
                        long oldTime = cn.getCurruntCursorTime();
                        if (cn.isPlayingNormalPositive()) {
                            newTime = oldTime + FrameRate;
                        } else if (cn.isPlayingNormalNegative()) {
                            newTime = oldTime - FrameRate;
                        } else {
                            newTime = frame.getFrameTime();
                        }

                        cn.setFrameTime(newTime, true);
                        showImage(frame.getImageBytes());

                        // Low-water mark: once the queue drops below this, the source is asked to
                        // send more frames.
                        if (frameQueue.size() < AppConstants.SingleMinimumQueueLength) {
                            cn.ResumeVCRFrames();
                        }

                    }


                } else {

                    // Not yet running, so keep buffering until more than the start threshold is
                    // queued.
                    if (frameQueue.size() > AppConstants.SingleMinimumQueueLengthForStart) {
                        isPlaybackStreamingRunning = true;
                    }
                }

            }
        }

    };
    VideoConstrols cn = null;
    /**
     * Registered in onCreate and unregistered in onDestroy. When the screen turns off, the
     * heartbeat loop stops without a message.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EyeCastApplication.stopHeartBeatLoop(getBaseContext(), "", "", false);
        }
    };
    private long RetentionPeriod = 0;
    /**
     * Handles three kinds of intent: a disconnect notice, an archive result, or a frame.
     */
    private BroadcastReceiver frameBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isDisconnected = intent.getBooleanExtra("isdis", false);

            // Local variable that shadows the isArchive field; it only marks an archive-result
            // intent.
            boolean isArchive = intent.getBooleanExtra("bol_arc_error",false);

            if (isDisconnected) {

                EyeCastApplication.stopHeartBeatLoop(getBaseContext(), getString(R.string.Server_Not_Found), getString(R.string.Server_Not_Found1), true);

            }else if(isArchive){

                if(cn!=null) {
                    String msg = intent.getStringExtra("_arc_error_message");
                    if(msg.equals("SUCCESS")) msg = "Archive created successfully";

                    // "SUCCESS" is replaced by a readable sentence; any other code keeps its text
                    // with underscores turned into spaces, e.g. "A_B" becomes "A B".
                    String info = msg.replace("_"," ");

                    cn.showInfoDialog(info);
                }



            } else {

                String frameType = intent.getStringExtra("fType");
                String CameraID = intent.getStringExtra("cid");


                // Frames for other cameras are ignored. Live frames are also dropped while the
                // controls are stopped, but playback frames still pass.
                if (CameraID.equals(_localPref.getCurruntCamsID()) && (!cn.isStoped() || !frameType.equals("LIVE"))) {

                    SingleFrame singleFrame = getFrameFromIntent(intent);

                    // Live frames skip the queue and are drawn at once.
                    if (frameType.equals("LIVE")) {

                        updateFrame(singleFrame);

                    } else if (frameType.equals("NORMAL")) {

                        // One-shot still: draw this frame, clear the request, then stop playback.
                        if (cn.showStopedFrame()) {
                            showImage(intent.getByteArrayExtra("img"));
                            cn.showStopedFrame(false);
                            cn.stopMediaPlay();
                        } else {
                            // Saving to the device diverts frames into the database under the
                            // video title plus "1stc". The return skips queueing and the pause
                            // check.
                            if (cn.isSaveToDevice()) {

                                byte[] img_bytes = singleFrame.getImageBytes();
                                cn.setOnSaveDeviceProgress(singleFrame.getFrameTime());
                                Image img = new Image(FrameRate, singleFrame.getFrameTime(), img_bytes);
                                _localDatabase.saveImageToDatabase(cn.getSaveVideoTitle() + "1stc", img);
                                return;
                            }
                            Log.wtf(frameQueue.size() + "", singleFrame.getFrameTime() + "");
                            addFrameInQueue(singleFrame);
                        }

                        // High-water mark: with the resume at the low mark in the tick handler,
                        // the queue length stays between the two thresholds.
                        if (frameQueue.size() > AppConstants.SingleMaximumQueleLength) {
                            cn.PauseVCRFrames();
                        }
                    }

                }
            }
        }
    };
    /**
     * Updates the control box's time range from the first entry's "start" and "end" strings. It is
     * skipped in archive mode, where onCreate fixes the range from the intent. Parse or cast
     * failures are only logged.
     */
    private BroadcastReceiver cameraRangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.wtf("received", "received");


            if (!isArchive) {
                try {

                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("range");

                    String StartDate = list.get(0).get("start");
                    String EndDate = list.get(0).get("end");

                    cn.upDateCameraRange(Long.parseLong(StartDate), Long.parseLong(EndDate));


                } catch (Exception e) {
                    Log.wtf("exception", e.toString());
                }
            }


        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_single_frame);

        initializeGestureDetector();

        activity = this;
        mContext = getApplicationContext();
        _localDatabase = new LocalDatabase(mContext);
        _serverUtil = new ServerUtil(mContext);
        _localPref = new LocalPref(mContext);

        GridCameraIds = getIntent().getStringExtra("grid_cams");
        CmdConnectService.isSingleFrame = true;
        img_video_frame = (ImageView) findViewById(R.id.img_video_frame);
        list = (ArrayList<EyeCastProtoBuf.ProtoBuf_Camera>) getIntent().getBundleExtra("bun").getSerializable("CAMERA_LIST");

        old_selection = getIntent().getStringArrayListExtra("GRID_LIST");

        currunt_selection = _localPref.getSelectedCamsList();

        // Besides returning the period, this sets RetentionPeriod, so it must run before
        // setRetentionPeriod below.
        FrameRate = getCurrentFrameRate(_localPref.getCurruntCamsID(), list);

        isArchive = getIntent().getBooleanExtra("isArchive", false);

        String GroupName = getIntent().getStringExtra("groupName");

        long cursorTime = getIntent().getLongExtra("curTime", 0L);

        long cursorSpeed = getIntent().getLongExtra("inteKeCur", 0L);

        // The control box gets the full display height and this activity; every later cn call
        // depends on it being built here.
        cn = new VideoConstrols(mContext, getHeight(), this);


        /** setting group name to control box*/
        cn.setGroupName(GroupName);
        /** setting camera list to control box*/
        cn.setCameraList(list);
        /** setting anchor view to control box*/
        cn.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        /** setting retention/archive time */
        cn.setRetentionPeriod(RetentionPeriod);


        cn.show();

        if (isArchive) {

            mArchiveStartTime = getIntent().getLongExtra("archiveStart", 0L);
            mArchiveEndTime = getIntent().getLongExtra("archiveEnd", 0L);
            int archive_position = getIntent().getIntExtra("archive_position", 0);
            // Archive bounds arrive in seconds and are scaled to milliseconds, e.g. 1700 becomes
            // 1700000.
            cn.upDateCameraRange(mArchiveStartTime * 1000, mArchiveEndTime * 1000);
			
			/** setting archive mood with default playing position to control box  */
            cn.isArchive(true, archive_position);
        }

        // A cursor time of 0 means there was no earlier playback to resume.
        if (cursorTime != 0) {
			/** setting previous playback playing mood to control box*/
            cn.setPlaybackMood();
			/** setting  previous playback cursor time and speed to control box */
            cn.setPlayback(cursorTime, cursorSpeed);
        }
        // onResume will not start a second timer here, because isTimerRunning is still true.
        startTimer(System.currentTimeMillis());
        registerReceiver(screenOffReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i("activity", "pause");
        // Clearing the flag lets onResume restart the timer.
        isTimerRunning = false;
        endTimer();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screenOffReceiver != null)
            unregisterReceiver(screenOffReceiver);
    }

    /**
     * This undoes the registrations made in onStart. The heartbeat is stopped only if, one second
     * later, the app is no longer running.
     */
    @Override
    protected void onStop() {
        // The check is deferred one second, so a move to another screen of the app can mark the
        // app as running before the heartbeat is stopped.
        super.onStop();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!EyeCastApplication.IsAppRunning()) {
                    EyeCastApplication.stopHeartBeatLoop();
                }
            }
        }, 1000);


        unregisterReceiver(cameraRangesReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(frameBroadCastReceiver);


        // Unless a selection was made, either the grid selection saved at launch is restored, or,
        // for a single-camera launch, the server is told to stop watching the current camera. That
        // call runs on the thread pool, off the main thread.
        if (isSelectionDone) {
            isSelectionDone = false;

        } else {
            if (old_selection != null) {
                _localPref.saveCameraId(ServerUtil.getStringFromList(old_selection));
            } else {
                new removeCamera(_localPref.getCurruntCamsID()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so a pause alone keeps one registration of each.
        LocalBroadcastManager.getInstance(this).registerReceiver(frameBroadCastReceiver, new IntentFilter(AppConstants.FrameIntent));

        // Camera ranges arrive as a normal broadcast, while frames come through the local
        // broadcast manager.
        registerReceiver(cameraRangesReceiver, new IntentFilter(ServerUtil.CameraRangesIntent));
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Restarts ticking only after onPause has stopped it.
        if (!isTimerRunning) {
            startTimer(System.currentTimeMillis());
            isTimerRunning = true;
        }

        CmdConnectService.isSingleFrame = true;


    }

    /**
     * Full display height in pixels, from the default display's metrics; it is only passed to the
     * control box.
     */
    public int getHeight() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;

        return height;

    }

    /**
     * Draws a live frame if its sent time is not older than the last one drawn; equal times are
     * drawn again. If the screen's height-to-width ratio is more than 0.1 from 0.75, the bytes are
     * decoded at full size into the image. For example, 1080/1920 = 0.5625 is 0.1875 away.
     * Otherwise, as with 768/1024 = 0.75, a subsampled decode is set as the view's background.
     */
    public void updateFrame(SingleFrame frame) {
        Long FrameSentTime = frame.getFrameSentTime();
        byte[] bitmap_bytes = frame.getImageBytes();
        if (FrameSentTime >= LiveTime) {
            LiveTime = FrameSentTime;
            int orignalHeight;
            int orignalWidth;
            int screenHeight;
            int screenWidth;
            int reqHeight;
            int reqWidth;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length, options);

            orignalHeight = options.outHeight;
            orignalWidth = options.outWidth;
            screenHeight = CmdConnectService.screenHeight;
            screenWidth = CmdConnectService.screenWidth;

            if (Math.abs((float) screenHeight / screenWidth - .75f) > .1) {

                Bitmap bitmap1 = BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length);

                img_video_frame.setImageBitmap(bitmap1);
                // Color 0 is transparent; it replaces any background drawable left by the
                // subsampled path.
                img_video_frame.setBackgroundColor(0);

            } else {

                reqWidth = screenWidth;
                reqHeight = (orignalHeight / orignalWidth) * screenWidth;

                options.inSampleSize = calculateInSampleSize(orignalWidth, orignalHeight, reqWidth, reqHeight);

                // Second pass decodes the pixels at the chosen sample size.
                options.inJustDecodeBounds = false;

                Bitmap scalledBitmap = BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length, options);
                BitmapDrawable ob = new BitmapDrawable(getResources(), scalledBitmap);
                img_video_frame.setBackgroundDrawable(ob);

            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes the help screen; only a later press leaves.
        if (cn.isHelpShown()) {
            cn.hideHelpScreen();
            cn.isHelpShown=false;
        }else {

            // Writes the grid selection back before finishing.
            if (old_selection != null)
                setPreviousSelection();


            super.onBackPressed();
        }

    }

    public void setPreviousSelection() {

        if (old_selection != null) {
            String camera_list = ServerUtil.getStringFromList(old_selection);
            _localPref.saveCameraId(camera_list);
        }
    }

    /**
     * Cancels any previous timer, then ticks at once and every FrameRate ms after that. Each tick
     * posts an empty message to tHandler.
     */
    public void startTimer(long Time) {

        endTimer();

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message ms = new Message();
                tHandler.sendMessage(ms);
            }
        }, 0, FrameRate);


    }

    public void endTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Returns a power of two that is doubled while both half dimensions, divided by it, still
     * exceed the request. Example: 1280x960 against 320x240 gives halves 640x480. 480 > 240 and
     * 640 > 320, so the size becomes 2; then 240 > 240 fails, so 2 is returned.
     */
    public static int calculateInSampleSize(

            int origWidth, int origHeight, int reqWidth, int reqHeight) {

        int inSampleSize = 1;

        if (origWidth > reqHeight || origWidth > reqWidth) {

            int halfHeight = origHeight / 2;
            int halfWidth = origWidth / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures the detector consumes stop here; anything else goes to the default handling.
        return gDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
    }

    public void initializeGestureDetector() {


        // A double tap leaves only when opened from a grid, restoring that selection; it is always
        // reported as handled. A confirmed single tap shows the controls again.
        gDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                if (old_selection != null) {
                    finish();
                    setPreviousSelection();
                }

                return true;
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {

                cn.show();
                return super.onSingleTapConfirmed(e);
            }
        });
    }

    /**
     * Missing extras default to sent time 0 and frame time 1. A "NO_DATA" frame is flagged empty,
     * then gets the same fields as any other frame, image bytes included.
     */
    private SingleFrame getFrameFromIntent(Intent intent) {
        SingleFrame frame = new SingleFrame();
        String frameType = intent.getStringExtra("fType");
        Long FrameSentTime = intent.getLongExtra("sentTime", 0L);
        Long FrameTime = intent.getLongExtra("Time", 1L);
        String CID = intent.getStringExtra("cid");
        byte[] bitmap_bytes = intent.getByteArrayExtra("img");

        if (frameType.equals("NO_DATA")) {
            frame.setCameraId(CID);
            frame.setFrameTime(FrameTime);
            frame.setEmpty(true);
        }

        frame.setCameraId(CID);
        frame.setImageBytes(bitmap_bytes);
        frame.setFrameTime(FrameTime);
        frame.setFrameSentTime(FrameSentTime);

        return frame;
    }

    /**
     * Same two drawing paths as updateFrame, without the sent-time check. A decode failure or null
     * byte array is logged instead of thrown.
     */
    private void showImage(byte[] bitmap_bytes) {

        try {
            int orignalHeight;
            int orignalWidth;
            int screenHeight;
            int screenWidth;
            int reqHeight;
            int reqWidth;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length, options);

            orignalHeight = options.outHeight;
            orignalWidth = options.outWidth;
            screenHeight = CmdConnectService.screenHeight;
            screenWidth = CmdConnectService.screenWidth;

            if (Math.abs((float) screenHeight / screenWidth - .75f) > .1) {

                Bitmap bitmap1 = BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length);

                img_video_frame.setImageBitmap(bitmap1);
                img_video_frame.setBackgroundColor(0);

            } else {

                reqWidth = screenWidth;
                reqHeight = (orignalHeight / orignalWidth) * screenWidth;

                options.inSampleSize = calculateInSampleSize(orignalWidth, orignalHeight, reqWidth, reqHeight);

                options.inJustDecodeBounds = false;

                Bitmap scalledBitmap = BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length, options);
                BitmapDrawable ob = new BitmapDrawable(getResources(), scalledBitmap);
                img_video_frame.setBackgroundDrawable(ob);

            }

        } catch (Exception e) {
            Log.wtf("exception showing bitmap", e.toString());
        }


    }

    /**
     * Insertion keeps the queue sorted by frame time in one linear scan. With times 1000 and 3000
     * queued, 2000 goes in at index 1, a second 3000 is dropped, and 4000 is appended.
     */
    public void addFrameInQueue(SingleFrame singleFrame) {

        synchronized (frameQueue) {
            for (int i = 0; i < frameQueue.size(); i++) {

                if (frameQueue.get(i).getFrameTime() < singleFrame.getFrameTime()) {
                    continue;
                } else if (frameQueue.get(i).getFrameTime() == singleFrame.getFrameTime()) {
                    Log.wtf(Tag, "wasted");
                    return;
                } else {
                    frameQueue.add(i, singleFrame);
                    return;
                }

            }

            frameQueue.add(singleFrame);
        }

    }


    /**
     * Resetting the gate makes the next playback buffer to the start threshold again; the timer is
     * stopped as well.
     */
    public void clearAllQueue() {

        synchronized (frameQueue) {
            isPlaybackStreamingRunning = false;
            frameQueue.clear();

        }
        endTimer();
    }

    /**
     * Removes and returns the head, the oldest frame, or null when the queue is empty.
     */
    private SingleFrame getEarliestFrame() {

        SingleFrame frame = null;
        if (frameQueue.size() > 0) {

            synchronized (frameQueue) {
                frame = frameQueue.get(0);
                frameQueue.remove(0);
            }

        }
        return frame;
    }

    /**
     * Removes and returns the tail, the newest frame, or null when the queue is empty.
     */
    private SingleFrame getLatestFrame() {

        SingleFrame frame = null;

        int n = frameQueue.size();

        if (n > 0) {

            synchronized (frameQueue) {

                frame = frameQueue.get(n - 1);

                frameQueue.remove(n - 1);

            }

        }

        return frame;
    }

    /**
     * Finds the camera by id string and converts frames per unit into a period: 1000 * unit / rate
     * ms, e.g. unit 1 and rate 5 give 200. It also sets RetentionPeriod from seconds to
     * milliseconds. With no match it returns 1000 and leaves RetentionPeriod unchanged.
     */
    public int getCurrentFrameRate(String CameraID, ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> camera_list) {
        int frameRate = 1000;    //triger time in MS for timer
        for (EyeCastProtoBuf.ProtoBuf_Camera camera : camera_list) {

            if (camera.getCamIdStr().equals(CameraID)) {

                float perUnit = (float) camera.getFrateUnit()/camera.getFrate();    // per Sec  value

                frameRate = (int) (1000 * perUnit);

                RetentionPeriod = camera.getRetentionPeriodSec() * 1000L;

                break;
            }
        }
        return frameRate;
    }

    private void showEmptyFrame() {
        img_video_frame.setImageDrawable(getResources().getDrawable(R.drawable.img_empty_frame));
    }

    /**
     * Runs the server call to stop watching a camera off the main thread.
     */
    public class removeCamera extends AsyncTask<Void, Void, Void> {
        String mCameraId = "";

        public removeCamera(String cameraID) {
            this.mCameraId = cameraID;
        }

        @Override
        protected Void doInBackground(Void... params) {

            _serverUtil.removeCameraToWatch(mCameraId);
            return null;
        }


    }

    /**
     * Runs the server call to start watching a camera off the main thread.
     */
    public class addCamera extends AsyncTask<Void, Void, Void> {
        String mcameraID;

        public addCamera(String cameraID) {

            this.mcameraID = cameraID;

        }

        @Override
        protected Void doInBackground(Void... params) {

            _serverUtil.addCameraToWatch(mcameraID);

            return null;
        }


    }

}
