/*
 * Stand-in for the maker's platform analytics library, which no registry serves. It keeps the
 * user's analytics choice in a system setting (Settings.System, through the ContentResolver), so
 * that a change of the setting reaches the observers registered for it.
 */
package com.teltario.analytics;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

public class AnalyticsSettings {
    /** 1: analytics on (also when unset), 0: the user opted out. */
    private static final String ENABLE_ANALYTICS = "enable_analytics";

    public static boolean getEnableAsusAnalytics(Context context) {
        return Settings.System.getInt(context.getContentResolver(), ENABLE_ANALYTICS, 1) != 0;
    }

    public static void registerContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(ENABLE_ANALYTICS), false, observer);
    }

    public static void unregisterContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
