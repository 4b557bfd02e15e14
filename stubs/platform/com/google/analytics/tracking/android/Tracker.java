/*
 * Stand-in for the analytics SDK's tracker (v3): each hit is written to the log, tagged "GAv3",
 * instead of being sent, and nothing is logged while the app has opted out.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "GAv3";
    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        hit("event", category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String appScreen) {
        hit("view", appScreen);
    }

    public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
        hit("timing", category + "/" + intervalInMilliseconds + "/" + name + "/" + label);
    }

    private void hit(String type, String content) {
        if (!mAnalytics.getAppOptOut()) {
            Log.i(TAG, mTrackingId + " " + type + ": " + content);
        }
    }
}
