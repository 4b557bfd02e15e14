/*
 * Stand-in for the Wi-Fi Direct radio, a device that the host (Robolectric) runs without. It adds
 * to Robolectric's own shadow of WifiP2pManager the calls that the service makes and that shadow
 * lacks or leaves unanswered: each action answers its listener with onSuccess on the main
 * looper (setWifiP2pChannels too, once Robolectric's shadow has kept the channels), the DNS-SD
 * listener is kept so that a run can hand in a nearby group's record, and requestPeers answers
 * with the peers that a run has set. Registered for every test and run in robolectric.properties.
 */
package com.teltario.wifip2p.stub;

import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class WifiP2pRadioShadow extends ShadowWifiP2pManager {
    private static DnsSdTxtRecordListener sTxtRecordListener;
    private static WifiP2pDeviceList sPeers = new WifiP2pDeviceList();

    /** The TXT record listener that the app set last: a run hands nearby groups' records to it. */
    public static DnsSdTxtRecordListener getTxtRecordListener() {
        return sTxtRecordListener;
    }

    /** The peers that the next requestPeers answers with. */
    public static void setPeers(WifiP2pDeviceList peers) {
        sPeers = peers;
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        sTxtRecordListener = null;
        sPeers = new WifiP2pDeviceList();
    }

    /** Robolectric's shadow keeps the channels but never answers the listener. */
    @Override
    @Implementation
    protected void setWifiP2pChannels(Channel channel, int listeningChannel,
            int operatingChannel, ActionListener listener) {
        super.setWifiP2pChannels(channel, listeningChannel, operatingChannel, listener);
        succeed(listener);
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void removeLocalService(Channel channel, WifiP2pServiceInfo info,
            ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request,
            ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void startWps(Channel channel, WpsInfo wps, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel,
            DnsSdServiceResponseListener serviceListener, DnsSdTxtRecordListener txtListener) {
        // The service listener is dropped, so unlike Android no DNS-SD service response ever
        // arrives.
        sTxtRecordListener = txtListener;
    }

    @Implementation
    protected void requestPeers(Channel channel, final PeerListListener listener) {
        // Answers with the setPeers list, not with discovered peers as on Android.
        final WifiP2pDeviceList peers = sPeers;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }

    /**
     * Every action here succeeds on the main looper; Android can answer onFailure instead.
     */
    private static void succeed(final ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }
}
