/*
 * Runs an Android service that manages Wi-Fi Direct (P2P) groups for exchanging photos. It
 * advertises and discovers groups through DNS-SD TXT records, then creates a group or joins one
 * with a WPS keypad PIN. Once a group forms, it hands file traffic to a GroupOwnerHandler or a
 * GroupClientHandler running on its own HandlerThread. The broadcast receiver drives most state
 * changes, and shared flags such as mIsGroupFormed, mConnectAddress and mIsConnecting carry state
 * between the two binders, the receiver, the main-thread timers and ServiceHandler. Every way of
 * leaving a group goes through getRemoveGroupRequest or removeGroup, and the resulting
 * connection-change broadcast finishes the teardown.
 */
package com.teltario.wifip2p.networkgrouping;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Switch;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This is a Service running Wi-Fi P2p Manager for Party Mode. It calls back
 * the Activity through GroupMainMenuActivity.GroupingStatusListener. For
 * IPC(Inter-Process Communication) it provides a NetworkGroupingInterface
 * stub for AIDL.
 */
public class NetworkGroupingService extends Service {

	/**
	 * Prefix for the service's broadcast actions and name of the SharedPreferences file read when
	 * leaving a group.
	 */
	public static final String PARTY_RIM = "com.teltario.wifip2p.networkgrouping";
	/**
	 * Interval in milliseconds at which mDiscoveryRunnable re-posts itself and restarts peer
	 * discovery while a join target is set.
	 */
	private static final int RESCAN_TIMEOUT = 60 * 1000;
	private static final String TAG = "NetworkGroupingService";
	/**
	 * Turns on verbose logs, including peer addresses and password hashes, only on userdebug
	 * builds.
	 */
	private static final boolean DBG = Build.TYPE.equals("userdebug");
	/**
	 * Idle limit after a group forms: mStopPartyRunnable removes the group after 10 minutes unless
	 * setPartyModeTimer re-arms it on a send or receive.
	 */
	private static final int PARTY_MODE_TIMEOUT = 10 * 60 * 1000;
	private static final String SAVE_WIFI_ENABLE = "enable_wifi";
	private static final String SAVE_WIFI_DISCONNECT = "disconnect_wifi";
	/**
	 * Delay after connect() is accepted before mCancelConnectionRunnable cancels a connection that
	 * has not yet formed a group.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * Delay after discoverService before mStopDiscoverRunnable pushes whatever group list has been
	 * collected so far.
	 */
	private static final int DISCOVER_TIMEOUT = 20 * 1000;
	/**
	 * Channel passed to setWifiP2pChannel before creating a group when the station link is absent
	 * or the user agreed to drop it.
	 */
	private static final int DEFAULT_CHANNEL_NUMBER = 6;
	/**
	 * Error codes delivered through GroupingStatusListener.onError; the ones without an access
	 * modifier are visible to the rest of the package.
	 */
	static final int ERROR_WIFI_P2P_DISABLE = -1;
	private static final int ERROR_WIFI_P2P_UNSUPPORTED = 1;
	private static final int ERROR_WIFI_P2P_BUSY = 2;
	static final int ERROR_ALREADY_IN_GROUP = 3;
	private static final int ERROR_NOT_IN_GROUP = 4;
	static final int ERROR_CREATE_GROUP = 5;
	static final int ERROR_PASSWORD_INCORRECT = 6;
	static final int ERROR_SERVICE_DISCOVERY_FAILED = 7;
	/**
	 * Extra keys used in the service's broadcasts and in the notification intents that open the
	 * camera activity.
	 */
	public static final String PARTY_MODE_UNREAD_COUNT = "party.mode.unread.count";
	public static final String PARTY_MODE_GROUP_NAME = "party.mode.group.name";
	public static final String PARTY_MODE_GROUP_OWNER = "party.mode.group.owner";
	public static final String PARTY_MODE_MEMBER_NAME = "party.mode.member.name";
	public static final String PARTY_MODE_MEMBER_IP = "party.mode.member.ip";
	public static final String PARTY_MODE_FILE_NAME = "party.mode.file.name";
	public static final String PARTY_MODE_FILE_PATH = "party.mode.file.path";
	/**
	 * Broadcast sent by the delete area of the ongoing notification; the receiver handles it by
	 * leaving the group once.
	 */
	public static final String DISCONNECT_ACTION = "com.teltario.wifip2p.networkgrouping.disconnect";
    /**
     * Broadcast actions built on PARTY_RIM for member changes, received files and join/leave
     * status.
     */
    private static final String PARTY_MODE_GROUP_MEMBER_CHANGED = PARTY_RIM + ".group.member.changed";
    private static final String PARTY_MODE_FILE_RECEIVED = PARTY_RIM + ".file.received";
    private static final String PARTY_MODE_GROUP_JOINED = PARTY_RIM + ".group.joined";
	/**
	 * Computed once at class load from external storage; used until a client calls
	 * setDownloadLocation.
	 */
	private static final String DEFAULT_DOWNLOAD_LOCATION = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	/**
	 * PIN used when no password is given. A group whose TXT record has no "group info" entry is
	 * using this PIN, and joinGroup accepts only this PIN for such a group.
	 */
	private static final String DEFAULT_PASSWORD = "28943447";
	/**
	 * Static, so it is shared by every instance of the class; onCreate replaces it with a channel
	 * bound to the main looper.
	 */
	private static WifiP2pManager.Channel channel;
    private WifiP2pManager manager;
	private IntentFilter intentFilter = new IntentFilter();
	private Switch mStartService = null;
	/**
	 * addressList, deviceList and mAvailableList are parallel: index i in each describes the same
	 * advertised group owner, so an entry must be added to or removed from all three at the same
	 * index.
	 */
	private ArrayList<String> addressList = null;
	private ArrayList<WifiP2pDevice> deviceList = null;
	private ArrayList<WifiP2pDevice> peerList = null;
	/**
	 * Each entry is {group name, device address, MD5 hex of the password or null, frequency string
	 * or null}, read from an owner's TXT record.
	 */
	ArrayList<String[]> mAvailableList = null;
    /**
     * Each entry is {name, IP, device address}, rebuilt on every MEMBERLIST_UPDATE;
     * getRemoveGroupRequest and MEMBERLIST_UPDATE treat a count of one as no remaining peers.
     */
    ArrayList<String[]> mMemberList = null;
    /**
     * Set once here and not read anywhere in the file.
     */
    private int nowConnect = -1;
	private WifiManager mWifiManager;
	/**
	 * True from joinGroup until connect() is accepted; while it is true, each PEERS_CHANGED
	 * broadcast triggers a lookup of mConnectAddress.
	 */
	private boolean mIsConnecting = false;// current status trying to connect
											// device

	private String mConnectAddress = null;// the connect-to group owner's address
	/**
	 * Set when the first groupFormed connection info is handled and cleared when the group is
	 * lost; most binder calls branch on it.
	 */
	private boolean mIsGroupFormed = false;// is Group formed or not
	/**
	 * Mirrors the latest WifiP2pInfo.groupFormed, so it can be true for a P2P group that the
	 * service never adopted; LocalBinder.removeGroup checks for that case.
	 */
	private boolean mIsP2pConnected = false;// is p2p formed or not
	/**
	 * Once set, either an empty client list in checkMemberList or a single-entry member list in
	 * MEMBERLIST_UPDATE triggers removeGroup; removeGroup clears it.
	 */
	private boolean mShouldRemoveGroup = false; // control in-group member,
												// remove group when first
												// disconnect
	private boolean mIsDisconnectActionGet = false;
	
	/**
	 * Marks that startDiscoverService has run since the last clear; discoveryGroup skips re-adding
	 * the listeners and request when it is set.
	 */
	private boolean mIsServiceRequestAdd = false;
	
