/*
 * Stand-in for the analytics SDK's dispatcher (v3). The stand-in trackers send nothing, so the
 * dispatch period is only kept.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager sInstance = new GAServiceManager();
    private int mDispatchPeriod;

    public static GAServiceManager getInstance() {
        return sInstance;
    }

    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
        mDispatchPeriod = dispatchPeriodInSeconds;
    }
}
