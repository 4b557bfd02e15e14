package com.teltario.wifip2p.networkgrouping;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Handler;
import android.os.Looper;

import com.teltario.wifip2p.stub.WifiP2pRadioShadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The radio stand-in, as a test needs it: it counts group creations and removals, keeps the last
 * connect and can fail discovery.
 */
@Implements(WifiP2pManager.class)
public class TestRadio extends WifiP2pRadioShadow {
    /**
     * These statics outlive a test, so each test must call reset.
     */
    static WifiP2pConfig lastConnect;
    static boolean failDiscovery;
    static int createGroups;
    static int removeGroups;

    /** Called by each test: Robolectric does not reset a shadow that a test's Config adds. */
    public static void reset() {
        // Clears the base shadow's listener, peers and channels too.
        WifiP2pRadioShadow.reset();
        lastConnect = null;
        failDiscovery = false;
        createGroups = 0;
        removeGroups = 0;
    }

    @Override
    @Implementation
    protected void removeGroup(Channel channel, ActionListener listener) {
        removeGroups++;
        super.removeGroup(channel, listener);
    }

    @Override
    @Implementation
    protected void createGroup(Channel channel, ActionListener listener) {
        createGroups++;
        super.createGroup(channel, listener);
    }

    @Override
    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        lastConnect = config;
        super.connect(channel, config, listener);
    }

    @Override
    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        if (failDiscovery) {
            // The failure is posted to the main looper like the base's success, so it arrives on
            // idle and not inside this call.
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(WifiP2pManager.ERROR));
        } else {
            super.discoverServices(channel, listener);
        }
    }
}
