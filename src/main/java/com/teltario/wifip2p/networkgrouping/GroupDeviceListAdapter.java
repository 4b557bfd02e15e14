package com.teltario.wifip2p.networkgrouping;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter over the groups found nearby. Each row is {name, address, password MD5 or null,
 * frequency} and shows the group's name. The list is kept by reference.
 */
public class GroupDeviceListAdapter extends ArrayAdapter<String[]> {

    /**
     * The check_textview id makes ArrayAdapter's own binding use that TextView. listViewId is not
     * passed on.
     */
    public GroupDeviceListAdapter(Context context, int listViewId, int itemLayout,
            List<String[]> groupList) {
        super(context, itemLayout, R.id.check_textview, groupList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter would show the item's toString(), which for a String[] is not the name. So
        // the text is overwritten with element 0 of the row.
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.check_textview)).setText(getItem(position)[0]);
        return row;
    }
}
