/*
 * Shows up to four camera feeds in a full-screen grid and opens a single-camera screen on double
 * tap. Frames arrive as local broadcasts, one action per grid slot: live frames are drawn at once,
 * and normal playback frames go into a per-slot list kept in ascending time order. A one-second
 * timer posts to multiFrameTimeHandler, which moves the VideoConstrols cursor. Once the combined
 * lists pass a minimum length, it starts one drain timer per slot, and each drain handler takes
 * the earliest or latest frame depending on play direction. Timers start in onResume and stop,
 * with the lists cleared, in onPause and onStop. The camera ids saved in LocalPref set how many
 * slots are shown and each slot's frame period.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.View;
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
import com.evmevia.eyecast.Utility;
import com.evmevia.eyecast.VideoConstrols;
import com.evmevia.eyecast.objects.Image;
import com.evmevia.eyecast.objects.SingleFrame;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MultiFrameActivity extends Activity {

    ImageView cam1;
    ImageView cam2;
    ImageView cam3;
    ImageView cam4;
    private GestureDetector gestureDetector;
    View.OnClickListener onclicklisten;


    /**
     * Holds the most recently created instance; it is set in onCreate and never cleared here.
     */
    public static Activity activity;
    /**
     * Grid index 0 to 3 of the camera chosen by a double tap; LauchSingleCamera removes the id at
     * this index from the saved selection.
     */
    int singleCameraPosition;
    /**
     * Set when a double tap opens the single-camera screen, so the removeCameraId task run in
     * onStop skips its watch-list update once and resets the flag.
     */
    boolean isMoveToSingleCamera = false;
    int x_axis_half = 0; //to be divide into four parts
    LocalPref pref;
    ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> list;

    int y_axis_half = 0;  // half of the screen height
    /**
     * Grid selection passed in as GRID_LIST; it is null when the extra is absent, and then onStop
     * removes the current ids from the watch list instead of comparing selections.
     */
    ArrayList<String> old_selection = null;
    /**
     * Reloaded from LocalPref in onCreate and in each onResume, then compared against
     * old_selection when the activity stops.
     */
    ArrayList<String> currunt_selection = new ArrayList<>();
    Boolean isArchive = false;
    String selectedCamera = "";
    /**
     * Ids left in the selection after a double tap removes the chosen one, joined by
     * ServerUtil.getStringFromList.
     */
    String removeCamsIds;
    /**
     * Target dimensions read by setImageBackgroupnd for the subsample size and the 4:3 check.
     */
    int width;
    int height;
    /**
     * Static, so every instance shares it; the removeCameraId task clears it and skips the
     * watch-list update when it is set.
     */
    static boolean isSelectionDone = false;
    LocalDatabase localdb;
    ArrayList<String> grid_cam_list;

    /************** Frame Buffering from here *************************/


    VideoConstrols cn;
    /**
     * Static one-second ticker that feeds multiFrameTimeHandler; startTimer ends any previous
     * ticker first.
     */
    static Timer timer;


    /**
     * Per-slot drain timers, static and shared across instances; stopConsumptionTimer cancels and
     * nulls each one, so a restart never leaves two timers on a slot.
     */
    static Timer _1stCameraTimer = null;
    static Timer _2ndCameraTimer = null;
    static Timer _3rdCameraTimer = null;
    static Timer _4thCameraTimer = null;

    /**
     * Per-slot frame lists kept in ascending frame-time order by addFramesToQueue; the slot
     * handlers take frames from the head or the tail.
     */
    private ArrayList<SingleFrame> _1stCameraQueue = new ArrayList<>();
    private ArrayList<SingleFrame> _2ndCameraQueue = new ArrayList<>();
    private ArrayList<SingleFrame> _3rdCameraQueue = new ArrayList<>();
    private ArrayList<SingleFrame> _4thCameraQueue = new ArrayList<>();

    /**
     * Set once the lists hold enough frames to start draining; clearAllQueue resets it, so
     * buffering starts over after a stop or pause.
     */
    private boolean isFrameBufferPressent = false;
    /**
     * Latest ranges broadcast; each map carries camID, start and end as strings.
     */
    ArrayList<HashMap<String, String>> rangesList = new ArrayList<>();

    /**
     * Milliseconds between frames for each slot, filled by updateFrameRates in selection order; 0
     * keeps that slot's drain timer from starting.
     */
    int _1stCameraFrameRate = 0;
    int _2ndCameraFrameRate = 0;
    int _3rdCameraFrameRate = 0;
    int _4thCameraFrameRate = 0;

    /**
     * Archive bounds as read from the intent; they are multiplied by 1000 only when handed to
     * VideoConstrols.
     */
    long mArchiveStartTime = 0;
    long mArchiveEndTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_multi_frame);
        // Computes the quadrant midpoints before any touch can arrive.
        setHeightWidth();
        // Cleared here and again in each onResume.
        CmdConnectService.isSingleFrame = false;
        activity = this;
        localdb = new LocalDatabase(getApplicationContext());
        initializeGestureDetector();
        Bundle bun = getIntent().getBundleExtra("bun");
        // The bundle extra must be present; the camera list inside it supplies the frame rates and
        // retention periods.
        list = (ArrayList<EyeCastProtoBuf.ProtoBuf_Camera>) bun.getSerializable("CAMERA_LIST");
        isArchive = getIntent().getBooleanExtra("isArchive", false);
        String GroupName = getIntent().getStringExtra("groupName");
        old_selection = getIntent().getStringArrayListExtra("GRID_LIST");
        long cursorTime = getIntent().getLongExtra("curTime", 0);
        long cursorSpeed = getIntent().getLongExtra("inteKeCur", 0);
        pref = new LocalPref(getApplicationContext());
        currunt_selection = pref.getSelectedCamsList();
        cam1 = (ImageView) findViewById(R.id.cam1);
        cam2 = (ImageView) findViewById(R.id.cam2);
        cam3 = (ImageView) findViewById(R.id.cam3);
        cam4 = (ImageView) findViewById(R.id.cam4);

        // The saved selection decides how many slots are shown and, through updateFrameRates, each
        // slot's frame period.
        grid_cam_list = pref.getSelectedCamsList();
        int camera_list_size = grid_cam_list.size();
        InitializeView(camera_list_size);


        cn = new VideoConstrols(getApplicationContext(), getHeight(), this);
        cn.setGroupName(GroupName);
        cn.setCameraList(list);
        cn.setAnchorView((FrameLayout) findViewById(R.id.video_grid));
        // Frame rates must be known before any drain timer can start; they are read once here and
        // not refreshed in onResume.
        updateFrameRates();
        // The largest retention among the selected cameras, in milliseconds.
        cn.setRetentionPeriod(getRetentionPeriod(list));
        cn.show();

        if(isArchive){
            mArchiveStartTime = getIntent().getLongExtra("archiveStart",0);
            mArchiveEndTime = getIntent().getLongExtra("archiveEnd",0);
            int archive_position = getIntent().getIntExtra("archive_position",0);
            // The archive extras are multiplied by 1000 before being passed as the range, so 1500
            // becomes 1500000.
            cn.upDateCameraRange(mArchiveStartTime * 1000,mArchiveEndTime * 1000);
            cn.isArchive(true, archive_position);
        }


        // A nonzero curTime extra switches the controls to playback at that time, with inteKeCur
        // as the rate (0 when absent).
        if (cursorTime != 0) {
            cn.setPlaybackMood();
            cn.setPlayback(cursorTime, cursorSpeed);
        }
        // Registered with the activity here and unregistered in onDestroy, so it stays active
        // through pause and stop.
        registerReceiver(ScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The four slot receivers are registered here and stay registered until onStop, so a
        // pause alone keeps them, once each.
        // Actions "1stc" to "4stc" select the grid slot. The same strings are appended to the save
        // title when frames are stored to the database.
        LocalBroadcastManager.getInstance(this).registerReceiver(FirstCameraBroadcastReceiver,
                new IntentFilter("1stc"));
        LocalBroadcastManager.getInstance(this).registerReceiver(SecondCameraBroadcastReceiver,
                new IntentFilter("2stc"));
        LocalBroadcastManager.getInstance(this).registerReceiver(ThirdCameraBroadcastReceiver,
                new IntentFilter("3stc"));
        LocalBroadcastManager.getInstance(this).registerReceiver(FourthCameraBroadcastReceiver,
                new IntentFilter("4stc"));
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The ranges receiver is registered here and unregistered in onPause. The timers that
        // onPause ended start again.
        startTimer(System.currentTimeMillis());
        registerReceiver(cameraRangesReceiver, new IntentFilter(ServerUtil.CameraRangesIntent));
        CmdConnectService.isSingleFrame = false;
        currunt_selection = pref.getSelectedCamsList();
        initializeGestureDetector();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(cameraRangesReceiver);
        // Stops the ticker and drain timers and empties the lists, so resuming starts buffering
        // from scratch.
        endTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ScreenOffReceiver != null) {
            unregisterReceiver(ScreenOffReceiver);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(FirstCameraBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(SecondCameraBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ThirdCameraBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(FourthCameraBroadcastReceiver);
        endTimer();
        // Runs the watch-list update off the main thread; the flags set by LauchSingleCamera
        // decide whether it does anything.
        new removeCameraId().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        // After one second, stops the heartbeat loop if the application reports it is no longer
        // running; the Handler posts to this thread's looper.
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


    /**********************
     Multicamera FrameBuffer Code from here
     *******************************/


    private void updateFrame_cam1(byte[] bitmap_bytes) {
        // Decodes at full size; bytes that fail to decode give null and leave the previous image
        // in place.
        Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length);
        if (bmp != null) {
            cam1.setImageBitmap(bmp);
            cam1.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    private void updateFrame_cam2(byte[] bitmap_bytes) {
        Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length);
        if (bmp != null) {
            cam2.setImageBitmap(bmp);
            cam2.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    private void updateFrame_cam3(byte[] bitmap_bytes) {
        Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length);
        if (bmp != null) {
            cam3.setImageBitmap(bmp);
            cam3.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    private void updateFrame_cam4(byte[] bitmap_bytes) {
        Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bitmap_bytes, 0, bitmap_bytes.length);
        if (bmp != null) {
            cam4.setImageBitmap(bmp);
            cam4.setBackgroundColor(Color.parseColor("#000000"));
        }
    }


    /**
     * Decodes in two passes: bounds first, then a subsampled bitmap sized for the width field,
     * keeping the source aspect ratio. For example, a 1280x720 source with width 640 asks for
     * 640x360.
     */
    public void setImageBackgroupnd(ImageView imgview, byte[] img_bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length, options);
        int orignalHeight = options.outHeight;
        int orignalWidth = options.outWidth;
        int reqWidth = width;
        float reqHeight = (((float) orignalHeight / (float) orignalWidth) * (float) width);
        options.inSampleSize = calculateInSampleSize(orignalWidth, orignalHeight, reqWidth, (int) reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap scalledBitmap = BitmapFactory.decodeByteArray(img_bytes, 0, img_bytes.length, options);
        // If the height-to-width ratio is within 0.1 of 4:3, the bitmap becomes the view
        // background; otherwise it becomes the image and the background is cleared. For example,
        // 768/1024 = 0.75 uses the background, and 720/1280 = 0.5625 uses the image.
        if (Math.abs(((float) height / (float) width) - 0.75f) > 0.1) {
            imgview.setImageBitmap(scalledBitmap);
            imgview.setBackgroundColor(0);
        } else {
            BitmapDrawable ob = new BitmapDrawable(getResources(), scalledBitmap);
            imgview.setBackgroundDrawable(ob);
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Writes the grid selection the activity was started with back to LocalPref as one joined
     * string; does nothing when no GRID_LIST was given.
     */
    public void setPreviousSelection() {
        if (old_selection != null) {
            pref.saveCameraId(ServerUtil.getStringFromList(old_selection));
        }
    }


    /**
     * Opens the single-camera screen for grid slot id 1 to 4. The intent carries the camera list
     * and the grid list, plus the cursor time in playback and the playing rate unless playback is
     * stopped.
     */
    public void LauchSingleCamera(int id) {

        Intent inte = new Intent(this, SingleFrameActivity.class);
        Bundle loadInfo = new Bundle();
        loadInfo.putSerializable("CAMERA_LIST", list);
        inte.putExtra("bun", loadInfo);

        if (cn.isPlayback()) {
            long time = cn.getCurruntCursorTime();
            if (!cn.isStoped()) {
                inte.putExtra("inteKeCur", cn.getMediaPlayingRate()); // playing rate of the playback
            }
            inte.putExtra("curTime", time); // time for video to start.
        }
        inte.putStringArrayListExtra("GRID_LIST", grid_cam_list);

        // A tap on a slot past the number of selected cameras, such as slot 4 with three selected,
        // launches nothing and leaves the saved selection unchanged.
        if (id > pref.getSelectedCamsList().size()) {
            pref.getCurruntCamsID();
        } else {

            // Each case maps slot 1..4 to index 0..3 and sets the flag that makes onStop skip the
            // watch-list update.
            switch (id) {
                case 1:
                    isMoveToSingleCamera = true;
                    singleCameraPosition = 0;
                    startActivity(inte);
                    break;
                case 2:
                    isMoveToSingleCamera = true;
                    singleCameraPosition = 1;
                    startActivity(inte);
                    break;
                case 3:
                    isMoveToSingleCamera = true;
                    singleCameraPosition = 2;
                    startActivity(inte);
                    break;
                case 4:
                    isMoveToSingleCamera = true;
                    singleCameraPosition = 3;
                    startActivity(inte);
                    break;
            }

            // The saved selection is replaced by the tapped camera alone, and the others go to
            // removeCamsIds. With selection [a,b,c] and slot 2, b is saved and a and c are kept.
            ArrayList<String> remove_list = pref.getSelectedCamsList();
            String selected_cam = remove_list.remove(singleCameraPosition);
            pref.saveCameraId(selected_cam);
            selectedCamera = selected_cam;
            removeCamsIds = ServerUtil.getStringFromList(remove_list);

        }
    }

    /**
     * Hides the unused slots for 1 to 3 cameras; 4 or any other count leaves all four views as
     * laid out. With two cameras the hidden views are GONE and free their space; with one or three
     * they are INVISIBLE and keep it.
     */
    public void InitializeView(int number) {
        switch (number) {
            case 1:
                cam2.setVisibility(View.INVISIBLE);
                cam3.setVisibility(View.INVISIBLE);
                cam4.setVisibility(View.INVISIBLE);
                break;
            case 2:
                cam3.setVisibility(View.GONE);
                cam4.setVisibility(View.GONE);
                break;
            case 3:
                cam4.setVisibility(View.INVISIBLE);
                break;
        }

    }

    /**
     * Display height in pixels, passed to VideoConstrols.
     */
    public int getHeight() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        return height;
    }

    /**
     * This Method is used to calculate two half of screen
     * To find on which side
     * user tapped the screen
     */
    public void setHeightWidth() {
        // For example, a 1080x1920 display gives halves of 540 and 960.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        x_axis_half = width / 2;
        y_axis_half = height / 2;

    }

    /**
     * method that get the tapping position
     *
     * @param x tap x position
     * @param y tap y position
     */
    public int getCameraPosition(int x, int y) {
        // Quadrants are numbered row by row: 1 top-left, 2 top-right, 3 bottom-left, 4
        // bottom-right. Points on a midline go to the lower or right quadrant. With halves 540 and
        // 960, (600,100) gives 2 and (540,960) gives 4. Every point falls into one branch, so 0 is
        // never returned.
        int Result = 0;
        if (y < y_axis_half && x < x_axis_half) {
            Result = 1;
        } else if (y < y_axis_half && x >= x_axis_half) {
            Result = 2;
        } else if (y >= y_axis_half && x < x_axis_half) {
            Result = 3;
        } else if (y >= y_axis_half && x >= x_axis_half) {
            Result = 4;
        }

        return Result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event first; only events it does not consume fall through
        // to the default handling.
        if (gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    /**
     * Recreated on each onResume, replacing the detector built in onCreate.
     */
    public void initializeGestureDetector() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap maps the touch point to a slot and opens that camera alone.
                int camera_id = getCameraPosition((int) e.getX(), (int) e.getY());
                LauchSingleCamera(camera_id);
                return true;
            }

            /**
             * Show the controller on screen.
             *  */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap, once confirmed as not part of a double tap, shows the playback
                // controls.
                cn.show();
                return super.onSingleTapConfirmed(e);
            }
        });
    }

    /****
     * Starts the one second timer that drives the frame time handler
     */
    public void startTimer(long s) {
        // Ending first also cancels the drain timers and clears the lists, so only one ticker runs
        // at a time.
        endTimer();

        timer = new Timer();
        // Ticks fire on the Timer's background thread; posting a Message moves the work to
        // multiFrameTimeHandler on the thread that created the activity.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message ms = new Message();
                multiFrameTimeHandler.sendMessage(ms);
            }
        }, 0, 1000);
    }

    private void startQueueConsumptionTimers(boolean isNormal) {

        // Stopping first leaves each slot with at most one timer. When isNormal is true each slot
        // uses its own frame period; otherwise each running slot drains one frame per second.
        stopConsumptionTimer();
        startFirstCamera(isNormal);
        startSecondCamera(isNormal);
        startThirdCameraTimer(isNormal);
        startFourthCameraTimer(isNormal);
    }

    private void stopConsumptionTimer() {
        if (_1stCameraTimer != null) {
            _1stCameraTimer.cancel();
            _1stCameraTimer = null;
        }

        if (_2ndCameraTimer != null) {
            _2ndCameraTimer.cancel();
            _2ndCameraTimer = null;
        }

        if (_3rdCameraTimer != null) {
            _3rdCameraTimer.cancel();
            _3rdCameraTimer = null;
        }

        if (_4thCameraTimer != null) {
            _4thCameraTimer.cancel();
            _4thCameraTimer = null;
        }
    }

    public void startFirstCamera(boolean isNormal) {
        // The 1000 ms default applies outside normal speed. At normal speed a slot rate of 200
        // gives a frame every 200 ms. A slot whose rate is 0 gets no timer at all, whatever
        // isNormal is.
        int frameRate = 1000;
        if (isNormal) {
            frameRate = _1stCameraFrameRate;
        }
        if (_1stCameraFrameRate != 0) {
            _1stCameraTimer = new Timer();
            _1stCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message ms = new Message();
                    _1stCameraHandler.sendMessage(ms);
                }
            }, 0, frameRate);

        }
    }

    public void startSecondCamera(boolean isNormal) {
        int frameRate = 1000;
        if (isNormal) frameRate = _2ndCameraFrameRate;
        if (_2ndCameraFrameRate != 0) {
            _2ndCameraTimer = new Timer();
            _2ndCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message ms = new Message();
                    _2ndCameraHandler.sendMessage(ms);
                }
            }, 0, frameRate);

        }
    }

    public void startThirdCameraTimer(boolean isNormal) {
        int frameRate = 1000;
        if (isNormal) frameRate = _3rdCameraFrameRate;
        if (_3rdCameraFrameRate != 0) {

            _3rdCameraTimer = new Timer();
            _3rdCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message ms = new Message();
                    _3rdCameraHandler.sendMessage(ms);
                }
            }, 0, frameRate);
        }
    }

    public void startFourthCameraTimer(boolean isNormal) {
        int frameRate = 1000;
        if (isNormal) frameRate = _4thCameraFrameRate;
        if (_4thCameraFrameRate != 0) {
            _4thCameraTimer = new Timer();
            _4thCameraTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message ms = new Message();
                    _4thCameraHandler.sendMessage(ms);
                }
            }, 0, frameRate);
        }
    }

    /**
     * method to end timer
     */
    public void endTimer() {
        // Drain timers are cancelled first, then the ticker. Cancelling an already cancelled Timer
        // has no effect, so the repeated calls from onPause and onStop do no harm.
        stopConsumptionTimer();
        if (timer != null) {
            timer.cancel();
        }
        // clearAllQueue stops the drain timers again, which has no further effect.
        clearAllQueue();
    }

    private static int calculateInSampleSize(

            int origWidth, int origHeight, int reqWidth, int reqHeight) {
        // A result of 1 means no subsampling, and the result is always a power of two.
        int inSampleSize = 1;

        if (origWidth > reqHeight || origWidth > reqWidth) {

            int halfHeight = origHeight / 2;
            int halfWidth = origWidth / 2;

            // Largest power of 2 that keeps both half dimensions larger than the requested ones
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;

            }


        }
        // For example, 1920x1080 against 480x270: the halves 960x540 pass at 1, then 540/2 = 270
        // is not above 270, so 2 is returned.
        return inSampleSize;

    }


    /**
     * Stops the heartbeat loop whenever the screen turns off, with empty messages and the flag
     * false.
     */
    BroadcastReceiver ScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EyeCastApplication.stopHeartBeatLoop(getBaseContext(), "", "", false);
        }
    };

    /**
     * Ranges are applied only outside archive mode; in archive mode the range set from the intent
     * in onCreate is kept.
     */
    private BroadcastReceiver cameraRangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isArchive) {
                // The received list replaces the previous one, and getRangesOfCamera searches it.
                rangesList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("range");
                updateRangesFromList(rangesList);
            }
        }
    };


    /**
     * Besides frames, the first slot's action also carries disconnect and archive-result notices,
     * checked in that order before any frame handling.
     */
    private BroadcastReceiver FirstCameraBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            boolean isDisconnected = intent.getBooleanExtra("isdis", false);
            boolean isArchive = intent.getBooleanExtra("bol_arc_error", false);
            if (isDisconnected) {
                // A disconnect stops the heartbeat loop with the server-not-found strings and the
                // flag true.
                EyeCastApplication.stopHeartBeatLoop(MultiFrameActivity.this.getBaseContext(),
                        getString(R.string.Server_Not_Found), getString(R.string.Server_Not_Found1), true);
            } else if (isArchive) {
                //this is for archive download error
                if (cn != null) {
                    String msg = intent.getStringExtra("_arc_error_message");
                    // SUCCESS is replaced by a readable message, and then underscores become
                    // spaces, so A_B shows as A B.
                    if(msg.equals("SUCCESS")){
                        msg = "Archive created successfully" ;
                    }
                    msg = msg.replace("_"," ");
                    cn.showInfoDialog(msg);
                }

            } else {
                // Frames are dropped only when the controls are both stopped and live; every other
                // combination is handled below.
                if (!cn.isStoped() || !cn.isLive()) {
                    // Stopped playback that is not saving shows this one frame at once, bypassing
                    // the list, and then stops media play.
                    if (cn.isStoped() && cn.isPlayback() && !cn.isSaveToDevice()) {
                        byte[] bitmap_bytes = intent.getByteArrayExtra("img");
                        updateFrame_cam1(bitmap_bytes);
                        cn.stopMediaPlay();
                    } else {
                        SingleFrame singleFrame = getFrameFromIntent(intent);
                        // LIVE frames are drawn at once. NORMAL frames are inserted by time into
                        // the slot list and, while saving, also stored under the save title plus
                        // this slot's suffix with the slot's frame period. Other types, such as
                        // NO_DATA, are ignored.
                        if (singleFrame.getFrameType().equals("LIVE")) {
                            updateFrame_cam1(singleFrame.getImageBytes());
                        } else if (singleFrame.getFrameType().equals("NORMAL")) {
                            addFramesToQueue(singleFrame, _1stCameraQueue);
                            if (cn.isSaveToDevice()) {
                                cn.setOnSaveDeviceProgress(singleFrame.getFrameTime());
                                Image image = new Image(_1stCameraFrameRate, singleFrame.getFrameTime(), singleFrame.getImageBytes());
                                localdb.saveImageToDatabase(cn.getSaveVideoTitle() + "1stc", image);
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Same frame handling as the first slot, without the disconnect and archive notices; it draws
     * to cam2 and saves with the suffix 2stc.
     */
    private BroadcastReceiver SecondCameraBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!cn.isStoped() || !cn.isLive()) {

                if (cn.isStoped() && cn.isPlayback() && !cn.isSaveToDevice()) {
                    byte[] bitmap_bytes = intent.getByteArrayExtra("img");
                    updateFrame_cam2(bitmap_bytes);
                    cn.stopMediaPlay();
                } else {
                    SingleFrame singleFrame = getFrameFromIntent(intent);
                    if (singleFrame.getFrameType().equals("LIVE")) {
                        updateFrame_cam2(singleFrame.getImageBytes());
                    } else if (singleFrame.getFrameType().equals("NORMAL")) {
                        addFramesToQueue(singleFrame, _2ndCameraQueue);
                        if (cn.isSaveToDevice()) {
                            cn.setOnSaveDeviceProgress(singleFrame.getFrameTime());
                            Image image = new Image(_2ndCameraFrameRate, singleFrame.getFrameTime(), singleFrame.getImageBytes());
                            localdb.saveImageToDatabase(cn.getSaveVideoTitle() + "2stc", image);
                        }
                    }
                }

            }


        }
    };

    /**
     * Same handling as the second slot, for cam3 and the suffix 3stc.
     */
    private BroadcastReceiver ThirdCameraBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!cn.isStoped() || !cn.isLive()) {
                if (cn.isStoped() && cn.isPlayback() && !cn.isSaveToDevice()) {
                    byte[] bitmap_bytes = intent.getByteArrayExtra("img");
                    updateFrame_cam3(bitmap_bytes);
                    cn.stopMediaPlay();
                } else if (cn.isStoped() && cn.isLive()) {
                } else {
                    SingleFrame singleFrame = getFrameFromIntent(intent);
                    if (singleFrame.getFrameType().equals("LIVE")) {
                        updateFrame_cam3(singleFrame.getImageBytes());
                    } else if (singleFrame.getFrameType().equals("NORMAL")) {
                        addFramesToQueue(singleFrame, _3rdCameraQueue);
                        if (cn.isSaveToDevice()) {
                            cn.setOnSaveDeviceProgress(singleFrame.getFrameTime());
                            Image image = new Image(_3rdCameraFrameRate, singleFrame.getFrameTime(), singleFrame.getImageBytes());
                            localdb.saveImageToDatabase(cn.getSaveVideoTitle() + "3stc", image);
                        }
                    }
                }
            }


        }
    };

    /**
     * Same handling as the second slot, for cam4 and the suffix 4stc; its LIVE branch draws the
     * img extra directly, the same extra getFrameFromIntent reads.
     */
    private BroadcastReceiver FourthCameraBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!cn.isStoped() || !cn.isLive()) {
                if (cn.isStoped() && cn.isPlayback() && !cn.isSaveToDevice()) {
                    byte[] bitmap_bytes = intent.getByteArrayExtra("img");
                    updateFrame_cam4(bitmap_bytes);
                    cn.stopMediaPlay();
                } else {
                    SingleFrame singleFrame = getFrameFromIntent(intent);
                    if (singleFrame.getFrameType().equals("LIVE")) {
                        updateFrame_cam4(intent.getByteArrayExtra("img"));
                    } else if (singleFrame.getFrameType().equals("NORMAL")) {
                        addFramesToQueue(singleFrame, _4thCameraQueue);
                        if (cn.isSaveToDevice()) {
                            cn.setOnSaveDeviceProgress(singleFrame.getFrameTime());
                            Image image = new Image(_4thCameraFrameRate, singleFrame.getFrameTime(), singleFrame.getImageBytes());
                            localdb.saveImageToDatabase(cn.getSaveVideoTitle() + "4stc", image);
                        }
                    }

                }
            }


        }
    };

    /**
     * Runs on each drain-timer tick. Forward play (rate above 0) takes the earliest frame from the
     * head; otherwise it takes the latest from the tail, so reverse play shows the newest frames
     * first. An empty list leaves the view unchanged.
     */
    private Handler _1stCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SingleFrame frame;
            if (cn.getMediaPlayingRate() > 0) {
                frame = getEarliestFrame(_1stCameraQueue);
            } else {
                frame = getLatestFrame(_1stCameraQueue);
            }
            if (frame != null) {
                updateFrame_cam1(frame.getImageBytes());
            }
        }
    };

    private Handler _2ndCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SingleFrame frame;
            if (cn.getMediaPlayingRate() > 0) {
                frame = getEarliestFrame(_2ndCameraQueue);
            } else {
                frame = getLatestFrame(_2ndCameraQueue);
            }
            if (frame != null) {
                updateFrame_cam2(frame.getImageBytes());
            }
        }
    };

    private Handler _3rdCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SingleFrame frame;
            if (cn.getMediaPlayingRate() > 0) {
                frame = getEarliestFrame(_3rdCameraQueue);
            } else {
                frame = getLatestFrame(_3rdCameraQueue);
            }
            if (frame != null) {
                updateFrame_cam3(frame.getImageBytes());
            }
        }
    };


    private Handler _4thCameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SingleFrame frame;
            if (cn.getMediaPlayingRate() > 0) {
                frame = getEarliestFrame(_4thCameraQueue);
            } else {
                frame = getLatestFrame(_4thCameraQueue);
            }
            if (frame != null) {
                updateFrame_cam4(frame.getImageBytes());
            }
        }
    };


    /**
     * Inserts in ascending frame-time order and returns false without inserting when the time is a
     * duplicate. For example, with list [1000,2000,3000] a frame at 2500 walks past 1000 and 2000
     * and is inserted before 3000.
     */
    private boolean addFramesToQueue(SingleFrame singleFrame, ArrayList<SingleFrame> frameQueue) {

        // The list itself is the lock while the walk and insert run.
        synchronized (frameQueue) {
            int i = 0;
            while (i < frameQueue.size()) {
                long play_rate = cn.getMediaPlayingRate();

                // Above a playing rate of 2000 in either direction, a frame is rejected if it is
                // within 1000 of any entry visited so far, including the entry at the insertion
                // point. For example, at rate 4000 with list [1000,2000], a frame at 2500 passes
                // the first entry (1500 apart) and is rejected at the second (500 apart).
                if (Math.abs(play_rate) > 2000) {
                    long difference = (frameQueue.get(i).getFrameTime() - singleFrame.getFrameTime());

                    Log.wtf("big jump", "" + Math.abs(difference));
                    if (Math.abs(difference) < 1000) {
                        Log.wtf("rejected", "reject on the base of less diff");
                        return false;
                    }
                }
                if (frameQueue.get(i).getFrameTime() < singleFrame.getFrameTime()) {
                    i++;

                } else if (frameQueue.get(i).getFrameTime() == singleFrame.getFrameTime()) {
                    return false;
                } else {
                    frameQueue.add(i, singleFrame);
                    return true;
                }
            }
            // Reached when every entry is earlier or the list is empty, so the frame goes at the
            // end.
            frameQueue.add(singleFrame);
            return true;
        }
    }

    private SingleFrame getFrameFromIntent(Intent intent) {
        SingleFrame singleFrame = new SingleFrame();
        String FrameType = intent.getStringExtra("fType");
        String CID = intent.getStringExtra("cid");
        // A NO_DATA frame carries only its type, the camera id and the empty flag. Its image and
        // times are left unset.
        if (FrameType.equals("NO_DATA")) {
            singleFrame.setFrameType(FrameType);
            singleFrame.setCameraId(CID);
            singleFrame.setEmpty(true);
        } else {
            // Missing extras default to 0 for the sent time and 1 for the frame time.
            Long FrameSentTime = intent.getLongExtra("sentTime", 0);
            Long FrameTime = intent.getLongExtra("Time", 1);
            byte[] bitmap_bytes = intent.getByteArrayExtra("img");

            singleFrame.setFrameType(FrameType);
            singleFrame.setCameraId(CID);
            singleFrame.setImageBytes(bitmap_bytes);
            singleFrame.setFrameTime(FrameTime);
            singleFrame.setFrameSentTime(FrameSentTime);
        }
        return singleFrame;
    }

    /**
     * Returns the index of the first matching id, or -1 when the id is absent.
     */
    private int getCameraPositionFromCameraID(String CamereraID, ArrayList<String> cameraIDSList) {
        int cameraPosition = -1;
        for (int i = 0; i < cameraIDSList.size(); i++) {
            if (CamereraID.equals(cameraIDSList.get(i))) {
                cameraPosition = i;
                break;
            }
        }
        return cameraPosition;
    }

    private int getCombineSizeOfAllQueues() {
        return _1stCameraQueue.size() + _2ndCameraQueue.size() + _3rdCameraQueue.size()
                + _4thCameraQueue.size();
    }

    public void clearAllQueue() {
        // Resetting the flag makes multiFrameTimeHandler wait for the minimum length again before
        // draining.
        isFrameBufferPressent = false;
        _1stCameraQueue.clear();
        _2ndCameraQueue.clear();
        _3rdCameraQueue.clear();
        _4thCameraQueue.clear();
        stopConsumptionTimer();
    }

    /**
     * One-second tick with three modes: live sets the controls' frame time to now, stopped clears
     * the lists, and otherwise it either buffers or advances playback.
     */
    private Handler multiFrameTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (cn.isLive()) {
                cn.setFrameTime(System.currentTimeMillis(), false);
            } else if (cn.isStoped()) {
                clearAllQueue();
            } else {
                int Queuesize = getCombineSizeOfAllQueues();
                // While draining, the cursor moves by the playing rate on each tick in either
                // direction, so a cursor of 60000 at rate -2000 becomes 58000. A rate of 0 leaves
                // it unchanged.
                if (isFrameBufferPressent) {
                    long cursoreTime = cn.getCurruntCursorTime();
                    if (cn.getMediaPlayingRate() > 0) {
                        cursoreTime = cursoreTime + cn.getMediaPlayingRate();
                    } else if (cn.getMediaPlayingRate() < 0) {
                        cursoreTime = cursoreTime + cn.getMediaPlayingRate();
                    }
                    // While frames are still buffered, the new cursor is sent with true; once all
                    // four lists are empty, ResumeVCRFrames is called instead.
                    if (Queuesize > 0) {
                        cn.setFrameTime(cursoreTime, true);
                    } else {
                        cn.ResumeVCRFrames();
                    }
                } else {
                    // Draining starts only once the combined length exceeds the minimum from
                    // AppConstants, and the slot periods are used only at normal speed.
                    if (Queuesize > AppConstants.MultipleMinimumQueueLengthForStart) {
                        isFrameBufferPressent = true;
                        boolean result = cn.isPlayingNormalSpeed();
                        startQueueConsumptionTimers(result);
                    }
                }
            }
        }
    };

    /**
     * Returns the last entry whose camID matches, or null when none does.
     */
    public HashMap getRangesOfCamera(String camera) {

        HashMap<String, String> singleRange = null;
        for (HashMap<String, String> map : rangesList) {
            String cameraid = map.get("camID");
            if (cameraid.equals(camera)) singleRange = map;
        }
        return singleRange;
    }

    private void updateRangesFromList(ArrayList<HashMap<String, String>> rangesLis) {
        // Merges all ranges into one span from the earliest start to the latest end, so 100–500
        // and 50–400 give 50–500. An empty list leaves the controls' range unchanged.
        ArrayList<Long> startList = new ArrayList<Long>();
        ArrayList<Long> endList = new ArrayList<Long>();
        if (rangesLis.size() >= 1) {
            for (HashMap<String, String> hash : rangesLis) {
                String StartDate = hash.get("start");
                String EndDate = hash.get("end");
                startList.add(Long.parseLong(StartDate));
                endList.add(Long.parseLong(EndDate));
            }
            long startDate = Collections.min(startList);
            long endDate = Collections.max(endList);
            cn.upDateCameraRange(startDate, endDate);
        }
    }

    public void showEmptyFrame(ImageView img_vu) {
        img_vu.setImageDrawable(getResources().getDrawable(R.drawable.img_empty_frame));
    }

    /**
     * Converts the camera's frame-rate fields into milliseconds between frames as frateUnit /
     * frate × 1000, so a unit of 1 and a rate of 5 give 200. Returns 0 when the id is not in the
     * camera list.
     */
    private int getCurrentFrameRate(String CameraID) {
        int FrameRate = 0;
        for (EyeCastProtoBuf.ProtoBuf_Camera camera : list) {
            if (camera.getCamIdStr().equals(CameraID)) {
                float perUnit = (float) camera.getFrateUnit() / (float) camera.getFrate();
                FrameRate = (int) (perUnit * 1000f);
                break;
            }
        }

        return FrameRate;
    }


    /**
     * Takes the largest retention, in seconds, among listed cameras that are in the saved
     * selection, and returns it in milliseconds. At least one must match, since Collections.max
     * throws on an empty list.
     */
    private long getRetentionPeriod(ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> list) {
        ArrayList<Integer> retentionSizes = new ArrayList<>();
        for (EyeCastProtoBuf.ProtoBuf_Camera camera : list) {
            ArrayList<String> gridList = pref.getSelectedCamsList();
            if (gridList.contains(camera.getCamIdStr())) {
                retentionSizes.add(camera.getRetentionPeriodSec());
            }
        }

        int highestRetention = Collections.max(retentionSizes);
        return highestRetention * 1000L;
    }


    /**
     * Assigns periods by position in the saved selection; entries past the fourth are ignored, and
     * slots without an entry keep their current value.
     */
    private void updateFrameRates() {
        ArrayList<String> selectedList = pref.getSelectedCamsList();
        for (int i = 0; i < selectedList.size(); i++) {
            String cameraID = selectedList.get(i);
            int _frameRATE = getCurrentFrameRate(cameraID);
            switch (i) {
                case 0:
                    _1stCameraFrameRate = _frameRATE;
                    break;
                case 1:
                    _2ndCameraFrameRate = _frameRATE;
                    break;
                case 2:
                    _3rdCameraFrameRate = _frameRATE;
                    break;
                case 3:
                    _4thCameraFrameRate = _frameRATE;
                    break;
            }
        }
    }

    /**
     * Removes and returns the head, or null when the list is empty.
     */
    private SingleFrame getEarliestFrame(ArrayList<SingleFrame> frameQueue) {
        SingleFrame frame = null;

        if (frameQueue.size() > 0) {
            frame = frameQueue.get(0);
            frameQueue.remove(0);
        }
        return frame;
    }

    /**
     * Removes and returns the tail, or null when the list is empty.
     */
    private SingleFrame getLatestFrame(ArrayList<SingleFrame> frameQueue) {
        SingleFrame frame = null;
        int n = frameQueue.size();
        if (n > 0) {
            frame = frameQueue.get(n - 1);
            frameQueue.remove(n - 1);
        }
        return frame;
    }


    /**
     * Runs once per onStop on the thread pool. A pending move to a single camera or a finished
     * selection is consumed and skips the update. Otherwise the old and current selections are
     * compared with Utility.subtractArrays, and the results go to addCameraToWatch and
     * removeCameraToWatch, skipping null ones. Without an old selection, the ids from
     * getCurruntCamsID are removed from the watch list.
     */
    public class removeCameraId extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... position) {
            ServerUtil utilities = new ServerUtil(getApplicationContext());
            if (isMoveToSingleCamera) {
                isMoveToSingleCamera = false;

            } else if (isSelectionDone) {
                isSelectionDone = false;
            } else {
                if (old_selection != null) {
                    String toadd = Utility.subtractArrays(old_selection, currunt_selection);
                    String toRemove = Utility.subtractArrays(currunt_selection, old_selection);
                    if (toadd != null) utilities.addCameraToWatch(toadd);
                    if (toRemove != null) utilities.removeCameraToWatch(toRemove);
                } else if (old_selection == null) {
                    String ssr = pref.getCurruntCamsID();
                    utilities.removeCameraToWatch(ssr);
                }

            }
            return null;
        }
    }

    public class setCameras extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return null;
        }
    }


}
