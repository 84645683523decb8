/*
 * Lets the user pick cameras for a new group whose name arrives as the "title" argument, then
 * saves that group. setCameraList fetches all cameras in the background and binds them to
 * SelectCameraAdapter, whose toggles add and remove camera id strings in selected_cameras_list.
 * The Done button starts saveGroupTask, which sends the title and the selected ids to ServerUtil,
 * clears ChooseCameraGroup's cached groups and leaves the screen through the activity's pop.
 * isCameraSelected lets each bound row show its stored selection.
 */
package com.evmevia.eyecast.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.activities.TabHostActivity;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;

import java.util.ArrayList;
import java.util.List;

public class CreateNewCameraGroup extends Fragment {

	ListView lvu;
	Context context;
	Button btn_green;
	TextView title_text, camera_text, cemera_text;
	/**
	 * Camera id strings in the order they were toggled on; shared by the toggle listeners,
	 * isCameraSelected and saveGroupTask.
	 */
	final ArrayList<String> selected_cameras_list = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.add_or_remove, container,
				false);
		lvu = (ListView) rootView.findViewById(R.id.lvu_camera);
		camera_text = (TextView) rootView.findViewById(R.id.camera_text);
		btn_green = (Button) rootView.findViewById(R.id.title_blue_button);
		title_text = (TextView) rootView.findViewById(R.id.title_text);
		camera_text = (TextView) rootView.findViewById(R.id.camera_text);
		context = getActivity().getApplicationContext();
		new setCameraList().execute();

		// The arguments must carry "title", as CreateGroupDialog provides; it becomes both the
		// header and the saved group name.
		setView(getArguments().getString("title"));
		btn_green.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("all data", selected_cameras_list.toString() + ":");
				// Saving starts only when at least one camera is selected; otherwise an alert asks
				// for one.
				if (selected_cameras_list.size() != 0
						&& selected_cameras_list != null) {

					new saveGroupTask().execute();
					Log.e("Cameras IDS ARE", selected_cameras_list.toString());

				} else {
					Default_Dialog dialog = new Default_Dialog();
					dialog.setTitle("Alert!");
					dialog.setMessage("Please select at least one camera");
					dialog.show(getFragmentManager(), "MyDialog");
				}
			}
		});
		return rootView;
	}

	public void setView(String title) {
		title_text.setText(title);
		btn_green.setText("Done");
		camera_text.setText("Select Cameras:");
	}

	public class SelectCameraAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		Context global_context;
		List<ProtoBuf_Camera> camera_list;

		public SelectCameraAdapter(Context context,
				List<ProtoBuf_Camera> camera_list) {

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.global_context = context;
			this.camera_list = camera_list;
		}

		@Override
		public int getCount() {
			return camera_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Each row gets its own view type, so a recycled convertView only ever comes from the same
		 * position. Five cameras give five types, and each row keeps its own toggle state. An empty
		 * list still reports the one type a list view needs.
		 */
		@Override
		public int getViewTypeCount() {
			return Math.max(1, camera_list.size());
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The camera for this row; its name is set on the row's text view at the end.
			final ProtoBuf_Camera camera = camera_list.get(position);
			View vi = convertView;

			// A reused convertView can only come from this same position, because each position
			// has its own view type.
			if (convertView == null)
				vi = inflater.inflate(R.layout.single_list_edit_object, null);

			TextView tv = (TextView) vi.findViewById(R.id.tv_single);
			final ToggleButton toggle_select = (ToggleButton) vi
					.findViewById(R.id.toggle_edit);
			// The tag carries the row's position, which the listener reads back when the toggle
			// changes.
			toggle_select.setTag(position);
			String CamID = camera_list.get(position).getCamIdStr();
			// The toggle shows whether the camera is selected, on a new view as on a reused one.
			toggle_select.setChecked(isCameraSelected(CamID));
			// Attached after setChecked, so restoring the stored state does not go through this
			// new listener.
			toggle_select
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							int position = (int) toggle_select.getTag();
							// Checking adds the camera's id; unchecking finds its first occurrence
							// with indexOf and removes it by index.
							if (isChecked) {
								
								selected_cameras_list.add(camera_list.get(
										position).getCamIdStr());
								Log.e("selected item", camera_list.get(position)
										.getCamIdStr());
							} else {
								int delete_index = selected_cameras_list
										.indexOf(camera_list.get(position)
												.getCamIdStr());
								selected_cameras_list.remove(delete_index);
							}
						}
					});

			tv.setText(camera.getName());
			return vi;
		}
	}

	public class setCameraList extends
			AsyncTask<Void, Void, List<ProtoBuf_Camera>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setMessage(getResources().getString(R.string.Please_Wait));
			progress.setIndeterminate(true);
			progress.show();
		}

		@Override
		protected List<ProtoBuf_Camera> doInBackground(Void... params) {
			// A new ServerUtil with the application context is built for this call.
			List<ProtoBuf_Camera> list = new ServerUtil(context)
					.getAllCamerasList();
			return list;
		}

		@Override
		protected void onPostExecute(List<ProtoBuf_Camera> result) {
			super.onPostExecute(result);
			progress.cancel();
			SelectCameraAdapter adapter = new SelectCameraAdapter(context,
					result);
			lvu.setAdapter(adapter);
		}
	}

	public class saveGroupTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setMessage("Saving Camera Group");
			progress.setIndeterminate(true);
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The group name is read back from the header, which setView filled from the "title"
			// argument.
			new ServerUtil(context).saveNewCameraGroup(title_text.getText()
					.toString(), selected_cameras_list);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before leaving, so ChooseCameraGroup fetches its groups again and picks up
			// the new one.
			ChooseCameraGroup._CameraGroupData = null;
			((TabHostActivity) getActivity()).pop();
			progress.cancel();
		}
	}

	public boolean isCameraSelected(String camera_id) {
		boolean status = false;
		try {
			// indexOf compares with equals, so this is true exactly when the id string is already
			// in the list.
			status = selected_cameras_list.indexOf(camera_id) >= 0;
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		return status;
	}

}
