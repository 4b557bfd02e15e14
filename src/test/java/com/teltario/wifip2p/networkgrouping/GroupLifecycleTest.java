/*
 * Drives the main menu screen and the grouping service through creating, finding, joining, leaving
 * and timing out a group. Each step is checked through what the app exposes: the radio stub's
 * counters, the advertised record, broadcasts, toasts, dialogs and the binder's isJoinGroup. Each
 * test starts with a reset radio stub, a started service and a set-up activity. Radio events
 * (group formed, peers changed, this device) are injected through TestHost. Where a socket is
 * involved, the test itself plays the other end on loopback port 12045. The tests wait for the
 * owner's server socket to close before the next test starts.
 */
package com.teltario.wifip2p.networkgrouping;

import static com.teltario.wifip2p.networkgrouping.TestHost.advertised;
import static com.teltario.wifip2p.networkgrouping.TestHost.app;
import static com.teltario.wifip2p.networkgrouping.TestHost.broadcast;
import static com.teltario.wifip2p.networkgrouping.TestHost.connection;
import static com.teltario.wifip2p.networkgrouping.TestHost.group;
import static com.teltario.wifip2p.networkgrouping.TestHost.heard;
import static com.teltario.wifip2p.networkgrouping.TestHost.idle;
import static com.teltario.wifip2p.networkgrouping.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wifip2p.stub.WifiP2pRadioShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

