/*
 * Supplies list rows for Wi-Fi P2P devices taken from a list the caller owns. Only the reference
 * is kept, so getCount and getView read the caller's current contents each time they run. Each row
 * uses the platform two-line item layout: the device name and address go on the first line and a
 * status label on the second.
 */
package com.teltario.wifip2p.networkgrouping;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter that maintains a WifiP2pDevice list.
 */
public class WifiP2pDeviceAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<WifiP2pDevice> mList = null;

    public WifiP2pDeviceAdapter(Context context, List<WifiP2pDevice> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given, and inflation happens only when convertView
        // is null.
        View currentView = convertView;
        if (currentView == null)
            currentView =  ((LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            android.R.layout.simple_list_item_2, null);
        TextView deviceTv = (TextView) currentView
                .findViewById(android.R.id.text1);
        // The first text view is null-checked, but the second one below is used without a check.
        if (deviceTv != null)
            deviceTv.setText(
                    mList.get(position).deviceName
                    + " - "
                    + mList.get(position).deviceAddress);
        TextView connectedTv = (TextView) currentView
                .findViewById(android.R.id.text2);
        // FAILED, UNAVAILABLE and any status not listed here all show the same label,
        // "Unavailable". A device with AVAILABLE shows "Available".
        switch (mList.get(position).status) {
        case WifiP2pDevice.AVAILABLE:
            connectedTv.setText("Available");
            break;
        case WifiP2pDevice.INVITED:
            connectedTv.setText("Invited");
            break;
        case WifiP2pDevice.CONNECTED:
            connectedTv.setText("Connected");
            break;
        case WifiP2pDevice.FAILED:
            connectedTv.setText("Unavailable");
            break;
        case WifiP2pDevice.UNAVAILABLE:
            connectedTv.setText("Unavailable");
            break;
        // A status of -1 gets its own label, separate from the platform status constants handled
        // above.
        case -1:
            connectedTv.setText("Waiting");
            break;
        default:
            connectedTv.setText("Unavailable");
        }
        return currentView;
    }

    @Override
    public int getCount() {
        // The count is read from the shared list at call time, so it changes as that list grows or
        // shrinks.
        return mList.size();
    }

    @Override
    public WifiP2pDevice getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

}
