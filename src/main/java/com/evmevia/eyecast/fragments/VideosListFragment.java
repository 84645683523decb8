/*
 * Shows two lists in one screen: videos saved in the local database and archives held in
 * CmdConnectService.archiveList, with two tab buttons that set listType. The green button toggles
 * an edit mode in which delete adapters record checked rows in the static
 * DeleteSavedOnDeviceCollection or DeleteArchiveCollection. On "Done", saved videos are deleted
 * from the database, or archive ids are handed to RemoveArchiveTask for the server. The archive
 * rows are only placed in the list by ArchiveReceiver, which is registered while the fragment is
 * resumed. Tapping a row opens a playback activity for a saved video, or a ChooseCamera fragment
 * for an archive.
 */
package com.evmevia.eyecast.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evmevia.eyecast.AppConstants;
import com.evmevia.eyecast.CmdConnectService;
import com.evmevia.eyecast.LocalDatabase;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.Utility;
import com.evmevia.eyecast.activities.MultiOnDeviceAcitvity;
import com.evmevia.eyecast.activities.SingleOnDeviceActivity;
import com.evmevia.eyecast.adapters.ArchieveListAdapter;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Archive;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_CameraRanges;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideosListFragment extends Fragment {
	ListView list_view;
	Button btn_archieved, btn_stored, btn_green;
	TextView title_text;
	ProgressDialog progress;
	LocalDatabase db;
	Context mContext;
	LinearLayout line_dialog;
	/**
	 * Rows of the stored tab, reloaded on each setStoredList call; click positions index into it,
	 * and each map holds at least "videoName" and "kkamerac".
	 */
	private ArrayList<HashMap<String, String>> savedOnDeviceVideoList;
	/**
	 * Video names checked for deletion in stored edit mode. Being static, the selection is shared
	 * by every instance of this fragment until it is cleared.
	 */
	public static ArrayList<String> DeleteSavedOnDeviceCollection = new ArrayList<String>();
	/**
	 * Archive ids checked for deletion, stored as decimal strings, for example id 42 as "42".
	 */
	public static ArrayList<String> DeleteArchiveCollection = new ArrayList<String>();
	/**
	 * True while the list shows a delete adapter and the green button reads "Done"; the green
	 * button uses it to choose between entering edit mode and applying the deletions.
	 */
	boolean isEditSelected = false;
	private static String Type_Archive = "archive";
	private static String Type_Save = "save";
	/**
	 * Selects which tab's click and edit logic runs; it starts on the stored tab, matching setView
	 * and the first setStoredList call.
	 */
	String listType = Type_Save;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_list, container, false);
		list_view = (ListView) rootView.findViewById(R.id.lvu_camera);
		btn_stored = (Button) rootView.findViewById(R.id.btn_stored);
		btn_archieved = (Button) rootView.findViewById(R.id.btn_archieved);
		btn_green = (Button) rootView.findViewById(R.id.title_blue_button);
		title_text = (TextView) rootView.findViewById(R.id.title_text);

		line_dialog = (LinearLayout) rootView.findViewById(R.id.line_dialog);
		// The application context is kept, so the database and the delete adapters do not hold the
		// activity.
		mContext = getActivity().getApplicationContext();
		db = new LocalDatabase(mContext);
		setView();
		setStoredList(false);

		list_view.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent inte;

				if (listType.equals(Type_Save)) {
					String video_name = savedOnDeviceVideoList.get(position)
							.get("videoName");

					// The camera count picks the player. For example, "1" opens
					// SingleOnDeviceActivity, while "0" or "4" opens MultiOnDeviceAcitvity with
					// the count passed on as an extra.
					int cameraCount = Integer.parseInt(savedOnDeviceVideoList
							.get(position).get("kkamerac"));
					if (cameraCount == 1) {
						inte = new Intent(mContext, SingleOnDeviceActivity.class);
					} else {

						inte = new Intent(mContext,
								MultiOnDeviceAcitvity.class);
						inte.putExtra("kkamerac", cameraCount);
					}
					inte.putExtra("videoName",
							Utility.getEncodedTableName(video_name));
					startActivity(inte);

				} else if (listType.equals(Type_Archive)) {
					// The position indexes CmdConnectService.archiveList, the same list
					// ArchiveReceiver gives to ArchieveListAdapter, so rows and entries line up.
					String desc = CmdConnectService.archiveList.get(position)
							.getDesc();
					Log.i("desc", desc);
					String GroupName = getGroupName(desc);
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction transaction = fragmentManager
							.beginTransaction();
					ChooseCamera chooseCamera = new ChooseCamera();
					Bundle bundle = new Bundle();
					// Only cameras found in the camera group data are passed, so this list can be
					// shorter than the archive's camera ranges.
					bundle.putSerializable("CAMERA_LIST",
							getCameraObjectsList(position));
					bundle.putBoolean("isArchive", true);
					bundle.putInt("archivePosition", position);
					bundle.putString("title", GroupName);
					bundle.putInt("group_position", 1);

					chooseCamera.setArguments(bundle);
					transaction.replace(R.id.container_framelayout, chooseCamera);
					transaction.addToBackStack(null);
					transaction.commit();

				}

			}
		});

		btn_stored.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				btn_stored.setTextColor(Color.parseColor("#ffffff"));
				btn_archieved.setTextColor(Color.parseColor("#7F7F7F"));
				btn_green.setVisibility(View.VISIBLE);
				btn_green.setText("Edit");
				btn_stored.setBackgroundResource(R.drawable.blue_left);
				btn_archieved.setBackgroundResource(R.drawable.gray_right);
				isEditSelected = false;
				// Changing tabs drops any unfinished stored selection, so a later "Done" cannot
				// delete names checked earlier.
				DeleteSavedOnDeviceCollection.clear();
				setStoredList(false);
				listType = Type_Save;
			}
		});

		btn_archieved.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_green.setVisibility(View.VISIBLE);

				btn_archieved.setTextColor(Color.parseColor("#ffffff"));
				btn_stored.setTextColor(Color.parseColor("#7F7F7F"));
				btn_archieved.setBackgroundResource(R.drawable.blue_right);
				btn_stored.setBackgroundResource(R.drawable.gray_left);

				listType = Type_Archive;
				btn_green.setText("Edit");
				// setArchievedList ends an edit in progress and drops its selection, as the
				// stored tab does.
				setArchievedList();
			}
		});
		btn_green.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The first press switches to the delete adapter, and the second applies the
				// checked items and returns to the plain list.
				if (listType.equals(Type_Save)) {

					if (!isEditSelected) {
						setStoredList(true);
						btn_green.setText("Done");
						isEditSelected = true;
					} else {
						Log.wtf("Deleted List", DeleteSavedOnDeviceCollection
								.toString());

						// Every checked name is deleted from the database before the list is
						// rebuilt, so the rebuilt list no longer shows them.
						for (String video_name : DeleteSavedOnDeviceCollection) {
							db.deleteSavedVideo(video_name);
						}
						DeleteSavedOnDeviceCollection.clear();
						btn_green.setText("Edit");
						setStoredList(false);
						isEditSelected = false;
					}
				}
				 else {

					if (!isEditSelected) {
						// A copy of the current archive entries backs the edit rows, so positions
						// read by the toggles refer to the entries present when editing began.
						ArrayList<ProtoBuf_Archive> archive_list = new ArrayList<>();
						archive_list.addAll(CmdConnectService.archiveList);
						ArchieveDeleteAdapter adapter = new ArchieveDeleteAdapter(
								mContext, archive_list);
						list_view.setAdapter(adapter);
						isEditSelected = true;
						btn_green.setText("Done");
					} else {
						isEditSelected = false;
						btn_green.setText("Edit");
						Log.i("remove_list", ""
								+ DeleteArchiveCollection.toString());
						// The ids are copied before the collection is cleared on the next lines;
						// the background task iterates the copy, so the clear cannot empty or
						// change it while the task runs.
						ArrayList<String> remove_ids = new ArrayList<String>();
						remove_ids.addAll(DeleteArchiveCollection);
						new RemoveArchiveTask(remove_ids).execute();
						DeleteArchiveCollection.clear();
					}
				}

			}
		});
		return rootView;
	}

	/**
	 * Rebuilds the archive list from CmdConnectService.archiveList whenever an ArchiveListIntent
	 * broadcast arrives, replacing whatever adapter the list held, including a delete adapter.
	 */
	private BroadcastReceiver ArchiveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArchieveListAdapter adapter = new ArchieveListAdapter(mContext,
					CmdConnectService.archiveList);
			list_view.setAdapter(adapter);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so archive updates reach the list only while the
		// fragment is resumed.
		getActivity().registerReceiver(ArchiveReceiver,
				new IntentFilter(AppConstants.ArchiveListIntent));

	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(ArchiveReceiver);
	}

	public void setStoredList(Boolean isEdit) {
		// The click data is reloaded even in edit mode, so it reflects the database after any
		// deletions.
		savedOnDeviceVideoList = db.getAllVideoList();
		if (isEdit) {

			// Edit rows are built from getAllVideoNames, and their toggles record those names for
			// deletion.
			DeleteAdapter adapter = new DeleteAdapter(mContext,
					db.getAllVideoNames());
			list_view.setAdapter(adapter);

		} else {
			// The plain rows show only the "videoName" value of each map in R.id.tv_single.
			final SimpleAdapter sa = new SimpleAdapter(getActivity(),
					savedOnDeviceVideoList, R.layout.single_list_object,
					new String[] { "videoName" }, new int[] { R.id.tv_single });
			list_view.setAdapter(sa);
		}
	}

	/**
	 * The fetch runs in the background; the rows themselves appear later, when ArchiveReceiver
	 * handles the archive broadcast.
	 */
	public void setArchievedList() {
		isEditSelected = false;
		DeleteArchiveCollection.clear();

		new GetArchieveList().execute();

	}

	public void setView() {

		title_text.setText("EyeCast");
		btn_green.setText("Edit");
		btn_stored.setTextColor(Color.parseColor("#ffffff"));
		btn_archieved.setTextColor(Color.parseColor("#7F7F7F"));
	}

	/**
	 * Lists saved video names with a toggle per row; checking a toggle adds the row's name to
	 * DeleteSavedOnDeviceCollection and unchecking removes its first occurrence.
	 */
	public class DeleteAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		ArrayList<String> mVideo_list = new ArrayList<String>();

		public DeleteAdapter(Context context,
				ArrayList<String> camera_namearrayList) {
			mVideo_list = camera_namearrayList;

			inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return mVideo_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.single_list_delete_object, null);

			final ToggleButton toggle_select = (ToggleButton) vi
					.findViewById(R.id.toggle_delete);
			TextView tv = (TextView) vi.findViewById(R.id.tv_single);
			tv.setText(mVideo_list.get(position));
			// The row's position is kept in the tag and read when the toggle changes. A recycled
			// view gets a new tag, the row's own checked state and a new listener here.
			toggle_select.setTag(position);
			toggle_select.setSelected(true);
			// The old listener is detached first, because setChecked on a recycled view would
			// otherwise fire it and add or remove a name for the row that view showed before.
			toggle_select.setOnCheckedChangeListener(null);
			toggle_select.setChecked(DeleteSavedOnDeviceCollection.contains(mVideo_list.get(position)));

			toggle_select.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					int position = (Integer) toggle_select.getTag();
					if (isChecked) {
						DeleteSavedOnDeviceCollection.add(mVideo_list
								.get(position));
					} else {
						int delete_index = DeleteSavedOnDeviceCollection
								.indexOf(mVideo_list.get(position));
						if (delete_index != -1) {
							DeleteSavedOnDeviceCollection.remove(delete_index);
						}

					}

				}
			});

			return vi;

		}
	}

	/**
	 * Sends one delete request per id, then fetches the archive list again, showing a progress
	 * dialog while it runs.
	 */
	private class RemoveArchiveTask extends AsyncTask<Void, Void, Void> {
		ArrayList<String> mRemovalString = new ArrayList<String>();

		public RemoveArchiveTask(ArrayList<String> RemovalString) {
			super();
			mRemovalString = RemovalString;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setMessage("Please wait:");
			progress.setIndeterminate(true);
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			Log.i("remove_list", "" + mRemovalString.toString());
			// Requests go out one after another in the order the ids were checked.
			for (String remove_id : mRemovalString) {
				new ServerUtil(mContext).DeleteArchiveRequest(remove_id);
			}

			// The list is fetched again after the deletions, so a later archive broadcast can show
			// the archives that remain.
			new ServerUtil(mContext).getArchieveList();

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.cancel();

		}

	}

	/**
	 * Shows a progress dialog while ServerUtil fetches the archive list; the returned list is not
	 * placed in the view here.
	 */
	public class GetArchieveList extends
			AsyncTask<Void, Void, List<ProtoBuf_Archive>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(getActivity());
			progress.setMessage("Please wait:");
			progress.setIndeterminate(true);
			progress.show();
		}

		@Override
		protected List<ProtoBuf_Archive> doInBackground(Void... params) {
			List<ProtoBuf_Archive> mArchieveList = new ServerUtil(mContext).getArchieveList();
			return mArchieveList;

		}

		@Override
		protected void onPostExecute(List<ProtoBuf_Archive> result) {
			super.onPostExecute(result);
			// This only closes the dialog; the list view is filled by ArchiveReceiver.
			progress.cancel();

		}

	}

	/**
	 * Lists archives by name with a toggle per row, recording each checked archive's id as a
	 * string in DeleteArchiveCollection.
	 */
	public class ArchieveDeleteAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		List<ProtoBuf_Archive> archive_list;
		Context global_context;

		public ArchieveDeleteAdapter(Context context,
				List<ProtoBuf_Archive> list) {
			inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			global_context = context;
			archive_list = list;
		}

		@Override
		public int getCount() {
			return archive_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProtoBuf_Archive archive = archive_list.get(position);
			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.single_list_delete_object, null);

			TextView tv = (TextView) vi.findViewById(R.id.tv_single);
			final ToggleButton toggle_select = (ToggleButton) vi
					.findViewById(R.id.toggle_delete);
			toggle_select.setTag(position);
			toggle_select.setSelected(true);
			toggle_select.setOnCheckedChangeListener(null);
			// A row starts checked when its id string is already selected, so checks survive
			// scrolling and view recycling.
			toggle_select.setChecked(DeleteArchiveCollection.contains("" + archive.getId()));

			toggle_select.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					int position = (Integer) toggle_select.getTag();
					if (isChecked) {
						DeleteArchiveCollection.add(""
								+ archive_list.get(position).getId());
					} else {
						try {
							int delete_index = DeleteArchiveCollection
									.indexOf(""
											+ archive_list.get(position).getId());
							if (delete_index != -1) {
								DeleteArchiveCollection.remove(delete_index);
							}
						} catch (Exception e) {
							Log.i("unchk_ex", e.toString());
						}

					}

				}
			});

			tv.setText(archive.getName());
			return vi;
		}
	}

	/**
	 * Returns the text after the first comma on the last line that starts with "group,". For
	 * example, a description with the line "group,Lobby,x" gives "Lobby". If no line matches, it
	 * returns "".
	 */
	private String getGroupName(String DescString) {
		String[] splitedArray = DescString.split("\n");
		String reqString = null;
		for (String req : splitedArray) {
			if (req.startsWith("group,")) {
				reqString = req;
			}
		}
		// The split limit of -1 keeps empty trailing fields, so a line "group," yields "" instead
		// of failing on a one-element array.
		return reqString == null ? "" : reqString.split(",", -1)[1];
	}

	/**
	 * Maps each camera range of the chosen archive to a camera object through its id string,
	 * keeping the order of the ranges.
	 */
	public ArrayList<ProtoBuf_Camera> getCameraObjectsList(int Archiveposition) {
		ArrayList<ProtoBuf_Camera> list = new ArrayList<ProtoBuf_Camera>();
		ProtoBuf_Archive archive = CmdConnectService.archiveList
				.get(Archiveposition);
		List<ProtoBuf_CameraRanges> rangeList = archive.getCamRangesList();
		for (ProtoBuf_CameraRanges range : rangeList) {
			ProtoBuf_Camera camera = ChooseCameraGroup._CameraGroupData
					.getCameraObject(range.getCamIdStr());
			// Ranges whose camera id is not found are skipped; for example, three ranges with one
			// unknown id give two cameras.
			if (camera != null)
				list.add(camera);
		}
		return list;
	}
}
