/*
 * Shows an edit screen listing four fixed group names in the delete-style row layout, with the
 * title bar relabelled Cancel, Edit and Done. Tapping a row replaces the container_framelayout
 * content with a fresh instance of this same fragment and keeps the current one on the back stack.
 * Cancel swaps in ChooseCameraGroup without a back-stack entry.
 */
package com.evmevia.eyecast.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evmevia.eyecast.R;

import java.util.ArrayList;

public class Add_or_RemoveCamera  extends Fragment {
	ListView lvu;
	Button btn_green;
	Button gray_button;
	TextView title_text, camera_text;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.add_or_remove, container, false);
		lvu = (ListView) rootView.findViewById(R.id.lvu_camera);
		btn_green  = (Button) rootView.findViewById(R.id.title_blue_button);
		gray_button  = (Button) rootView.findViewById(R.id.title_gray_button);
		title_text  = (TextView) rootView.findViewById(R.id.title_text);
		camera_text  = (TextView) rootView.findViewById(R.id.camera_text);
		// setView writes into gray_button, title_text and btn_green, so it must run after those
		// findViewById calls or it would hit null fields.
		setView();
		ArrayList<String> list = new ArrayList<String>();
		list.add("City");
		list.add("Basement");
		list.add("Room");
		list.add("Garrage");
		ArrayAdapter<String> arrayAdapter = new 
		ArrayAdapter<String>(getActivity().getApplicationContext(),R.layout.single_list_delete_object, R.id.tv_single, list);
		lvu.setAdapter(arrayAdapter) ;
		
		lvu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				
				Add_or_RemoveCamera addOrRemoveCamera = new Add_or_RemoveCamera();
				transaction.replace(R.id.container_framelayout, addOrRemoveCamera);
				// Keeping this transaction on the back stack lets Back return to the screen that
				// was replaced.
				transaction.addToBackStack(null);
				transaction.commit();

			}
		});
		
		gray_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				
				ChooseCameraGroup chooseCameraGroup = new ChooseCameraGroup();
				transaction.replace(R.id.container_framelayout, chooseCameraGroup);
				// No addToBackStack here, so pressing Back after Cancel does not come back to this
				// edit screen.
				transaction.commit();
				
			}
		});
		
		
		return rootView;
	}


	public void setView(){


		gray_button.setText("Cancel");
		title_text.setText("Edit");
		btn_green .setText("Done");
		
	
		
	}
	
	 /**
	  * Dialog that hides its title bar and inflates dialog_box; requestFeature has to be called
	  * before any content is placed in the window, which is why it comes first in onCreateView.
	  */
	 public class CreateGroupDialog extends DialogFragment {
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container,
			        Bundle savedInstanceState) {
		   	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			    View v = inflater.inflate(R.layout.dialog_box ,container,false);
			    
			    return v;
			}
			
		    
		}
	
	
}
