/*
 * Provides the on-screen controls for one camera video view, switching between live viewing and
 * playback of recorded footage and sending each user action to the server through ServerUtil on an
 * AsyncTask keyed by context_id. setAnchorView must run before show or any control method, because
 * it inflates the media_controller layout whose views every other method touches, and show then
 * attaches this layout to the anchor. Playback state lives in shared fields: the window
 * cursorStartTime to cursorEngTIme, the cursor curruntCursorTime, the rate MediaPlayRate, and the
 * isLive and isStoped flags. The seek bar, jump buttons and speed buttons read and update these
 * fields. The seek, speed and jump tasks first send STOP and end the host activity's timer, then
 * send the new command and restart that timer. TrimDialog fills mTrimStartTime and mTrimEndTime,
 * which SaveDialog then uses to export, archive or save on the device.
 */
package com.evmevia.eyecast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import android.widget.TimePicker;
import android.widget.Toast;

import com.evmevia.eyecast.activities.GridDialog;
import com.evmevia.eyecast.activities.MultiFrameActivity;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

/**
 * Click dispatch for most controls goes through the single onClick of this class, which switches
 * on the view id, so any new control added to the layout must be registered in initControllerView
 * and given a case there.
 */
public class VideoConstrols extends FrameLayout implements View.OnClickListener {
	private static final String TAG = "VideoControllerView";
	/**
	 * Static, so all instances share one context and each constructor overwrites it with its own;
	 * server tasks and dialogs build their helpers from whichever context was set last.
	 */
	private static Context mContext;
	Activity activity;
	/**
	 * Parent view this overlay adds itself to in show and removes itself from in hide; the help
	 * screen is also placed in it. It is null until setAnchorView, and show and hide do nothing
	 * with the anchor while it is null.
	 */
	private ViewGroup mAnchor;

	/**
	 * Set only when a save-to-device run starts, so setOnSaveDeviceProgress can forward frame
	 * times to the dialog while it is showing.
	 */
	SaveOnDeviceProgress _saveOnDeviceProgress = null;

	/**
	 * Context identifier passed with every ServerUtil player call; it stays 0 unless isArchive
	 * finds an entry at the requested archive position.
	 */
	private int context_id = 0;

	LinearLayout line_controls;
	LinearLayout seek_parent;

	RelativeLayout topButtonLayout;

	TextView neg_1d, neg_1h, neg_10m, neg_1m, neg_10s;
	TextView pos_1d, pos_1h, pos_10m, pos_1m, pos_10s;

	/**
	 * Track whether the forward and backward jump panels are open, so the two toggle buttons can
	 * close one panel while opening the other.
	 */
	boolean isPositiveShown = false, isNegativeShown = false;

	TextView m_play, m_back, m_stop, m_back_1h, m_back_10m, m_back_1m,
			m_back_5s;
	TextView m_farw_5s, m_farw_1m, m_farw_10m, m_farw_1h;

	Button btn_trim, btn_save, btn_live, removeTrim, btn_playback;

	/**
	 * The pending auto-hide task; show and showAndThenRemove remove it before posting a new one,
	 * so only the latest timer fires.
	 */
	Runnable r;

	ImageView btn_show_jump_forward_list, btn_show_jump_backward_list;

	Button title_gray_button;

	LinearLayout negative_dialog, positive_dialog;

	/**
	 * Camera descriptions supplied by setCameraList; getCameraName searches it and the grid dialog
	 * receives it, so it must be set before either is used.
	 */
	ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> list;

	TextView tv_frame_time;

	ImageView btn_show_grid;

	/**
	 * Height in pixels used for the layout params when this overlay and the help screen are added
	 * to the anchor.
	 */
	int _height = 0;

	Activity mActivty;
	LocalPref pref;

	SeekBar mediacontroller_progress;

	Handler handler = new Handler();
	/**
	 * Live is the starting mode; btn_playback, isArchive and setPlayback clear it and btn_live
	 * sets it again. show reads it to pick which control set to display.
	 */
	private boolean isLive = true;

	/**
	 * True after stopMediaPlay or the stop button and false once a speed or live command is sent;
	 * it decides whether the jump list buttons appear and whether a seek drag sets
	 * showStoppedFrames.
	 */
	private boolean isStoped = false;

	public boolean isHelpShown = false;

	View help_view = null;

	/**
	 * Raised by the save-to-device button and lowered once setProgressFromTime reports completion;
	 * other code reads it through isSaveToDevice.
	 */
	public boolean saveToDevice = false;

	/**
	 * Length in milliseconds of the playback window counted back from now when the window is first
	 * built, in btn_playback and setPlayback.
	 */
	private long mRetentionPeriod = 0;

	/**
	 * True between a successful attach in show and the next hide; show uses it to toggle the
	 * overlay off instead of adding it twice.
	 */
	private boolean mShowing;

	private String VideoTitle = null;
	public long VideoSavingStartTime = 0;

	/**
	 * Bounds of the playable window in epoch milliseconds, set only by upDateCameraRange; the seek
	 * bar maps 0..100 onto this span and the jump and trim checks reject times outside it.
	 */
	private long cursorStartTime = 0;
	private long cursorEngTIme = 0;

	/**
	 * Time of the frame the controls point at; setFrameTime, the seek bar and the trim dialog read
	 * and write it, and the speed and seek tasks send it to the server as the start point.
	 */
	private long curruntCursorTime = 0;

	/**
	 * Current play rate as sent to setPlayerSpeed: positive values play forward and negative
	 * backward, 1000 counts as normal speed in isPlayingNormalSpeed, and 0 is treated as stopped
	 * by setPlayback.
	 */
	long MediaPlayRate = 0;

	/**
	 * Cleared when the user drags the seek bar; other code sets and reads it through the
	 * isStartTimeSet overloads.
	 */
	private boolean isStreamingTimeSet = false;
	/**
	 * Raised when the user seeks while stopped and by every JumpStreaming task; read and reset
	 * elsewhere through showStopedFrame.
	 */
	private boolean showStoppedFrames = false;
	/**
	 * Trim bounds chosen in TrimDialog; both are 0 when no trim is set or after the remove-trim
	 * button, and export, archive and save-to-device all use them as the clip range.
	 */
	private long mTrimStartTime = 0;
	private long mTrimEndTime = 0;
	private String mActivityName = "";

	StringBuilder mFormatBuilder;
	Formatter mFormatter;

	/**
	 * Delay in milliseconds before the auto-hide task runs after show or after any click.
	 */
	private static final int sDefaultTimeout = 10000;
	/**
	 * Set by isArchive; CreateArchiveTask then updates the existing archive instead of creating a
	 * new one.
	 */
	boolean isTypeArchive = false;

	/**
	 * Group name sent with archive validation and creation requests.
	 */
	String mGroupName = "";

	/**
	 * Index into CmdConnectService.archiveList of the archive being played; CreateArchiveTask
	 * reads it when updating that archive.
	 */
	private int archive_position = 0;

	/**
	 * Spans in milliseconds: TenSec 10,000, OneMin 60,000, TenMin 600,000, OneHour 3,600,000,
	 * OneDay 86,400,000. The same values serve both as jump offsets and as play rates.
	 */
	long TenSec = 10000;
	long OneMin = 60 * 1000;
	long TenMin = OneMin * 10;
	long OneHour = 60 * 60 * 1000;
	long OneDay = OneHour * 24;

	/**
	 * Message codes read by MessageHandler.handleMessage.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

	/**
	 * Keeps the caller's list by reference, so later changes the caller makes to it are seen here.
	 */
	public void setCameraList(ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> camera_list) {
		list = camera_list;
	}

