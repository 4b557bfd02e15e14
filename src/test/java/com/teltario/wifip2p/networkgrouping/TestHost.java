/*
 * Helpers shared by the tests, for the two sides a test drives. startService creates the service
 * and registers its binder with the shadow application, so a bindService for that component gets
 * it at once. The other helpers play the radio: broadcasts to every receiver, direct deliveries to
 * one service's receiver, TXT records handed to the listener the radio shadow kept, and connection
 * info set for the service's static channel. Most helpers idle the main looper after acting, so
 * posted callbacks have run before a test asserts.
 */
package com.teltario.wifip2p.networkgrouping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.teltario.wifip2p.stub.WifiP2pRadioShadow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the service bound the way Android binds it, and the broadcasts that the
 * Wi-Fi Direct radio sends.
 */
final class TestHost {
    /**
     * startService and binder both bind with this action, so both get the binder a screen gets.
     */
    static final String CREATE_GROUP_ACTION = "com.teltario.wifip2p.creategroup";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service and hands its LocalBinder to whoever binds CREATE_GROUP_ACTION. */
    static NetworkGroupingService startService() {
        NetworkGroupingService service = Robolectric.setupService(NetworkGroupingService.class);
        // Registered under the service's component name, so any bindService for that component
        // receives this binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), NetworkGroupingService.class),
                service.onBind(new Intent(CREATE_GROUP_ACTION)));
        idle();
        return service;
    }

    /** The binder that the grouping screen gets. */
    static NetworkGroupingService.LocalBinder binder(NetworkGroupingService service) {
        // Asks onBind again rather than keeping the first binder; the cast holds only while onBind
        // returns a LocalBinder.
        return (NetworkGroupingService.LocalBinder) service.onBind(new Intent(CREATE_GROUP_ACTION));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds: each pass sleeps 10 ms and idles, so a condition true on the
        // third check ends the wait after about 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Waits until the group owner's port on this machine accepts, or refuses, connections. */
    static void waitForGroupSocket(boolean open) throws InterruptedException {
        waitFor(open ? "the group socket open" : "the group socket closed", () -> {
            // A refusal or the 200 ms timeout both raise IOException, so waiting for a closed port
            // ends on the first failed attempt.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 12045), 200);
                return open;
            } catch (IOException refused) {
                return !open;
            }
        });
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    static void p2pEnabled() {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    static WifiP2pDevice device(String name, String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = status;
        return device;
    }

    /** A nearby device's record, handed to the listener that the radio keeps. */
    static void heard(String domain, String address, String groupName, String md5) {
        Map<String, String> record = new HashMap<>();
        record.put("group name", groupName);
        record.put("freq", "2437");
        if (md5 != null) {
            record.put("group info", md5);
        }
        WifiP2pRadioShadow.getTxtRecordListener().onDnsSdTxtRecordAvailable(domain, record,
                device("radio name", address, WifiP2pDevice.AVAILABLE));
        idle();
    }

    static Intent thisDevice(String address) {
        return new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_WIFI_P2P_DEVICE,
                device("this", address, WifiP2pDevice.CONNECTED));
    }

    /** The radio of one device tells that device alone. */
    static void tell(NetworkGroupingService service, Intent intent) {
        ((BroadcastReceiver) ReflectionHelpers.getField(service, "receiver"))
                .onReceive(service, intent);
        idle();
    }

    static WifiP2pGroup group(int frequency, String... clientAddresses) {
        WifiP2pGroup group = new WifiP2pGroup();
        // The frequency is written straight into the group's field by reflection.
        ReflectionHelpers.setField(group, "mFrequency", frequency);
        for (String address : clientAddresses) {
            group.addClient(device("client", address, WifiP2pDevice.CONNECTED));
        }
        return group;
    }

    /** The radio reports the group formed (or gone, when group is null) to every receiver. */
    static void connection(boolean isGroupOwner, WifiP2pGroup group) {
        broadcast(connectionChanged(isGroupOwner, group));
    }

    static Intent connectionChanged(boolean isGroupOwner, WifiP2pGroup group) {
        WifiP2pInfo info = new WifiP2pInfo();
        // The connection info is stored for the channel the service holds statically, so a request
        // for connection info on that channel returns what this broadcast claims.
        info.groupFormed = group != null;
        info.isGroupOwner = isGroupOwner;
        WifiP2pManager manager = (WifiP2pManager) app().getSystemService(
                Application.WIFI_P2P_SERVICE);
        WifiP2pManager.Channel channel = ReflectionHelpers.getStaticField(
                NetworkGroupingService.class, "channel");
        ((ShadowWifiP2pManager) Shadow.extract(manager)).setConnectionInfo(channel, info);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // A missing group leaves the extra out, which is how the radio reports the group gone.
        if (group != null) {
            intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        }
        return intent;
    }

    /** The text of the DNS-SD record that the group owner advertises, its TXT data decoded. */
    static String advertised(NetworkGroupingService service) {
        StringBuilder text = new StringBuilder();
        for (String query : service.mGroupOwnerInfo.getSupplicantQueryList()) {
            // Each query's TXT data is the hex after its last space; each two digits become one
            // character, so "6869" gives "hi", and an odd trailing digit is dropped.
            String hex = query.substring(query.lastIndexOf(' ') + 1);
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            }
        }
        return text.toString();
    }
}
