/*
 * Feeds a ListView with one row per archive, showing each archive's name in the tv_single text
 * view of the single_list_object layout. Row count and contents come straight from the list given
 * to the constructor, which is stored without copying.
 */
package com.evmevia.eyecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evmevia.eyecast.R;
import com.ocp.vms.app.protobuf.EyeCastProtoBuf;

import java.util.List;

public class ArchieveListAdapter extends BaseAdapter{

    Context global_context;
    /**
     * Static, so every instance shares one inflater, and each new constructor call replaces it.
     */
    private static LayoutInflater inflater=null;
    List<EyeCastProtoBuf.ProtoBuf_Archive> archive_list;

    //constructor
    public ArchieveListAdapter(Context context, List<EyeCastProtoBuf.ProtoBuf_Archive> archiveList) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        global_context=context;
        archive_list = archiveList;
    }

    //size of the data
    @Override
    public int getCount() {
        // The list must be non-null; an empty list gives a list with no rows.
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


    //display model for every data item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The row at position must exist in archive_list or get throws.
        EyeCastProtoBuf.ProtoBuf_Archive archive = archive_list.get(position);
        View vi=convertView;
        // A recycled row is reused as is, and a new one is inflated only when convertView is null;
        // the name is always rewritten below because a reused row still shows its previous
        // archive.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.single_list_object, null);
        }
        TextView tv = (TextView) vi.findViewById(R.id.tv_single);
        tv.setText(archive.getName());
        return vi;


    }
}