	/**
	 * Set only through LocalBinder; clients of the AIDL stub never set it, so every callback
	 * checks for null first.
	 */
	private GroupMainMenuActivity.GroupingStatusListener mListener;
	private String mDeviceAddress = null;
	private String mGroupName = null;
	/**
	 * Used as the WPS keypad PIN on both sides: setGOWps applies it on the owner, and the
	 * peer-connect config uses it on the client.
	 */
	private String mGroupPassword = DEFAULT_PASSWORD;
	private String mDeviceName = Build.MODEL;
	private String mDownloadLocation = DEFAULT_DOWNLOAD_LOCATION;
	/**
	 * Incremented once per received file and shown in both notifications; reset to zero when a
	 * group forms or a client clears it.
	 */
	private int mUnreadPhotoCount = 0;
	/**
	 * Holds the "fileindex" of the last received file; it is sent to the owner as the third member
	 * field on the next CONNECT_GO and cleared on leave.
	 */
	private String mReceivedFileIndex = null;
	/**
	 * A single thread hosts whichever group handler exists; it is created only when none exists,
	 * so mGOHandler and mGCHandler are never both created for one formation.
	 */
	private HandlerThread mHandlerThread = null;
	private GroupOwnerHandler mGOHandler = null;
	private GroupClientHandler mGCHandler = null;
	/**
	 * Created on the main thread in onCreate; all timers and toasts are posted to it.
	 */
	private Handler mHandler = null;
	/**
	 * Passed to both group handlers so that their results (members, received files, stop requests)
	 * are handled on the main thread.
	 */
	private ServiceHandler mServiceHandler = null;
	/**
	 * Start times used to compute the durations that are reported to the tracker on group creation
	 * and join.
	 */
	private long createGroupStartTimeStamp = 0;
	private long joinGroupStartTimeStamp = 0;
	/**
	 * Set when the user agrees to disconnect the station Wi-Fi; getRemoveGroupRequest then rescans
	 * and reconnects, and clears the flag.
	 */
	private boolean mIsDisconnectWifi = false;
	MediaScannerConnection mMediaScannerConnection = null;
	private boolean mIsMediaScannerConnected = false;
	private GroupMainMenuActivity.GroupingStatusListener mStatusUpdateListener;
	/**
	 * mGroupOwnerInfo is built only when this device becomes the owner, and mClientInfo is built
	 * in onCreate; registerService advertises one of them and withdraws the other.
	 */
	WifiP2pDnsSdServiceInfo mGroupOwnerInfo;
	WifiP2pDnsSdServiceInfo mClientInfo;
	/**
	 * Tracks WIFI_P2P_STATE_CHANGED; setWifiP2pChannel refuses to start group creation while it is
	 * false.
	 */
	private boolean mIsWifiP2pEnable = false;
	/**
	 * Null means no DNS-SD request has been added since the last clear, and startDiscoverService
	 * adds one only in that case.
	 */
	private WifiP2pDnsSdServiceRequest mServiceRequest;

	/**
	 * For Inter-Process Communication
	 */
    NetworkGroupingInterface.Stub mBinder = new NetworkGroupingInterface.Stub() {
		// AIDL binder returned for every bind action except the create-group one; its callers get
		// results as return values, not through mListener.
		@Override
		public void sendFile(String filePath, String fileName) throws RemoteException {
			// A file is queued only while a group is formed and is silently dropped otherwise;
			// both handlers are sent the SEND_FILE code taken from GroupOwnerHandler.
			AsusTracker.sendEvents(getApplicationContext(), TAG, AsusTracker.TrackerEvents.Action_Send_File, null, null);
			if (mIsGroupFormed) {
				// Sending counts as activity, so the 10-minute idle removal restarts from now.
				setPartyModeTimer();
				// check group main class's handler to execute "send" action
                Bundle bundle = new Bundle();
				bundle.putString("name", fileName);
				bundle.putString("path", filePath);
                Message msg = new Message();
                msg.what = GroupOwnerHandler.SEND_FILE;
                msg.setData(bundle);

				if (mGOHandler != null) {
					mGOHandler.sendMessage(msg);
				} else if (mGCHandler != null) {
					mGCHandler.sendMessage(msg);
				}
			}
		}

		@Override
		public List queryMemberList() throws RemoteException {
				Log.d(TAG, "queryMemberList");
				// Returns mMemberList, whose entries are {name, IP, address} arrays; it is empty
				// after initMemberList resets it.
				return mMemberList;
		}

		@Override
		public String isJoinGroup() throws RemoteException {
			Log.d(TAG, "isJoinGroup");
			if (mIsGroupFormed) {
				Log.d(TAG, "join group");
			} else {
				Log.e(TAG, "not join group");
			}

			// Three results: the group name when a group is formed, "" while a join target is
			// pending, and null when neither. For example, right after joinGroup and before the
			// connection, it returns "".
			return (!mIsGroupFormed ? (mConnectAddress != null ? 
                    "" : null) : mGroupName);
		}

		@Override
		public void removeGroup() throws RemoteException {
			Log.d(TAG, "from api: removeGroup");
			// Uses the same teardown path as the notification's disconnect action and the idle
			// timeout.
			getRemoveGroupRequest();
		}

		@Override
		public boolean isGroupOwner() throws RemoteException {
			// True only while the owner handler exists, so it turns false as soon as
			// getRemoveGroupRequest drops the handler, even if the group is still up.
			return mGOHandler != null;
		}

		@Override
		public void setDownloadLocation(String location) throws RemoteException {
            if (DBG) Log.d(TAG, "DownloadLocation:" + location);
            // The field is stored so that handlers created later start with the new location, and
            // any live handler is told through SET_DOWNLOAD_LOCATION.
            mDownloadLocation = location;
            Bundle bundle = new Bundle();
            bundle.putString("path", location);
            Message msg = new Message();
            msg.what = GroupOwnerHandler.SET_DOWNLOAD_LOCATION;
            msg.setData(bundle);
            if (mGOHandler != null) {
				mGOHandler.sendMessage(msg);
			}
			
			if (mGCHandler != null) {
				mGCHandler.sendMessage(msg);
			}
		}

		@Override
		public int getUnreadPhotoCount() throws RemoteException {
			return mUnreadPhotoCount;
		}

		@Override
		public void clearUnreadPhotoCount() throws RemoteException {
			// Rebuilds the ongoing notification so that it shows zero unread photos.
			mUnreadPhotoCount = 0;
			notifyPartyLinkOn(mUnreadPhotoCount);
		}
	};

