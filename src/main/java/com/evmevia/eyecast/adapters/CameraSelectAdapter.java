/*
 * Binds one row per camera, showing its name and a toggle. The toggle state mirrors whether the
 * camera id is in a list the caller owns and keeps reading. Flipping the toggle adds or removes
 * that id there, so the caller sees the choice without any callback.
 */
package com.evmevia.eyecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import com.evmevia.eyecast.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists cameras with a toggle each. A toggle is on while its camera id is in the selected list,
 * which the toggles change.
 */
public class CameraSelectAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    List<EyeCastProtoBuf.ProtoBuf_Camera> camera_list;
    ArrayList<String> selected_list;

    public CameraSelectAdapter(Context context, List<EyeCastProtoBuf.ProtoBuf_Camera> cameraList, ArrayList<String> selectedList) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        camera_list = cameraList;
        selected_list = selectedList;
    }

    @Override
    public int getCount() {
        return camera_list.size();
    }

    /**
     * No item objects are exposed; rows are known only by position.
     */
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
            vi = inflater.inflate(R.layout.single_list_edit_object, null);
        // The id is captured as final, so the listener of this binding acts on this row's camera.
        final String camera_id = camera_list.get(position).getCamIdStr();
        TextView tv = (TextView) vi.findViewById(R.id.tv_single);
        tv.setText(camera_list.get(position).getName());
        ToggleButton toggle_select = (ToggleButton) vi.findViewById(R.id.toggle_edit);
        // Detaching the old listener first stops a recycled row's setChecked from adding or
        // removing the previous camera's id.
        toggle_select.setOnCheckedChangeListener(null);
        toggle_select.setChecked(selected_list.contains(camera_id));
        toggle_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking removes one matching occurrence of the id, compared by equals.
                if (isChecked)
                    selected_list.add(camera_id);
                else
                    selected_list.remove(camera_id);
            }
        });
        return vi;
    }
}
