/*
 * Stand-in for the analytics SDK's dispatcher (v3). The stand-in trackers log their hits at once
 * and send nothing, so there is nothing to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager sInstance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return sInstance;
    }

    /**
     * Ignored here, unlike the SDK, which dispatches on this period.
     */
    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
    }
}
