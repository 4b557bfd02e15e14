/*
 * Reports analytics events, screen views and timings through a single Google Analytics tracker
 * held in static fields. getInstanceTracker builds that tracker on first use, choosing its id,
 * dispatch period and opt-out flag from the analytics setting, the build type and the monkey
 * property, and every send helper reuses it. The event and view helpers send only on builds that
 * are neither user builds nor monkey runs, while the timing helpers call the stored tracker
 * directly. An instance must be constructed before registerContentObserver, because the
 * constructor creates the observer that keeps the opt-out flag in step with the setting.
 */
package com.teltario.wifip2p.networkgrouping;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import com.teltario.analytics.AnalyticsSettings;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class AsusTracker {
    private static final String TAG = "PartyLinkGATracker";
    private static final String USER_DEBUG_TRACKER_ID = "UA-XXXXXXXX-1";
    private static final String USER_TRACKER_ID = "UA-XXXXXXXX-2"; /** for user */
    private static Tracker mTracker = null;
    private static GoogleAnalytics mGaInstance = null;
    /**
     * Set only when the tracker is first built, so later calls with another context leave it
     * unchanged; the observer reads the setting through it.
     */
    private static Context mContext;
    private static AnalyticsObserver mAnalyticsObserver;

    /**
     * True when the debug.monkey system property is set; such runs are opted out, and the event
     * and view helpers skip them.
     */
    private static final boolean isMonkey = SystemProperties.getBoolean("debug.monkey", false);
    /**
     * True for the "user" build type; it picks the tracker id and dispatch period, and it turns
     * the event and view helpers into no-ops.
     */
    public static final boolean isUser = Build.TYPE.equals("user");


    /**
     * Re-reads the setting on each change and applies the same rule as tracker creation: opted out
     * when analytics is off or during a monkey run. Only the opt-out flag changes, so the tracker
     * id and dispatch period chosen at creation stay.
     */
    class AnalyticsObserver extends ContentObserver {
        public AnalyticsObserver(Handler h) {
            super(h);
        }
        @Override
        public void onChange(boolean selfChange) {
            boolean on = AnalyticsSettings.getEnableAsusAnalytics(mContext);
            mGaInstance.setAppOptOut(!on || isMonkey);
            if (!isUser) {
                Log.d(TAG, "AnalyticsObserver onChange:"+ on);
            }
        }
    }

    /**
     * Each construction replaces the static observer, and both register and unregister use
     * whichever observer was created last.
     */
    public AsusTracker(Context context) {
        mAnalyticsObserver = new AnalyticsObserver(new Handler());
        mTracker = getInstanceTracker(context);
    }

    /**
     * Returns the cached tracker when one exists. Examples: analytics on, user build, no monkey
     * gives the user-id tracker, not opted out, dispatched every 14400 s (four hours). Analytics
     * on with a non-user build gives the debug-id tracker dispatched every 10 s. Analytics off
     * opts out on any build.
     */
    public static Tracker getInstanceTracker(Context context) {
        if (mTracker == null) {
            boolean on = AnalyticsSettings.getEnableAsusAnalytics(context);
            mContext = context;
            mGaInstance = GoogleAnalytics.getInstance(mContext);

            mGaInstance.setDebug(true);
            //setDispatchPeriod(10) would let all events be sent at every 10 seconds
            GAServiceManager.getInstance().setDispatchPeriod(10);
            // The tracker kept and returned is the debug-id tracker, or on user builds with
            // analytics on, the user-id tracker below.
            mTracker = mGaInstance.getTracker(USER_DEBUG_TRACKER_ID);

            Log.d(TAG, "IS_ENABLE:"+on+", IS_USER_BUILD:"+isUser);
            if (!on) {
                mGaInstance.setAppOptOut(true);
            } else {
                mGaInstance.setAppOptOut(false);
                if (isUser) {
                    mTracker = mGaInstance.getTracker(USER_TRACKER_ID);
                    GAServiceManager.getInstance().setDispatchPeriod(14400);
                }
            }
            // Checked last so that a monkey run ends up opted out even when the setting enabled
            // analytics.
            if (isMonkey) {
                mGaInstance.setAppOptOut(true);
            }
        }

        return mTracker;
    }

    /**
     * Sends nothing on user builds or monkey runs; otherwise the tracker is built on demand from
     * the given context, so this can be the first call.
     */
    public static void sendEvents(Context context, String category, String action, String label, Long value) {
        if (!isMonkey) {
        	if(!isUser){
                Tracker gaInstanceTracker = getInstanceTracker(context);
                gaInstanceTracker.sendEvent(category, action, label, value);
        	} 
        }
    }

    public static void sendView(Context context, String appScreen) {
        if (!isMonkey) {
        	if(!isUser){
                Tracker gaInstanceTracker = getInstanceTracker(context);
                gaInstanceTracker.sendView(appScreen);        		
        	} 
        }
    }

    /**
     * Records a connection start under the service category with no label or value, going through
     * sendEvents and its build checks.
     */
    public static void sendServiceStart(Context context) {
        if (!isMonkey) {
        	if(!isUser){
                sendEvents(context, TrackerEvents.Category_Service, TrackerEvents.Action_ConnectionStart, null, null);
        	} 
        }
    }

    public static void sendServiceStop(Context context) {
        if (!isMonkey) {
        	if(!isUser){
                sendEvents(context, TrackerEvents.Category_Service, TrackerEvents.Action_ConnectionStop, null, null);
        	} 
        }
    }

    /**
     * Unlike the event helpers, this has no build check and uses the stored tracker as it is, so
     * the tracker must already exist; the label records whether group creation succeeded.
     */
    public static void sendCreateTime(Context context, long value,boolean isSuccess) {
    	Log.w(TAG,"create time "+value);
    	mTracker.sendTiming(TrackerTiming.Category_SpentTime, value, TrackerTiming.Name_creategroup_timing,isSuccess?TrackerTiming.Label_success:TrackerTiming.Label_fail);
    }
    public static void sendJoinTime(Context context, long value,boolean isSuccess) {
    	mTracker.sendTiming(TrackerTiming.Category_SpentTime, value, TrackerTiming.Name_joingroup_timing,isSuccess?TrackerTiming.Label_success:TrackerTiming.Label_fail);
    }
    public static class TrackerTiming {
        public static final String Category_SpentTime = "Timing";
        
        public static final String Name_creategroup_timing = "Create group";
        public static final String Name_joingroup_timing = "Join group";

        public static final String Label_success = "Success";
        public static final String Label_fail = "Fail";
    }

    public static class TrackerScreen {
        public static final String Screen_SetPassword = "SetPassword Dialog";
        public static final String Screen_Rename = "Rename Dialog";
        public static final String Screen_Loading = "Loading Dialog";
        public static final String Screen_Menu = "Menu Screen";
        public static final String Screen_GroupList = "GroupList Screen";
    }
    
    /**
     * Category, action and label strings for sendEvents; value_withoutPassword and
     * value_withPassword fit its Long value argument.
     */
    public static class TrackerEvents {
        public static final String Action_Press_Button = "UserAction";
        public static final String Action_ConnectionStart = "Connection Start";
        public static final String Action_ConnectionStop = "Connection Stop";
        public static final String Action_timeout = "connecting timeout";

        public static final String Category_Service = "NetworkGroupingService";
        public static final String Category_Menu = "MainMenu";
        public static final String Category_Grouplist = "GroupList";
        public static final String Category_Notification = "NotificationBar";

        public static final String Label_JoinGroup = "Join group";
        public static final String Label_Disconnect = "Disconnet party rim";
        public static final String Label_Scan = "Scan group";
        public static final String Label_Create = "Create group";
        public static final String Label_Back_to_Menu = "Back to menu";
        public static final String Label_Back = "Back to camera";
        public static final String Label_Rename = "Rename";
        public static final String Label_cancel_loading = "Cancel join group loading";
        public static final String Label_join_group_timeout = "Join group timeout";
        public static final String Label_Join_In = "Join in";
        public static final String Label_launch_app = "Launch camera";  
        public static final String Action_Send_File = "Send file";
        public static final String Action_Receive_File = "Receive file";
        public static final long value_withoutPassword = 0;
        public static final long value_withPassword = 1;
    }
 
    /**
     * Hands the observer created in the constructor to AnalyticsSettings so that setting changes
     * reach onChange.
     */
    public void registerContentObserver(Context context) {
        if (!isUser) {
            Log.d(TAG, "registerContentObserver");
        }
        AnalyticsSettings.registerContentObserver(context, mAnalyticsObserver);
    }

    /**
     * Removes the same static observer that registerContentObserver added.
     */
    public void unregisterContentObserver(Context context) {
        if (!isUser) {
            Log.d(TAG, "unregisterContentObserver");
        }
        AnalyticsSettings.unregisterContentObserver(context, mAnalyticsObserver);
    }

}