	/**
	 * Handles the main-thread broadcasts registered in onCreate; P2P state, peer, connection and
	 * own-device events update the shared flags and start or tear down the group handlers.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action=" + action);
			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				// Determine if Wifi P2P mode is enabled or not, alert
				// the Activity.
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
						-1);
				// On enable, local services and requests are cleared and the DNS-SD listeners and
				// request are added again, then the device advertises itself as a visible client.
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					Log.d(TAG, "wifi p2p is enable");
					mIsWifiP2pEnable = true;
					clearServices();
					mServiceRequest = null;
					mIsServiceRequestAdd = false;
					if (!mIsServiceRequestAdd) {
						mIsServiceRequestAdd = true;
						startDiscoverService();
					}
					registerService(true);
				} else {
					// Any state other than enabled, including the -1 default, is handled as
					// disabled: the listener is told, any group or pending join is torn down and
					// the request is forgotten.
					if (mListener != null) {
						mListener.onError(ERROR_WIFI_P2P_DISABLE);
					}
					Log.e(TAG, "wifi p2p is disable");
					mIsWifiP2pEnable = false;
					getRemoveGroupRequest();
					mIsServiceRequestAdd = false;
					mServiceRequest = null;
				}
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				// Peer updates matter only while a join is pending; otherwise they are ignored.
				if (mIsConnecting) {
					synchronized (this) {
						manager.requestPeers(channel,
								new WifiP2pManager.PeerListListener() {

									@Override
									public void onPeersAvailable(
											WifiP2pDeviceList peers) {
										if (peers == null) {
											Log.e(TAG, "no peers");
										} else {
											// Checked again inside the callback, because
											// requestPeers answers asynchronously and the join may
											// have been stopped or completed in the meantime.
											if (mIsConnecting) {
												peerList = new ArrayList<WifiP2pDevice>(
														peers.getDeviceList());
												WifiP2pDevice device = null;
												for (int i = 0; i < peerList
														.size(); i++) {
													if (DBG) {
														Log.w(TAG, 
                                                                "device" + i + ":" + 
                                                                peerList.get(i).deviceName + 
                                                                " " + peerList.get(i).deviceAddress);
													}
													// Matched with endsWith, so a mConnectAddress that
													// carries a prefix still matches; if several peers
													// match, the last one wins.
													if (mConnectAddress.endsWith(
	                                                        peerList.get(i).deviceAddress)) {
														device = peerList.get(i);
													}
												}
												// Connects only when the target is AVAILABLE;
												// otherwise it waits for the next PEERS_CHANGED or
												// for the rescan that mDiscoveryRunnable starts
												// every 60 s.
												if (device != null
														&& device.status == WifiP2pDevice.AVAILABLE) {
													Log.d(TAG,
															"connect to device");
													WifiP2pConfig config = new WifiP2pConfig();
													config.deviceAddress = mConnectAddress;
													// The keypad PIN is the joiner's password, and the
													// owner applies its own password as its PIN in
													// setGOWps, so a connection needs both passwords to
													// be equal.
													config.wps.setup = WpsInfo.KEYPAD;
													config.wps.pin = mGroupPassword;
													manager.connect(
                                                        channel, 
                                                        config,
														new ActionListener() {
															@Override
															public void onSuccess() {
                                                                Log.d(TAG, "connect success");
                                                                AsusTracker.
                                                                sendJoinTime(
	                                                                getApplicationContext(), 
	                                                                System.currentTimeMillis() - 
	                                                                joinGroupStartTimeStamp, 
	                                                                true);
																// Success here only means the request was accepted.
																// The 10 s cancel timer starts, and the groupFormed
																// branch removes it if the group forms in time.
																mIsConnecting = false;
																setCancelConnectionTimer();
															}
															
															@Override
															public void onFailure(
																	int reason) {
                                                                // mIsConnecting stays true on failure, so the next
                                                                // peer-change broadcast tries again.
                                                                Log.e(TAG, "connect failed");
                                                                AsusTracker.
                                                                sendJoinTime(getApplicationContext(), 
                                                                    System.currentTimeMillis() - 
                                                                    joinGroupStartTimeStamp, 
                                                                    false);
															}
														});
												} else {
                                                    if (DBG) Log.e(TAG, "group owner device " + 
                                                            mConnectAddress + 
                                                            " is not available");
												}
											}
										}
									}
								});
					}
				}
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
					.equals(action)) {
				// The broadcast is only a trigger; the decision is taken in the callback from the
				// connection info that requestConnectionInfo returns.
				manager.requestConnectionInfo(channel, new ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        mIsP2pConnected = info.groupFormed;
                        // When the group is lost, the active handler is told to stop and the
                        // thread quits with quitSafely, so messages already queued, such as
                        // STOP_SERVER, still run before the looper ends.
                        if (!info.groupFormed) {
                            if (mGOHandler != null) {
                                mGOHandler.sendEmptyMessage(GroupOwnerHandler.STOP_SERVER);
                            } else if (mGCHandler != null) {
                                mGCHandler.sendEmptyMessage(GroupClientHandler.STOP_CONNECT);
                            }

                            mGOHandler = null;
                            mGCHandler = null;

                            if (mHandlerThread != null) {
                                mHandlerThread.quitSafely();
                            }

                            mHandlerThread = null;

                            if (mListener != null) {
                                mListener.onGroupRemoved();
                            }

                            initMemberList();
                            // Carries "" while a join target is still set and null otherwise, the
                            // same rule that isJoinGroup uses.
                            Intent intent = new Intent(PARTY_MODE_GROUP_JOINED);
                            intent.putExtra(PARTY_MODE_GROUP_NAME,
                                    mConnectAddress != null ? "" : null);
                            sendBroadcast(intent);

                            // A client that still has a join target keeps trying to rejoin: the
                            // rescan loop starts at once and repeats every 60 s.
                            if (mConnectAddress != null) {
                                mIsConnecting = true;
                                setDiscoveryTimer();
                            } else {
                                // With no join target the service shuts down: the idle timer is
                                // removed, the ongoing notification is cancelled, the service
                                // leaves the foreground, an unread summary is shown if needed, and
                                // stopSelf is called.
                                mHandler.removeCallbacks(mStopPartyRunnable);
                                CharSequence text = getResources().getString(
                                        R.string.noti_conneciton_off);

                                Log.w(TAG, "disconnect service called");
                                NotificationManager mNotificationManager = (NotificationManager)
                                        getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager
                                        .cancel(1);
                                stopForeground(true);
                                AsusTracker.sendServiceStop(getApplicationContext());
                                if (mUnreadPhotoCount != 0) {
                                    notifyPartyLinkOff(mUnreadPhotoCount);
                                }

                                if (mIsGroupFormed) {
                                    Toast toast = Toast.makeText(getApplicationContext(),
                                            text, Toast.LENGTH_SHORT);
                                    toast.show();

                                    // Runs only when a group had been formed; channel 0 bypasses
                                    // the P2P-enabled check in setWifiP2pChannel and never leads
                                    // to a new createGroup.
                                    setWifiP2pChannel(0);
                                }

                                stopSelf();
                            }

                            // Cleared after the toast check above, so the "connection off" toast
                            // appears only when a group had actually existed.
                            mIsGroupFormed = false;
                        } else {
                            // Read from the broadcast intent captured by the listener, not from
                            // the connection info; the client list from it drives member
                            // reconciliation.
                            WifiP2pGroup group = intent
                                    .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                            if (group != null) {
                                if (DBG)
                                    Log.d(TAG, "group info:" + group.toString());
                                if (DBG)
                                    Log.d(TAG, "client ingo"
                                            + group.getClientList().toString());
                                checkMemberList(group.getClientList());
                            } else {
                                Log.e(TAG, "group info = null");
                            }

                            // A group formed that the service did not request (no group name and
                            // no join target). It is removed only when this app's process is in
                            // the foreground; otherwise it is left alone and never adopted.
                            if (mGroupName == null && mConnectAddress == null) {
                                ActivityManager am = (ActivityManager)
                                        getSystemService(Context.ACTIVITY_SERVICE);
                                List<RunningAppProcessInfo> apps =
                                        am.getRunningAppProcesses();
                                if (apps != null) {
                                    String pkgName = getPackageName();
                                    for (Iterator<RunningAppProcessInfo> iterator =
                                            apps.iterator(); iterator.hasNext();) {
                                        RunningAppProcessInfo appInfo =
                                                iterator.next();
                                        if (appInfo.importance ==
                                                RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                                && appInfo.processName.equals(pkgName)) {
                                            removeGroup();
                                            return;
                                        }
                                    }
                                }
                            } else {
                                // The group formed as requested, so the rescan loop and the
                                // connect-cancel timer are no longer needed; an owner re-applies
                                // its PIN on every connection change so that more clients can
                                // join.
                                mHandler.removeCallbacks(mDiscoveryRunnable);
                                mHandler.removeCallbacks(mCancelConnectionRunnable);
                                if (info.isGroupOwner) {
                                    setGOWps();
                                }

                                // Runs once per formation: it arms the idle timeout, re-enables
                                // the disconnect action, informs the listener, shows a toast,
                                // enters the foreground and broadcasts the join.
                                if (!mIsGroupFormed) {
                                    mHandler.postDelayed(mStopPartyRunnable, PARTY_MODE_TIMEOUT);
                                    mIsDisconnectActionGet = false;
                                    mIsGroupFormed = true;

                                    if (DBG) Log.d(TAG, info.toString());

                                    if (mListener != null) {
                                        mListener.onGroupJoined(info.isGroupOwner, mGroupName);
                                        Log.d(TAG,
                                                "mListener is not null, ongroupjoind called.");
                                    }

                                    Context cxt = getApplicationContext();
                                    CharSequence text = info.isGroupOwner ? String
                                            .format(cxt.getString(R.string.group_create),
                                                    mGroupName) : String.format(
                                                    cxt.getString(R.string.group_connect),
                                                    mGroupName);
                                    Toast toast = Toast.makeText(cxt, text, Toast.LENGTH_SHORT);
                                    toast.show();

                                    notifyPartyLinkOn(0);

                                    AsusTracker.sendServiceStart(cxt);
                                    Intent joinedIntent = new Intent(PARTY_MODE_GROUP_JOINED);
                                    joinedIntent.putExtra(PARTY_MODE_GROUP_NAME, mGroupName);
                                    joinedIntent.putExtra(PARTY_MODE_GROUP_OWNER, info.isGroupOwner);
                                    sendBroadcast(joinedIntent);

                                    // The owner starts the server and advertises a TXT record; the
                                    // client sends CONNECT_GO with {own name, own P2P address,
                                    // last file index}.
                                    if (mHandlerThread == null) {
                                        if (info.isGroupOwner) {
                                            setGOWps();
                                            mHandlerThread = new HandlerThread("GOHandlerThread");
                                            mHandlerThread.start();
                                            mGOHandler = new GroupOwnerHandler(mServiceHandler,
                                                    mHandlerThread.getLooper(), mDeviceName,
                                                    mDownloadLocation);
                                            mGOHandler
                                                    .sendEmptyMessage(GroupOwnerHandler.START_SERVER);

                                            // Discoverers copy these keys into mAvailableList.
                                            // freq is "-1" when the broadcast had no group, and
                                            // "group info" (the MD5 hex) is present only for a
                                            // non-default password.
                                            Map<String, String> record = new HashMap<String, String>();
                                            record.put("group name", mGroupName);
                                            record.put("freq",
                                                    Integer.toString(group != null ?
                                                            group.getFrequency() : -1));
                                            if (!mGroupPassword.equals(DEFAULT_PASSWORD)) {
                                                record.put("group info", convertToMD5(mGroupPassword));
                                            }

                                            mGroupOwnerInfo = WifiP2pDnsSdServiceInfo.
                                                    newInstance("group", "_asusgroup._tcp", record);
                                            // Advertises the owner record and withdraws the client
                                            // record, so discoverers move this device from client
                                            // to group.
                                            registerService(false);
                                        } else {
                                            mHandlerThread = new HandlerThread("GCHandlerThread");
                                            mHandlerThread.start();
                                            mGCHandler = new GroupClientHandler(mServiceHandler,
                                                    mHandlerThread.getLooper(), mDownloadLocation);
                                            Message msg = new Message();
                                            msg.what = GroupClientHandler.CONNECT_GO;
                                            Bundle bundle = new Bundle();
                                            String[] str = new String[3];
                                            str[0] = mDeviceName;
                                            str[1] = mDeviceAddress;
                                            str[2] = mReceivedFileIndex;
                                            bundle.putStringArray(
                                                    "member", str);
                                            msg.setData(bundle);
                                            mGCHandler.sendMessage(msg);
                                        }

                                        // Each new formation starts the unread count from zero.
                                        mUnreadPhotoCount = 0;
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
					.equals(action)) {
				// Keeps the device's own P2P MAC, which a client sends to the owner as its member
				// address.
				WifiP2pDevice device = intent
						.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				if (device != null) {
					mDeviceAddress = device.deviceAddress;
				}
			} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION
					.equals(action)) {
				int discoveryState = intent.getIntExtra(
						WifiP2pManager.EXTRA_DISCOVERY_STATE,
						WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
				if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
					Log.d(TAG, "discovery start");
				} else {
					Log.d(TAG, "discovery stop");
				}
			} else if (DISCONNECT_ACTION.equals(action)) {
				Log.w(TAG, "receive DISCONNCET ACTION");
				// Handled at most once per group; the flag is cleared only when the next group
				// forms.
				if (!mIsDisconnectActionGet) {
					getRemoveGroupRequest();
					mIsDisconnectActionGet = true;
					// The ongoing notification has id 1; cancelling it and leaving the foreground
					// mirrors the shutdown in the connection-lost branch.
					NotificationManager mNotificationManager = (NotificationManager)getSystemService(
							Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(1);
					stopForeground(true);
					AsusTracker.sendServiceStop(getApplicationContext());
					if(mUnreadPhotoCount != 0) {
						notifyPartyLinkOff(mUnreadPhotoCount);
					}
				} else {
					Log.e(TAG, "already disconnect");
				}
			}
		}

	};

	/**
	 * Control device discovery timeout
	 */
	private Runnable mStopDiscoverRunnable = new Runnable() {
		// Runs 20 s after discoverService and pushes the list collected so far to the listener,
		// even when it is empty.
		@Override
		public void run() {
			Log.d(TAG, "discovery runnable: stop discovery");
			if (mListener != null) {
				mListener.onGroupListChanged(mAvailableList);
			}
		}
	};
	/**
	 * if connect fail, retry to discover
	 */
	private Runnable mDiscoveryRunnable = new Runnable() {
		// Restarts peer discovery and re-posts itself every 60 s for as long as mConnectAddress is
		// set; clearing the address ends the loop at its next run, and removeCallbacks ends it
		// sooner.
		@Override
		public void run() {
			if (mConnectAddress != null) {
				Log.d(TAG, "discovery runnable: start discovery");
				manager.discoverPeers(channel, null);
				mHandler.postDelayed(mDiscoveryRunnable, RESCAN_TIMEOUT);
			}
		}
	};

