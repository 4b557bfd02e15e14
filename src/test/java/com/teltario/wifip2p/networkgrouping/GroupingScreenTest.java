/*
 * Tests for the launcher and the grouping screen, run against a service that TestHost has started
 * and made bindable. They cover where PartyApp sends the user, inside and outside a group. They
 * also cover the name the screen shows and stores, the warning's opt-out and the Wi-Fi state the
 * screen leaves behind. A test that opens the screen keeps its controller in the shared field, and
 * closeScreen tears it down after each test so no activity outlives its test.
 */
package com.teltario.wifip2p.networkgrouping;

import static com.teltario.wifip2p.networkgrouping.TestHost.idle;
import static com.teltario.wifip2p.networkgrouping.TestHost.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The launch, the grouping screen and renaming this device. */
@RunWith(RobolectricTestRunner.class)
public class GroupingScreenTest {
    /**
     * Null whenever no screen is open; openScreen sets it and closeScreen clears it.
     */
    private ActivityController<GroupMainMenuActivity> screen;

    @After
    public void closeScreen() {
        // The launch test never opens the screen, and a test may already have closed it; clearing
        // the field below keeps the after-test call from destroying the activity twice.
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    private GroupMainMenuActivity openScreen() {
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // those steps posted to the main looper, so assertions see the settled screen.
        screen = Robolectric.buildActivity(GroupMainMenuActivity.class).setup();
        idle();
        return screen.get();
    }

    /**
     * PartyApp must finish itself at once; getNextStartedActivity takes the intent it started off
     * Robolectric's queue, so each launch reads its own intent.
     */
    private static Intent launch() {
        PartyApp partyApp = Robolectric.setupActivity(PartyApp.class);
        idle();
        assertTrue(partyApp.isFinishing());
        return shadowOf(partyApp).getNextStartedActivity();
    }

    @Test
    public void launchOpensTheGroupingScreenOutsideAGroupAndTheCameraInOne() throws Exception {
        // The service must be bindable before PartyApp starts, since the first launch is checked
        // against a service with no group.
        NetworkGroupingService service = startService();
        assertEquals("com.teltario.wifip2p.groupingactivity", launch().getAction());

        // After joining through the binder, the same launcher must now open the camera component
        // instead.
        TestHost.binder(service).joinGroup("02:00:00:00:00:01", null);
        Intent camera = launch();
        assertEquals("com.teltario.camera.action.CAMERAPARTY", camera.getAction());
        assertEquals("com.teltario.camera.CameraApp", camera.getComponent().getClassName());
    }

    @Test
    public void screenShowsTheStoredNameAndWarnsUntilToldNotTo() {
        startService();
        // The name is committed before the screen opens, so it is read on creation rather than by
        // a later refresh.
        TestHost.app().getSharedPreferences(GroupMainMenuActivity.PARTY_RIM, Context.MODE_PRIVATE)
                .edit().putString(GroupMainMenuActivity.PARTY_MODE_DEVICE_NAME, "Kitchen").commit();
        GroupMainMenuActivity activity = openScreen();
        assertEquals("Kitchen",
                ((TextView) activity.findViewById(R.id.account_textview)).getText().toString());

        // The warning appears on the first opening; ticking the box before confirming is what
        // keeps it from the second opening.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ((CheckBox) warning.findViewById(R.id.notshowbx)).setChecked(true);
        warning.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        closeScreen();
        // Without this reset the dialog from the first opening would still be the latest one, and
        // the null check would not test the second opening.
        ShadowDialog.reset();

        openScreen();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void renameNeedsANameAndStoresIt() {
        NetworkGroupingService service = startService();
        GroupMainMenuActivity activity = openScreen();
        TextView label = activity.findViewById(R.id.account_textview);
        // With no stored name, the label falls back to the device model.
        assertEquals(android.os.Build.MODEL, label.getText().toString());

        activity.findViewById(R.id.edit_button).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) ReflectionHelpers.getField(
                GroupMainMenuActivity.MenuFragment.f, "mRenameEditText");
        // An empty name must leave the confirm button disabled; typing one enables it, and the
        // click below then applies it.
        name.setText("");
        assertFalse(rename.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Desk");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        // The new name must reach all three holders: the label, the shared preference and the
        // service's own field.
        assertEquals("Desk", label.getText().toString());
        assertEquals("Desk", activity.getSharedPreferences(GroupMainMenuActivity.PARTY_RIM,
                Context.MODE_PRIVATE).getString(GroupMainMenuActivity.PARTY_MODE_DEVICE_NAME, null));
        assertEquals("Desk", ReflectionHelpers.getField(service, "mDeviceName"));
    }

    @Test
    public void wifiTheScreenTurnedOnGoesOffWhenItClosesAfterAVisitHome() {
        startService();
        WifiManager wifi = (WifiManager) TestHost.app().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so its coming on proves that the screen turned it on.
        wifi.setWifiEnabled(false);
        openScreen();
        assertTrue(wifi.isWifiEnabled());
        // Saving state, stopping, restarting and resuming stands for a visit to the home screen;
        // the screen must still turn Wi-Fi off when it finally closes.
        screen.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        closeScreen();
        assertFalse(wifi.isWifiEnabled());
    }
}