	/**
	 * Used when the view is inflated from XML; it only records the context, and the controls
	 * appear once setAnchorView inflates them.
	 */
	public VideoConstrols(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public VideoConstrols(Context context, boolean useFastForward) {
		super(context);
		mContext = context;
	}

	/**
	 * Main constructor for code use: keeps the overlay height and the host activity, and records
	 * the activity's simple class name, which the timer and selection helpers compare against
	 * SingleFrameActivity to decide which cast to use.
	 */
	public VideoConstrols(Context context, int height, Activity activity) {
		this(context, true);
		_height = height;
		mActivty = activity;
		pref = new LocalPref(mContext);
		mActivityName = mActivty.getClass().getSimpleName();
	}

	/**
	 * Rewires the controls only if a controller layout was already inflated; an XML-inflated
	 * instance has mRoot null here and is wired later by setAnchorView.
	 */
	@Override
	public void onFinishInflate() {
		if (mRoot != null)
			initControllerView(mRoot);
	}

	/**
	 * Switches the controls into archive playback when bol is true: stops playback, rewinds the
	 * seek bar and cursor to the window start, hides the live and playback buttons, and shows save
	 * and trim. When bol is false nothing changes.
	 */
	public void isArchive(boolean bol, int archive_position) {
		if (bol) {
			isLive = false;
			isTypeArchive = true;
			stopMediaPlay();
			mediacontroller_progress.setProgress(0);
			curruntCursorTime = cursorStartTime;
			setFrameTime(cursorStartTime, false);
			showPlaybackControls();
			btn_live.setVisibility(View.GONE);
			btn_playback.setVisibility(View.GONE);
			btn_save.setVisibility(View.VISIBLE);
			btn_trim.setVisibility(View.VISIBLE);
			this.archive_position = archive_position;
			if (CmdConnectService.archiveList != null
					&& CmdConnectService.archiveList.size() > archive_position) {
				context_id = CmdConnectService.archiveList.get(archive_position)
						.getId();
			}
		}
	}

	public void setGroupName(String GroupName) {
		mGroupName = GroupName;
	}

	/**
	 * Replaces this layout's children with a freshly inflated controller filling it; the overlay
	 * itself only joins the anchor when show is called.
	 */
	public void setAnchorView(ViewGroup view) {
		mAnchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		removeAllViews();
		View v = makeControllerView();
		addView(v, frameParams);

	}

	public boolean isHelpShown() {
		return isHelpShown;
	}

	/**
	 * Moves the cursor to long_time and prints it; in playback a time outside the window stops
	 * playback and leaves the cursor alone, except on the first call when the cursor is still 0.
	 * changeSeekPosition also moves the seek bar.
	 */
	public void setFrameTime(long long_time, boolean changeSeekPosition) {
		if (!isLive()) {
			// Example: window 10:00 to 10:30 and cursor at 10:20; asking for 10:40 stops playback
			// and returns, so the label and cursor keep 10:20.
			if (long_time > cursorEngTIme && curruntCursorTime != 0) {
				stopMediaPlay();
				return;
			}
			if (long_time < cursorStartTime && curruntCursorTime != 0) {
				stopMediaPlay();
				return;
			}
		}
		// seekToTimer runs inside this try, so a zero-length window, whose integer division throws
		// ArithmeticException, is only logged here.
		try {
			String my_date = AppConstants.getFormatedTime(long_time);
			tv_frame_time.setText(my_date);

			curruntCursorTime = long_time;
			if (changeSeekPosition)
				seekToTimer(curruntCursorTime);
		} catch (Exception e) {
			Log.wtf("ex", e.toString());
		}
	}

	private View mRoot = null;

	/**
	 * Inflates the controller without a parent so setAnchorView can add it with its own layout
	 * params, then wires it; mRoot keeps it for onFinishInflate.
	 */
	protected View makeControllerView() {
		mRoot = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.media_controller, null);
		initControllerView(mRoot);
		return mRoot;
	}