	/**
	 * Stop party mode runnable, remove group
	 */
	private Runnable mStopPartyRunnable = new Runnable() {
		// Runs on the idle timeout, and also 2 s after an owner with members has asked its handler
		// to stop, so that the next pass of getRemoveGroupRequest removes the group.
		@Override
		public void run() {
			Log.d(TAG, "party mode timeout: remove group");
			getRemoveGroupRequest();
		}
	};
	
	/**
	 * stop connect runnable, cancel connect
	 */
	private Runnable mCancelConnectionRunnable = new Runnable() {
		// Fires 10 s after connect() was accepted. mIsConnecting is already false by then, so peer
		// updates alone will not retry the connection.
		@Override
		public void run() {
			Log.d(TAG, "cancel connection");
			manager.cancelConnect(channel, null);
		}
	};

	/**
	 * Media scanner client, receive call back when Mediscanner connected.
     */
	class MediaScannerClient implements MediaScannerConnectionClient {

		/**
		 * The flag gates scanFile in FILE_RECEIVED, so files that arrive before the scanner
		 * connects are not scanned.
		 */
		@Override
		public void onMediaScannerConnected() {
			mIsMediaScannerConnected = true;
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {

		}

	}

	/**
	 * The receiver is registered before manager and channel exist. This works because onReceive
	 * runs on the main thread, which stays busy in onCreate until these fields are set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
        mMediaScannerConnection = new MediaScannerConnection(this, new MediaScannerClient());
		mMediaScannerConnection.connect();
		// Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Indicates this device's details have changed.
        intentFilter.
                addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.
                addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		intentFilter.addAction(DISCONNECT_ACTION);
		registerReceiver(receiver, intentFilter);
        addressList = new ArrayList<String>();
        deviceList = new ArrayList<WifiP2pDevice>();
        mAvailableList = new ArrayList<String[]>();
        mMemberList = new ArrayList<String[]>();
        mHandler = new Handler();
		mServiceHandler = new ServiceHandler();
		manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks on a channel bound to the main looper run on the same thread as the receiver
        // and mHandler, so the shared fields are never touched concurrently by them.
        channel = manager.initialize(this, getMainLooper(), null);
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        Map<String, String> record = new HashMap<String, String>();
        record.put("visible", "1");
        // This record marks the device as a non-owner; a discoverer that sees a "client" instance
        // from an address drops that address from its group list.
        mClientInfo = WifiP2pDnsSdServiceInfo.
                newInstance("client", "_asusgroup._tcp", record);
		mAsusTracker = new AsusTracker(getApplicationContext());
		mAsusTracker.registerContentObserver(getApplicationContext());
		createGroupStartTimeStamp = System.currentTimeMillis();
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service after it is killed; binding
	 * is what keeps it alive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

        return START_NOT_STICKY;
	}

	/**
	 * Removes all pending timers and advertised services and unregisters the receiver; it does not
	 * remove an active P2P group.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		mIsMediaScannerConnected = false;
		mMediaScannerConnection.disconnect();
        mMediaScannerConnection = null;
		mHandler.removeCallbacks(mCancelConnectionRunnable);
        mHandler.removeCallbacks(mDiscoveryRunnable);
        mHandler.removeCallbacks(mStopPartyRunnable);
        clearServices();
        unregisterReceiver(receiver);
        mAsusTracker.unregisterContentObserver(getApplicationContext());
        mWifiManager = null;
        super.onDestroy();
    }

	/**
	 * The bind action chooses the binder: the create-group action resets discovery, advertises as
	 * a client and returns LocalBinder, and any other action gets the AIDL stub.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder binder;
        if (intent.getAction().compareTo("com.teltario.wifip2p.creategroup") == 0) {
            Log.d(TAG, "bind by grouping activicy");
            clearServices();
			mIsServiceRequestAdd = false;
			mServiceRequest = null;
            if (!mIsServiceRequestAdd) {
                mIsServiceRequestAdd = true;
				startDiscoverService();
            }
            registerService(true);
            binder = new LocalBinder();
        } else {
            Log.d(TAG, "bind by party mode activicy");
            binder = mBinder;
        }
        return binder;	
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Both calls are asynchronous and their results are only logged; they are issued before each
	 * re-registration so that stale records and requests do not remain.
	 */
	private void clearServices() {
		manager.clearLocalServices(channel, new ActionListener() {
			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "clear local services failed");
			}
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "clear local services success");
				
			}
		});
		
		manager.clearServiceRequests(channel, new ActionListener() {
			
			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "clear service request failed");
			}
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "clear service request success");
			}
		});
	}

	/**
	 * The TXT listener keeps the parallel group lists up to date, and the single DNS-SD request is
	 * added only when mServiceRequest is null.
	 */
	private void startDiscoverService() {
		Log.d(TAG, "prepare to start discover Service");
		
		DnsSdTxtRecordListener txtListener = new DnsSdTxtRecordListener() {

			@Override
			public void onDnsSdTxtRecordAvailable(String fullDomain,
					Map<String, String> record, WifiP2pDevice device) {
				if (DBG) {
					Log.d(TAG, "DnsSdTxtRecord available -" + fullDomain + " - " + device.deviceAddress);
				}
				
				// A "client" instance from an address means that device is no longer an owner, so
				// its entry is removed at the same index from all three lists and the listener is
				// updated.
				if (fullDomain.contains("_asusgroup._tcp")) {

					if (fullDomain.contains("client._asusgroup._tcp")) {

						int index = addressList.indexOf(device.deviceAddress);
						if (index != -1) {
							addressList.remove(index);
							deviceList.remove(index);
							mAvailableList.remove(index);
							if (mListener != null) {
								mListener.onGroupListChanged(mAvailableList);
							}

						}
					} else {

						// Only the first record from an address is kept; later records from that
						// address, even with a new name or password, are ignored until
						// discoveryGroup replaces the lists.
						if (-1 == addressList.indexOf(device.deviceAddress)) {
							addressList.add(device.deviceAddress);
							// Overwrites the device name with the advertised group name, so
							// joinGroup takes mGroupName from deviceList.
							device.deviceName = record
									.get("group name");
							deviceList.add(device);

							String[] deviceInfo = new String[4];
							String pwd = record.get("group info");
							String freq = record.get("freq");
							deviceInfo[0] = device.deviceName;
							deviceInfo[1] = device.deviceAddress;
							deviceInfo[2] = pwd;
							deviceInfo[3] = freq;
							mAvailableList.add(deviceInfo);

							if (mListener != null) {
								mListener.onGroupListChanged(mAvailableList);
							}
						}
					}
				}
			}
		};

		WifiP2pManager.DnsSdServiceResponseListener servListener = new 
	            WifiP2pManager.DnsSdServiceResponseListener() {
                // Left empty on purpose: only the TXT records carry the data that is used.
                @Override
                public void onDnsSdServiceAvailable(String instanceName,
                        String registrationType, WifiP2pDevice srcDevice) {
                }
            };

		manager.setDnsSdResponseListeners(channel, servListener,
				txtListener);
		// Only one request is added per clear, because clearServices callers also set
		// mServiceRequest back to null.
		if (mServiceRequest == null) {
			mServiceRequest = WifiP2pDnsSdServiceRequest
					.newInstance();
	
			manager.addServiceRequest(channel, mServiceRequest, new WifiP2pManager.ActionListener() {
	            
				@Override
	            public void onSuccess() {
					Log.d(TAG, "add service request success");
	            }
	
				@Override
	            public void onFailure(int code) {
					Log.e(TAG, "add service request failed");
	            }
	        });
		}
	}

	/**
	 * Every failure code is reported as ERROR_SERVICE_DISCOVERY_FAILED, and the 20 s list timer
	 * starts whether discovery succeeds or not.
	 */
	private void discoverService() {
		manager.discoverServices(channel, new ActionListener() {
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "P2P discovery success");
			}
			
			@Override
			public void onFailure(int code) {
				if (code == WifiP2pManager.ERROR) {
					if (mListener != null) {
                        mListener.onError(ERROR_SERVICE_DISCOVERY_FAILED);
                    }
					Log.d(TAG, "P2P discovery failed");
				} else {
					if (code == WifiP2pManager.P2P_UNSUPPORTED) {
	                    Log.d(TAG, "P2P isn't supported on this device.");
	                } else {
	                    Log.d(TAG, "P2P is busy");
	                }
                    if (mListener != null) {
                        mListener.onError(ERROR_SERVICE_DISCOVERY_FAILED);
                    }
				}
			}
		});
		setStopDiscoveryTimer();
	}

	/**
	 * Call by activity, create a group network
	 */
	public void createGroup() {
		// The group's result arrives later as WIFI_P2P_CONNECTION_CHANGED; success here only
		// records the creation time, and failure reports ERROR_CREATE_GROUP.
		Log.d(TAG, "create group");
		manager.createGroup(channel, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "create group success");
				AsusTracker.sendCreateTime(getApplicationContext(), System.currentTimeMillis() -
						createGroupStartTimeStamp, true);
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "create group failed:" + reason);
				if (mListener != null) {
					mListener.onError(ERROR_CREATE_GROUP);
				}
				
				AsusTracker.sendCreateTime(getApplicationContext(),
						System.currentTimeMillis() - createGroupStartTimeStamp, false);
			}
		});
	}
	
	/**
	 * Picks how to create a group on KitKat and later. With no station link, channel 6 is set and
	 * then the group is created. With a link, the connected AP is looked up in the scan results:
	 * 2437 MHz falls in 2412–2462, so the group is created directly, while 5180 MHz or an AP
	 * missing from the results brings up the disconnect prompt.
	 */
	private void checkWifiChannel() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (!info.isConnectedOrConnecting()) {
			setWifiP2pChannel(DEFAULT_CHANNEL_NUMBER);
		} else {
			WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
			if (connectionInfo.getSSID() != null) {
				String SSID = connectionInfo.getSSID();
	            // getSSID returns a UTF-8 name wrapped in double quotes, and scan results hold it
	            // without them, so the quotes are stripped before comparing.
	            if (SSID.charAt(0) == '"' && SSID.charAt(SSID.length() - 1) == '"') {
	            	SSID = SSID.substring(1, SSID.length() - 1);
	            }
	            
				mWifiManager.startScan(); // a refused scan leaves the last results in place
				List<ScanResult> list = mWifiManager.getScanResults();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						ScanResult scanResult = list.get(i);
						if (scanResult.SSID.compareTo(SSID) == 0) {
							if (DBG) {
								Log.d(TAG, "Wifi freq:" + scanResult.frequency);
							}
	
							// 2.4 GHz channels 1 to 11
							if (scanResult.frequency >= 2412 &&
									scanResult.frequency <= 2462) {
								createGroup();
								return;
							}
							askUserDisconnectWifi();
							return;
						}
					}
				}
					
				askUserDisconnectWifi();
			} else {
				setWifiP2pChannel(DEFAULT_CHANNEL_NUMBER);
			}
		}
	}
	
	/**
	 * Shown as a system-alert window because a service has no activity window. OK drops the
	 * station link and sets channel 6, which creates the group on success; Cancel or Back ends in
	 * onCancel, which reports ERROR_WIFI_P2P_DISABLE.
	 */
	private void askUserDisconnectWifi() {
		AlertDialog.Builder builder = 
                new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.app_name);
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setMessage(getString(R.string.unsupport_wifi_channel));
		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsDisconnectWifi = true;
				mWifiManager.disconnect();
				setWifiP2pChannel(DEFAULT_CHANNEL_NUMBER);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onError(ERROR_WIFI_P2P_DISABLE);
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * Does nothing below KitKat. A non-zero channel needs P2P to be enabled and creates the group
	 * once the channel is set; channel 0, used on teardown, skips both the check and the creation.
	 */
	private void setWifiP2pChannel(final int channelNumber) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Log.d(TAG, "set wifi p2p channel: " + channelNumber);
			
			if (channelNumber != 0 && !mIsWifiP2pEnable) {
				if (mListener != null) {
					mListener.onError(ERROR_CREATE_GROUP);
				}
				
				AsusTracker.sendCreateTime(getApplicationContext(),
						System.currentTimeMillis() - createGroupStartTimeStamp, false);
				return;
			}
	
			manager.setWifiP2pChannels(channel, 0, channelNumber,
					new ActionListener() {
	
						@Override
						public void onSuccess() {
							Log.d(TAG, "Successfully set wifi p2p channels.");
							if (channelNumber != 0) {
								createGroup();
							}
						}
	
						@Override
						public void onFailure(int reason) {
							Log.e(TAG,
									"Failed to set wifi p2p channels with reason " + reason + ".");
	
							// Failures are reported only for a channel that was set in order to
							// create a group; a failed teardown reset is only logged.
							if (channelNumber != 0) {
								if (mListener != null) {
									mListener.onError(ERROR_CREATE_GROUP);
								}
	
								AsusTracker.sendCreateTime(getApplicationContext(),
										System.currentTimeMillis() - createGroupStartTimeStamp, false);
							}
						}
			});
		}
    }
	
	/**
	 * Leaves or dismantles the group. An owner with other members first tells its server to stop
	 * and drops the owner handler, then retries 2 s later through mStopPartyRunnable, which takes
	 * the other branch because mGOHandler is null. Every other case clears the join state and
	 * removes the P2P group at once.
	 */
	private void getRemoveGroupRequest() {
		if (mGOHandler != null && mMemberList.size() > 1) {
			mShouldRemoveGroup = true;
			mGOHandler.sendEmptyMessage(GroupOwnerHandler.STOP_SERVER);
			mGOHandler = null;
			mHandler.postDelayed(mStopPartyRunnable, 2000);
		} else {
			// A join that never formed gets no connection-lost broadcast to finish the teardown,
			// so the shutdown is done here directly.
			if (mConnectAddress != null && !mIsGroupFormed) {
				mHandler.removeCallbacks(mStopPartyRunnable);
				CharSequence text = getResources().getString(
						R.string.noti_conneciton_off);

                Log.w(TAG, "disconnect service called");
				NotificationManager mNotificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1);
				stopForeground(true);
				AsusTracker.sendServiceStop(getApplicationContext());
				if (mUnreadPhotoCount != 0) {
					notifyPartyLinkOff(mUnreadPhotoCount);
				}

				Intent intent = new Intent(PARTY_MODE_GROUP_JOINED);
				intent.putExtra(PARTY_MODE_GROUP_NAME,
						(String) null);
				sendBroadcast(intent);

				// The toast is posted through mHandler because this method is also reached from
				// binder calls, which may run off the main thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(getApplicationContext(),
								text, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				stopSelf();
			}

			mReceivedFileIndex = null;
			mIsConnecting = false;
			mConnectAddress = null;
			removeGroup();
		}

		mGroupName = null;
		
		final SharedPreferences settings = getSharedPreferences(PARTY_RIM,
				Context.MODE_PRIVATE);
		// The two preference flags decide how station Wi-Fi is restored: "enable" turns Wi-Fi off,
		// "disconnect" (or the user's earlier consent) rescans and reconnects. Both flags are then
		// written false, so the restore happens only once.
		if (settings.getBoolean(SAVE_WIFI_ENABLE, false) && mWifiManager != null) {
			mWifiManager.setWifiEnabled(false);
		} else if (mIsDisconnectWifi || settings.getBoolean(SAVE_WIFI_DISCONNECT, false)) {
			if (mWifiManager != null) {
				mWifiManager.startScan();
				mWifiManager.reconnect();
			}
		}
		
		final Editor editor = settings.edit();
		editor.putBoolean(SAVE_WIFI_DISCONNECT, false);
		editor.putBoolean(SAVE_WIFI_ENABLE, false);
		editor.commit();
		
		mIsDisconnectWifi = false;
	}
	
	/**
	 * mShouldRemoveGroup is cleared before the asynchronous removal. On success the device
	 * advertises as a client again, and the connection-lost broadcast that follows runs the rest
	 * of the teardown.
	 */
	private void removeGroup() {
		Log.d(TAG, "remove group");
		mShouldRemoveGroup = false;
		manager.removeGroup(channel, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "remove success");
				registerService(true);
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "remove failed:" + reason);
			}
		});
	}
	
	/**
	 * Rebuilds the DNS-SD state: it clears everything, adds the request and listeners again, adds
	 * the chosen record and, once that succeeds, withdraws the other record. The withdrawal is
	 * skipped when advertising as a client before any owner record was ever built.
	 */
	private void registerService(final boolean isClient) {
		Log.d(TAG, "startRegistration");
		
		clearServices();
        mServiceRequest = null;
		mIsServiceRequestAdd = false;
		mIsServiceRequestAdd = true;
		startDiscoverService();

		manager.addLocalService(channel, isClient ? mClientInfo : mGroupOwnerInfo, new ActionListener() {

			@Override
			public void onSuccess() {
				Log.d(TAG, "add local service success");
				
				if (!isClient || mGroupOwnerInfo != null) {
					manager.removeLocalService(channel, isClient ? mGroupOwnerInfo : mClientInfo, new WifiP2pManager.ActionListener() {
	
						@Override
						public void onSuccess() {
							Log.d(TAG, "remove local service success");
						}
						
						@Override
						public void onFailure(int reason) {
							Log.e(TAG, "remove local service fail");
						}
					});
				}
			}
			
			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "add local service fail:" + reason);
			}
		});
	}
	
	/**
	 * Applies mGroupPassword as the owner's keypad PIN; it is called on every connection change of
	 * an owner, so the PIN follows the current password.
	 */
	private void setGOWps() {
		WpsInfo wps = new WpsInfo();
		wps.setup = WpsInfo.KEYPAD;
		wps.pin = mGroupPassword;
		manager.startWps(channel, wps, new ActionListener() {

			@Override
			public void onSuccess() {
				Log.d(TAG, "set pin success");
			}
			
			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "set pin fail:" + reason);
			}
		});
	}
	
	/**
	 * Checks every known member's address (field 2) against the group's current clients and sends
	 * CLIENT_LEAVE for each one that is missing. For example, with members A and B and a client
	 * list holding only A, B leaves. An empty list while a removal is pending removes the group
	 * instead.
	 */
	private void checkMemberList(Collection<WifiP2pDevice> clientList) {
		Log.d(TAG, "check member list");
        if ((clientList == null || clientList.isEmpty()) && mShouldRemoveGroup) {
            removeGroup();
        } else {
            ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>(clientList);
            boolean isClientFound;
            for (int i = 0; i < mMemberList.size(); i++) {
                isClientFound = false;
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).deviceAddress.compareTo(mMemberList.get(i)[2]) == 0) {
                        isClientFound = true;
                        break;
                    }
                }
                if (!isClientFound) {
                    if (mGOHandler != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        String address = mMemberList.get(i)[2];
                        bundle.putString("address", address);
                        msg.setData(bundle);
                        msg.what = GroupOwnerHandler.CLIENT_LEAVE;
                        mGOHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * The member list is emptied, but the listener and the broadcast are given a one-name list
     * holding only this device.
     */
    private void initMemberList() {
        mMemberList.clear();
		final ArrayList<String> temp = new ArrayList<String>();
		temp.add(mDeviceName);
		if (mListener != null) {
			mListener.onMemberListChanged(temp);
		}

        Intent intent = new Intent(PARTY_MODE_GROUP_MEMBER_CHANGED);
        intent.putStringArrayListExtra(PARTY_MODE_MEMBER_NAME, temp);
        sendBroadcast(intent);
	}

	/**
	 * Auto-cancelling summary with id 2 that opens the camera activity with the unread count. The
	 * text and the extra read mUnreadPhotoCount, and every caller passes that same value.
	 */
	private void notifyPartyLinkOff(int unreadPhotoCount) {
		Context context = getApplicationContext();
		Intent intentBackToApp = new Intent();
		intentBackToApp.setComponent(new ComponentName("com.teltario.camera", "com.teltario.camera.CameraApp"));
		intentBackToApp.putExtra(NetworkGroupingService.PARTY_MODE_UNREAD_COUNT,
                mUnreadPhotoCount);
		PendingIntent backToAppPendingIntent =
                PendingIntent.getActivity(context, 0, intentBackToApp,
                PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence title = getResources().getString(
				R.string.noti_conneciton_off);
		Notification notification =
				new Notification.Builder(context)
		        .setContentIntent(backToAppPendingIntent)
		        .setContentText(getResources().getString(R.string.photos_unread,
                        mUnreadPhotoCount))
		        .setContentTitle(title)
		        .setTicker(title)
		        .setSmallIcon(R.drawable.partyrim_noti_app_ico)
		        .setAutoCancel(true).build();
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService
				(Context.NOTIFICATION_SERVICE);
		final int notificationId = 2;
		mNotifyMgr.notify(notificationId, notification);
	}

	/**
	 * Builds the ongoing notification with id 1 from a custom layout: the delete area broadcasts
	 * DISCONNECT_ACTION, and the title, text and image open the camera activity. FLAG_NO_CLEAR
	 * keeps it from being swiped away, id 2 is cancelled so the two never show together, and
	 * startForeground keeps the service in the foreground while the group lasts.
	 */
	private void notifyPartyLinkOn(int unReadPhotoCount) {
		Context context = getApplicationContext();
		RemoteViews contentview = new RemoteViews(getPackageName(),
				R.layout.custom_notification);
		Intent intentDisconnect = new Intent(DISCONNECT_ACTION);
		PendingIntent disconnectPIntent = PendingIntent.getBroadcast(context,
				0,
				intentDisconnect, 0);
		intentDisconnect.setClass(context, NetworkGroupingService.class);
		contentview.setOnClickPendingIntent(R.id.delete_area, disconnectPIntent);

		Intent intentBackToApp = new Intent();
		intentBackToApp.putExtra(NetworkGroupingService.PARTY_MODE_UNREAD_COUNT,
                mUnreadPhotoCount);
		intentBackToApp.setComponent(new ComponentName("com.teltario.camera", "com.teltario.camera.CameraApp"));
		
		PendingIntent backToAppPendingIntent = PendingIntent.getActivity(context, 0, intentBackToApp,
                PendingIntent.FLAG_UPDATE_CURRENT);
		contentview.setOnClickPendingIntent(R.id.title, backToAppPendingIntent);
		contentview.setOnClickPendingIntent(R.id.text, backToAppPendingIntent);
		contentview.setOnClickPendingIntent(R.id.image, backToAppPendingIntent);

		contentview.setTextViewText(R.id.text, getResources().getString(
				R.string.photos_unread, unReadPhotoCount));
		CharSequence title = getResources().getString(R.string.party_on);
		Notification notification = new Notification.Builder(context).setContent(
				contentview).setTicker(title).setSmallIcon
                (R.drawable.partyrim_noti_app_ico).build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService
				(Context.NOTIFICATION_SERVICE);
		final int notificationId = 1;
		mNotifyMgr
				.cancel(2);
		startForeground(notificationId, notification);
	}
	
	/**
	 * Each timer helper removes its pending runnable before posting, so at most one copy of each
	 * is queued.
	 */
	private void setPartyModeTimer() {
		mHandler.removeCallbacks(mStopPartyRunnable);
		mHandler.postDelayed(mStopPartyRunnable, PARTY_MODE_TIMEOUT);
	}

	private void setStopDiscoveryTimer() {
		mHandler.removeCallbacks(mStopDiscoverRunnable);
		mHandler.postDelayed(mStopDiscoverRunnable, DISCOVER_TIMEOUT);
	}
	/**
	 * Posts with no delay; the runnable then keeps rescheduling itself every 60 s.
	 */
	private void setDiscoveryTimer() {
		mHandler.removeCallbacks(mDiscoveryRunnable);
		mHandler.post(mDiscoveryRunnable);
	}
	private void setCancelConnectionTimer() {
		mHandler.removeCallbacks(mCancelConnectionRunnable);
		mHandler.postDelayed(mCancelConnectionRunnable, CONNECT_TIMEOUT);
	}
	
	/**
	 * In-process binder returned for the create-group bind action; its methods change the service
	 * fields directly and report results through the listener that it registers.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Register Listener to receive callback from WifiP2pService
		 * 
		 * @param listener
		 */
        public void setOnStatusUpdateListener(GroupMainMenuActivity.GroupingStatusListener listener)
                throws RemoteException {
			// Replaces any earlier listener, since only one status listener is kept.
			mListener = listener;
		}

		public void setDeviceName(String name) throws RemoteException {
			mDeviceName = name;
		}

		/**
		 * Call by Activity, remove a group network
		 */
		public void removeGroup() throws RemoteException {
			Log.d(TAG, "local binder: removeGroup");
			// A P2P group that exists but was never adopted is removed directly; with no group at
			// all, ERROR_NOT_IN_GROUP is reported; a formed group goes through the full leave
			// path.
			if (mIsP2pConnected && !mIsGroupFormed) {
				NetworkGroupingService.this.removeGroup();
			} else if (!mIsGroupFormed) {
				Log.e(TAG, "not in a group");
				if (mListener != null) {
					mListener.onError(ERROR_NOT_IN_GROUP);
				}
			} else {
				getRemoveGroupRequest();
			}
		}

		/**
		 * Query if any group members
		 */
		public void queryMemberList() throws RemoteException {
			// Results are delivered through the listener rather than returned, so a caller without
			// a listener gets nothing.
			if (!mIsGroupFormed) {
				if (mListener != null) {
					mListener.onError(ERROR_NOT_IN_GROUP);
				}
			} else {
				if (mListener != null) {
					mListener.onMemberListChanged(mMemberList);
				}
			}
		}

		/**
		 * Stop connecting
		 */
		public void stopConnect() throws RemoteException {
			// Only a join that has not formed can be stopped: clearing mConnectAddress also ends
			// the rescan loop at its next run, and the cancel timer is replaced by an immediate
			// cancelConnect.
			if (mIsGroupFormed) {
				if (mListener != null) {
					mListener.onError(ERROR_ALREADY_IN_GROUP);
				}
			} else {
				Log.d(TAG, "stop connect");
				mConnectAddress = null;
				mIsConnecting = false;
				mHandler.removeCallbacks(mCancelConnectionRunnable);
				mHandler.removeCallbacks(mDiscoveryRunnable);
				manager.cancelConnect(channel, null);
			}
		}

		/**
		 * Call by Activity, connect to a group network
		 * 
		 * @param deviceAddress
		 */
        public void joinGroup(String deviceAddress, String password) throws RemoteException {
			// Checks the password against the entry at the same index in mAvailableList. With no
			// advertised hash, only the default PIN passes. Otherwise MD5 of the given password
			// must equal the advertised hex, so an owner created with "1234" admits a joiner who
			// types "1234". An address not found in the list skips the check and still tries to
			// connect.
			joinGroupStartTimeStamp = System.currentTimeMillis();
			Log.d(TAG, "join group");
			mGroupPassword = password == null ? DEFAULT_PASSWORD : password;
			if (!mIsGroupFormed) {
				for (int i = 0; i < deviceList.size(); i++) {
					if (deviceList.get(i).deviceAddress.equals(deviceAddress)) {
						mGroupName = deviceList.get(i).deviceName;
						if (mAvailableList.get(i)[2] == null) {
							if (!mGroupPassword.equals(DEFAULT_PASSWORD)) {
								if (mListener != null) {
									mListener.onError(ERROR_PASSWORD_INCORRECT);
								}
								AsusTracker.sendJoinTime(getApplicationContext(), 
									System.currentTimeMillis() - 
									joinGroupStartTimeStamp, false);
								return;
							}
						} else if (!convertToMD5(mGroupPassword).equals(
								mAvailableList.get(i)[2])) {
								if (DBG) {
	                                Log.e(TAG, convertToMD5(mGroupPassword) + " - " + mAvailableList.get(i)[2]);
								}
							if (mListener != null) {
	                            mListener.onError(ERROR_PASSWORD_INCORRECT);
	                        }
							AsusTracker.sendJoinTime(getApplicationContext(), 
								System.currentTimeMillis() - 
								joinGroupStartTimeStamp, false);
							return;
						}
						break;
					}
				}
				// Starting peer discovery leads to PEERS_CHANGED broadcasts, where the receiver
				// finds the target and connects.
				mConnectAddress = deviceAddress;
				mIsConnecting = true;
				manager.discoverPeers(channel, null);
			} else {
				if (mListener != null) {
                    mListener.onError(ERROR_ALREADY_IN_GROUP);
                }
				AsusTracker.sendJoinTime(getApplicationContext(), 
                        System.currentTimeMillis() - 
                        joinGroupStartTimeStamp, false);
			}
		}

		/**
		 * Query if current device is in a group or not, return group name
		 */
        public String isJoinGroup() throws RemoteException {
			// Same three results as the AIDL isJoinGroup: the group name, "" while joining, or
			// null.
			return (!mIsGroupFormed ? (mConnectAddress != null ? 
                    "" : null) : mGroupName);
		}

		/**
		 * Start device discovery
		 */
		public void discoveryGroup() throws RemoteException {
			if (mIsGroupFormed) {
				if (mListener != null) {
					mListener.onError(ERROR_ALREADY_IN_GROUP);
				}
			} else {
				// Fresh list objects are made instead of clearing the old ones, so a list already
				// handed to the listener keeps its old content.
				addressList = new ArrayList<String>();
				deviceList = new ArrayList<WifiP2pDevice>();
				mAvailableList = new ArrayList<String[]>();
				if (!mIsServiceRequestAdd) {
					mIsServiceRequestAdd = true;
					startDiscoverService();
				}
				discoverService();
			}
		}

		/**
		 * Create a group
		 * 
		 * @param groupname
		 */
        public void createGroup(String groupname, String password) throws RemoteException {
			// Before KitKat the group is created at once; on later releases checkWifiChannel first
			// checks the station link's band. The start time is recorded after the call, for the
			// asynchronous result callbacks.
			if (mIsGroupFormed) {
				if (mListener != null) {
					mListener.onError(ERROR_ALREADY_IN_GROUP);
				}
            } else {
				mGroupPassword = password == null ? DEFAULT_PASSWORD : password;
                mGroupName = groupname;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					NetworkGroupingService.this.createGroup();
				} else {
					checkWifiChannel();
				}
				createGroupStartTimeStamp = System.currentTimeMillis();
			}
		}
	}

	/**
	 * <br>
	 * The <code>ServiceHandler</code> is messager handler for
	 * <code>NetworkGroupingService</code> to receive message from group member
	 * or group owner.
	 */
	public class ServiceHandler extends Handler {

		public final static int MEMBERLIST_UPDATE = 0;
		public final static int FILE_RECEIVED = 1;
		public final static int INSUFFICIENT_STORAGE = 2;
		public final static int CLIENT_STOP = 12;

		/**
		 * ServiceHandler is created in onCreate on the main thread, so these messages from the
		 * group handlers run alongside the receiver without concurrent access.
		 */
		@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case FILE_RECEIVED:
                    // A received file counts as activity and re-arms the idle timeout; the full
                    // path is "path" followed by "name" with no separator added.
                    setPartyModeTimer();
                    AsusTracker.sendEvents(getApplicationContext(), TAG, AsusTracker.TrackerEvents.Action_Receive_File, null, null);
                    Intent intent = new Intent(PARTY_MODE_FILE_RECEIVED);
                    String fileName = msg.getData().getString("name");
                    String filePath = msg.getData().getString("path");
                    mReceivedFileIndex = msg.getData().getString("fileindex");
                    if (mIsMediaScannerConnected) {
                        mMediaScannerConnection.scanFile(filePath + fileName, null);
                    }
                    intent.putExtra(PARTY_MODE_FILE_NAME, fileName);
                    intent.putExtra(PARTY_MODE_FILE_PATH, filePath + fileName);
                    mUnreadPhotoCount++;
                    intent.putExtra(PARTY_MODE_UNREAD_COUNT, mUnreadPhotoCount);
                    sendBroadcast(intent);
                    notifyPartyLinkOn(mUnreadPhotoCount);
                    break;

                case MEMBERLIST_UPDATE:
                    // The three lists are read by the same index; an entry with a null name or IP
                    // is skipped, and its address becomes "" when no address list was sent.
                    ArrayList<String> tempName = msg.getData().getStringArrayList("member name list");
                    ArrayList<String> tempIp = msg.getData().getStringArrayList("member ip list");
                    ArrayList<String> tempAddress = msg.getData()
                            .getStringArrayList("member address list");
                    ArrayList<String> name = new ArrayList<String>();
                    ArrayList<String> ip = new ArrayList<String>();
                    mMemberList.clear();

                    for (int i = 0; i < tempName.size(); i++) {
                        if (tempName.get(i) != null && tempIp.get(i) != null) {
                            String[] str = new String[3];
                            str[0] = tempName.get(i);
                            str[1] = tempIp.get(i);
                            str[2] = tempAddress == null ? "" : tempAddress.get(i);
                            mMemberList.add(str);
                            name.add(tempName.get(i));
                            ip.add(tempIp.get(i));
                            if (DBG) {
                                Log.d(TAG, i + ": " + tempIp.get(i));
                            }
                        }
                    }

                    // When a removal is pending and only one member remains, the group is removed
                    // and listeners are not told about the shrunken list.
                    if (mMemberList.size() == 1 && mShouldRemoveGroup) {
                        removeGroup();
                        break;
                    }

                    if (mListener != null) {
                        mListener.onMemberListChanged(mMemberList);
                    }

                    Intent intent2 = new Intent(PARTY_MODE_GROUP_MEMBER_CHANGED);
                    intent2.putStringArrayListExtra(PARTY_MODE_MEMBER_NAME, name);
                    intent2.putStringArrayListExtra(PARTY_MODE_MEMBER_IP, ip);
                    sendBroadcast(intent2);
                    break;

                case INSUFFICIENT_STORAGE:
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            CharSequence text = getResources().getString(
                                    R.string.insufficient_storage);
                            Toast toast = Toast.makeText(getApplicationContext(), text,
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                    break;
                // Acted on only as a client: MSG_LEAVE goes through the full leave path, and any
                // other reason only removes the P2P group.
                case CLIENT_STOP:
                    if (mGCHandler != null) {
                        if (msg.arg1 == DataPackage.MSG_LEAVE) {
                            getRemoveGroupRequest();
                        }
                        else {
                            removeGroup();
                        }
                    }
                    break;
                default:
                    break;
            }
		}
	}

	/**
	 * Convert string to its MD5 hex digest
	 */
	private String convertToMD5(String strSource) {
		// Each char keeps only its low 8 bits before hashing, and each digest byte becomes two
		// lowercase hex digits, padded with "0" below 16 (byte 0x0a gives "0a"), giving 32
		// characters in all. Owner and joiner both hash with this method, so equal passwords give
		// equal strings.
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
		}
		char[] charArray = strSource.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] MD5Bytes = md5.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < MD5Bytes.length; i++) {
			int val = MD5Bytes[i] & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}

		return hexValue.toString();
	}
	
	/**
	 * Created in onCreate, where it registers a content observer; onDestroy unregisters that
	 * observer.
	 */
	private AsusTracker mAsusTracker;
}
