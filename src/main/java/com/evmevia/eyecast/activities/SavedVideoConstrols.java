/*
 * Provides a playback control bar for recorded video that covers a window of time from a start to
 * an end timestamp in milliseconds. setAnchorView inflates the controller layout and wires every
 * listener, and show() and hide() then attach it to the anchor and remove it again, with an
 * automatic hide after ten seconds. Seek bar percentages are mapped to absolute times between
 * mVideoStartTime and mVideoEndTime, and setFrameTime maps a time back to a percentage;
 * mFrameCursorTime holds the current cursor. Play, back and stop buttons update isPlaying and
 * playingRate and forward streaming requests to the host activity, chosen by comparing its simple
 * class name. setStartEndTimes should run before any seek, and setAnchorView before show.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmevia.eyecast.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;

public class SavedVideoConstrols extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final static String TAG = "VideoControllerView";

    private Context mContext;
    private ViewGroup mAnchor;
    private View mRoot;
    private TextView mEndTime, mCurrentTime;
    private boolean mShowing;
    private boolean mDragging;
    /**
     * Delay in milliseconds before show() posts the automatic hide, so 10 seconds.
     */
    private static final int sDefaultTimeout = 10000;
    /**
     * Message codes read by MessageHandler.handleMessage.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private ProgressBar mProgress;
    private LinearLayout positive_dialog;
    private LinearLayout negative_dialog;
    /**
     * Kept so that hide() can cancel the pending automatic hide that show() posted.
     */
    Runnable hideRunnable;
    ImageView spiner_plus, spiner_minus;
    /**
     * These two flags track the visibility of the negative and positive jump panels, so the
     * spinner buttons can toggle them and keep at most one open.
     */
    boolean isPositiveShown = false;
    boolean isNegativeShown = false;
    /**
     * Created on the thread that constructs the view, so the hide posted by show() runs on that
     * same thread.
     */
    Handler handler = new Handler();
    SeekBar mediacontroller_progress;
    Button title_gray_button;
    Button btn_save;
    Button btn_trim;
    private LinearLayout fwd_line, bwd_line;
    ImageView btn_show_grid;
    Button btn_live, btn_playback;
    public boolean isHelpShown = false;
    View help_view = null;
    TextView tv_frame_time;
    TextView neg_10s, neg_1m, neg_10m, neg_1h, neg_1d;
    TextView pos_10s, pos_1m, pos_10m, pos_1h, pos_1d;
    TextView m_play, m_stop, m_back, m_back_1h, m_back_10m, m_back_1m, m_back_5s,
            m_farw_5s, m_farw_1m, m_farw_10m, m_farw_1h, m_forward, m_backward;
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    Activity mActivty;
    public static Timer timer;
    private String mActivityName = "";
    GridDialog grid_dialog;
    public static boolean isTimeSet = true;
    /**
     * Set to true only when the save dialog is confirmed with a non-empty title.
     */
    public boolean saveFrame = false;
    public long VideoSavingStartTime = 0;
    long mVideoStartTime = 0;
    long mVideoEndTime = 0;
    long mFrameCursorTime = 0;
    boolean isPlaying = false;
    //-1000 for normal backward, +1000 for normal forward
    long playingRate = 0;


    /*
     *  defaults for forward and backward timings on button click of recorded video
     */
    long TenSec = 10 * 1000;
    /**
     * OneMin is 60,000 ms, TenMin is 600,000 ms, OneHour is 3,600,000 ms and OneDay is 86,400,000
     * ms.
     */
    long OneMin = 60 * 1000;
    long TenMin = 10 * OneMin;
    long OneHour = 60 * 60 * 1000;
    long OneDay = 24 * OneHour;


    /**
     * The value is a percentage of the start-to-end window. The setFrameTime and seekToTimer path
     * moves the bar here with fromUser false, so the bar's own listener ignores these moves.
     */
    public void setProgress(int position) {
        mediacontroller_progress.setProgress(position);

    }

    /**
     * Also puts the cursor back at the start. Seek math divides by EndTime minus startTime, so
     * both values must be set and must differ before the bar is used.
     */
    public void setStartEndTimes(long startTime, long EndTime) {
        mFrameCursorTime = startTime;
        mVideoStartTime = startTime;
        mVideoEndTime = EndTime;
    }

    /**
     * Constructor used for XML inflation. It leaves mActivty null, so the back button, the dialogs
     * and the playback dispatch need the three-argument constructor.
     */
    public SavedVideoConstrols(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    int _height = 0;

    public SavedVideoConstrols(Context context, boolean useFastForward) {
        super(context);
        mContext = context;
    }

    /**
     * The height sets the layout height used each time show() or the help screen adds a view to
     * the anchor. The activity's simple name drives the casts in the playback and seek handlers.
     */
    public SavedVideoConstrols(Context context, int height, Activity activity) {
        this(context, true);
        _height = height;
        mActivty = activity;
        mActivityName = mActivty.getClass().getSimpleName();
    }


    @Override
    public void onFinishInflate() {
        // mRoot is set only by makeControllerView or makeTopControl, so after a plain XML
        // inflation nothing is wired here.
        if (mRoot != null) {
            initControllerView(mRoot);
        }
    }


    /**
     * Clears any earlier controller content before inflating a new one, so calling this again does
     * not stack layouts. The anchor kept here is where show() adds this view and where the help
     * screen is placed.
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view;

        LayoutParams frameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        );

        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    public boolean isHelpShown() {
        return isHelpShown;
    }

    /**
     * Sets the cursor and the date label from an epoch time. The label uses the device's default
     * locale and time zone, for example "Mar 05,2020 02:30:15 PM". Pass false when the call comes
     * from the seek bar itself, so the bar is not moved back in response to its own change.
     */
    public void setFrameTime(long long_time, boolean changeCursorTime) {

        try {
          //save the time as the cursor position
            mFrameCursorTime = long_time;
            Date date = new Date(long_time);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
            String my_date = sdf.format(date);
            tv_frame_time.setText(my_date);
           if(changeCursorTime)
            seekToTimer(long_time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Keeps the inflated root in mRoot so onFinishInflate can bind to it again.
     */
    protected View makeControllerView() {
        mRoot = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_controller, null);
        initControllerView(mRoot);
        return mRoot;
    }


    protected View makeTopControl() {
        mRoot = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_controller, null);
        initControllerView(mRoot);
        return mRoot;
    }

    public void showNegativeDialog() {
        isNegativeShown = true;
        negative_dialog.setVisibility(VISIBLE);
    }

    public void HideNegativeDialog() {
        isNegativeShown = false;
        negative_dialog.setVisibility(View.GONE);
    }

    public void showPositiveDialog() {
        positive_dialog.setVisibility(View.VISIBLE);
        isPositiveShown = true;
    }

    public void HidePositiveDialogDialog() {
        positive_dialog.setVisibility(View.GONE);
        isPositiveShown = false;
    }

    /**
     * Binds every control from the inflated layout and installs the listeners. The layout must
     * contain each id looked up here, because the calls that follow dereference each result
     * without a null check.
     */
    private void initControllerView(View v) {
        positive_dialog = (LinearLayout) v.findViewById(R.id.positive_dialog);
        negative_dialog = (LinearLayout) v.findViewById(R.id.negative_dialog);
        ImageView btn_help = (ImageView) v.findViewById(R.id.btn_help);
        btn_save = (Button) v.findViewById(R.id.btn_save);
        btn_trim = (Button) v.findViewById(R.id.btn_trim);
        btn_live = (Button) v.findViewById(R.id.btn_live);
        btn_playback = (Button) v.findViewById(R.id.btn_playback);
        tv_frame_time = (TextView) v.findViewById(R.id.tv_frame_time);
        title_gray_button = (Button) v.findViewById(R.id.title_gray_button);
        mediacontroller_progress = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        pos_10s = (TextView) v.findViewById(R.id.pos_10s);
        pos_1m = (TextView) v.findViewById(R.id.pos_1m);
        pos_10m = (TextView) v.findViewById(R.id.pos_10m);
        pos_1h = (TextView) v.findViewById(R.id.pos_1h);
        pos_1d = (TextView) v.findViewById(R.id.pos_1d);
        neg_10s = (TextView) v.findViewById(R.id.neg_10s);
        neg_1m = (TextView) v.findViewById(R.id.neg_1m);
        neg_10m = (TextView) v.findViewById(R.id.neg_10m);
        neg_1h = (TextView) v.findViewById(R.id.neg_1h);
        neg_1d = (TextView) v.findViewById(R.id.neg_1d);
        m_play = (TextView) v.findViewById(R.id.m_play);
        m_back = (TextView) v.findViewById(R.id.m_back);
        m_stop = (TextView) v.findViewById(R.id.m_stop);
        m_back_1h = (TextView) v.findViewById(R.id.m_back_1h);
        m_back_10m = (TextView) v.findViewById(R.id.m_back_10m);
        m_back_1m = (TextView) v.findViewById(R.id.m_back_1m);
        m_back_5s = (TextView) v.findViewById(R.id.m_back_5s);
        m_farw_5s = (TextView) v.findViewById(R.id.m_farw_5s);
        m_farw_1m = (TextView) v.findViewById(R.id.m_farw_1m);
        m_farw_10m = (TextView) v.findViewById(R.id.m_farw_10m);
        m_farw_1h = (TextView) v.findViewById(R.id.m_farw_1h);
        btn_show_grid = (ImageView) v.findViewById(R.id.btn_show_grid);

        // Save and trim stay hidden, so their listeners below run only if something else makes
        // them visible.
        btn_trim.setVisibility(View.INVISIBLE);
        btn_save.setVisibility(View.INVISIBLE);
        pos_10s.setOnClickListener(this);
        pos_1m.setOnClickListener(this);
        pos_10m.setOnClickListener(this);
        pos_1h.setOnClickListener(this);
        pos_1d.setOnClickListener(this);
        neg_10s.setOnClickListener(this);
        neg_1m.setOnClickListener(this);
        neg_10m.setOnClickListener(this);
        neg_1h.setOnClickListener(this);
        neg_1d.setOnClickListener(this);
        m_stop.setOnClickListener(this);
        m_play.setOnClickListener(this);
        m_stop.setOnClickListener(this);
        m_back_1h.setOnClickListener(this);
        m_back_10m.setOnClickListener(this);
        m_back_1m.setOnClickListener(this);
        m_back_5s.setOnClickListener(this);
        m_farw_5s.setOnClickListener(this);
        m_farw_1m.setOnClickListener(this);
        m_farw_10m.setOnClickListener(this);
        m_farw_1h.setOnClickListener(this);
        m_back.setOnClickListener(this);
        btn_show_grid.setOnClickListener(this);
        // An empty listener makes the panel consume taps, so a tap on it does not reach the views
        // beneath.
        negative_dialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        title_gray_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivty.finish();
            }
        });

        LinearLayout line_controls = (LinearLayout) v.findViewById(R.id.line_controls);
        LinearLayout seek_parent = (LinearLayout) v.findViewById(R.id.seek_parent);
        RelativeLayout media_parent = (RelativeLayout) v.findViewById(R.id.media_parent);
        line_controls.setVisibility(VISIBLE);
        seek_parent.setVisibility(VISIBLE);
        // A tap on the media area calls show(), which toggles: it attaches the bar when it is
        // hidden and hides it when it is already showing.
        media_parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show();

            }
        });
        btn_live.setVisibility(GONE);
        btn_playback.setVisibility(GONE);
        btn_help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpScreen hp = new HelpScreen(mContext, mAnchor);
                hp.show();
            }
        });
        btn_trim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TrimDialog trim = new TrimDialog(mActivty);
                trim.show();
            }
        });
        btn_save.setOnClickListener(this);
        // This separate listener drives seeking; the class's own empty SeekBar callbacks are never
        // registered here. Only SingleOnDeviceActivity reacts: streaming ends when a drag starts
        // and restarts from the last computed time when it ends.
        mediacontroller_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int currunt_seek_percentage = 0;
            // Holds the last time computed while dragging. If the bar is released without any
            // move, the value from the previous drag is used, or 0 before the first drag.
            Long CurruntTimeposition = 0l;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.wtf("progresss", currunt_seek_percentage + "%");
                if (mActivityName.equals(SingleOnDeviceActivity.class.getSimpleName())) {
                    ((SingleOnDeviceActivity) mActivty).startStreamingFrom(CurruntTimeposition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mActivityName.equals(SingleOnDeviceActivity.class.getSimpleName())) {
                    ((SingleOnDeviceActivity) mActivty).endNormalStreaming();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's moves set the time; setFrameTime moves the bar itself.
                if (!fromUser)
                    return;
                //  getting seek percentage

                long Duration = mVideoEndTime - mVideoStartTime;
                // progress is promoted to long before the multiply. With a start of 1,000,000, an
                // end of 1,360,000 and progress 25, the result is 1,000,000 + 25 × 360,000 / 100 =
                // 1,090,000.
                CurruntTimeposition = mVideoStartTime + ((progress * Duration) / 100);
                setFrameTime(CurruntTimeposition, false);

                currunt_seek_percentage = progress;

            }
        });

        spiner_plus = (ImageView) v.findViewById(R.id.spinner_plus);
        spiner_minus = (ImageView) v.findViewById(R.id.spinner_minus);
        // The minus spinner toggles the negative panel and always closes the positive one, so the
        // two panels never stay open together.
        spiner_minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNegativeShown) {
                    HideNegativeDialog();
                } else {
                    showNegativeDialog();
                }
                if (isPositiveShown) {
                    HidePositiveDialogDialog();
                }
            }
        });
        // The plus spinner mirrors the minus spinner: it toggles the positive panel and closes the
        // negative one.
        spiner_plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPositiveShown) {
                    HidePositiveDialogDialog();
                } else {
                    showPositiveDialog();
                }
                if (isNegativeShown) {
                    HideNegativeDialog();
                }
            }
        });

        fwd_line = (LinearLayout) v.findViewById(R.id.fwd_line);
        bwd_line = (LinearLayout) v.findViewById(R.id.bwd_line);
        ImageView btn_fw = (ImageView) v.findViewById(R.id.btn_fwd_line);
        ImageView btn_bw = (ImageView) v.findViewById(R.id.btn_back_line);
        // The forward and back line buttons behave the same way. Both show both step lines and
        // hide both spinners and panels; the stop button restores this state.
        btn_fw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fwd_line.setVisibility(VISIBLE);
                bwd_line.setVisibility(VISIBLE);
                spiner_plus.setVisibility(View.GONE);
                spiner_minus.setVisibility(View.GONE);
                HidePositiveDialogDialog();
                HideNegativeDialog();

            }
        });
        btn_bw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fwd_line.setVisibility(VISIBLE);
                bwd_line.setVisibility(VISIBLE);
                spiner_plus.setVisibility(View.GONE);
                spiner_minus.setVisibility(View.GONE);
                HideNegativeDialog();
                HidePositiveDialogDialog();
            }
        });

        mEndTime = (TextView) v.findViewById(R.id.time);
        mCurrentTime = (TextView) v.findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        // The formatter writes into mFormatBuilder, so the builder's contents change with each
        // format call.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    }

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * A toggle: it attaches only when the bar is not showing and an anchor exists, and otherwise
     * calls hide(). Each attach creates a new hide runnable and posts it after sDefaultTimeout.
     */
    public void show(int timeout) {
        if (!mShowing && mAnchor != null) {
            LayoutParams tlp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, _height
            );
            mAnchor.addView(this, tlp);
            mShowing = true;

            hideRunnable = new Runnable() {
                @Override
                public void run() {

                    hide();
                }
            };
            handler.postDelayed(hideRunnable, sDefaultTimeout);
        } else {
            hide();
        }
    }


    /**
     * Moves the seek bar to the position of the given time.
     */
    private void seekToTimer(long time) {
        // Inverse of the seek bar mapping, using integer division that rounds toward zero. With a
        // start of 1,000,000, an end of 1,360,000 and a time of 1,090,000, the position is 90,000
        // × 100 / 360,000 = 25.
        Long duration = mVideoEndTime - mVideoStartTime;
        long seekPosition = ((time - mVideoStartTime) * 100) / duration;
        int position = (int) seekPosition;
        setProgress(position);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Cancels the pending automatic hide before removing the view, so a stale runnable cannot hide
     * a later show. mShowing is cleared even if the removal throws.
     */
    public void hide() {
        if (mAnchor == null) {
            return;
        }
        try {
            handler.removeCallbacks(hideRunnable);
            mAnchor.removeView(this);
        } catch (Exception e) {
            Log.w("MediaController", "already removed");
        }
        mShowing = false;
    }

    /**
     * Dispatches on view id. Each transport button first resets all icons and then highlights
     * itself, so only one appears pressed at a time.
     */
    public void onClick(View v) {
        int id = v.getId();
        Log.wtf("id", id + "" + "");
        switch (id) {
            case R.id.btn_save:
                SaveDialog dialog = new SaveDialog(mActivty);
                dialog.show();
                break;
            case R.id.m_back:
                setAllUnclicked();
                setImage(m_back, R.drawable.m_back_cl);
                isPlaying = true;
                // A rate of -1000 marks normal backward playback and is what
                // isPlayingNormalBackward checks. The activity call below, however, is the same
                // startNormalStreaming used for play.
                playingRate = -1000;

                /*
                 * Starts the recorded video playback in normal backward speed
                 */
                if (mActivityName.equals(SingleOnDeviceActivity.class.getSimpleName())) {
                    ((SingleOnDeviceActivity) mActivty).startNormalStreaming();
                } else if (mActivityName.equals(MultiOnDeviceAcitvity.class.getSimpleName())) {
                    ((MultiOnDeviceAcitvity) mActivty).startNormalStreaming();
                }
                break;

            case R.id.m_play:
                setAllUnclicked();
                setImage(m_play, R.drawable.m_play_cl);
                isPlaying = true;
                // A rate of 1000 marks normal forward playback and is what isPlayingNormalForward
                // checks.
                playingRate = 1000;

                /*
                 * Starts the recorded video playback in normal forward speed
                 */
                if (mActivityName.equals(SingleOnDeviceActivity.class.getSimpleName())) {
                    ((SingleOnDeviceActivity) mActivty).startNormalStreaming();
                } else if (mActivityName.equals(MultiOnDeviceAcitvity.class.getSimpleName())) {
                    ((MultiOnDeviceAcitvity) mActivty).startNormalStreaming();
                }
                break;


            // The step buttons only change their highlight here; they do not change the playing
            // state or the rate.
            case R.id.m_back_1h:
                setAllUnclicked();
                setImage(m_back_1h, R.drawable.m_back_cl);
                break;

            case R.id.m_back_10m:
                setAllUnclicked();
                setImage(m_back_10m, R.drawable.m_back_cl);
                break;

            case R.id.m_back_1m:
                setAllUnclicked();
                setImage(m_back_1m, R.drawable.m_back_cl);
                break;

            case R.id.m_back_5s:
                setAllUnclicked();
                setImage(m_back_5s, R.drawable.m_back_cl);
                break;

            case R.id.m_stop:
                // Restores the spinners that the line buttons hid, and playback stops.
                isPlaying = false;
                // A rate of 0 makes both direction checks return false.
                playingRate = 0;
                fwd_line.setVisibility(View.GONE);
                bwd_line.setVisibility(View.GONE);
                spiner_plus.setVisibility(VISIBLE);
                spiner_minus.setVisibility(VISIBLE);
                setAllUnclicked();
                setImage(m_stop, R.drawable.m_stop_cl);

                /*
                 * Stops the recorded video playback
                 */
                if (mActivityName.equals(SingleOnDeviceActivity.class.getSimpleName())) {
                    ((SingleOnDeviceActivity) mActivty).endNormalStreaming();
                } else if (mActivityName.equals(MultiOnDeviceAcitvity.class.getSimpleName())) {
                    ((MultiOnDeviceAcitvity) mActivty).endNormalStreaming();
                }

                break;


            case R.id.m_farw_5s:
                setAllUnclicked();
                setImage(m_farw_5s, R.drawable.m_play_cl);
                break;


            case R.id.m_farw_1m:
                setAllUnclicked();
                setImage(m_farw_1m, R.drawable.m_play_cl);
                break;


            case R.id.m_farw_10m:
                setAllUnclicked();
                setImage(m_farw_10m, R.drawable.m_play_cl);
                break;

            case R.id.m_farw_1h:
                setAllUnclicked();
                setImage(m_farw_1h, R.drawable.m_play_cl);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void removeAllViews() {
        this.removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Holds the controller through a weak reference so that queued messages do not keep the view
     * alive. Messages that arrive after the view has been collected are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<SavedVideoConstrols> mView;

        MessageHandler(SavedVideoConstrols view) {
            mView = new WeakReference<SavedVideoConstrols>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            SavedVideoConstrols view = mView.get();
            if (view == null) {
                return;
            }

            switch (msg.what) {
                case FADE_OUT:
                    // A FADE_OUT message hides the controller in the same way as the automatic
                    // hide.
                    view.hide();
                    break;
                case SHOW_PROGRESS:

                    if (view.mShowing) {
                        msg = obtainMessage(SHOW_PROGRESS);

                    }
                    break;
            }
        }

    }

    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    private View.OnClickListener mFullscreenListener = new View.OnClickListener() {
        public void onClick(View v) {


        }
    };

    /**
     * Resets all eleven transport buttons to their normal icons. Backward buttons get the back
     * icon and forward buttons get the play icon.
     */
    public void setAllUnclicked() {
        setImage(m_stop, R.drawable.m_stop);
        setImage(m_play, R.drawable.m_play);
        setImage(m_back, R.drawable.m_back);
        setImage(m_back_1h, R.drawable.m_back);
        setImage(m_back_10m, R.drawable.m_back);
        setImage(m_back_1m, R.drawable.m_back);
        setImage(m_back_5s, R.drawable.m_back);
        setImage(m_farw_5s, R.drawable.m_play);
        setImage(m_farw_1m, R.drawable.m_play);
        setImage(m_farw_10m, R.drawable.m_play);
        setImage(m_farw_1h, R.drawable.m_play);
    }


    /**
     * An overlay that replaces the controller with a help layout added to the same anchor group.
     * It is an inner class, so it shares isHelpShown, help_view and _height with the controller.
     */
    private class HelpScreen extends FrameLayout {
        Context help_context;
        ViewGroup mViewGroup;

        public HelpScreen(Context context, ViewGroup viewGroup) {
            super(context);
            help_context = context;
            mViewGroup = viewGroup;
        }

        public void show() {
            // Called on the HelpScreen itself, which has no children, so the controller's views
            // are left alone.
            removeAllViews();
            isHelpShown = true;
            // FrameLayout has no hide(), so this resolves to the enclosing controller's hide() and
            // detaches the bar before the help view is added.
            hide();
            LayoutParams tlp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, _height
            );
            help_view = inflateLayout();
            mViewGroup.addView(help_view, tlp);
        }

        protected View inflateLayout() {
            View vumRoot = ((LayoutInflater) help_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_help_screen, null);
            // A tap anywhere on the help layout closes it again.
            vumRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideHelpScreen();
                }
            });
            return vumRoot;
        }
    }

    /**
     * Removes the help view from mAnchor, which is the group the help screen was added to. The
     * flag guard keeps a null or already-removed view from being passed in.
     */
    public void hideHelpScreen() {
        if (isHelpShown)
            mAnchor.removeView(help_view);
        isHelpShown = false;
    }

    /**
     * Places the drawable at the bottom edge of the text view at its own size and clears the other
     * three compound drawables.
     */
    public void setImage(TextView tv, int id) {
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(id));
    }


    /**
     * Asks for a title before saving. Confirming with a non-empty title sets the controller's
     * saveFrame flag and closes the dialog; the text itself is read only for that emptiness check.
     */
    public class SaveDialog extends Dialog {
        String Title = "";
        String Message = "";
        Context context;

        public void setTitle(String title) {
            Title = title;
        }

        public void setMessage(String message) {
            Message = message;
        }

        public SaveDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to run before setContentView, so this order is required.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            setContentView(R.layout.save_video_dialog);
            Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
            Button btn_save_to_device = (Button) findViewById(R.id.btn_save_to_device);
            final EditText save_video_title = (EditText) findViewById(R.id.save_video_title);
            btn_save_to_device.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!save_video_title.getText().toString().equals("")) {
                        saveFrame = true;
                        dismiss();
                    }
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }


    }


    /**
     * Shows a date picker in a transparent dialog; its only wired action is cancel.
     */
    public class TrimDialog extends Dialog {
        String Title = "";
        String Message = "";
        Context context;

        public void setTitle(String title) {
            Title = title;
        }

        public void setMessage(String message) {
            Message = message;
        }

        public TrimDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            setContentView(R.layout.trim_dialog);
            Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
            DatePicker picker = (DatePicker) findViewById(R.id.dpResult);

            // hide the year control of the date picker
            try {
                // Scans only the fields declared by the picker's own runtime class for one named
                // mYearPicker and hides that view. If no such field exists, the loop does nothing
                // and the picker keeps its year control.
                Field f[] = picker.getClass().getDeclaredFields();
                for (Field field : f) {
                    if (field.getName().equals("mYearPicker")) {
                        field.setAccessible(true);
                        Object yearPicker = field.get(picker);
                        ((View) yearPicker).setVisibility(View.GONE);
                    }
                }
            } catch (SecurityException e) {
                Log.d("ERROR", e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.d("ERROR", e.getMessage());
            } catch (IllegalAccessException e) {
                Log.d("ERROR", e.getMessage());
            }

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }
    }


    /**
     * Declares playback operations for a player: start and pause, duration and position queries,
     * seeking, buffering percentage, capability checks and full-screen state.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Reports the flag that play and back set and stop clears; the step buttons leave it
     * unchanged.
     */
    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isPlayingNormalBackward() {
        boolean result = false;
        if (playingRate == -1000)
            result = true;
        return result;
    }

    public boolean isPlayingNormalForward() {
        boolean result = false;
        if (playingRate == 1000)
            result = true;
        return result;
    }

    public long getMediaPlayingRate() {
        return playingRate;
    }

    /**
     * Returns the time last set by setStartEndTimes, setFrameTime or a seek bar drag.
     */
    public long getCursorTime() {
        return mFrameCursorTime;
    }
}
