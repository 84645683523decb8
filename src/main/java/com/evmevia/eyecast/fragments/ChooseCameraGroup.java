/*
 * Shows the user's camera groups as a list and opens the cameras of a tapped group in
 * ChooseCamera. onCreateView either starts getCamerasListTask to fetch the groups through
 * ServerUtil or, when the static _CameraGroupData cache is already filled, rebinds from it through
 * setCameraGroupList. Both paths show the create button only with the change-group permission, and
 * append the uncategorized entry unless that is disabled. The create button opens
 * CreateGroupDialog, which hands a typed name to CreateNewCameraGroup. The first view creation of
 * each instance also shows the static LastLoginTime in a dialog.
 */
package com.evmevia.eyecast.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.evmevia.eyecast.objects.CameraGroupData;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ChooseCameraGroup  extends Fragment{
	ListView listview;
	/**
	 * Assigned in each onCreateView and used by showLastLoginTimeDialog, so it must be set before
	 * that call, as onCreateView does.
	 */
	static FragmentManager fm;
	Context context;
	ServerUtil server_utilities;
	ArrayList<String> GroupList = new ArrayList<String>();
	/**
	 * Shared by all instances: filled by getCamerasListTask and read on later view creations to
	 * skip the server call. CreateNewCameraGroup resets it to null after saving a group, which
	 * makes the next view fetch again.
	 */
	public static CameraGroupData _CameraGroupData=null;
	ProgressDialog progress;
	Button btn_green ;
	TextView title_text;
	LocalPref local_pref;
	/**
	 * Epoch milliseconds shown in the login dialog; at its default of 0 the dialog shows the epoch
	 * instant in the device time zone.
	 */
	public static long LastLoginTime=0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.camera_list, container, false);
		fm = getActivity().getSupportFragmentManager();
		server_utilities=new ServerUtil(getActivity().getApplicationContext());

		context=getActivity().getApplicationContext();

		listview=(ListView)rootView.findViewById(R.id.lvu_camera);
		local_pref=new LocalPref(context);
		// isDialogShown is an instance field, so this same fragment, rebuilt after coming back
		// from the back stack, keeps it true and skips the dialog.
		if(!isDialogShown)
			showLastLoginTimeDialog();
		btn_green=(Button)rootView.findViewById(R.id.title_blue_button);
		title_text=(TextView)rootView.findViewById(R.id.title_text);
		// Runs before either binding path, so the create button starts invisible and only the
		// permission check below makes it visible.
		setView();

		if(_CameraGroupData==null){

			new getCamerasListTask().execute();
		}
		else
		{
			setCameraGroupList();
		}
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragmentTransaction  transaction= getFragmentManager().beginTransaction();
				ChooseCamera chooseCamera=new ChooseCamera();
				
				Bundle bundle=new Bundle();
				// The uncategorized row is appended after all named groups, so for every other row
				// the position indexes the group directly.
				if(!GroupList.get(position).equals("UnCategorized"))
				bundle.putSerializable("CAMERA_LIST", _CameraGroupData.getCameraList(position));
				else
					bundle.putSerializable("CAMERA_LIST", _CameraGroupData.getUnCategoriesCamerasList());	
				bundle.putString("title", GroupList.get(position));
				// The group's position is passed along with its camera list and name.
				bundle.putInt("group_position", position);
				chooseCamera.setArguments(bundle);
		        transaction.replace(R.id.container_framelayout, chooseCamera);
		        // Pushed onto the back stack so Back returns here, where onCreateView rebinds from
		        // the cache.
		        transaction.addToBackStack(null);
		        transaction.commit();
			}	
		});
		
		btn_green.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CreateGroupDialog dialog = new CreateGroupDialog();
				dialog.show(getFragmentManager(), "MyDialog");
			}
		});
		
		return rootView;
	}

	public void setView() {
		title_text.setText("EyeCast");
		btn_green.setText(getResources().getString(R.string.Create_Group));
		btn_green.setVisibility(View.INVISIBLE);

	}

	/**
	 * Screen width minus 20 pixels and half the screen height; a 1080 by 1920 display gives 1060
	 * and 960.
	 */
	public int[] getDialogHeightWidth() {
		int[] int_array = new int[2];
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int_array[0] = width - 20;
		int_array[1] = height / 2;
		return int_array;
	}

	/**
	 * Static, so it holds no reference to the outer fragment and repeats the size calculation
	 * itself.
	 */
	public static class CreateGroupDialog extends DialogFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Window window = getDialog().getWindow();
			// The title feature has to be requested before the dialog gets its content, which
			// happens after onCreateView returns.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			// A transparent window background leaves only the inflated layout visible.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			View v = inflater.inflate(R.layout.dialog_box, container, false);
			LinearLayout line = (LinearLayout) v.findViewById(R.id.line);
			// Used as minimum sizes, so the box is at least this large on any screen.
			final int[] myarray = getDialogHeightWidth();
			line.setMinimumWidth(myarray[0]);
			line.setMinimumHeight(myarray[1]);
			final EditText editview = (EditText) v
					.findViewById(R.id.et_new_group);
			Button btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
			Button btn_create = (Button) v.findViewById(R.id.btn_create);
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getDialog().dismiss();

				}
			});
			btn_create.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty name does nothing and keeps the dialog open; text of only spaces
					// passes this check.
					if (!editview.getText().toString().equals("")) {
						getDialog().dismiss();
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						CreateNewCameraGroup createNewCameraGroup = new CreateNewCameraGroup();
						Bundle bundle = new Bundle();
						// The typed name becomes the title that CreateNewCameraGroup saves as the
						// new group's name.
						bundle.putString("title", editview.getText().toString());
						createNewCameraGroup.setArguments(bundle);
						transaction.replace(R.id.container_framelayout,
								createNewCameraGroup);
						transaction.addToBackStack(null);
						
						transaction.commit();
					}
				}
			});

			return v;
		}

		public int[] getDialogHeightWidth() {
			int[] int_array = new int[2];
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			int_array[0] = width - 20;
			int_array[1] = height / 2;
			return int_array;
		}

	}

	private boolean isDialogShown=false;
	public void showLastLoginTimeDialog(){
		Date date=new Date(LastLoginTime);
		// Twelve-hour clock with an AM/PM marker, in the default locale and time zone.
		SimpleDateFormat sdf=new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
		String formatedTime=sdf.format(date);
		Default_Dialog dialog=new  Default_Dialog();
		dialog.setTitle("Login Successful");
		dialog.setMessage("Last Login Time: "+formatedTime);
		dialog.show(fm, "MyDialogs");
		isDialogShown=true;

	}

	public class getCamerasListTask extends AsyncTask<Void,Void,CameraGroupData>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress=new ProgressDialog(getActivity());
			progress.setMessage(getResources().getString(R.string.Please_Wait));
			progress.setIndeterminate(true);
			// Cancelable, so Back dismisses the progress dialog.
			progress.setCancelable(true);

			progress.show();
		}

		@Override
		protected CameraGroupData doInBackground(Void... params) {

			// Runs off the main thread; a null result is handled in onPostExecute.
			CameraGroupData ccd = server_utilities.getUserGroups();

			return ccd;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.cancel(true);
			progress.cancel();
		}
		@Override
		protected void onPostExecute(CameraGroupData result) {
			super.onPostExecute(result);
			// Stops when the fragment is no longer attached, because getResources and getActivity
			// below need an attached fragment.
			if(!isAdded())
			return;
			// A null result only hides the progress; the list stays empty and the cache stays
			// null, so the next view creation fetches again.
			if(result==null) {
				progress.cancel();
				return;
			}
			if(isCancelled())
				return;
			try
			{
				if(local_pref.PermissionChangeGroup()){
					btn_green.setVisibility(View.VISIBLE);
				}
				// Cached before binding so later view creations of this screen skip the fetch.
				_CameraGroupData=result;
				progress.cancel();
				
				GroupList = result.getCameraGroupNames();
				
				// Added last, which is what the item click's position mapping relies on.
				if(!local_pref.PermissionDisableUncategories())
				GroupList.add(getResources().getString(R.string.UnCategorized));
				
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
						getActivity(), R.layout.single_list_object, R.id.tv_single,
						GroupList);
				listview.setAdapter(arrayAdapter);
			}
			catch(NullPointerException e){}		
			
		}
	}

	/**
	 * Rebinds the list from the cached groups without contacting the server, and shows "Create
	 * Group" as getCamerasListTask does.
	 */
	private void setCameraGroupList(){
		try
		{
		if(local_pref.PermissionChangeGroup())
			btn_green.setVisibility(View.VISIBLE);
		GroupList = _CameraGroupData.getCameraGroupNames();
		if(!local_pref.PermissionDisableUncategories())
			GroupList.add(getResources().getString(R.string.UnCategorized));
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.single_list_object, R.id.tv_single,
				GroupList);
		listview.setAdapter(arrayAdapter);
		}catch(NullPointerException e){} 
	}
}