/** A group created, found, joined, left and timed out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestRadio.class)
public class GroupLifecycleTest {
    /**
     * MAC of the remote group owner, used both in the heard service records and as the expected
     * connect target.
     */
    private static final String OWNER = "02:00:00:00:00:0a";
    private NetworkGroupingService service;
    private ActivityController<GroupMainMenuActivity> screen;
    private GroupMainMenuActivity activity;

    /**
     * Resets the radio stub first, so counters such as createGroups and removeGroups start from
     * zero in each test. The service is started before the activity is built.
     */
    @Before
    public void openScreen() {
        TestRadio.reset();
        service = TestHost.startService();
        TestHost.p2pEnabled();
        screen = Robolectric.buildActivity(GroupMainMenuActivity.class).setup();
        activity = screen.get();
        idle();
    }

    /**
     * The create test finishes the activity itself, so it is torn down only if still alive.
     * Waiting for the group socket to close frees port 12045 for the next test.
     */
    @After
    public void closeAll() throws Exception {
        if (!activity.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        connection(false, null); // the group is gone: stops a server or client that still runs
        TestHost.waitForGroupSocket(false);
    }

    /** Wi-Fi connected to "Home" on the given frequency. */
    private static void wifiOn(int frequency) {
        // Makes the connectivity service report Wi-Fi connected, the Wi-Fi manager report the SSID
        // Home, and the scan results hold Home on the given frequency. The create and join paths
        // read their channel from these, so 5180 leads to a question and 2437 does not.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = new WifiInfo.Builder().setSsid("Home".getBytes()).build();
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.frequency = frequency;
        shadowOf(wifi).setScanResults(List.of(home));
    }

    /**
     * Reports a formed group at 2437 in which this device is the owner.
     */
    private void formAsOwner() {
        connection(true, group(2437));
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void openGroupList() {
        activity.findViewById(R.id.button2).performClick();
        idle();
    }

    /**
     * Clicks the first row to select it, then picks the join menu item; join acts on the selected
     * row.
     */
    private void chooseRowAndJoin() {
        ListView list = activity.findViewById(R.id.listView1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_join));
        idle();
    }

    /**
     * Types into the password dialog that is showing and confirms it.
     */
    private void enterPassword(String password) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the next package from the owner and returns its DATA_TYPE. Each call consumes one
     * package, so polling it in waitFor skips packages until the wanted type arrives. Any read
     * failure becomes an AssertionError.
     */
    private static int readType(ObjectInputStream in) {
        try {
            return (Integer) ((DataPackage) in.readObject()).getData(DataPackage.DATA_TYPE);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * As the tests show, this is null outside a group, "" while a join is pending, and the group
     * name once joined or owned.
     */
    private String isJoinGroup() throws Exception {
        return service.mBinder.isJoinGroup();
    }

    /**
     * No password is set, so the advertised record has no group info field. The group name
     * defaults to the device model.
     */
    @Test
    public void createOpenGroupRunsTheServerAdvertisesNotifiesAndOpensTheCamera() throws Exception {
        activity.findViewById(R.id.button1).performClick();
        idle();
        assertEquals(1, TestRadio.createGroups);
        formAsOwner();

        // The server socket opens on another thread, so the test waits for it before reading the
        // advertised record.
        TestHost.waitForGroupSocket(true);
        String record = advertised(service);
        assertTrue(record, record.contains("group name=" + android.os.Build.MODEL));
        assertTrue(record, record.contains("freq=2437"));
        assertFalse(record, record.contains("group info"));
        assertEquals(R.layout.custom_notification,
                shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        // Takes the joined broadcast that carries the owner extra.
        Intent joined = shadowOf(app()).getBroadcastIntents().stream().filter(i ->
                "com.teltario.wifip2p.networkgrouping.group.joined".equals(i.getAction())
                        && i.hasExtra(NetworkGroupingService.PARTY_MODE_GROUP_OWNER))
                .findFirst().get();
        assertEquals(android.os.Build.MODEL,
                joined.getStringExtra(NetworkGroupingService.PARTY_MODE_GROUP_NAME));
        assertTrue(joined.getBooleanExtra(NetworkGroupingService.PARTY_MODE_GROUP_OWNER, false));
        // After the group forms, the screen hands over to the camera action and finishes.
        assertEquals("com.teltario.camera.action.CAMERAPARTY",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /**
     * While the test holds 12045, the owner handler logs an IOException. When the try block closes
     * the blocking socket, the server must still come up, so the owner keeps trying after the
     * refusal.
     */
    @Test
    public void aGroupFormedWhileItsPortIsTakenOpensItsServerOnceThePortIsFree() throws Exception {
        try (ServerSocket other = new ServerSocket(12045)) {
            activity.findViewById(R.id.button1).performClick();
            idle();
            formAsOwner();
            waitFor("the port refused", () -> ShadowLog.getLogsForTag("GroupOwnerHandler").stream()
                    .anyMatch(log -> "IOException".equals(log.msg)));
        }
        TestHost.waitForGroupSocket(true);
    }

    /**
     * "123" leaves OK disabled and four digits enable it. The advertised group info is the value
     * the test pairs with "1234".
     */
    @Test
    public void passwordGroupNeedsFourDigitsAndAdvertisesTheirMd5() {
        ((CheckBox) activity.findViewById(R.id.checkBox1)).setChecked(true);
        activity.findViewById(R.id.button1).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        EditText password = dialog.findViewById(R.id.password_edit);
        password.setText("123");
        assertFalse(dialog.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        password.setText("1234");
        // The cursor is put at 2 before show-password is ticked, to check that toggling visibility
        // keeps the selection where it was.
        password.setSelection(2);
        ((CheckBox) dialog.findViewById(R.id.show_pw_checkBox)).setChecked(true);
        assertEquals(2, password.getSelectionEnd());
        enterPassword("1234");
        formAsOwner();

        assertTrue(advertised(service).contains("group info=81dc9bdb52d04dc20036dbd8313ed055"));
    }

    /**
     * With Wi-Fi on 5180, the create stops before choosing a channel, so the stub still reports 0
     * and no group is created.
     */
    @Test
    public void createOnAnUnsharedChannelAsksToDisconnectWifiFirst() {
        wifiOn(5180);
        activity.findViewById(R.id.button1).performClick();
        idle();
        WifiP2pRadioShadow radio = org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(Context.WIFI_P2P_SERVICE));
        assertEquals(0, radio.getOperatingChannel());

        // Searches all shown dialogs by message, since the latest dialog need not be this one.
        AlertDialog ask = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d ->
                d instanceof AlertDialog && activity.getString(R.string.unsupport_wifi_channel)
                        .equals(shadowOf((AlertDialog) d).getMessage().toString()))
                .findFirst().get();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming sets operating channel 6 and creates the group exactly once.
        assertEquals(6, radio.getOperatingChannel());
        assertEquals(1, TestRadio.createGroups);
    }

    /**
     * With startScan refused, the last scan results (Home on 2437) decide, so the group is created
     * without a question.
     */
    @Test
    public void createWithTheScanRefusedJudgesTheChannelByTheLastResults() {
        wifiOn(2437);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE))
                .setStartScanSucceeds(false);
        activity.findViewById(R.id.button1).performClick();
        idle();
        assertEquals(1, TestRadio.createGroups);
    }

    /**
     * The loading view shows until the first record arrives. A client record from the same address
     * removes the Kitchen row. A rescan shows the loading view again, and after 20 seconds it
     * hides with an empty list.
     */
    @Test
    public void findGroupsListsRecordsDropsClientsAndRescans() {
        openGroupList();
        View loading = activity.findViewById(R.id.loadingView);
        assertEquals(View.VISIBLE, loading.getVisibility());

        heard("kitchen._asusgroup._tcp.local.", OWNER, "Kitchen", null);
        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kitchen", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.check_textview)).getText().toString());
        // Same owner address as the Kitchen row, but a client instance with no name; the row count
        // drops to 0.
        heard("client._asusgroup._tcp.local.", OWNER, null, null);
        assertEquals(0, list.getAdapter().getCount());

        heard("kitchen._asusgroup._tcp.local.", OWNER, "Kitchen", null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan));
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Runs main-looper tasks posted up to 20 seconds ahead; the scan period ends within that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void failedDiscoveryHidesTheLoadingViewWithAToast() {
        // Makes the stub fail service discovery, so the list screen must hide its spinner and show
        // the discovery toast.
        TestRadio.failDiscovery = true;
        openGroupList();
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
        assertEquals(activity.getString(R.string.noti_discovery_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joinChecksThePasswordConnectsWithItAndSendsThisDevicesInfo() throws Exception {
        openGroupList();
        heard("kitchen._asusgroup._tcp.local.", OWNER, "Kitchen",
                "81dc9bdb52d04dc20036dbd8313ed055");
        chooseRowAndJoin();
        enterPassword("9999");
        assertEquals(activity.getString(R.string.noti_incorrect_pw),
                ShadowToast.getTextOfLatestToast());
        assertNull(isJoinGroup());

        chooseRowAndJoin();
        enterPassword("1234");
        assertEquals("", isJoinGroup());
        WifiP2pDeviceList peers = new WifiP2pDeviceList();
        // WifiP2pDeviceList.update is not public, so reflection adds the owner as an available
        // peer.
        ReflectionHelpers.callInstanceMethod(peers, "update",
                ReflectionHelpers.ClassParameter.from(WifiP2pDevice.class,
                        TestHost.device("Kitchen", OWNER, WifiP2pDevice.AVAILABLE)));
        WifiP2pRadioShadow.setPeers(peers);
        broadcast(new Intent(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals(OWNER, TestRadio.lastConnect.deviceAddress);
        assertEquals("1234", TestRadio.lastConnect.wps.pin);

        try (ServerSocket owner = new ServerSocket()) {
            // Lets the bind succeed while an earlier connection on 12045 is still in TIME_WAIT.
            owner.setReuseAddress(true);
            owner.bind(new InetSocketAddress("127.0.0.1", 12045));
            // Gives this device the MAC 0b, which then appears both in the group's address list
            // and in the device info sent to the owner.
            broadcast(TestHost.thisDevice("02:00:00:00:00:0b"));
            connection(false, group(2437, "02:00:00:00:00:0b"));
            try (Socket client = owner.accept()) {
                // Sends this side's object stream header first, because the client's
                // ObjectInputStream constructor blocks until it reads one.
                new ObjectOutputStream(client.getOutputStream()).flush();
                ObjectInputStream in = new ObjectInputStream(client.getInputStream());
                String[] member = (String[]) ((DataPackage) in.readObject())
                        .getData(DataPackage.DEVICE_INFO);
                assertEquals(android.os.Build.MODEL, member[0]);
                assertEquals("02:00:00:00:00:0b", member[1]);
                // Only after the owner has accepted and read the info does the join report the
                // group name.
                assertEquals("Kitchen", isJoinGroup());
            }
        }
    }

    /**
     * The binder joins directly without the screen. The test's owner reads the member info and
     * closes without answering. The client's input thread must then end instead of waiting
     * forever.
     */
    @Test
    public void anOwnerGoneBeforeItAnswersEndsTheClientsAttempt() throws Exception {
        try (ServerSocket owner = new ServerSocket()) {
            owner.setReuseAddress(true);
            owner.bind(new InetSocketAddress("127.0.0.1", 12045));
            TestHost.binder(service).joinGroup(OWNER, null);
            connection(false, group(2437));
            try (Socket client = owner.accept()) {
                new ObjectInputStream(client.getInputStream()).readObject(); // its info, no answer
            }
        }
        waitFor("the client's reader ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof GroupClientHandler.InputThread));
    }

    /**
     * With no peer ever appearing, the pending join ends after 30 seconds with the timeout toast
     * and the state back to null.
     */
    @Test
    public void joinGivesUpAfterThirtySeconds() throws Exception {
        openGroupList();
        heard("kitchen._asusgroup._tcp.local.", OWNER, "Kitchen", null);
        chooseRowAndJoin();
        assertEquals("", isJoinGroup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(activity.getString(R.string.noti_timeout), ShadowToast.getTextOfLatestToast());
        assertNull(isJoinGroup());
    }

    /**
     * Wi-Fi on 5180 conflicts with the group, so a dialog naming the group appears and nothing is
     * pending until it is confirmed.
     */
    @Test
    public void joinOnAnotherWifiFrequencyAsksFirst() throws Exception {
        wifiOn(5180);
        openGroupList();
        heard("kitchen._asusgroup._tcp.local.", OWNER, "Kitchen", null);
        chooseRowAndJoin();
        AlertDialog conflict = latestDialog();
        assertTrue(shadowOf(conflict).getMessage().toString().contains("Kitchen"));
        assertNull(isJoinGroup());
        conflict.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", isJoinGroup());
    }

    /**
     * The scan is refused but the last results show 2437, so the join goes ahead without a
     * conflict dialog.
     */
    @Test
    public void joinWithTheScanRefusedJudgesTheFrequencyByTheLastResults() throws Exception {
        wifiOn(2437);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE))
                .setStartScanSucceeds(false);
        openGroupList();
        heard("kitchen._asusgroup._tcp.local.", OWNER, "Kitchen", null);
        chooseRowAndJoin();
        assertEquals("", isJoinGroup());
    }

    /**
     * An owner with one member, Bob, played by the test, receives the disconnect action. Bob must
     * be told MSG_LEAVE, and the group is removed once. The service then leaves the foreground,
     * shows the connection-off toast, leaves Wi-Fi disabled, stops itself and ends the
     * GOHandlerThread.
     */
    @Test
    public void leaveTellsTheMembersAndStopsTheService() throws Exception {
        activity.findViewById(R.id.button1).performClick();
        idle();
        formAsOwner();
        // Stores enable_wifi as true in the service's preferences before leaving; the assertions
        // below expect Wi-Fi disabled afterwards.
        app().getSharedPreferences(NetworkGroupingService.PARTY_RIM, 0).edit()
                .putBoolean("enable_wifi", true).commit();
        TestHost.waitForGroupSocket(true);
        try (Socket client = new Socket("127.0.0.1", 12045)) {
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            DataPackage info = new DataPackage();
            info.setDeviceName(new String[] {"Bob", "02:00:00:00:00:0c", null});
            out.writeObject(info);
            out.flush();
            // Two entries: the owner itself and Bob.
            waitFor("Bob in the member list", () -> service.mMemberList.size() == 2);

            broadcast(new Intent(NetworkGroupingService.DISCONNECT_ACTION));
            ObjectInputStream in = new ObjectInputStream(client.getInputStream());
            waitFor("MSG_LEAVE", () -> readType(in) == DataPackage.MSG_LEAVE);
        }
        waitFor("the group removed", () -> TestRadio.removeGroups == 1);
        // Reports the radio's group as gone, which is what completes the leave.
        connection(true, null);

        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(activity.getString(R.string.noti_conneciton_off),
                ShadowToast.getTextOfLatestToast());
        assertFalse(((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        waitFor("the owner's handler thread ended", () -> Thread.getAllStackTraces().keySet()
                .stream().noneMatch(thread -> "GOHandlerThread".equals(thread.getName())));
    }

    /**
     * The timer starts when the group forms. Nine idle minutes keep the group; the tenth removes
     * it and clears the state.
     */
    @Test
    public void tenQuietMinutesRemoveTheGroup() throws Exception {
        activity.findViewById(R.id.button1).performClick();
        idle();
        formAsOwner();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertNotNull(isJoinGroup());
        assertEquals(0, TestRadio.removeGroups);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(isJoinGroup());
        assertEquals(1, TestRadio.removeGroups);
    }
}
