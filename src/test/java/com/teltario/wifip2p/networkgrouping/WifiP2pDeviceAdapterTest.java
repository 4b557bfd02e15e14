/*
 * Builds the adapter from two devices and checks the first row's "name - address" text and its
 * status word. It also checks that status -1 reads "Waiting" when the first row is passed back in
 * for reuse.
 */
package com.teltario.wifip2p.networkgrouping;

import static org.junit.Assert.assertEquals;

import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Each device is a row "name - address" with its status word. */
@RunWith(RobolectricTestRunner.class)
public class WifiP2pDeviceAdapterTest {

    @Test
    public void rowShowsNameAddressAndStatus() {
        WifiP2pDeviceAdapter adapter = new WifiP2pDeviceAdapter(TestHost.app(), Arrays.asList(
                TestHost.device("Phone", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE),
                TestHost.device("Tablet", "02:00:00:00:00:02", -1)));
        // With no row to reuse, getView inflates a new one.
        View row = adapter.getView(0, null, null);
        assertEquals("Phone - 02:00:00:00:00:01",
                ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Available",
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Passing the first row back in checks that a reused row gets the second device's status
        // rather than keeping the old one.
        assertEquals("Waiting", ((TextView) adapter.getView(1, row, null)
                .findViewById(android.R.id.text2)).getText().toString());
    }
}
