/*
 * Lists the cameras passed in the CAMERA_LIST argument and starts playback. A row tap opens
 * SingleFrameActivity for that camera, and the grid button opens MultiFrameActivity for the whole
 * list. Before each launch the chosen camera ids are saved in LocalPref, and a background task
 * reports them to the server while setting the player state to LIVE. When the isArchive argument
 * is true, both launches also carry the archive's start and end times and its index, read from
 * CmdConnectService.archiveList at click time.
 */
package com.evmevia.eyecast.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmevia.eyecast.CmdConnectService;
import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.activities.MultiFrameActivity;
import com.evmevia.eyecast.activities.SingleFrameActivity;
import com.evmevia.eyecast.adapters.CameraListAdapter;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import java.util.ArrayList;

public class ChooseCamera  extends Fragment{

	ListView lvu;
	ImageView btn_grid_cams;
	Button btn_green;
	TextView title_text, camera_text;
	Context context;
	ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> list;
	int Group_Position=0;
	/**
	 * Index into CmdConnectService.archiveList; it is read only when isTypeArchive is true.
	 */
	int Archive_Position=0;
	boolean isTypeArchive=false;
	private LocalPref local_pref;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.camera_list, container, false);
		lvu = (ListView) rootView.findViewById(R.id.lvu_camera);
		Bundle bundle = this.getArguments();
		// context must be set before setView runs further down, because setView builds a LocalPref
		// from it.
		context = getActivity().getApplicationContext();
		local_pref = new LocalPref(context);

		list = (ArrayList<EyeCastProtoBuf.ProtoBuf_Camera>) bundle.getSerializable("CAMERA_LIST");
		isTypeArchive=bundle.getBoolean("isArchive");

		btn_green  = (Button) rootView.findViewById(R.id.title_blue_button);
		title_text  = (TextView) rootView.findViewById(R.id.title_text);
		camera_text  = (TextView) rootView.findViewById(R.id.camera_text);
		btn_grid_cams=(ImageView) rootView.findViewById(R.id.btn_grid_cams);


		btn_grid_cams.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// With an empty list the grid button does nothing.
				if(list.size()!=0) {


					Intent inte = new Intent(getActivity(), MultiFrameActivity.class);
					Bundle loadInfo = new Bundle();
					loadInfo.putSerializable("CAMERA_LIST", list);
					inte.putExtra("bun", loadInfo);
					inte.putExtra("groupName", title_text.getText().toString());



					local_pref.saveCameraId(getGridCameraIDs());
					if(isTypeArchive) {
						long[] rangeARRAY = getStartEndTimes();
						inte.putExtra("archiveStart", rangeARRAY[0]);
						inte.putExtra("archiveEnd", rangeARRAY[1]);
						inte.putExtra("archive_position", Archive_Position);
						inte.putExtra("isArchive", true);
					}
					// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
					// of queueing on the default serial executor; the activity starts at once
					// without waiting for the task.
					new addCameraToWatchTask(getGridCameraIDs()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					startActivity(inte);
				}

			}
		});


		setView(bundle.getString("title"));
		Group_Position=bundle.getInt("group_position");
		// Set after the listeners are registered, but clicks only arrive once the view is shown,
		// so getStartEndTimes sees this value.
		Archive_Position=bundle.getInt("archivePosition");
		CameraListAdapter adapter=new CameraListAdapter(context, list) ;
		lvu.setAdapter(adapter) ;


		lvu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// Only the tapped camera is saved and watched, but the whole list still goes to
				// the activity inside bun.
				String camera_id = list.get(position).getCamIdStr();
				local_pref.saveCameraId(camera_id);

				Intent inte = new Intent(getActivity(), SingleFrameActivity.class);

				if(isTypeArchive) {
					long[] rangeARRAY = getStartEndTimes();
					inte.putExtra("archiveStart", rangeARRAY[0]);
					inte.putExtra("archiveEnd", rangeARRAY[1]);
					inte.putExtra("archive_position", Archive_Position);
					inte.putExtra("isArchive", true);
				}
				new addCameraToWatchTask(camera_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				Bundle loadInfo=new Bundle();
				loadInfo.putSerializable("CAMERA_LIST", list);
				inte.putExtra("groupName", title_text.getText().toString());
				inte.putExtra("bun", loadInfo);

				startActivity(inte);
			}
		});

		btn_green.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				EditCameraGroup editCameraGroup = new	EditCameraGroup();
				Bundle bundle=new Bundle();
				bundle.putString("title", title_text.getText().toString());
				bundle.putInt("group_position", Group_Position);
				editCameraGroup.setArguments(bundle);
				transaction.replace(R.id.container_framelayout, editCameraGroup);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});


		return rootView;
	}

	public void setView(String title){


		camera_text.setText("Choose Camera:");
		title_text.setText(title);
		btn_green .setText("Edit");
		btn_grid_cams.setVisibility(View.VISIBLE);
		// Edit is hidden for the UnCategorized group and, separately, when the stored change-group
		// permission is false; either condition alone hides it.
		if(title.equals(getResources().getString(R.string.UnCategorized))) {
			btn_green.setVisibility(View.INVISIBLE);
		}

		LocalPref local_pref = new LocalPref(context);


		boolean permission_edit_camera = local_pref.PermissionChangeGroup();

		if(permission_edit_camera == false){
			btn_green.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns null for an empty list. Otherwise it collects the id strings of at most the first
	 * four cameras and joins them with ServerUtil.getStringFromList. Example: six cameras give the
	 * ids at positions 0 to 3, and two cameras give just those two.
	 */
	private String getGridCameraIDs(){
		String camera_ids = null;
		if(list.size() < 1){
			return null;
		}else{

			//passing first 4 camera if there
			ArrayList<String> camera_list = new ArrayList<>();
			for(int i=0;i<4;i++){
				if(i < list.size()){
					camera_list.add(list.get(i).getCamIdStr());
				}else{
					break;
				}
			}


			camera_ids = ServerUtil.getStringFromList(camera_list);

			return camera_ids;
		}
	}

	 /**
	  * Returns the archive's start and end times in a two-element array, start first;
	  * Archive_Position must be a valid index into CmdConnectService.archiveList or get throws.
	  */
	 public long[] getStartEndTimes(){

		 long[] startEndArray=new long[2];

		 EyeCastProtoBuf.ProtoBuf_Archive archive=CmdConnectService.archiveList.get(Archive_Position);


		 startEndArray[0]=archive.getSTime();
		 startEndArray[1]=archive.getETime();

		 return  startEndArray;


	 }

	/**
	 * Both ServerUtil calls run in doInBackground, off the main thread; the player state is set to
	 * LIVE with the current time before the camera id is added to the watch list.
	 */
	public class addCameraToWatchTask extends AsyncTask<Void, Void, Void> {

		String cameraToWatch = "";

		public addCameraToWatchTask(String cameraID) {

			cameraToWatch = cameraID;

		}

		@Override
		protected Void doInBackground(Void... params) {

			new ServerUtil(context).setVideoPlayerState(0, "LIVE", System.currentTimeMillis());
			new ServerUtil(context).addCameraToWatch( cameraToWatch);
			return null;
		}
	}

	/**
	 * Dialog that removes its title bar before inflating dialog_box; requestFeature has to come
	 * before any content is set on the window.
	 */
	public class CreateGroupDialog extends DialogFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			View v = inflater.inflate(R.layout.dialog_box, container, false);

			return v;
		}


	}

}
