/*
 * Edits one camera group inside a tab. The group's current cameras seed the selection, all cameras
 * load from the server in the background, and the shared toggle list edits the selection. Done
 * with at least one camera saves the list under the same group title; Delete removes the group
 * without confirmation. After either action, the cached group data is cleared and the tab's back
 * stack is emptied.
 */
package com.evmevia.eyecast.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.adapters.CameraSelectAdapter;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes the cameras of the group named by the "title" argument, or deletes the group. Either way
 * the tab returns to the group list, which then reloads from the server.
 */
public class EditCameraGroup extends Fragment {

	ListView lvu;
	Context context;
	Button btn_green, gray_button;
	TextView title_text, camera_text;
	String group_title;
	/**
	 * Kept as a field so edits survive the view being rebuilt when this screen comes back from the
	 * back stack.
	 */
	final ArrayList<String> selected_cameras_list = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.add_or_remove, container, false);
		lvu = (ListView) rootView.findViewById(R.id.lvu_camera);
		btn_green = (Button) rootView.findViewById(R.id.title_blue_button);
		gray_button = (Button) rootView.findViewById(R.id.title_gray_button);
		title_text = (TextView) rootView.findViewById(R.id.title_text);
		camera_text = (TextView) rootView.findViewById(R.id.camera_text);
		context = getActivity().getApplicationContext();

		group_title = getArguments().getString("title");
		// Seeds only when empty, so a rebuilt view keeps the user's edits; ids already present are
		// skipped so the cached group adds no duplicates.
		if (selected_cameras_list.isEmpty()) {
			for (ProtoBuf_Camera camera : ChooseCameraGroup._CameraGroupData
					.getCameraList(getArguments().getInt("group_position"))) {
				if (!selected_cameras_list.contains(camera.getCamIdStr()))
					selected_cameras_list.add(camera.getCamIdStr());
			}
		}
		title_text.setText(group_title);
		btn_green.setText("Done");
		gray_button.setText("Delete");
		camera_text.setText("Select Cameras:");
		// The list stays empty until every camera arrives; the adapter then shares
		// selected_cameras_list, so the toggles edit it directly.
		new setCameraList().execute();

		btn_green.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection is refused with an alert rather than sent.
				if (selected_cameras_list.size() != 0) {
					new saveGroupTask(false).execute();
				} else {
					Default_Dialog dialog = new Default_Dialog();
					dialog.setTitle("Alert!");
					dialog.setMessage("Please select at least one camera");
					dialog.show(getFragmentManager(), "MyDialog");
				}
			}
		});
		gray_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete needs no selection and asks for no confirmation.
				new saveGroupTask(true).execute();
			}
		});
		return rootView;
	}

	public class setCameraList extends AsyncTask<Void, Void, List<ProtoBuf_Camera>> {
		@Override
		protected List<ProtoBuf_Camera> doInBackground(Void... params) {
			return new ServerUtil(context).getAllCamerasList();
		}

		@Override
		protected void onPostExecute(List<ProtoBuf_Camera> result) {
			lvu.setAdapter(new CameraSelectAdapter(context, result, selected_cameras_list));
		}
	}

	/** Saves the new camera list of the group, or deletes the group. */
	public class saveGroupTask extends AsyncTask<Void, Void, Void> {
		boolean isDelete;
		ProgressDialog progress;

		public saveGroupTask(boolean delete) {
			isDelete = delete;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(getActivity());
			progress.setMessage(getResources().getString(R.string.Please_Wait));
			progress.setIndeterminate(true);
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ServerUtil server_util = new ServerUtil(context);
			if (isDelete)
				server_util.DeleteGroup(group_title);
			else
				server_util.saveEditCameraGroup(group_title, group_title, selected_cameras_list);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.cancel();
			// Clearing the cached group data makes the group list fetch again from the server when
			// it comes back.
			ChooseCameraGroup._CameraGroupData = null;
			// Popping with a null name and INCLUSIVE removes every entry, returning the tab to its
			// first screen at whatever depth this was opened.
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
}