	/**
	 * Same steps as makeControllerView, producing the same media_controller layout.
	 */
	protected View makeTopControl() {
		mRoot = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.media_controller, null);
		initControllerView(mRoot);
		return mRoot;
	}

	/**
	 * The show and hide helpers for the two jump panels keep the visibility and the
	 * isNegativeShown and isPositiveShown flags in step, which the toggle buttons rely on.
	 */
	public void showJumpBackDialog() {
		isNegativeShown = true;
		negative_dialog.setVisibility(View.VISIBLE);
	}

	public void HideJumpBackDialog() {
		isNegativeShown = false;
		negative_dialog.setVisibility(View.GONE);

	}

	public void showJumpForwardDialog() {
		positive_dialog.setVisibility(View.VISIBLE);
		isPositiveShown = true;
	}

	public void HidePositiveDialogDialog() {
		positive_dialog.setVisibility(View.GONE);
		isPositiveShown = false;

	}

	/**
	 * Looks up every control in the inflated layout and wires it; all later code assumes these
	 * fields are non-null, so this must run on each new layout before any other method.
	 */
	private void initControllerView(View v) {
		// The gesture detector is created first because onInterceptTouchEvent uses it for every
		// touch once the view is attached.
		initializeGestureDetector();
		positive_dialog = (LinearLayout) v.findViewById(R.id.positive_dialog);
		negative_dialog = (LinearLayout) v.findViewById(R.id.negative_dialog);
		ImageView btn_help = (ImageView) v.findViewById(R.id.btn_help);

		btn_save = (Button) v.findViewById(R.id.btn_save);
		btn_trim = (Button) v.findViewById(R.id.btn_trim);
		btn_live = (Button) v.findViewById(R.id.btn_live);
		removeTrim = (Button) v.findViewById(R.id.btn_removeTrim);

		topButtonLayout = (RelativeLayout) v
				.findViewById(R.id.topButtonLayout);
		btn_playback = (Button) v.findViewById(R.id.btn_playback);

		tv_frame_time = (TextView) v.findViewById(R.id.tv_frame_time);
		title_gray_button = (Button) v.findViewById(R.id.title_gray_button);

		mediacontroller_progress = (SeekBar) v
				.findViewById(R.id.mediacontroller_progress);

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
		m_back.setOnClickListener(this);

		m_back_1h.setOnClickListener(this);
		m_back_10m.setOnClickListener(this);
		m_back_1m.setOnClickListener(this);
		m_back_5s.setOnClickListener(this);

		m_farw_5s.setOnClickListener(this);
		m_farw_1m.setOnClickListener(this);
		m_farw_10m.setOnClickListener(this);
		m_farw_1h.setOnClickListener(this);

		btn_trim.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		removeTrim.setOnClickListener(this);
		btn_live.setOnClickListener(this);
		btn_playback.setOnClickListener(this);
		btn_show_grid.setOnClickListener(this);
		negative_dialog.setOnClickListener(this);
		title_gray_button.setOnClickListener(this);

		line_controls = (LinearLayout) v.findViewById(R.id.line_controls);
		seek_parent = (LinearLayout) v.findViewById(R.id.seek_parent);

		RelativeLayout media_parent = (RelativeLayout) v
				.findViewById(R.id.media_parent);
		// Tapping the empty area of the controller calls show, which toggles the overlay off
		// because it is already showing.
		media_parent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show();
			}
		});

		// Each tap builds a new HelpScreen that hides the controller and puts the help layout in
		// the anchor.
		btn_help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HelpScreen hp = new HelpScreen(mContext, mAnchor);
				hp.show();
			}
		});

		// A drag only moves the cursor locally while the finger is down; the server is told once
		// on release, through cursorStreamingStart.
		mediacontroller_progress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Last cursor time computed from the drag, kept between progress callbacks.
					long Currunt = 0;

					// On release the stream restarts from curruntCursorTime, which
					// onProgressChanged already set; if playback was stopped, showStoppedFrames is
					// raised first.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						Log.wtf("progresss", seekBar.toString() + ":");

						if (isStoped)
							showStoppedFrames = true;

						new cursorStreamingStart().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Window length in milliseconds; a zero or negative length skips the
						// update, so no cursor can be computed before upDateCameraRange sets a
						// window.
						long VideoDuration = cursorEngTIme - cursorStartTime;

						// Only user drags move the cursor; setProgress calls from seekToTimer also
						// arrive here but are ignored.
						if (fromUser) {
							isStartTimeSet(false);

							if (VideoDuration > 0) {
								// progress is promoted to long before multiplying, so large
								// windows do not overflow int. Example: window starting at S with
								// length 7,200,000 ms and progress 25 gives S + 1,800,000.
								Currunt = ((progress * VideoDuration) / 100)
										+ cursorStartTime;
								curruntCursorTime = Currunt;
								setFrameTime(Currunt, false);

							}
						}
					}

					// Touching the seek bar drops frames already queued by the host activity, so
					// stale frames are not drawn during the drag.
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						makeQueueEmpty();
					}
				});

		btn_show_jump_forward_list = (ImageView) v
				.findViewById(R.id.spinner_plus);
		btn_show_jump_backward_list = (ImageView) v
				.findViewById(R.id.spinner_minus);

		// The two list buttons open or close their own panel and always close the other, so at
		// most one jump panel is open after either tap.
		btn_show_jump_backward_list.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNegativeShown)
					HideJumpBackDialog();
				else
					showJumpBackDialog();
				if (isPositiveShown)
					HidePositiveDialogDialog();

			}
		});

		btn_show_jump_forward_list.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isPositiveShown)
					HidePositiveDialogDialog();
				else
					showJumpForwardDialog();

				if (isNegativeShown)
					HideJumpBackDialog();

			}
		});

		fwd_line = (LinearLayout) v.findViewById(R.id.fwd_line);
		bwd_line = (LinearLayout) v.findViewById(R.id.bwd_line);

		btn_fw = (ImageView) v.findViewById(R.id.btn_fwd_line);
		btn_bw = (ImageView) v.findViewById(R.id.btn_back_line);

		btn_fw.setOnClickListener(this);
		btn_bw.setOnClickListener(this);

		// Formatter writes into mFormatBuilder using the device's default locale.
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

	}

	public void show() {
		show(sDefaultTimeout);
	}

	/**
	 * Toggle: when not showing and anchored it adds the overlay at full width and _height and arms
	 * auto-hide; otherwise it hides and returns without arming a timer. The delay posted is
	 * sDefaultTimeout whatever timeout is passed.
	 */
	public void show(int timeout) {
		// Removing the old auto-hide first keeps an earlier timer from hiding the overlay shortly
		// after this call.
		handler.removeCallbacks(r);
		if (!mShowing && mAnchor != null) {
			FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, _height);

			mAnchor.addView(this, tlp);

			mShowing = true;
		} else {
			hide();
			return;
		}
		if (isLive)
			showLiveConstrols();
		else
			showPlaybackControls();

		// When the timer fires, playback keeps the overlay attached but strips it down to the time
		// label through showOnlyTime, while live mode removes it from the anchor.
		r = new Runnable() {

			@Override
			public void run() {
				if (isPlayback())
					showOnlyTime();
				else
					hide();
			}
		};
		handler.postDelayed(r, sDefaultTimeout);
	}

	/**
	 * Live mode shows only the top button row; jump panels, seek bar, VCR row, trim and save are
	 * made invisible but keep their space in the layout.
	 */
	private void showLiveConstrols() {
		positive_dialog.setVisibility(View.INVISIBLE);
		negative_dialog.setVisibility(View.INVISIBLE);
		btn_show_jump_forward_list.setVisibility(View.INVISIBLE);
		btn_show_jump_backward_list.setVisibility(View.INVISIBLE);
		line_controls.setVisibility(View.INVISIBLE);
		seek_parent.setVisibility(View.INVISIBLE);
		removeTrim.setVisibility(View.INVISIBLE);
		btn_save.setVisibility(View.INVISIBLE);
		btn_trim.setVisibility(View.INVISIBLE);

		topButtonLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The jump list buttons are shown only while stopped, since jumps are offered for a paused
	 * cursor.
	 */
	private void showPlaybackControls() {
		positive_dialog.setVisibility(View.INVISIBLE);
		negative_dialog.setVisibility(View.INVISIBLE);

		line_controls.setVisibility(View.VISIBLE);
		seek_parent.setVisibility(View.VISIBLE);

		topButtonLayout.setVisibility(View.VISIBLE);

		if (isStoped) {
			btn_show_jump_forward_list.setVisibility(View.VISIBLE);
			btn_show_jump_backward_list.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Leaves only the frame time visible by hiding the top row, jump controls, VCR row and seek
	 * bar; the overlay stays attached to the anchor.
	 */
	public void showOnlyTime() {
		positive_dialog.setVisibility(View.INVISIBLE);
		negative_dialog.setVisibility(View.INVISIBLE);
		btn_show_jump_forward_list.setVisibility(View.INVISIBLE);
		btn_show_jump_backward_list.setVisibility(View.INVISIBLE);
		line_controls.setVisibility(View.INVISIBLE);
		seek_parent.setVisibility(View.INVISIBLE);
		topButtonLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Restarts the auto-hide timer only while the overlay is attached; onClick calls it on every
	 * click so interaction keeps the controls up for another sDefaultTimeout.
	 */
	public void showAndThenRemove() {
		handler.removeCallbacks(r);
		if (mShowing && mAnchor != null) {
			handler.removeCallbacks(r);
			mShowing = true;

		} else {
			return;
		}

		r = new Runnable() {

			@Override
			public void run() {
				if (isPlayback())
					showOnlyTime();
				else
					hide();
			}
		};
		handler.postDelayed(r, sDefaultTimeout);

	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * Detaches the overlay and clears mShowing; a failing removeView is logged and mShowing is
	 * still cleared. Without an anchor nothing happens.
	 */
	public void hide() {
		if (mAnchor != null) {
			try {
				mAnchor.removeView(this);
			} catch (Exception e) {
				Log.w("MediaController", "already removed");
			}
			mShowing = false;
		}
	}

	LinearLayout fwd_line, bwd_line;
	ImageView btn_fw, btn_bw;

	@Override
	public void onClick(View v) {
		// Each click first re-arms the auto-hide timer before acting on the view id.
		showAndThenRemove();
		switch (v.getId()) {
		case R.id.btn_save:
			SaveDialog dialog = new SaveDialog(mActivty);
			dialog.show();
			break;

		// Finishes the host and then calls setPreviousSelection on it, cast by the recorded class
		// name: SingleFrameActivity when it matches, MultiFrameActivity for any other name.
		case R.id.title_gray_button:

			mActivty.finish();
			if (mActivityName
					.equals(SingleFrameActivity.class.getSimpleName())) {

				((SingleFrameActivity) mActivty).setPreviousSelection();
			} else {
				((MultiFrameActivity) mActivty).setPreviousSelection();
			}

			break;

		// Enters playback. If no window has been set yet, it builds one from now minus
		// mRetentionPeriod to now and puts the bar at 100; otherwise it moves the cursor to the
		// window end. Either way playback then stops at that point.
		case R.id.btn_playback:

			setPlaybackMood();

			isLive = false;
			// cursorStartTime of 0 is the marker for no window yet. Example: retention 86,400,000
			// ms gives a window covering the last 24 hours.
			if (cursorStartTime == 0) {
				long endTime = System.currentTimeMillis();
				long startTime = endTime - mRetentionPeriod;
				mediacontroller_progress.setProgress(100);
				upDateCameraRange(startTime, endTime);
			} else {
				setFrameTime(cursorEngTIme, true);
			}
			stopMediaPlay();

			break;
		// Restores live mode: highlights the live button, shows live controls, sends LIVE in the
		// background, clears the stopped flag and restarts the host timer.
		case R.id.btn_live:
			btn_live.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.blue_small));
			btn_live.setPadding(5, 0, 5, 0);
			btn_playback.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_gray_uc));
			showLiveConstrols();

			LiveTask lt = new LiveTask();
			lt.execute();
			isLive = true;
			isStoped = false;
			startTimer();
			break;

		// Opens the trim picker; its confirm button fills mTrimStartTime and mTrimEndTime and
		// enables save.
		case R.id.btn_trim:
			TrimDialog trim = new TrimDialog(mActivty);
			trim.show();
			break;

		// Fast backward at rate -2000: shows the fast rows, hides the jump UI, marks only the
		// backward icon pressed, then sends the rate.
		case R.id.btn_back_line:

			fwd_line.setVisibility(View.VISIBLE);
			bwd_line.setVisibility(View.VISIBLE);
			btn_show_jump_forward_list.setVisibility(View.GONE);
			btn_show_jump_backward_list.setVisibility(View.GONE);

			HideJumpBackDialog();
			HidePositiveDialogDialog();
			HideJumpContrls();

			setAllUnclicked();
			btn_bw.setImageDrawable(getResources().getDrawable(
					R.drawable.m_backward_cl));

			// The task constructor sets MediaPlayRate and clears isStoped and the frame queue on
			// the UI thread; only the server calls run on the pool thread.
			new setPlayerSpeedTask(-2000)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			break;

		// Normal backward at -1000 and, below, normal forward at 1000; isPlayingNormalSpeed tests
		// exactly these two rates.
		case R.id.m_back:
			setAllUnclicked();
			setImage(m_back, R.drawable.m_back_cl);
			HideJumpContrls();

			new setPlayerSpeedTask(-1000)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;

		case R.id.m_play:

			setAllUnclicked();
			setImage(m_play, R.drawable.m_play_cl);

			HideJumpContrls();
			new setPlayerSpeedTask(1000)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;

		// Fast forward at rate 2000, the mirror of btn_back_line.
		case R.id.btn_fwd_line:

			fwd_line.setVisibility(View.VISIBLE);
			bwd_line.setVisibility(View.VISIBLE);

			btn_show_jump_forward_list.setVisibility(View.GONE);
			btn_show_jump_backward_list.setVisibility(View.GONE);

			HidePositiveDialogDialog();
			HideJumpBackDialog();
			HideJumpContrls();
			setAllUnclicked();

			btn_fw.setImageDrawable(getResources().getDrawable(
					R.drawable.m_forward_cl));
			new setPlayerSpeedTask(2000)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;

		// Jumps one hour ahead only if the target lies inside the window, inclusive at both ends.
		// Example: cursor 10:00, window ending 10:30, target 11:00 is rejected and nothing
		// changes.
		case R.id.pos_1h:
			long targetedTime = curruntCursorTime + OneHour;

			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				pos_1h.setTextColor(Color.parseColor("#49A2CC"));
				// The label and seek bar move at once, while JumpStreaming asks the server to
				// restart the stream at the same target.
				setFrameTime(curruntCursorTime + OneHour, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
			break;
		// A new grid dialog is built per click; in playback it also receives the cursor and rate
		// so it can continue from the same point.
		case R.id.btn_show_grid:
			grid_dialog = new GridDialog(mActivty, list);

			if (isPlayback()) {
				grid_dialog.setCursorTime(curruntCursorTime);
				grid_dialog.setCursorSpeed(MediaPlayRate);

			}
			grid_dialog.show();
			break;
		// Clears the trim range and disables save until a new trim is confirmed.
		case R.id.btn_removeTrim:
			removeTrim.setVisibility(View.GONE);
			mTrimEndTime = 0;
			mTrimStartTime = 0;
			btn_save.setEnabled(false);
			break;
		// The remaining m_back and m_farw buttons set a play rate equal to their span, negative
		// for back; setPlayback maps the same values to the same highlighted icons.
		case R.id.m_back_1h:
			setAllUnclicked();
			setImage(m_back_1h, R.drawable.m_back_cl);
			new setPlayerSpeedTask(-OneHour)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.m_back_10m:
			setAllUnclicked();
			setImage(m_back_10m, R.drawable.m_back_cl);
			new setPlayerSpeedTask(-TenMin)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.m_back_1m:
			setAllUnclicked();
			setImage(m_back_1m, R.drawable.m_back_cl);
			new setPlayerSpeedTask(-OneMin)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.m_back_5s:
			setAllUnclicked();
			setImage(m_back_5s, R.drawable.m_back_cl);
			new setPlayerSpeedTask(-5000)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		// Stop hides the fast rows and shows the jump list buttons, since jumps work from a
		// stopped cursor.
		case R.id.m_stop:

			fwd_line.setVisibility(View.GONE);
			bwd_line.setVisibility(View.GONE);

			btn_show_jump_forward_list.setVisibility(View.VISIBLE);
			isStoped = true;
			btn_show_jump_backward_list.setVisibility(View.VISIBLE);
			stopMediaPlay();
			break;
		case R.id.m_farw_5s:
			setAllUnclicked();
			setImage(m_farw_5s, R.drawable.m_play_cl);
			new setPlayerSpeedTask(5000)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.m_farw_1m:
			setAllUnclicked();
			setImage(m_farw_1m, R.drawable.m_play_cl);
			new setPlayerSpeedTask(OneMin)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.m_farw_10m:
			setAllUnclicked();
			setImage(m_farw_10m, R.drawable.m_play_cl);
			new setPlayerSpeedTask(TenMin)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.m_farw_1h:
			setAllUnclicked();
			setImage(m_farw_1h, R.drawable.m_play_cl);
			new setPlayerSpeedTask(OneHour)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.pos_1d:
			// OneDay is a 24 h span (86,400,000 ms), added here to jump one day forward.
			targetedTime = curruntCursorTime + OneDay;

			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				pos_1d.setTextColor(Color.parseColor("#49A2CC"));
				setFrameTime(curruntCursorTime + OneDay, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;

		case R.id.pos_10m:

			targetedTime = curruntCursorTime + TenMin;
			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				pos_10m.setTextColor(Color.parseColor("#49A2CC"));
				// JumpStreaming takes its target in the constructor, so starting it before
				// setFrameTime here sends the same time as in the other jump cases.
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				setFrameTime(curruntCursorTime + TenMin, true);
			}
			break;
		case R.id.pos_1m:

			targetedTime = curruntCursorTime + OneMin;
			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				pos_1m.setTextColor(Color.parseColor("#49A2CC"));
				setFrameTime(curruntCursorTime + OneMin, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.pos_10s:

			targetedTime = curruntCursorTime + TenSec;
			if (isTimeisInRange(targetedTime)) {
				setFrameTime(curruntCursorTime + TenSec, true);
				setAllJumpsUnclicked();
				pos_10s.setTextColor(Color.parseColor("#49A2CC"));
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
			break;
		// Backward jumps mirror the forward ones with the span subtracted; a target before
		// cursorStartTime is rejected by isTimeisInRange.
		case R.id.neg_1d:
			targetedTime = curruntCursorTime - OneDay;
			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				neg_1d.setTextColor(Color.parseColor("#49A2CC"));
				setFrameTime(curruntCursorTime - OneDay, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;

		case R.id.neg_1h:

			targetedTime = curruntCursorTime - OneHour;
			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				neg_1h.setTextColor(Color.parseColor("#49A2CC"));
				setFrameTime(curruntCursorTime - OneHour, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.neg_10m:
			targetedTime = curruntCursorTime - TenMin;
			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				neg_10m.setTextColor(Color.parseColor("#49A2CC"));
				setFrameTime(curruntCursorTime - TenMin, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.neg_1m:
			targetedTime = curruntCursorTime - OneMin;
			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				neg_1m.setTextColor(Color.parseColor("#49A2CC"));
				setFrameTime(curruntCursorTime - OneMin, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.neg_10s:
			targetedTime = curruntCursorTime - TenSec;
			if (isTimeisInRange(targetedTime)) {
				setAllJumpsUnclicked();
				neg_10s.setTextColor(Color.parseColor("#49A2CC"));
				setFrameTime(curruntCursorTime - TenSec, true);
				new JumpStreaming(targetedTime)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;

		}

	}

	/**
	 * Removes children without triggering a layout pass per child, then requests one layout for
	 * the whole change.
	 */
	@Override
	public void removeAllViews() {
		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * Returns every VCR button and both fast buttons to their unpressed icons; callers then mark
	 * the one active control as pressed.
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

		btn_bw.setImageDrawable(getResources().getDrawable(
				R.drawable.m_backward));
		btn_fw.setImageDrawable(getResources().getDrawable(R.drawable.m_forward));

	}

	/**
	 * Removes the help layout from the anchor only if it is showing, then clears the flag either
	 * way.
	 */
	public void hideHelpScreen() {
		if (isHelpShown) {
			mAnchor.removeView(help_view);
		}
		isHelpShown = false;
	}

	/**
	 * Puts the drawable below the text at its intrinsic size, replacing any drawable set there
	 * before.
	 */
	public void setImage(TextView tv, int id) {
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				getResources().getDrawable(id));
	}

	/**
	 * Full-width overlay that hides the controller and places the help layout in the given group;
	 * tapping the help layout removes it through hideHelpScreen.
	 */
	private class HelpScreen extends FrameLayout {
		ViewGroup mViewGroup;
		Context help_context;

		public HelpScreen(Context context, ViewGroup viewGroup) {
			super(context);
			help_context = context;
			mViewGroup = viewGroup;
		}

		/**
		 * hide() here is the outer controller's hide, so the controls leave the anchor before the
		 * help layout is added.
		 */
		public void show() {
			removeAllViews();

			isHelpShown = true;
			hide();
			FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, _height);

			// help_view is an outer field so hideHelpScreen can remove the same view later.
			help_view = inflateLayout();

			mViewGroup.addView(help_view, tlp);

		}

		protected View inflateLayout() {
			View vumRoot = ((LayoutInflater) help_context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_help_screen, null);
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
	 * Ends the host activity's timer, cast as SingleFrameActivity when the recorded name matches
	 * and as MultiFrameActivity otherwise.
	 */
	private void stopTimer() {
		if (mActivityName.equals(SingleFrameActivity.class.getSimpleName())) {
			((SingleFrameActivity) mActivty).endTimer();
		} else {
			((MultiFrameActivity) mActivty).endTimer();
		}

	}

	/**
	 * Starts the host activity's timer with argument 1, using the same class-name dispatch as
	 * stopTimer.
	 */
	private void startTimer() {
		if (mActivityName.equals(SingleFrameActivity.class.getSimpleName())) {
			((SingleFrameActivity) mActivty).startTimer(1);
		} else {
			((MultiFrameActivity) mActivty).startTimer(1);
		}

	}

	/**
	 * Unlike the timer helpers, this compares the live class name and does nothing for a host that
	 * is neither known activity.
	 */
	private void makeQueueEmpty() {
		String activityName = mActivty.getClass().getSimpleName();
		if (activityName.equals(SingleFrameActivity.class.getSimpleName())) {
			((SingleFrameActivity) mActivty).clearAllQueue();
		} else if (activityName
				.equals(MultiFrameActivity.class.getSimpleName())) {
			((MultiFrameActivity) mActivty).clearAllQueue();

		}
	}

	/**
	 * The weak reference lets the controller be collected while messages for it are still queued;
	 * a collected controller makes handleMessage return without acting.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<VideoConstrols> mView;

		MessageHandler(VideoConstrols view) {
			mView = new WeakReference<VideoConstrols>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoConstrols view = mView.get();
			if (view == null) {
				return;
			}

			switch (msg.what) {

			// FADE_OUT removes the overlay from its anchor.
			case FADE_OUT:
				view.hide();
				break;
			case SHOW_PROGRESS:
				if (!view.mShowing) {
					return;
				}
				msg = obtainMessage(SHOW_PROGRESS);
				break;

			}
		}
	}

	/**
	 * Visual switch to playback: shows trim, save, the jump list buttons, the VCR row and the seek
	 * bar, and marks the playback button as selected.
	 */
	public void setPlaybackMood() {
		btn_trim.setVisibility(View.VISIBLE);
		btn_save.setVisibility(View.VISIBLE);
		btn_playback.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.blue_small));
		btn_playback.setPadding(5, 0, 5, 0);
		btn_live.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_gray_uc));
		btn_live.setPadding(5, 0, 5, 0);
		btn_show_jump_forward_list.setVisibility(View.VISIBLE);
		btn_show_jump_backward_list.setVisibility(View.VISIBLE);

		line_controls.setVisibility(View.VISIBLE);
		seek_parent.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops locally and on the server: sets isStoped, marks only the stop icon pressed, clears the
	 * frame queue, then sends STOP and ends the host timer in the background.
	 */
	public void stopMediaPlay() {
		isStoped = true;
		setAllUnclicked();
		setImage(m_stop, R.drawable.m_stop_cl);
		makeQueueEmpty();

		stopTask st = new stopTask();
		st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Changes the play rate. The constructor runs on the UI thread and records the rate; the
	 * background part sends STOP, then setPlayerSpeed from the current cursor, then restarts the
	 * host timer.
	 */
	private class setPlayerSpeedTask extends AsyncTask<Void, Void, Void> {

		public setPlayerSpeedTask(long speed) {
			MediaPlayRate = speed;
			isStoped = false;
			makeQueueEmpty();
		}

		@Override
		protected Void doInBackground(Void... params) {
			stopMediaPlayToSwitchPlayingRate();
			ServerUtil utilities = new ServerUtil(mContext);
			utilities.setPlayerSpeed(context_id, curruntCursorTime,
					MediaPlayRate);
			startTimer();
			return null;
		}
	}

	/**
	 * Restarts the stream at curruntCursorTime read when the background step runs, after the seek
	 * bar has set it; queued frames are dropped first and the timer restarts on the UI thread
	 * afterwards.
	 */
	private class cursorStreamingStart extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			makeQueueEmpty();

		}

		@Override
		protected Void doInBackground(Void... params) {
			stopMediaPlayToSwitchPlayingRate();
			ServerUtil utilities = new ServerUtil(mContext);
			// Sends the cursor as it is when this line runs, not as it was when the task was
			// created.
			utilities.startStreamingAt(context_id, curruntCursorTime);
			return null;

		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			startTimer();
		};

	}

	/**
	 * Restarts the stream at a fixed time given at construction; the save-to-device flow uses it
	 * with the trim start.
	 */
	private class startStreamingAtTask extends AsyncTask<Void, Void, Void> {
		long longStartTime = 0;

		public startStreamingAtTask(long time) {
			longStartTime = time;

		}

		@Override
		protected Void doInBackground(Void... params) {
			stopMediaPlayToSwitchPlayingRate();
			ServerUtil utilities = new ServerUtil(mContext);
			utilities.startStreamingAt(context_id, longStartTime);
			return null;

		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			startTimer();
		};

	}

	/**
	 * Sends STOP stamped with the current time, then ends the host timer.
	 */
	private class stopTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ServerUtil utilities = new ServerUtil(mContext);
			utilities.setVideoPlayerState(context_id, "STOP",
					System.currentTimeMillis());
			stopTimer();
			return null;

		}
	}

	/**
	 * Restarts the stream at a fixed target time; construction raises showStoppedFrames, and the
	 * queue is cleared on the UI thread before the background STOP and restart.
	 */
	public class JumpStreaming extends AsyncTask<Void, Void, Void> {

		long mLongJump = 0;

		public JumpStreaming(long longJump) {

			mLongJump = longJump;
			showStoppedFrames = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			makeQueueEmpty();

		}

		@Override
		protected Void doInBackground(Void... params) {
			stopMediaPlayToSwitchPlayingRate();
			ServerUtil uti = new ServerUtil(mContext);
			uti.startStreamingAt(context_id, mLongJump);
			startTimer();
			return null;
		}

	}

	/**
	 * Shared first step of the seek, speed and jump tasks: sends STOP with the current time and
	 * ends the host timer before the new command is sent.
	 */
	private void stopMediaPlayToSwitchPlayingRate() {
		ServerUtil utilities = new ServerUtil(mContext);
		utilities.setVideoPlayerState(context_id, "STOP",
				System.currentTimeMillis());
		stopTimer();
	}

	public boolean isLive() {
		return isLive;
	}

	public boolean isPlayback() {
		return !isLive;
	}

	public boolean isStoped() {
		return isStoped;
	}

	public void setProgress(int position) {
		mediacontroller_progress.setProgress(position);
	}

	public long getCurruntCursorTime() {
		return curruntCursorTime;
	}

	/**
	 * Converts a time into a percentage of the window for the seek bar. Example: window start S
	 * with length 3,600,000 ms and time S + 900,000 gives 90,000,000 / 3,600,000 = 25.
	 */
	public void seekToTimer(long time) {
		Long duration = cursorEngTIme - cursorStartTime;
		// Times outside the window give values below 0 or above 100, and a zero-length window
		// throws ArithmeticException.
		long seekPosition = (((time - cursorStartTime) * 100) / duration);
		int position = (int) seekPosition;

		setProgress(position);
	}

	public long getVideoCursorTime() {
		return curruntCursorTime;
	}

	public long getMediaPlayingRate() {
		return MediaPlayRate;
	}

	public void isStartTimeSet(boolean bol) {
		isStreamingTimeSet = bol;
	}

	public boolean isStartTimeSet() {
		return isStreamingTimeSet;
	}

	/**
	 * Sends an export request for the camera id string stored in preferences over the trim range;
	 * the caller passes 0 as the id.
	 */
	private class ExportVideo extends AsyncTask<Void, Void, Void> {

		String mCameraID = "";
		long mStartMiliSeconds = 0;
		long mEndMiliSecond = 0;
		int mID;

		public ExportVideo(String cameraID, long start, long end, int id) {
			mCameraID = cameraID;
			this.mStartMiliSeconds = start;
			mEndMiliSecond = end;
			mID = id;

		}

		@Override
		protected Void doInBackground(Void... params) {
			ServerUtil uti = new ServerUtil(mContext);
			uti.ExportViewRequest(mCameraID, mStartMiliSeconds, mEndMiliSecond,
					mID);
			return null;
		}
	}

	/**
	 * Saves the trimmed range as an archive in the background and shows an info dialog on the UI
	 * thread if any step threw.
	 */
	private class CreateArchiveTask extends AsyncTask<Void, Void, Void> {
		long ArchiveStartTime = 0;
		long ArchiveEndTIME = 0;
		String ArchiveTitle = "";
		ArrayList<String> mCameraNamesList = new ArrayList<String>();
		boolean failed = false;

		public CreateArchiveTask(ArrayList<String> CameraNamesList,
				String VideoName, long start, long end) {
			ArchiveTitle = VideoName;
			ArchiveStartTime = start;
			ArchiveEndTIME = end;
			mCameraNamesList = CameraNamesList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ServerUtil uti = new ServerUtil(mContext);
			try {
				// Archive playback updates the current archive's title; otherwise the request is
				// validated and then created with the selected camera names, group and trim range.
				// An exception in validation stops before creation.
				if (isTypeArchive)
					uti.updateArchive(
							ArchiveTitle,
							CmdConnectService.archiveList.get(archive_position));
				else {
					uti.validateArchiveRequest(mCameraNamesList, ArchiveTitle,
							mGroupName, ArchiveStartTime, ArchiveEndTIME);
					uti.CreateArchiveRequest(mCameraNamesList, ArchiveTitle,
							mGroupName, ArchiveStartTime, ArchiveEndTIME);
				}
			} catch (Exception ex) {
				failed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (failed)
				showInfoDialog("The archive could not be saved");
		}
	}

	/**
	 * Offers create archive, export and save-to-device for the current trim range; each action
	 * dismisses the dialog before starting its task.
	 */
	public class SaveDialog extends Dialog {

		Context c;
		String Title = "";
		String Message = "";

		public SaveDialog(Context a) {
			super(a);
			this.c = a;
		}

		public void setTitle(String title) {
			Title = title;
		}

		public void setMessage(String message) {
			Message = message;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getWindow();
			// requestWindowFeature runs before setContentView because Android rejects window
			// feature requests once content is set; the zero-color drawable makes the window
			// background transparent.
			window.setBackgroundDrawable(new ColorDrawable(0));
			setContentView(R.layout.save_video_dialog);

			Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

			Button btn_save_to_device = (Button) findViewById(R.id.btn_save_to_device);
			Button btn_export = (Button) findViewById(R.id.btn_export);
			Button btn_create_archive = (Button) findViewById(R.id.btn_create_archive);
			final EditText save_video_title = (EditText) findViewById(R.id.save_video_title);

			btn_create_archive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SaveDialog.this.dismiss();
					String video_title = save_video_title.getText().toString();

					// The title is taken as typed, so an empty title is passed to the archive task
					// unchanged.
					new CreateArchiveTask(getCameraNamesList(), video_title,
							mTrimStartTime, mTrimEndTime)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}

			});

			btn_export.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					SaveDialog.this.dismiss();

					InfoDialog infoDialog = new InfoDialog(mActivty);
					infoDialog.setInfoMessage(getResources().getString(
							R.string.ExportMessage));
					infoDialog.show();

					Log.wtf("exp_time", mTrimStartTime + "/" + mTrimEndTime);

					// Export shows its info message at once, without waiting for the server
					// request to finish.
					new ExportVideo(pref.getCurruntCamsID(), mTrimStartTime,
							mTrimEndTime, 0)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			});

			btn_save_to_device.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String video_title = save_video_title.getText().toString();
					// An empty title does nothing and leaves the dialog open; a non-empty one
					// records the title and raises saveToDevice before the duplicate check.
					if (!video_title.equals("")) {
						VideoTitle = video_title;
						saveToDevice = true;
						SaveDialog.this.dismiss();

						LocalDatabase db = new LocalDatabase(mContext);

						ArrayList<String> VideoList = db.getAllVideoNames();
						// A duplicate name only shows a toast; no record is written and no stream
						// starts.
						if (VideoList.contains(VideoTitle)) {
							Toast.makeText(mContext,
									"This name already exists , use different name",
									Toast.LENGTH_LONG).show();
						} else {
							// Stores the title with the number of selected cameras, shows a
							// progress dialog that the back button cannot dismiss, and restarts
							// the stream at the trim start; setOnSaveDeviceProgress then feeds it
							// frame times.
							db.SaveVideoTitle(video_title,
									pref.getSelectedCamsList().size());

							_saveOnDeviceProgress = new SaveOnDeviceProgress(
									mActivty);
							_saveOnDeviceProgress.setCancelable(false);
							_saveOnDeviceProgress.show();
							new startStreamingAtTask(mTrimStartTime)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			});

			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SaveDialog.this.dismiss();
				}
			});

		}

	}

	/**
	 * Picks a trim range inside the playback window with one date picker and one time picker; the
	 * start and end boxes select which bound the pickers edit, and confirm copies the range to
	 * mTrimStartTime and mTrimEndTime.
	 */
	public class TrimDialog extends Dialog {

		Context c;
		String Title = "";
		String Message = "";

		/**
		 * Date and time parts currently shown in the pickers; cMonth is zero-based as in Calendar
		 * and DatePicker, so it is passed between them unchanged.
		 */
		int cYear, cMonth, cDay, chour, cMinute;

		DatePicker picker;
		TextView tv_trim_start, tv_trim_end;
		long startDateMili = 0;
		long endDateMili = 0;
		/**
		 * True while the start box is selected; the picker listeners update the start bound when
		 * true and the end bound when false.
		 */
		boolean editFirstDate = true;
		LinearLayout trim_start_layout, trim_end_layout;
		TimePicker timePicker;

		public TrimDialog(Context a) {
			super(a);
			this.c = a;
		}

		public void setTitle(String title) {
			Title = title;
		}

		public void setMessage(String message) {
			Message = message;
		}

		public void setFirstSelected() {
			trim_start_layout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_blue));
			trim_end_layout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_gray));

		}

		public void setSecondSelected() {
			trim_start_layout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_gray));
			trim_end_layout.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_blue));
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			setContentView(R.layout.trim_dialog);

			trim_start_layout = (LinearLayout) findViewById(R.id.trim_start_layout);
			trim_end_layout = (LinearLayout) findViewById(R.id.trim_end_layout);
			picker = (DatePicker) findViewById(R.id.dpResult);
			timePicker = (TimePicker) findViewById(R.id.timePicker1);

			tv_trim_start = (TextView) findViewById(R.id.tv_trim_start);
			tv_trim_end = (TextView) findViewById(R.id.tv_trim_end);

			Button trimIT = (Button) findViewById(R.id.trimIT);
			Button btnCancel = (Button) findViewById(R.id.btn_cancel);

			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("dism", "dism");
					TrimDialog.this.dismiss();
				}
			});

			trimIT.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Confirm requires the end strictly after the start; equal bounds, as when the
					// dialog first opens, show a toast and keep the dialog open.
					if (startDateMili >= endDateMili) {
						Toast.makeText(mContext,
								"Trim duration should be more than one minute",
								Toast.LENGTH_SHORT).show();

					} else {
						// A valid range makes the top row visible, enables save, shows the
						// remove-trim button and stores both bounds.
						topButtonLayout.setVisibility(View.VISIBLE);
						btn_save.setEnabled(true);
						TrimDialog.this.dismiss();
						mTrimStartTime = startDateMili;

						mTrimEndTime = endDateMili;
						removeTrim.setVisibility(View.VISIBLE);

					}

				}
			});

			// Both bounds start at the cursor, so the user must move at least one before confirm
			// is accepted.
			endDateMili = curruntCursorTime;
			startDateMili = curruntCursorTime;
			tv_trim_start.setText(AppConstants.getFormatedTime(curruntCursorTime));
			tv_trim_end.setText(AppConstants.getFormatedTime(curruntCursorTime));

			// The pickers start at the cursor's date, hour and minute in the device time zone.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(curruntCursorTime);
			cYear = c.get(Calendar.YEAR);
			cMonth = c.get(Calendar.MONTH);
			cDay = c.get(Calendar.DAY_OF_MONTH);

			chour = c.get(Calendar.HOUR_OF_DAY);
			cMinute = c.get(Calendar.MINUTE);

			timePicker.setCurrentHour(chour);
			timePicker.setCurrentMinute(cMinute);
			Log.i("minute", cMinute + "");

			// Time changes build a full timestamp from the stored date parts; times outside the
			// window are ignored and the labels keep their values.
			timePicker
					.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

						@Override
						public void onTimeChanged(TimePicker view,
								int hourOfDay, int minute) {

							chour = hourOfDay;
							cMinute = minute;
							long time = getTimeInMiliSeconds(cYear, cMonth,
									cDay, chour, cMinute);
							if (time < cursorStartTime
									|| time > cursorEngTIme) {

							} else {
								// Editing the start sets both bounds to the new time; editing the
								// end moves only the end, unless the time is before the start, in
								// which case both bounds collapse to it. Example: start 10:15, new
								// end 10:05 gives 10:05 to 10:05.
								if (editFirstDate) {
									tv_trim_start.setText(AppConstants
											.getFormatedTime(time));
									tv_trim_end.setText(AppConstants
											.getFormatedTime(time));
									startDateMili = time;
									endDateMili = time;
								} else {
									if (time < startDateMili) {
										tv_trim_start.setText(AppConstants
												.getFormatedTime(time));
										tv_trim_end.setText(AppConstants
												.getFormatedTime(time));
										startDateMili = time;
										endDateMili = time;
									} else {
										tv_trim_end.setText(AppConstants
												.getFormatedTime(time));
										endDateMili = time;
									}
								}
							}
						}
					});

			// Date changes update only the bound being edited, with no ordering check against the
			// other bound.
			picker.init(cYear, cMonth, cDay, new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker birthDayDatePicker,
						int currentYear, int currentMonth, int currentDay) {

					cMonth = currentMonth;
					cDay = currentDay;
					cYear = currentYear;
					long time = getTimeInMiliSeconds(cYear, cMonth, cDay,
							chour, cMinute);
					if (time < cursorStartTime || time > cursorEngTIme) {

					} else {
						if (editFirstDate) {
							tv_trim_start.setText(AppConstants
									.getFormatedTime(time));
							startDateMili = time;
						} else {
							tv_trim_end.setText(AppConstants
									.getFormatedTime(time));
							endDateMili = time;
						}

					}

				}
			});

			trim_start_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setFirstSelected();
					editFirstDate = true;

				}
			});

			trim_end_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setSecondSelected();
					editFirstDate = false;
				}
			});

		}

		/**
		 * Builds epoch milliseconds from local calendar fields with seconds set to 0.
		 */
		public long getTimeInMiliSeconds(int year, int month, int day,
				int hour, int minute) {
			Calendar calender = Calendar.getInstance();
			calender.set(year, month, day, hour, minute, 0);
			return calender.getTimeInMillis();

		}

	}

	/**
	 * Asks the server to resume in the background; ResumeVCR_State skips the call when the tracked
	 * state is already Resume.
	 */
	public void ResumeVCRFrames() {
		ResumeVCR_State resume = new ResumeVCR_State();
		resume.execute();
	}

	/**
	 * Sets the playable window; the seek bar mapping, jump range checks and trim picker limits all
	 * read these two values.
	 */
	public void upDateCameraRange(long startRange, long endRange) {
		cursorStartTime = startRange;
		cursorEngTIme = endRange;
	}

	public void setRetentionPeriod(long RetentionPeriod) {
		mRetentionPeriod = RetentionPeriod;
	}

	public class ResumeVCR_State extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Compares against the static state held by ServerUtil, so repeated calls send the
			// request only when the state differs.
			if (ServerUtil.getCurruntVCR_State() != ServerUtil.Resume) {
				ServerUtil sr = new ServerUtil(mContext);
				sr.setVideoStatus(ServerUtil.Resume);
			}

			return null;
		}

	}

	public void showStopedFrame(boolean value) {
		showStoppedFrames = value;
	}

	public boolean showStopedFrame() {
		return showStoppedFrames;
	}

	public class PauseVCR_State extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Sends Pause only when the tracked state is not already Pause.
			if (ServerUtil.getCurruntVCR_State() != ServerUtil.Pause) {
				ServerUtil sr = new ServerUtil(mContext);
				sr.setVideoStatus(ServerUtil.Pause);
			}

			return null;
		}

	}

	public void PauseVCRFrames() {
		PauseVCR_State Pause = new PauseVCR_State();
		Pause.execute();
	}

	GridDialog grid_dialog;

	/**
	 * Resets every jump label to white; the jump cases then color only the chosen label.
	 */
	public void setAllJumpsUnclicked() {
		pos_10s.setTextColor(Color.parseColor("#ffffff"));
		pos_1m.setTextColor(Color.parseColor("#ffffff"));
		pos_10m.setTextColor(Color.parseColor("#ffffff"));
		pos_1h.setTextColor(Color.parseColor("#ffffff"));
		pos_1d.setTextColor(Color.parseColor("#ffffff"));

		neg_10s.setTextColor(Color.parseColor("#ffffff"));
		neg_1m.setTextColor(Color.parseColor("#ffffff"));
		neg_10m.setTextColor(Color.parseColor("#ffffff"));
		neg_1h.setTextColor(Color.parseColor("#ffffff"));
		neg_1d.setTextColor(Color.parseColor("#ffffff"));
	}

	/**
	 * Shows both fast rows, hides the two jump list buttons and closes both jump panels.
	 */
	public void HideJumpContrls() {
		fwd_line.setVisibility(View.VISIBLE);
		bwd_line.setVisibility(View.VISIBLE);
		btn_show_jump_forward_list.setVisibility(View.GONE);
		btn_show_jump_backward_list.setVisibility(View.GONE);
		HidePositiveDialogDialog();
		HideJumpBackDialog();
	}

	/**
	 * Restores playback at a given cursor and rate, as when returning from another screen:
	 * rebuilds the window as now minus retention to now, moves the cursor and seek bar, then
	 * highlights the button for the rate. Only the stop path sends a server command.
	 */
	public void setPlayback(long CursorTime, long CursorSpeed) {
		isLive = false;

		long endTime = System.currentTimeMillis();
		long startTime = endTime - mRetentionPeriod;
		upDateCameraRange(startTime, endTime);
		setFrameTime(CursorTime, true);
		setAllUnclicked();
		// The rate is narrowed to int for the switch; every rate the buttons set, up to 3,600,000,
		// fits.
		int speed = (int) CursorSpeed;
		// A rate of 0 stops playback through stopMediaPlay, which also sends STOP. Example:
		// 600,000 highlights the 10-minute forward icon, and an unmatched value highlights
		// nothing.
		if (speed == 0)
			stopMediaPlay();
		else {
			HideJumpContrls();
			MediaPlayRate = CursorSpeed;
			switch (speed) {
			case 1000:
				setImage(m_play, R.drawable.m_play_cl);
				HideJumpContrls();
				break;
			case -1000:
				setImage(m_back, R.drawable.m_back_cl);
				HideJumpContrls();
				break;
			case -2000:
				HideJumpContrls();
				setAllUnclicked();
				btn_bw.setImageDrawable(getResources().getDrawable(
						R.drawable.m_backward_cl));
				break;
			case 2000:
				HideJumpContrls();
				setAllUnclicked();
				btn_fw.setImageDrawable(getResources().getDrawable(
						R.drawable.m_forward_cl));
				break;

			case -3600000:
				setAllUnclicked();
				setImage(m_back_1h, R.drawable.m_back_cl);
				break;
			case -600000:
				setImage(m_back_10m, R.drawable.m_back_cl);
				break;
			case -60000:
				setImage(m_back_1m, R.drawable.m_back_cl);
				break;
			case -5000:
				setImage(m_back_5s, R.drawable.m_back_cl);
				break;
			case 5000:
				setImage(m_farw_5s, R.drawable.m_play_cl);
				break;
			case 60000:
				setImage(m_farw_1m, R.drawable.m_play_cl);
				break;
			case 600000:
				setImage(m_farw_10m, R.drawable.m_play_cl);
				break;
			case 3600000:
				setImage(m_farw_1h, R.drawable.m_play_cl);
				break;

			}
		}
	}

	/**
	 * The three checks compare MediaPlayRate with exactly 1000, exactly -1000, and either sign of
	 * 1000; fast rates such as 2000 give false.
	 */
	public boolean isPlayingNormalPositive() {
		boolean result = false;
		if (MediaPlayRate == 1000) {
			result = true;
		}
		return result;
	}

	public boolean isPlayingNormalNegative() {
		boolean result = false;
		if (MediaPlayRate == -1000) {
			result = true;
		}
		return result;
	}

	public boolean isPlayingNormalSpeed() {
		boolean result = false;
		if (Math.abs(MediaPlayRate) == 1000) {
			result = true;
		}
		return result;
	}

	public boolean isSaveToDevice() {

		return saveToDevice;
	}

	public String getSaveVideoTitle() {
		return VideoTitle;
	}

	/**
	 * Tells the server to switch the current context to live, stamped with the current time.
	 */
	private class LiveTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ServerUtil utilities = new ServerUtil(mContext);
			utilities.setVideoPlayerState(context_id, "LIVE",
					System.currentTimeMillis());
			return null;
		}
	}

	private GestureDetector gestureDetector;

	/**
	 * A double tap over a MultiFrameActivity host restores its previous selection and opens the
	 * camera under the tap as a single view; any other host only consumes the tap.
	 */
	private void initializeGestureDetector() {
		gestureDetector = new GestureDetector(mContext,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						String activityName = mActivty.getClass()
								.getSimpleName();
						if (activityName
								.equals(SingleFrameActivity.class.getSimpleName())) {
						}
						if (activityName.equals(MultiFrameActivity.class
								.getSimpleName())) {
							((MultiFrameActivity) mActivty).setPreviousSelection();
							// The tap's x and y are cast to int and given to the host to find
							// which camera tile lies there.
							int camera_id = ((MultiFrameActivity) mActivty)
									.getCameraPosition((int) e.getX(),
											(int) e.getY());
							((MultiFrameActivity) mActivty)
									.LauchSingleCamera(camera_id);
						}
						return true;
					}
				});
	}

	/**
	 * Inclusive at both ends: a target equal to cursorStartTime or cursorEngTIme is accepted.
	 */
	private boolean isTimeisInRange(long targedTime) {
		boolean result = false;

		if (targedTime <= cursorEngTIme && targedTime >= cursorStartTime) {
			result = true;
		}
		return result;
	}

	/**
	 * Every touch is fed to the gesture detector; when it reports the event handled, as after a
	 * double tap, this layout intercepts it so the child controls do not also react.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return (gestureDetector.onTouchEvent(ev)) ? true : super.onInterceptTouchEvent(ev);
	}

	/**
	 * Forwards a frame time to the save progress dialog only while it exists and is showing.
	 */
	public void setOnSaveDeviceProgress(long time) {

		if (_saveOnDeviceProgress != null && _saveOnDeviceProgress.isShowing()) {
			_saveOnDeviceProgress.setProgressFromTime(time);

		}
	}

	/**
	 * Progress for saving a trimmed clip on the device, measured as how far received frame times
	 * have got through the trim range.
	 */
	public class SaveOnDeviceProgress extends Dialog {
		ProgressBar progress_bar;
		/**
		 * Latest frame time accepted; older or repeated times are ignored so the bar never moves
		 * back.
		 */
		long lastFrameTime = 0;

		public SaveOnDeviceProgress(Activity activity) {
			super(activity);
		}

		/**
		 * Returns true once the computed percentage passes 99; it then dismisses, shows the saved
		 * message and clears saveToDevice. Example: trim span 60,000 ms and a frame 45,000 ms
		 * after the start gives 75.
		 */
		public boolean setProgressFromTime(long FraMEtIME) {
			boolean isCompleted = false;
			if (FraMEtIME > lastFrameTime) {

				Long duration = mTrimEndTime - mTrimStartTime;
				long seekPosition = (((FraMEtIME - mTrimStartTime) * 100) / duration);
				int position = (int) seekPosition;
				progress_bar.setProgress(position);
				lastFrameTime = FraMEtIME;
				if (position > 99) {
					isCompleted = true;
					dismiss();
					InfoDialog info = new InfoDialog(mActivty);
					info.setInfoMessage(getResources().getString(
							R.string.Info_Recording_Saved));
					info.show();

					saveToDevice = false;
				}
			}
			return isCompleted;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getWindow();
			window.setBackgroundDrawable(new ColorDrawable(0));
			setContentView(R.layout.dialog_saving_device_progress);
			progress_bar = (ProgressBar) findViewById(R.id.progressBar);

			Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}

	/**
	 * Maps each selected camera id from preferences to its name, keeping order; ids with no match
	 * give empty strings.
	 */
	private ArrayList<String> getCameraNamesList() {
		ArrayList<String> names_list = new ArrayList<String>();
		ArrayList<String> list = pref.getSelectedCamsList();
		for (String cameraID : list) {
			names_list.add(getCameraName(cameraID));
		}

		return names_list;
	}

	/**
	 * Linear search of the list from setCameraList, which must already be set; the first matching
	 * camera's name is returned.
	 */
	private String getCameraName(String cameraID) {
		String result = "";
		for (EyeCastProtoBuf.ProtoBuf_Camera cam : list) {
			if (cam.getCamIdStr().equals(cameraID)) {
				result = cam.getName();
				break;
			}
		}

		return result;
	}

	/**
	 * Builds and shows an info dialog with the message on the host activity.
	 */
	public void showInfoDialog(String msg) {
		InfoDialog infoDialog = new InfoDialog(mActivty);
		infoDialog.setInfoMessage(msg);
		infoDialog.show();
	}

}
