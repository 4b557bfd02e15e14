/*
 * Routes the user to the right screen without showing any UI of its own. On create it binds to the
 * grouping service, and once connected it asks the service whether a group has been joined. If a
 * group name comes back it starts the camera party activity, otherwise the grouping activity, and
 * then finishes itself. The same connection object is used to bind in onCreate and to unbind in
 * onDestroy.
 */
package com.teltario.wifip2p.networkgrouping;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class PartyApp extends Activity {

    private final static String TAG = "PartyApp";
    private static final String ACTION_CAMERAPARTY = "com.teltario.camera.action.CAMERAPARTY";
    /**
     * Set only from the connection callback; it is null until the bind completes and again after a
     * disconnect.
     */
    private NetworkGroupingService.LocalBinder mService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent("com.teltario.wifip2p.creategroup").setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if needed, and the result arrives later,
        // asynchronously, in mConnection.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.w(TAG, "onServiceConnected()");
            // The cast works only when the bound service hands back its LocalBinder in this same
            // process.
            mService = (NetworkGroupingService.LocalBinder) service;
            String groupname = null;
            try {
            // A RemoteException is only logged and leaves groupname null, so the grouping activity
            // is chosen.
            groupname = mService.isJoinGroup();
            } catch(RemoteException e)
            {
                e.printStackTrace();

            }
            Intent intent;
            if (groupname != null)
            {
                intent = new Intent(ACTION_CAMERAPARTY);
                intent.setClassName("com.teltario.camera", "com.teltario.camera.CameraApp");
            } else {
                intent = new Intent("com.teltario.wifip2p.groupingactivity");
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // The activity finishes right after launching, so it stays out of the back stack.
            finish();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
}
