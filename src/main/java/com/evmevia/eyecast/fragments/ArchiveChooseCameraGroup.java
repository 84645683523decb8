/*
 * Lists the camera group of one archive and, when it is tapped, opens ChooseCamera with that
 * archive's cameras. The group name and the archive's index in CmdConnectService.archiveList
 * arrive as fragment arguments. The index is kept in Archiveposition and used at tap time to look
 * the archive up again and turn its camera ranges into camera objects. The title button is made
 * invisible, but it still carries a listener that opens CreateGroupDialog, whose Create button
 * moves on to CreateNewCameraGroup with the typed name.
 */
package com.evmevia.eyecast.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.evmevia.eyecast.CmdConnectService;
import com.evmevia.eyecast.R;
import com.evmevia.eyecast.ServerUtil;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import java.util.ArrayList;
import java.util.List;

public class ArchiveChooseCameraGroup extends Fragment{

    ListView listview;
    Button btn_green;
    TextView title_text;
    /**
     * Holds the single group name shown in the list; onCreateView builds a new list each time, so
     * a recreated view does not show the name twice.
     */
    ArrayList<String> GroupList=new ArrayList<String>();
    static FragmentManager fm;
    ServerUtil server_utilities;
    Context context;
    ProgressDialog progress;
    /**
     * Index into CmdConnectService.archiveList, taken from the position argument when the view is
     * created.
     */
    int Archiveposition=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.camera_list, container, false);
        // Arguments with groupName and position must be set before this fragment is shown; without
        // them bundle is null and the next line throws.
        Bundle bundle = this.getArguments();
        String GroupName=bundle.getString("groupName");
        Archiveposition=bundle.getInt("position");


        fm = getActivity().getSupportFragmentManager();
        server_utilities=new ServerUtil(getActivity().getApplicationContext());
        context = getActivity().getApplicationContext();
        listview= (ListView) rootView.findViewById(R.id.lvu_camera);
        GroupList=new ArrayList<String>();
        GroupList.add(GroupName);


        ArrayAdapter<String> arrayAdapter = new
                ArrayAdapter<String>(getActivity(),R.layout.single_list_object, R.id.tv_single, GroupList);
        listview.setAdapter(arrayAdapter) ;


        btn_green  = (Button) rootView.findViewById(R.id.title_blue_button);
        title_text  = (TextView) rootView.findViewById(R.id.title_text);
        // setView uses btn_green and title_text, so it can only run after both are looked up.
        setView();


        //go to choose camera screen
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                ChooseCamera chooseCamera = new ChooseCamera();
                Bundle bundle=new Bundle();
                // The camera list is built at tap time, so it reflects the archive list and camera
                // data as they are when the row is tapped, not when the screen opened.
                bundle.putSerializable("CAMERA_LIST", getCameraObjectsList());
                // isArchive and archivePosition make ChooseCamera add the archive's start and end
                // times to the player screens it launches.
                bundle.putBoolean("isArchive",true);
                bundle.putInt("archivePosition",Archiveposition);


                bundle.putString("title", GroupList.get(position));
                bundle.putInt("group_position", position);

                chooseCamera.setArguments(bundle);
                transaction.replace(R.id.container_framelayout, chooseCamera);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        btn_green.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                CreateGroupDialog newDialogFragment = new CreateGroupDialog();
                newDialogFragment.show(getFragmentManager(), "MyDialog");

            }
        });

        return rootView;


    }

    /**
     * Maps each camera range in the chosen archive to a camera object by its id string. Lookups
     * that return null are skipped, so the result can be shorter than the range list, or empty.
     * Example: ranges with ids A, B and C where only A and C resolve give a two-camera list.
     */
    public ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> getCameraObjectsList(){

        ArrayList<EyeCastProtoBuf.ProtoBuf_Camera> cameraList = new ArrayList<>();
        EyeCastProtoBuf.ProtoBuf_Archive archive=CmdConnectService.archiveList.get(Archiveposition);
        List<EyeCastProtoBuf.ProtoBuf_CameraRanges> rangeList=archive.getCamRangesList();
        for(EyeCastProtoBuf.ProtoBuf_CameraRanges  cameraRanges: rangeList){

            EyeCastProtoBuf.ProtoBuf_Camera  camera=ChooseCameraGroup._CameraGroupData.getCameraObject(cameraRanges.getCamIdStr());
           if(camera!=null)
            cameraList.add(camera);
        }
        return cameraList;
    }

    public void setView(){
        title_text.setText("EyeCast");
        btn_green .setText(getResources().getString(R.string.Create_Group));
        // INVISIBLE rather than GONE keeps the button's space in the title bar while hiding it.
        btn_green.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns a dialog minimum size: screen width less 20 pixels, then half the screen height.
     * Example: a 1080 by 1920 screen gives 1060 and 960.
     */
    public  int[] getDialogHeightWidth(){
        int[] int_array=new int[2];

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        int_array[0]=width-20;
        int_array[1]=height/2;
        return int_array;

    }

    /**
     * Static, so the framework can re-create it on its own without an outer fragment instance; for
     * that reason it keeps its own copy of the size helper.
     */
    public static class CreateGroupDialog extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            Window window = getDialog().getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // The transparent window background lets only the dialog_box layout's own drawing
            // show, without the default window background behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View v = inflater.inflate(R.layout.dialog_box, container, false);
            LinearLayout line = (LinearLayout) v.findViewById(R.id.line);
            int[] myarray=getDialogHeightWidth();
            line.setMinimumWidth(myarray[0]);
            line.setMinimumHeight(myarray[1]);
            final EditText editview= (EditText) v.findViewById(R.id.et_new_group);
            Button btn_cancel= (Button) v.findViewById(R.id.btn_cancel);
            Button btn_create= (Button) v.findViewById(R.id.btn_create);

            btn_cancel.setOnClickListener(new View.OnClickListener() {	    		//cancel

                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }
            });

            btn_create.setOnClickListener(new View.OnClickListener() {  			//create

                @Override
                public void onClick(View view) {
                    // An empty name leaves the dialog open and does nothing; a name made only of
                    // spaces is not empty and passes.
                    if(!editview.getText().toString().equals("")){

                        // The dialog is dismissed before the transaction, so it does not stay on
                        // top of the CreateNewCameraGroup screen.
                        getDialog().dismiss();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        CreateNewCameraGroup createNewCameraGroup = new CreateNewCameraGroup();
                        Bundle bundle=new Bundle();
                        bundle.putString("title", editview.getText().toString());
                        createNewCameraGroup.setArguments(bundle);
                        transaction.replace(R.id.container_framelayout, createNewCameraGroup);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });
            return v;
        }

        public int[] getDialogHeightWidth(){
            int[] int_array=new int[2];

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;
            int_array[0]=width-20;
            int_array[1]=height/2;
            return int_array;

        }
    }



}
