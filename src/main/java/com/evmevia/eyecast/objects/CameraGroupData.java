/*
 * Resolves camera groups against subscriber data. Each group_list entry is a comma-separated
 * string whose second field serves as the group name and whose fields from the fourth onward are
 * camera ids. Cameras are found by scanning the cams list of each terminator in subscriber_info.
 * Methods return the cameras of one group, a camera by id, or the cameras whose id matches no
 * field of any group entry. Nothing is cached, so each call sees the current list and subscriber.
 */
package com.evmevia.eyecast.objects;

import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Camera;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Subscriber;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf.ProtoBuf_Terminator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CameraGroupData {
    ArrayList<String> group_list;
    ProtoBuf_Subscriber subscriber_info;
    public CameraGroupData(ArrayList<String> Group_list,ProtoBuf_Subscriber subs_info) {
        group_list=Group_list;
        subscriber_info=subs_info;
    }

    public ArrayList<String> getCameraGroupNames(){
        ArrayList<String> list = new ArrayList<String>();
        for(int i =0 ;i<group_list.size(); i++){
            // Example: "g1,Lobby,x,cam7" yields "Lobby"; an entry without a comma throws
            // ArrayIndexOutOfBoundsException.
            list.add(group_list.get(i).split(",")[1]);
        }
        return list;
    }
    /**
     * Returns the first exact, case-sensitive match, checking terminators in order, or null if
     * none matches.
     */
    public ProtoBuf_Camera getCameraObject(String cameraID){
        ProtoBuf_Camera cam = null;
        List<ProtoBuf_Terminator> term_list = subscriber_info.getTermsList();
        for(ProtoBuf_Terminator terminator : term_list){
           cam = getCameraObject(terminator,cameraID);
            if(cam != null)
                break;
        }
        return cam;
    }
    private ProtoBuf_Camera getCameraObject(ProtoBuf_Terminator terminator,String cameraID){
        ProtoBuf_Camera cam = null;
        for(ProtoBuf_Camera camera: terminator.getCamsList()){
            if(camera.getCamIdStr().equals(cameraID)){
               cam = camera;
                break;
            }
        }
        return cam;
    }
    public  ArrayList<ProtoBuf_Camera> getUnCategoriesCamerasList(){
        ArrayList<ProtoBuf_Camera> uncate_list = new ArrayList<ProtoBuf_Camera>();
        try {
            List<String> selected_ids = getSelectedCamsID();
            List<ProtoBuf_Terminator> term_list = subscriber_info.getTermsList();
            for(ProtoBuf_Terminator terminator:term_list){
                List<ProtoBuf_Camera> cams_list = terminator.getCamsList();
                for(ProtoBuf_Camera camera:cams_list){
                    if(isCameraUnSelected(camera,selected_ids)){
                        uncate_list.add(camera);
                    }
                }
            }

        }catch ( IndexOutOfBoundsException aE ) {
            aE.printStackTrace();
        }
        return uncate_list;
    }

    /**
     * Scans every id without stopping early; an empty list gives true.
     */
    public Boolean isCameraUnSelected(ProtoBuf_Camera camera,List<String> cam_ids){
        Boolean Status = true;
        for(String id: cam_ids)
            if(camera.getCamIdStr().equals(id)){
                Status = false;
            }
        return Status;
    }
    public List<String> getSelectedCamsID() {
        List<String> wordList = new ArrayList<String>();
        Iterator<String> itr = group_list.iterator();
        while(itr.hasNext())
        {
            String s = itr.next();
            // Every field is collected, not just camera ids, so "g1,Lobby,x,cam7" contributes four
            // strings, and a camera whose id equals any of them counts as selected.
            String myarray[] = s.replace("\n", "").split(",");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(myarray));
            wordList.addAll(list);
        }
        return wordList;
    }
    public ArrayList<ProtoBuf_Camera> getCameraList(int position) {
            ArrayList<ProtoBuf_Camera> camera_list = new ArrayList<ProtoBuf_Camera>();
            // This lookup sits outside the try, so an out-of-range position throws to the caller.
            String s = group_list.get(position);
        try {
            String myarray[] = s.replace("\n", "").split(",");
            // camera ids start at the fourth field of a group entry
            for(int i=3;i<myarray.length;i++){
                List<ProtoBuf_Terminator> term_list = subscriber_info.getTermsList();
                // Every terminator is checked, so an id found in two terminators adds two cameras.
                for(int j=0;j<term_list.size();j++){
                    ProtoBuf_Terminator term = term_list.get(j);

                    ProtoBuf_Camera c = getCamera(term.getCamsList(),myarray[i]);
                    if(c != null)
                        camera_list.add(c);
                }
            }
        }catch (IndexOutOfBoundsException | NullPointerException e) {
        }
        return camera_list;
    }

    /**
     * Matches case-insensitively, unlike getCameraObject.
     */
    ProtoBuf_Camera getCamera(List<ProtoBuf_Camera> list,String cameraId) {
        ProtoBuf_Camera camera = null;
        for(ProtoBuf_Camera c : list){
            if(c.getCamIdStr().equalsIgnoreCase(cameraId))
            {
                camera = c;
                break;
            }
        }
        return camera;
    }
}
