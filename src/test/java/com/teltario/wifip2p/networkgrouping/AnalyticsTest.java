/*
 * Counts tracker hits as log lines under the GAv3 tag. After the service is set up, one event adds
 * one hit. Once enable_analytics is set to 0 and the main looper has idled, neither an event nor a
 * screen view adds another.
 */
package com.teltario.wifip2p.networkgrouping;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Analytics: hits reach the tracker until the analytics setting is switched off. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static long hits() {
        return ShadowLog.getLogsForTag("GAv3").size();
    }

    @Test
    public void eventsReachTheTrackerUntilTheSettingOptsOut() {
        Robolectric.setupService(NetworkGroupingService.class);
        long before = hits();
        AsusTracker.sendEvents(TestHost.app(), "MainMenu", "UserAction", "Create group", 0L);
        assertEquals(before + 1, hits());

        Settings.System.putInt(TestHost.app().getContentResolver(), "enable_analytics", 0);
        // Idles the main looper so the setting change is handled before the next two sends.
        TestHost.idle();
        AsusTracker.sendEvents(TestHost.app(), "MainMenu", "UserAction", "Create group", 0L);
        AsusTracker.sendView(TestHost.app(), "Menu Screen");
        assertEquals(before + 1, hits());
    }
}
