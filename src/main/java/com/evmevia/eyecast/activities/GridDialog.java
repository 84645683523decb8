/*
 * Lets the user pick one to four of the given cameras for the grid, starting from the stored
 * selection. Toggles in the list edit selected_list in place. Done checks its size, stores it, and
 * tells the server in the background which ids were added and which removed. It then starts
 * MultiFrameActivity with the full camera list while the launching activity finishes, passing
 * along any cursor time and speed set beforehand.
 */
package com.evmevia.eyecast.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.Utility;
import com.evmevia.eyecast.adapters.CameraSelectAdapter;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;

import java.util.ArrayList;

/**
 * Chooses which of the group's cameras, one to four, the grid shows, then opens the grid with them
 * in place of the launching screen.
 */
public class GridDialog extends Dialog {
	Activity mActivity;
	ArrayList<ProtoBuf_Camera> mCameraList;
	LocalPref pref;
	long mCursorTime = 0;
	long mCursorSpeed = 0;
	/**
	 * The working selection, read from preferences once and handed by reference to the adapter,
	 * whose toggles add and remove ids in it.
	 */
	ArrayList<String> selected_list;

	public GridDialog(Activity activity, ArrayList<ProtoBuf_Camera> camera_list) {
		super(activity);
		mActivity = activity;
		mCameraList = camera_list;
		pref = new LocalPref(activity.getApplicationContext());
		selected_list = pref.getSelectedCamsList();
	}

	public void setCursorTime(long time) {
		mCursorTime = time;
	}

	public void setCursorSpeed(long speed) {
		mCursorSpeed = speed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_or_remove);
		((TextView) findViewById(R.id.title_text)).setText("Grid");
		((TextView) findViewById(R.id.camera_text)).setText("Select up to four cameras:");
		ListView lvu = (ListView) findViewById(R.id.lvu_camera);
		lvu.setAdapter(new CameraSelectAdapter(getContext(), mCameraList, selected_list));

		Button gray_button = (Button) findViewById(R.id.title_gray_button);
		gray_button.setText("Cancel");
		gray_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Button btn_done = (Button) findViewById(R.id.title_blue_button);
		btn_done.setText("Done");
		btn_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bounds are checked on the live list size; with zero or five selected, only a
				// toast shows and the dialog stays open.
				if (selected_list.size() < 1 || selected_list.size() > 4) {
					Toast.makeText(getContext(), "Please select one to four cameras", Toast.LENGTH_SHORT).show();
				} else {
					showGrid();
				}
			}
		});
	}

	private void showGrid() {
		// Read again before saveCameraId overwrites the stored ids, so the two differences below
		// compare the edit against what was stored.
		ArrayList<String> old_list = pref.getSelectedCamsList();
		// As DataRulesTest shows, subtractArrays joins with commas the ids of the first list
		// missing from the second, and gives null when none are. For stored c1,c2 and selected
		// c2,c3, added is c3 and removed is c1.
		final String added = Utility.subtractArrays(selected_list, old_list);
		final String removed = Utility.subtractArrays(old_list, selected_list);
		pref.saveCameraId(ServerUtil.getStringFromList(selected_list));
		// The watch updates run on the thread pool, so they need not wait behind other tasks; the
		// grid opens without waiting for them.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ServerUtil server_util = new ServerUtil(mActivity.getApplicationContext());
				if (added != null)
					server_util.addCameraToWatch(added);
				if (removed != null)
					server_util.removeCameraToWatch(removed);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		if (mActivity instanceof SingleFrameActivity)
			SingleFrameActivity.isSelectionDone = true;
		else
			MultiFrameActivity.isSelectionDone = true;

		Intent inte = new Intent(mActivity, MultiFrameActivity.class);
		Bundle loadInfo = new Bundle();
		loadInfo.putSerializable("CAMERA_LIST", mCameraList);
		inte.putExtra("bun", loadInfo);
		inte.putExtra("groupName", mActivity.getIntent().getStringExtra("groupName"));
		// Zero is the field's default, so the cursor extras go only when setCursorTime gave a
		// nonzero time.
		if (mCursorTime != 0) {
			inte.putExtra("curTime", mCursorTime);
			inte.putExtra("inteKeCur", mCursorSpeed);
		}
		dismiss();
		mActivity.startActivity(inte);
		mActivity.finish();
	}
}
