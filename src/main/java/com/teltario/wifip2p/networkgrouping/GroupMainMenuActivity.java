/*
 * Hosts a two-screen flow for forming a peer-to-peer group: a menu fragment to create a group
 * (with or without a password) or move on to joining, and a list fragment showing groups found by
 * discovery. The activity binds to NetworkGroupingService through its LocalBinder and registers a
 * GroupingStatusListener, whose callbacks refill the shared group list, dismiss the progress
 * dialogs, show error toasts, or, once a group is joined, start the service, launch the external
 * camera activity and finish. Wi-Fi is switched on if it was off, and may be disconnected on a
 * frequency conflict; two flags record these changes so onDestroy can undo them, and they are
 * carried through configuration changes. The password and rename dialogs are saved in
 * MenuFragment.onSaveInstanceState and rebuilt with their typed text in its onCreate and
 * onCreateView.
 */
package com.teltario.wifip2p.networkgrouping;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.wifip2p.networkgrouping.AsusTracker.TrackerEvents;
import com.teltario.wifip2p.networkgrouping.AsusTracker.TrackerScreen;

import java.util.ArrayList;
import java.util.List;

public class GroupMainMenuActivity extends Activity {
	/**
	 * True only on builds whose type is "userdebug"; it gates the frequency log line in
	 * checkIfFreqConflict.
	 */
	private final static boolean DBG = "userdebug".equals(Build.TYPE);
	public final static String TAG = "GroupingActivity_Menu"; // Tag use for
																// debug
	private static final int COLOR_STATUS_ACTION_BAR = 0xff5757a0; // color of
																	// statuas
																	// bar when
																	// show tint
	private static final String KEY_IF_NO_WARNING = "no warning dialog"; // key
																			// string
																			// to
																			// store
																			// preferences
	// key string to store whether a password dialog is showing
	private static final String SAVE_PASSWORD_DIALOG_EDIT_MODE = "password_mode";
	// key string to store the typed password
	private static final String SAVE_PASSWORD_STATE = "password_state";
	private static final String SAVE_PASSWORD_DIALOG_TYPE_SET = "password_set"; // key
																					// string
																					// to
																					// store
																					// password
																					// dialog
																					// type(SET
																					// or
																					// ENTER)
	private static final String SAVE_ADDRESS_STATE = "address_state"; // key
																		// string
																		// to
																		// store
																		// mac
																		// address
	private static final String SAVE_RENAME_STATE = "rename_state";// key string
																	// to store
																	// changed
																	// rename
	// key string to store whether the rename dialog is showing
	private static final String SAVE_RENAME_DIALOG_EDIT_MODE = "rename_mode";
	/**
	 * Written only when the show-password box is checked, so an absent key reads back as false and
	 * the restored dialog keeps its default input type.
	 */
	private static final String SAVE_PASSWORD_DIALOG_SHOW_PASSWORD = "show_password";
	/**
	 * Used both as a bundle key in onSaveInstanceState and as a preference key in onGroupJoined.
	 */
	private static final String SAVE_WIFI_DISCONNECT = "disconnect_wifi";
	private static final String SAVE_WIFI_ENABLE = "enable_wifi";
	/**
	 * Static so the static MenuFragment can read and write it; onCreate loads it from preferences,
	 * the warning checkbox changes it at once, but it is only written back when the warning's OK
	 * button is pressed.
	 */
	protected static boolean mbNOWarningDialog = false; // choice of warning
														// dialog(show or not)
	protected static boolean mDestroyByConfigurationChange = false; // flag of
																	// app
																	// destroy
																	// due to
																	// orientation
																	// change
	protected GroupingStatusListener mListener; // wifi service status listener
	public static final String PARTY_RIM = "com.teltario.wifip2p.networkgrouping"; // SharedPreferences
																				// KEY
	public static final String PARTY_MODE_DEVICE_NAME = "party.mode.device.name"; // SharedPreferences
																					// key
	private static final String ACTION_CAMERAPARTY = "com.teltario.camera.action.CAMERAPARTY";
	/**
	 * Static because the static GroupListFragment assigns it; onDestroyView sets it to null and
	 * onGroupListChanged looks the view up again when it finds it null.
	 */
	private static ListView mlistview; // group list UI component
	/**
	 * Only on "user" builds does getProfileDisplayname query the owner profile; on other builds it
	 * returns "".
	 */
	public static final boolean isUser = "user".equals(Build.TYPE);
	private GroupDeviceListAdapter mListAdapter; // group list Adapter
	/**
	 * Each entry is a String[]: element 1 is the address passed to joinGroup, a non-null element 2
	 * means a password is needed, element 3 is a frequency parsed as an int, and element 0 is put
	 * into the conflict message. The adapter holds this same list object, so onGroupListChanged
	 * refills it in place instead of replacing it.
	 */
	private List<String[]> mGroupList; // group information list
	private List<String> mMemberList; // group member list
	/**
	 * Holds the address of the group whose password dialog is open, so onSaveInstanceState can
	 * save it and the rebuilt dialog joins the same group.
	 */
	private String mDlgAddress = null; // temp store mac address when dialog
										// reinflate
	private AsusTracker mAsusTracker;
	private boolean mIsRenameDialogEditing;

	/**
	 * The device name sent to the service and shown on the menu; onCreate and onResume resolve it
	 * from the saved preference, the profile name or the model, in that order.
	 */
	private String mProfileName = null;
	private String mGroupName = null;
	/**
	 * Set together with mIsJoinGroup and mGroupName by onGroupJoined and reset by onGroupRemoved.
	 */
	private boolean mIsGroupOwner = false;
	private boolean mIsJoinGroup = false;

	/**
	 * Created on the main thread in onCreate; the listener posts its UI work here because service
	 * callbacks may not arrive on that thread.
	 */
	private Handler mHandler = null; // handler to show group list if activity
										// is in foreground
	private Handler mTimeoutHandler = null; // handler for the join group timeout
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the click and menu
	 * handlers call it without checking.
	 */
	private NetworkGroupingService.LocalBinder mService = null; // wifi direct
																// service
																// handler
																// pointer

	private ProgressDialog mJoinGroupProgressDialog = null; // join group wait
															// dialog
	private ProgressDialog mCreateGroupProgressDialog = null; // create group
																// wait dialog
	private AlertDialog mWarningDialog = null; // check box dialog
	private AlertDialog mPassWordSetDialog = null; // set password dialog
	private AlertDialog mPasswordEnterDialog = null; // join group need
														// password dialog
	private AlertDialog mRenameDialogAlertdialog = null; // alert dialog for
															// party mode device
															// rename

	WifiManager mWifiManager = null; // wifi service pointer
	/**
	 * True only when this activity switched Wi-Fi on; onDestroy switches it off again unless the
	 * flag was cleared first.
	 */
	private boolean mIsEnableWifi = false;
	/**
	 * Set when the user accepts the frequency-conflict dialog and Wi-Fi is disconnected; onDestroy
	 * then rescans and reconnects, but only when mIsEnableWifi is false.
	 */
	private boolean mIsDisconnectWifi = false;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.w(TAG, "onServiceConnected()");
			// On connect any existing group is removed, then the listener is registered before the
			// name is set so later callbacks reach this activity. Discovery is started here only
			// when the list fragment is already showing, which covers a GroupListFragment.onStart
			// that ran before the bind completed. A RemoteException skips the remaining calls
			// silently.
			mService = (NetworkGroupingService.LocalBinder) service;
			try {
				mService.removeGroup();
				mService.setOnStatusUpdateListener(mListener);// listener
																// initialize
				mService.setDeviceName(mProfileName);
				if (getFragmentManager().findFragmentById(R.id.main_frame) instanceof GroupListFragment) {

					mService.discoveryGroup();
				}

			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	/**
	 * Posted 30 seconds after a join request; onGroupJoined, the wait dialog's cancel listener and
	 * onDestroy remove it, so it only runs when none of those happened first. It dismisses the
	 * wait dialog, records a timeout event, shows a toast and asks the service to stop connecting.
	 */
	private Runnable mjoinTimeoutRunnable = new Runnable() {
		public void run() {
			Log.d(TAG, "joingroup timeout");
			mJoinGroupProgressDialog.dismiss();

			mAsusTracker.sendEvents(getApplicationContext(), TrackerEvents.Category_Grouplist,
					TrackerEvents.Action_timeout, TrackerEvents.Label_join_group_timeout, null );
			CharSequence text = getResources().getString(
					R.string.noti_timeout);
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(getApplicationContext(), text,
					duration);
			toast.show();
			try {
				mService.stopConnect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}// run
	};// timeoutRunnable

	/**
	 * The Wi-Fi flags are reset first; onRestoreInstanceState, which runs after onCreate, puts
	 * back any values saved before a configuration change.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsEnableWifi = false;
		mIsDisconnectWifi = false;

		SharedPreferences settings = getSharedPreferences(PARTY_RIM,
				Context.MODE_PRIVATE);
		mbNOWarningDialog = settings.getBoolean(KEY_IF_NO_WARNING, false);

		// For example, with no owner profile name and no saved preference, the name becomes
		// Build.MODEL; a name saved by the rename dialog under PARTY_MODE_DEVICE_NAME overrides
		// both.
		String profilename = this.getProfileDisplayname();
		if (profilename == null)
			profilename = "";
		if (profilename.compareTo("") == 0) {
			profilename = Build.MODEL;
		}
		mProfileName = settings.getString(PARTY_MODE_DEVICE_NAME, // finish
																	// initialize,
																	// check the
																	// mProfileName
																	// value
				profilename);
		
		mAsusTracker = new AsusTracker(this);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean isWifiOn = mWifiManager.isWifiEnabled();

		// Wi-Fi is turned on only when it was off, and the flag is set so that leaving the
		// activity restores the off state.
		if (isWifiOn == false) {
			mIsEnableWifi = true;
			mWifiManager.setWifiEnabled(true); // turn on wifi
		}

		// The explicit package makes the intent resolve inside this app, and BIND_AUTO_CREATE
		// starts the service if needed. mConnection's callback is delivered later on the main
		// thread, so mService is still null for the rest of onCreate, while mListener is already
		// assigned by the time it runs.
		bindService(new Intent("com.teltario.wifip2p.creategroup").setPackage(getPackageName()), mConnection,
				Context.BIND_AUTO_CREATE);
		mGroupList = new ArrayList<String[]>();// for group list rendering
		mListener = new GroupingStatusListener();// for listen service status
													// change
		mHandler = new Handler();
		mTimeoutHandler = new Handler();

		setContentView(R.layout.main_activity);
		// On a fresh start the menu fragment is added; on recreation the fragment manager restores
		// whichever fragment was showing, so adding again would stack a second one.
		if (savedInstanceState == null) {
			Fragment newFragment = MenuFragment.newInstance();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.main_frame, newFragment).commit();
		}// first time enter

		// Both progress dialogs must exist before any button or callback tries to show or dismiss
		// them.
		fnCreateProgressDialog();
		// set color of status bar
		int statusH = getStatusBarHeight();
		int actionbarH = getActionBarHeight();
		int height = statusH;

		if (getFragmentManager().findFragmentById(R.id.main_frame) instanceof GroupListFragment) {
			height += actionbarH;

		}
		TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
		Log.w(TAG, "status bar transparent!");
		textViewColorful.setHeight(height);
		textViewColorful.setBackgroundColor(COLOR_STATUS_ACTION_BAR);
		getActionBar().setIcon(android.R.color.transparent);

		Log.w(TAG, "oncreate");
	}// oncreate

	/**
	 * Queries the data rows of the owner profile and returns the first row's display name. It
	 * returns "" on non-user builds, when the query yields a null cursor, and when there are no
	 * rows, so callers must handle an empty result.
	 */
	private String getProfileDisplayname() {
		String profileDisplayName = "";
		// the profile name is only read on user builds
		if (isUser) {
			String[] PROJECTION = new String[] { ContactsContract.Profile.DISPLAY_NAME };
			Uri profileUri = ContactsContract.Profile.CONTENT_URI;
			Uri dataUri = Uri.withAppendedPath(profileUri,
					ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
			ContentResolver cr = getContentResolver();
			Cursor c;
			c = cr.query(dataUri, PROJECTION, null, null, null);

			/*
			 * if cursor is null, Profile has not been set yet
			 */
			if (c == null)
				return profileDisplayName;

			try {
				// Only the first row is read; later rows are ignored.
				if (c.moveToFirst()) {
					profileDisplayName = c.getString(c
							.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
				}
			} finally {
				// The cursor is closed in finally so it is released even if reading the column
				// throws.
				c.close();
			}
		}
		return profileDisplayName;
	}

	/**
	 * Each dialog is created only when its field is null, so repeated calls reuse the existing
	 * ones. The create dialog cannot be cancelled at all; the join dialog is only protected from
	 * outside touches, so the back key cancels it and runs the listener below.
	 */
	private void fnCreateProgressDialog() {
		/** Dialogs for group creation and joining */
		Log.d(TAG, "fnCreateWaitingDialog");
		if (mCreateGroupProgressDialog == null) {
			mCreateGroupProgressDialog = new ProgressDialog(this);
			String message = getResources().getString(R.string.loading);
			mCreateGroupProgressDialog.setMessage(message);
			mCreateGroupProgressDialog.setCanceledOnTouchOutside(false);
			mCreateGroupProgressDialog.setCancelable(false);

		}
		if (mJoinGroupProgressDialog == null) {
			mJoinGroupProgressDialog = new ProgressDialog(this);
			String message = getResources().getString(R.string.loading);
			mJoinGroupProgressDialog.setMessage(message);
			mJoinGroupProgressDialog.setCanceledOnTouchOutside(false);
			mJoinGroupProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							// Cancelling the join wait hides the dialog, removes the pending
							// timeout so it cannot fire later, and tells the service to abandon
							// the connection attempt; mService is assumed bound here.
							if (mJoinGroupProgressDialog != null) {
								Log.w(TAG,
										"press back key during showing waiting icon");
								mJoinGroupProgressDialog.hide();
								mTimeoutHandler
										.removeCallbacks(mjoinTimeoutRunnable);

								try {
									mService.stopConnect();
								} catch (RemoteException e) {
									e.printStackTrace();
								}

							}
						}
					});
		}
	}

	/**
	 * Static nested so the framework can recreate it; it reaches activity state through
	 * parentActivity. The static f makes newInstance return the same object until onDestroy clears
	 * it.
	 */
	public static class MenuFragment extends Fragment {
		static MenuFragment f = null;
		CheckBox checkbox;
		Button createButton, joinButton;
		ImageView mEditBtn;
		TextView name;
		CheckBox passwordCheckbox;
		/**
		 * Assigned in onCreate and read by onCreateView, onResume and onSaveInstanceState, all of
		 * which the fragment lifecycle calls after onCreate.
		 */
		GroupMainMenuActivity parentActivity = null;
		/**
		 * Kept as a field so onSaveInstanceState can read the text of the rename dialog that is
		 * currently open.
		 */
		EditText mRenameEditText;

		static MenuFragment newInstance() {
			if (f == null) {
				f = new MenuFragment();
			}
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.w(TAG, "menuOncreate");
			parentActivity = (GroupMainMenuActivity) getActivity();
			ActionBar actionBar = parentActivity.getActionBar();
			actionBar.hide();

			// The warning appears only when the user has not opted out. The dialog cannot be
			// cancelled and has only an OK button, so the choice made in the checkbox is always
			// committed to preferences when it closes.
			if (!mbNOWarningDialog) {
				View v = View.inflate(getActivity(), R.layout.party_rim_warning,
						null);
				AlertDialog.Builder wifiWarningDialogBuilder = new AlertDialog.Builder(
						parentActivity);
				checkbox = (CheckBox) v.findViewById(R.id.notshowbx);

				checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mbNOWarningDialog = isChecked;
					}
				});

				wifiWarningDialogBuilder
						.setTitle(R.string.app_name)
						.setView(v)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										SharedPreferences settings = parentActivity
												.getSharedPreferences(
														PARTY_RIM,
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = settings
												.edit();
										editor.putBoolean(KEY_IF_NO_WARNING,
												mbNOWarningDialog);
										editor.commit();
									}
								});
				parentActivity.mWarningDialog = wifiWarningDialogBuilder
						.create();
				// "OrientationChange" is saved only when the warning was already closed, so a
				// recreated fragment skips it; if the warning was still open at save time the key
				// is missing and the dialog is shown again.
				if (savedInstanceState != null) {
					if (savedInstanceState.getBoolean("OrientationChange") != true) {
						parentActivity.mWarningDialog.show();

					}
				} else {
					parentActivity.mWarningDialog.show();
				}

				Log.w(TAG, "mWarningDialog is created");
			}// if
			/* show setpw dialog, deal with orientation changed */
			if (savedInstanceState != null
					&& savedInstanceState
							.getBoolean(SAVE_PASSWORD_DIALOG_EDIT_MODE)) // password_mode
			{
				// The dialog is shown before its views are looked up, since findViewById and
				// getButton on an AlertDialog need its content installed by show. setpwController
				// runs before the show-password box is checked so that its listener switches the
				// input type when setChecked fires.
				String passwordSaved = savedInstanceState
						.getString(SAVE_PASSWORD_STATE);
				if (savedInstanceState.getBoolean(SAVE_PASSWORD_DIALOG_TYPE_SET)) // password_set
				{
					parentActivity.mPassWordSetDialog = parentActivity
							.getPasswordDialog(null, true);
					parentActivity.mPassWordSetDialog.show();
					EditText passwordView = (EditText) parentActivity.mPassWordSetDialog
							.findViewById(R.id.password_edit);
					passwordView.setText(passwordSaved);
					setpwController(parentActivity.mPassWordSetDialog);/*
																	 * set
																	 * interface
																	 * for
																	 * dialog
																	 */
					if (savedInstanceState
							.getBoolean(SAVE_PASSWORD_DIALOG_SHOW_PASSWORD)) // show_password
					{
						CheckBox show_pw_checkBox = ((CheckBox) parentActivity.mPassWordSetDialog
								.findViewById(R.id.show_pw_checkBox));
						show_pw_checkBox.setChecked(true);
					}

				} else // ENTER_PASSWORD_DIALOG
				{
					String addressSaved = savedInstanceState
							.getString(SAVE_ADDRESS_STATE);
					// Restoring mDlgAddress lets a further configuration change save the same
					// address again.
					parentActivity.mDlgAddress = addressSaved;
					parentActivity.mPasswordEnterDialog = parentActivity
							.getPasswordDialog(addressSaved, false);
					parentActivity.mPasswordEnterDialog.show();
					EditText passwordView = (EditText) parentActivity.mPasswordEnterDialog
							.findViewById(R.id.password_edit);
					passwordView.setText(passwordSaved);
					setpwController(parentActivity.mPasswordEnterDialog);
					if (savedInstanceState
							.getBoolean(SAVE_PASSWORD_DIALOG_SHOW_PASSWORD)) {
						CheckBox show_pw_checkBox = ((CheckBox) parentActivity.mPasswordEnterDialog
								.findViewById(R.id.show_pw_checkBox));
						show_pw_checkBox.setChecked(true);
					}

				}
			}// deal with showing dialog
		}// oncreate

		@Override
		public void onSaveInstanceState(Bundle outState) {
			Log.w(TAG, "onsaveInstanceState in menu fragment");
			if (parentActivity.mWarningDialog != null
					&& !parentActivity.mWarningDialog.isShowing()) // warning
																	// dialog
																	// already
																	// closed
			{
				outState.putBoolean("OrientationChange", true);
			}
			if (parentActivity.mPassWordSetDialog != null
					&& parentActivity.mPassWordSetDialog.isShowing())/*
																	 * ie.when
																	 * pw dialog
																	 * is
																	 * showing
																	 */
			{
				Log.d(TAG, "Create group: pw dialog is showing, save!");

				outState.putBoolean(SAVE_PASSWORD_DIALOG_EDIT_MODE, true);
				outState.putBoolean(SAVE_PASSWORD_DIALOG_TYPE_SET, true);
				String pwToSave = ((EditText) parentActivity.mPassWordSetDialog
						.findViewById(R.id.password_edit)).getText().toString();

				outState.putString(SAVE_PASSWORD_STATE, pwToSave);

				CheckBox show_pw_checkBox = ((CheckBox) parentActivity.mPassWordSetDialog
						.findViewById(R.id.show_pw_checkBox));
				// The show-password flag is only written when the box is checked; otherwise the
				// key is left absent.
				if (show_pw_checkBox.isChecked()) {
					outState.putBoolean(SAVE_PASSWORD_DIALOG_SHOW_PASSWORD,
							true);
				}

			}
			if (parentActivity.mPasswordEnterDialog != null
					&& parentActivity.mPasswordEnterDialog.isShowing()) // join
																		// group
																		// pw
																		// dialog
																		// is
																		// showing
			{
				Log.d(TAG, "Join group: pw dialog is showing, save!");

				outState.putBoolean(SAVE_PASSWORD_DIALOG_EDIT_MODE, true);
				outState.putBoolean(SAVE_PASSWORD_DIALOG_TYPE_SET, false);
				String pwToSave = ((EditText) parentActivity.mPasswordEnterDialog
						.findViewById(R.id.password_edit)).getText().toString();

				outState.putString(SAVE_PASSWORD_STATE, pwToSave);
				outState.putString(SAVE_ADDRESS_STATE,
						parentActivity.mDlgAddress);

				CheckBox show_pw_checkBox = ((CheckBox) parentActivity.mPasswordEnterDialog
						.findViewById(R.id.show_pw_checkBox));
				if (show_pw_checkBox.isChecked()) {
					outState.putBoolean(SAVE_PASSWORD_DIALOG_SHOW_PASSWORD,
							true);
				}
			}// if
			if (parentActivity.mRenameDialogAlertdialog != null
					&& parentActivity.mRenameDialogAlertdialog.isShowing()) {
				outState.putBoolean(SAVE_RENAME_DIALOG_EDIT_MODE, true);
				// Reads from mRenameEditText, which always refers to the edit field of the rename
				// dialog most recently built.
				String nameToSave = mRenameEditText.getText().toString();

				outState.putString(SAVE_RENAME_STATE, nameToSave);
			}
			super.onSaveInstanceState(outState);
		}

		/**
		 * Builds the menu views, wires the create, join and rename actions, and rebuilds an open
		 * rename dialog after a configuration change.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.w(TAG, "menuOncreateView");
			View fragmentView = inflater.inflate(R.layout.activity_party_mode,
					container, false);

			createButton = (Button) fragmentView.findViewById(R.id.button1);
			joinButton = (Button) fragmentView.findViewById(R.id.button2);
			name = (TextView) fragmentView.findViewById(R.id.account_textview);
			passwordCheckbox = (CheckBox) fragmentView
					.findViewById(R.id.checkBox1);

			// get profile
			String profilename = parentActivity.mProfileName;
			name.setText(profilename);

			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With the password box checked, the group is created later from the
					// set-password dialog's OK; without it, createGroup is called at once with a
					// null password and the create wait dialog is shown, which a RemoteException
					// skips.
					if (passwordCheckbox.isChecked() == true) {
						parentActivity.mAsusTracker.sendEvents(
								parentActivity, TrackerEvents.Category_Menu, TrackerEvents.Action_Press_Button,
								TrackerEvents.Label_Create, TrackerEvents.value_withPassword);
						parentActivity.mPassWordSetDialog = parentActivity
								.getPasswordDialog(null, true);
						parentActivity.mPassWordSetDialog.show();
						parentActivity.mAsusTracker.sendView(parentActivity,
								TrackerScreen.Screen_SetPassword);
						setpwController(parentActivity.mPassWordSetDialog);
					} else {
						parentActivity.mAsusTracker.sendEvents(
								parentActivity, TrackerEvents.Category_Menu, TrackerEvents.Action_Press_Button,
								TrackerEvents.Label_Create, TrackerEvents.value_withoutPassword);
						try {
							parentActivity.mService.createGroup(
									parentActivity.mProfileName, null);
							if (parentActivity.mCreateGroupProgressDialog != null)
								parentActivity.mCreateGroupProgressDialog
										.show();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} // if
				}
			});
			// Replaces the menu with the list fragment on the back stack so Up or back returns to
			// the menu; the strip grows by the action bar height because the list screen shows the
			// action bar.
			joinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					parentActivity.mAsusTracker.sendEvents(parentActivity,
							TrackerEvents.Category_Menu, TrackerEvents.Action_Press_Button, TrackerEvents.Label_JoinGroup, null );
					// replace with group list fragment
					Fragment newFragment = GroupListFragment
							.newInstance();
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.replace(R.id.main_frame, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.addToBackStack(null);
					ft.commit();

					// change the position of textview
					TextView textViewColorful = (TextView) parentActivity
							.findViewById(R.id.textViewColorful);
					int statusH = parentActivity.getStatusBarHeight();
					int actionbarH = parentActivity.getActionBarHeight();
					textViewColorful.setHeight(statusH + actionbarH);

				}
			});

			mEditBtn = (ImageView) fragmentView.findViewById(R.id.edit_button);
			mEditBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// pop up the dialog for user to rename mProfileName
					mRenameEditText = new EditText(parentActivity);
					mRenameEditText.setSingleLine(); // avoit return to enlarge
														// the editext
					mRenameEditText.setMaxWidth(160); // avoid enlarging the
														// dialog
					int maxLength = 20; // the max input length constrain
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(maxLength);
					mRenameEditText.setFilters(FilterArray);
					AlertDialog.Builder mRenameDialogBuilder = new AlertDialog.Builder(
							parentActivity)
							.setView(mRenameEditText)
							.setTitle(R.string.rename_dialog)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											// OK stores the new name, pushes it to the service,
											// updates the label and persists it under
											// PARTY_MODE_DEVICE_NAME, where onCreate and onResume
											// read it back.
											parentActivity.mProfileName = mRenameEditText
													.getText().toString();
											try {
												parentActivity.mService
														.setDeviceName(parentActivity.mProfileName);
											} catch (RemoteException e) {
												e.printStackTrace();
											}

											name.setText(parentActivity.mProfileName);
											SharedPreferences settings = parentActivity
													.getSharedPreferences(
															PARTY_RIM,
															Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = settings
													.edit();
											editor.putString(
													PARTY_MODE_DEVICE_NAME,
													parentActivity.mProfileName);
											editor.commit();
										}// onclick

									});
					parentActivity.mRenameDialogAlertdialog = mRenameDialogBuilder
							.create();
					parentActivity.mRenameDialogAlertdialog.show();
					parentActivity.mAsusTracker.sendView(parentActivity,
							TrackerScreen.Screen_Rename);

					/* set original profile name and cursor position */
					mRenameEditText.setText(parentActivity.mProfileName);
					mRenameEditText.setSelection(parentActivity.mProfileName
							.length());
					final Button confirm = parentActivity.mRenameDialogAlertdialog
							.getButton(Dialog.BUTTON_POSITIVE);
					mRenameEditText
							.addTextChangedListener(new TextWatcher() {

								@Override
								public void afterTextChanged(Editable s) {
									// An empty field disables OK and any non-empty text enables
									// it; for example clearing "Phone" to "" disables it, and
									// typing "P" enables it again.
									if (s == null || s.length() <= 0) {
										confirm.setEnabled(false);
										mRenameEditText
												.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
									} else {
										confirm.setEnabled(true);
									}
								}

								@Override
								public void beforeTextChanged(
										CharSequence s, int start,
										int count, int after) {
								}

								@Override
								public void onTextChanged(
										CharSequence s, int start,
										int before, int count) {
								}
							});
					mRenameEditText
							.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(
										View v,
										boolean hasFocus) {
									// When the field gains focus the keyboard is forced visible
									// for the dialog window.
									if (hasFocus)
										parentActivity.mRenameDialogAlertdialog
												.getWindow()
												.setSoftInputMode(
														WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								}
							});
				}// onclick
			});

			/* rename editing, deal with orientation changed */
			if (savedInstanceState != null
					&& savedInstanceState
							.getBoolean(SAVE_RENAME_DIALOG_EDIT_MODE)) {
				// Rebuilds the rename dialog after a configuration change with the saved text and
				// the cursor at its end, using getRenameDialog with the new name label so OK
				// updates the current screen.
				String renameSaved = savedInstanceState
						.getString(SAVE_RENAME_STATE);
				mRenameEditText = new EditText(parentActivity);
				parentActivity.mRenameDialogAlertdialog = parentActivity
						.getRenameDialog(name, mRenameEditText);

				parentActivity.mRenameDialogAlertdialog.show();

				mRenameEditText.setText(renameSaved);
				mRenameEditText.setSelection(renameSaved.length());

				final Button confirm = parentActivity.mRenameDialogAlertdialog
						.getButton(Dialog.BUTTON_POSITIVE);
				mRenameEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						if (s == null || s.length() <= 0) {
							confirm.setEnabled(false);
							mRenameEditText
									.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
						} else {
							confirm.setEnabled(true);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				});
				mRenameEditText
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v,
									boolean hasFocus) {
								if (hasFocus)
									parentActivity.mRenameDialogAlertdialog
											.getWindow()
											.setSoftInputMode(
													WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						});
			}
			return fragmentView;
		}// oncreateview

		@Override
		public void onResume() {
			// Hides the action bar and shrinks the strip back to the status bar height, undoing
			// what the list screen set; the name label is refreshed from mProfileName, which the
			// activity's onResume reloads.
			parentActivity.mAsusTracker.sendView(parentActivity,
					TrackerScreen.Screen_Menu);
			ActionBar actionBar = parentActivity.getActionBar();
			actionBar.hide();

			TextView textViewColorful = (TextView) parentActivity
					.findViewById(R.id.textViewColorful);
			int statusH = parentActivity.getStatusBarHeight();
			textViewColorful.setHeight(statusH);
			// get profile
			String profilename = parentActivity.mProfileName;
			name.setText(profilename);
			super.onResume();
		}// onresume

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			checkbox = null;
			createButton = null;
			joinButton = null;
			name = null;
			passwordCheckbox = null;
			mEditBtn = null;
		}// ondestroyview

		@Override
		public void onDestroy() {
			// Clearing f makes the next newInstance create a fresh fragment instead of returning a
			// destroyed one.
			f = null;
			super.onDestroy();
		}

	}

	/**
	 * Builds the same rename dialog as the inline click handler, for the restore path; the caller
	 * supplies the label to update and the edit field to read, and must call show before using
	 * getButton.
	 */
	private AlertDialog getRenameDialog(final TextView name,
			final EditText renameEditText) {
		renameEditText.setSingleLine(); // avoit return to enlarge the editext
		renameEditText.setMaxWidth(160); // avoid enlarging the dialog
		int maxLength = 20; // the max input length constrain
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		renameEditText.setFilters(FilterArray);

		AlertDialog.Builder mRenameDialogBuilder = new AlertDialog.Builder(this)
				.setView(renameEditText)
				.setTitle(R.string.rename_dialog)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								mProfileName = renameEditText.getText()
										.toString();
								try {
									mService.setDeviceName(mProfileName);
								} catch (RemoteException e) {
									e.printStackTrace();
								}

								name.setText(mProfileName);
								SharedPreferences settings = getSharedPreferences(
										PARTY_RIM, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putString(PARTY_MODE_DEVICE_NAME,
										mProfileName);
								editor.commit();
							}// onclick

						});
		return mRenameDialogBuilder.create();
	}

	/**
	 * Position indexes mGroupList. A password-protected group opens the enter-password dialog,
	 * whose OK performs the join; an open group is joined directly, the wait dialog is shown and
	 * the 30000 ms timeout is armed.
	 */
	private void joinGroup(int position) {
		String address = mGroupList.get(position)[1];
		if (mGroupList.get(position)[2] != null) {// need password
			mDlgAddress = address;
			mPasswordEnterDialog = getPasswordDialog(address, false); // show
																		// password
																		// dialog
			mPasswordEnterDialog.show();
			setpwController(mPasswordEnterDialog);
		} else {
			try {
				mService.joinGroup(address, null);
				if (mJoinGroupProgressDialog != null)
					mJoinGroupProgressDialog.show();
				mTimeoutHandler.postDelayed(mjoinTimeoutRunnable, 30000);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}// if
	}

	/**
	 * isCreateGroup selects both the layout and the action of OK: createGroup with mProfileName,
	 * or joinGroup with the given address. Both layouts must contain password_edit and
	 * show_pw_checkBox, because setpwController and the restore code look them up.
	 */
	private AlertDialog getPasswordDialog(final String address,
			final boolean isCreateGroup) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		// set password when creating, enter password when joining
		if (isCreateGroup) {
			builder.setView(inflater.inflate(R.layout.dialog_setpw, null));
		} else {
			builder.setView(inflater.inflate(R.layout.dialog_enterpw, null));
		}
		builder.setTitle(R.string.set_password);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				EditText edit = (EditText) ((AlertDialog) dialog)
						.findViewById(R.id.password_edit);
				String pw = edit.getText().toString();
				try {
					if (isCreateGroup) {
						mService.createGroup(mProfileName, pw);
					} else {
						mService.joinGroup(address, pw);
					}
					// The join wait dialog and the 30-second timeout are used after both create
					// and join requests sent from this dialog.
					if (mJoinGroupProgressDialog != null) {
						mJoinGroupProgressDialog.show();
						mTimeoutHandler.postDelayed(mjoinTimeoutRunnable,
								30000);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		builder.setPositiveButton(android.R.string.ok, positiveListener);
		// The cancel listener does nothing beyond the default dismissal.
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Returns true when the current Wi-Fi connection's access point is on a different frequency
	 * from the group, or cannot be found in the scan results. With Wi-Fi neither connected nor
	 * connecting, or with a null SSID, it returns false. For example an access point at 2437 and a
	 * group at 5180 give true; both at 2437 give false. freq must be a decimal integer string or
	 * parseInt throws.
	 */
	private boolean checkIfFreqConflict(String freq) {
		int goFreq = Integer.parseInt(freq); // the specified frequency

		/* if wifi is connected and the specified frequency is different, show dialog */
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo.isConnectedOrConnecting()) {
			WifiInfo currectWifi = mWifiManager.getConnectionInfo();

			if (currectWifi.getSSID() != null) {
				String wifiSsid = currectWifi.getSSID();
				// The connection info reports the SSID in quotes, for example "\"Home\"" becomes
				// Home, while scan results carry the bare name.
				if(wifiSsid.charAt(0) == '"' && wifiSsid.charAt(wifiSsid.length() - 1) == '"') {
					wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
				}
				mWifiManager.startScan(); // a refused scan leaves the last results in place
				List<ScanResult> scanResults = mWifiManager.getScanResults();
				for (int i = 0; i < scanResults.size(); i++) {
					ScanResult result = scanResults.get(i);
					// The first scan result with a matching SSID decides the outcome; later
					// entries with the same SSID are not examined.
					if (result.SSID.compareTo(wifiSsid) == 0) {
						
						if (DBG) Log.d(TAG, "Wifi freq:" + result.frequency + ", GO freq:" + goFreq);
						if (result.frequency != goFreq) {
							return true;
						}
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same singleton pattern as MenuFragment, except its onDestroy does not clear f, so
	 * newInstance keeps returning the same object.
	 */
	public static class GroupListFragment extends Fragment {
		static GroupListFragment f = null;
		View v;
		GroupMainMenuActivity parentActivity = null;
		private static String FTAG = "GroupListFragment";
		/**
		 * -1 means no row selected; item clicks set it, onGroupListChanged resets it to -1, and
		 * the join menu action reads it.
		 */
		int checkedPosition = -1;

		static GroupListFragment newInstance() {
			if (f == null)
				f = new GroupListFragment();

			return f;
		}//newinstance

		@Override
		public void onCreate(Bundle savedInstanceState) {
			Log.w(FTAG, "GroupListFragment Created");
			super.onCreate(savedInstanceState);
			parentActivity = (GroupMainMenuActivity) getActivity();
		}//oncreate

		/**
		 * The loading view stays until onGroupListChanged or the error ERROR_WIFI_P2P_DISABLE or
		 * ERROR_SERVICE_DISCOVERY_FAILED hides it.
		 * Discovery is started only if the service is already bound, otherwise onServiceConnected
		 * starts it.
		 */
		@Override
		public void onStart() {
			// v is the view inflated in onCreateView, which the lifecycle runs before onStart.
			View loadingView = v.findViewById(R.id.loadingView);
			loadingView.setVisibility(View.VISIBLE);
			parentActivity.mAsusTracker.sendView(parentActivity, TrackerScreen.Screen_Loading);
			ProgressBar pB = (ProgressBar) loadingView.findViewById(R.id.listViewProgressBar);
			pB.animate();
			
			Log.w(FTAG, "onstart, loadingview..." );
			NetworkGroupingService.LocalBinder service = parentActivity.mService;
			if (parentActivity != null) {
				if (service != null) {
					try {
						Log.w(FTAG, "GrouplistFragment discovering group");
						service.discoveryGroup();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Log.w(FTAG, "cannot get parent activity in grouplist fragment");
				}
			}
			ActionBar actionBar = parentActivity.getActionBar();
			actionBar.show();
			actionBar.setTitle(R.string.available_group);
			actionBar.setIcon( android.R.color.transparent);
			actionBar.setDisplayHomeAsUpEnabled(true);
			super.onStart();
		}//onstart

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The adapter wraps the activity's shared mGroupList and is stored on the activity so
			// the listener can notify it when the list is refilled.
			v = inflater.inflate(R.layout.grouplist, container, false);
			mlistview = (ListView) v.findViewById(R.id.listView1);
			parentActivity.mListAdapter  = new GroupDeviceListAdapter(
					getActivity(),
					R.id.listView1, R.layout.grouplist_item,
					parentActivity.mGroupList);
			/* Set the controller for the empty view if group is empty */
			mlistview.setEmptyView(v.findViewById(R.id.empty));
			
			mlistview.setAdapter(parentActivity.mListAdapter);
			// Single choice mode makes getCheckedItemPosition report the last tapped row.
			mlistview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			/*
			 * add click listener of listViewItems to check the
			 * checkbox view for selecting current group
			 */
			addListViewListener();/*
								 * add listener for listview when use
								 * orientation changed to rebuild view
								 */

			return v;
		}//oncreateview

		@Override
		public void onDestroyView() {
			mlistview = null;
			super.onDestroyView();
		}//ondestroyview

		@Override
		public void onResume() {
			parentActivity.mAsusTracker.sendView(parentActivity,
					TrackerScreen.Screen_GroupList);
			super.onResume();
		}//onresume

		/**
		 * Stores the list's checked position rather than the click position; called from
		 * onCreateView and again from onGroupListChanged after the adapter is reattached.
		 */
		private void addListViewListener() {
			mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					checkedPosition = mlistview.getCheckedItemPosition();
					
					Log.w(TAG, "check position is " + checkedPosition);
				}
			});
		}//addlistviewlistener
	}//grouplist fragment

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Shows the loading view when the list screen is present and restarts discovery;
		// onGroupListChanged or onError hides the view again.
		case R.id.action_scan:
			mAsusTracker.sendEvents(this,
					TrackerEvents.Category_Grouplist, TrackerEvents.Action_Press_Button, TrackerEvents.Label_Scan, null );
			try {
				View loadingView = findViewById(R.id.loadingView);
	 			if (loadingView != null) {
	 				loadingView.setVisibility(View.VISIBLE);
	 				mAsusTracker.sendView(this, TrackerScreen.Screen_Loading);
	 				ProgressBar pB = (ProgressBar) loadingView.findViewById(R.id.listViewProgressBar);
	 				pB.animate();
	 			}
				mService.discoveryGroup();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return true;
		case R.id.action_join:
			// Join is ignored while the menu is showing, since checkedPosition only exists on the
			// list fragment.
			if (!(getFragmentManager().findFragmentById(R.id.main_frame) instanceof MenuFragment)) {
				final int position = ((GroupListFragment) getFragmentManager()
						.findFragmentById(R.id.main_frame)).checkedPosition;
				// The position is recorded as the event value even when it is -1.
				mAsusTracker.sendEvents(this,
						TrackerEvents.Category_Grouplist, TrackerEvents.Action_Press_Button, TrackerEvents.Label_Join_In, (long)position);
				// Rejects -1 and any position at or beyond the current list size, such as index 3
				// of a two-entry list.
				if (position >= 0 && mGroupList.size() > position) {
					if (checkIfFreqConflict(mGroupList.get(position)[3])) {
						Log.w(TAG, "FreqConflict!!");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setMessage(getString(
								R.string.wifi_p2p_frequency_conflict_message,
								mGroupList.get(position)[0]));
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int arg1) {
										// Accepting the conflict disconnects Wi-Fi and sets the
										// flag so onDestroy rescans and reconnects; cancel leaves
										// everything as it was.
										mIsDisconnectWifi = true;
										mWifiManager.disconnect();
										joinGroup(position);
									}
								});
						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int arg1) {

									}
								});
						final AlertDialog dialog = builder.create();
						
						dialog.show();
						Log.d(TAG, "freq conflict, disconnect wifi");
					} else {
						joinGroup(position);
					}
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}//onoptionitemselected


	/**
	 * Must be called after the dialog is shown, since it looks up the dialog's views and positive
	 * button. OK is enabled only for four or more characters: "123" keeps it disabled, "1234"
	 * enables it. The initial check covers text restored before the call.
	 */
	private static void setpwController(AlertDialog dialog) {/*
															 * after
															 * show the
															 * dialog
															 */

		/*
		 * when user change the state of the checkbox(show|not show password)
		 * change password editview input and displayand editview property and
		 * keep the state of cursor
		 */
		final CheckBox showPwd = (CheckBox) dialog
				.findViewById(R.id.show_pw_checkBox);
		final EditText mPasswordView = (EditText) dialog
				.findViewById(R.id.password_edit);
		final Button send = dialog.getButton(Dialog.BUTTON_POSITIVE);

		if (mPasswordView.getText().toString() == null
				|| (mPasswordView.getText().toString().length() < 4)) {
			send.setEnabled(false);
		}
		// Re-applies the current cursor end so restored text keeps its caret.
		int pos = mPasswordView.getSelectionEnd();
		if (pos >= 0) {
			mPasswordView.setSelection(pos);
		}
		mPasswordView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				/*
				 * if OK button wasn't enabled, change imeoption
				 */
				if (s == null || s.length() < 4) {
					send.setEnabled(false);
					mPasswordView
							.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				} else {
					send.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}
		});
		showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {/*
																						 * when
																						 * check
																						 * changed
																						 */

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The cursor end is recorded before the input type changes and restored
				// afterwards; the class stays numeric and only the variation switches between
				// visible and masked digits.
				int pos = mPasswordView.getSelectionEnd();
				mPasswordView
						.setInputType(InputType.TYPE_CLASS_NUMBER
								| (isChecked ? InputType.TYPE_NUMBER_VARIATION_NORMAL
										: InputType.TYPE_NUMBER_VARIATION_PASSWORD));
				/* set cursor position */
				if (pos >= 0) {
					mPasswordView.setSelection(pos);
				}
			}
		});// checkbox

	}//setpwcontroller

	/**
	 * Inner class so its callbacks write activity fields directly; the service receives it through
	 * setOnStatusUpdateListener. onGroupListChanged and onError post their UI work to mHandler,
	 * while onGroupJoined acts directly.
	 */
	public class GroupingStatusListener {
		
		public void onMemberListChanged(List memberList) {
			// Keeps the reference passed in rather than a copy.
			mMemberList = memberList;
		}//onmemberlistchanged

		public void onGroupRemoved() {
			mIsGroupOwner = false;
			Log.w(TAG, "group removed");
			mGroupName = null;
			mIsJoinGroup = false;
		}//ongroupremoved

		/**
		 * Copies the entries into the existing mGroupList so the adapter, which holds that object,
		 * sees the new contents; each entry must be a String[].
		 */
		public void onGroupListChanged(List groupList) {
			Log.e(TAG, "onGroupListChanged");
			mGroupList.clear();
			for (int i = 0; i < groupList.size(); i++) {
				mGroupList.add((String[]) groupList.get(i));
			}
			mHandler.post(new Runnable() {
				public void run() {
					View loadingView = findViewById(R.id.loadingView);
		 			if (loadingView != null) {
		 				loadingView.setVisibility(View.GONE);
		 			}
					// Which fragment is current is checked when the runnable runs. The adapter is
					// created if missing or notified otherwise, the list view is looked up if the
					// static field was cleared, and the selection is reset to -1 so the join
					// action cannot use an index from the old list.
					if (getFragmentManager().findFragmentById(R.id.main_frame) instanceof GroupListFragment) {
						if (mListAdapter == null) {
							Log.w(TAG, "mListAdapter = null");
							mListAdapter = new GroupDeviceListAdapter(
									getApplicationContext(),
									R.id.listView1, R.layout.grouplist_item,
									mGroupList);
						} else {
							Log.w(TAG, "mListAdapter = not null, notify dataset changed");
							mListAdapter.notifyDataSetChanged();
						}

						if (mlistview == null) {
							Log.w(TAG, "mlistview = null, find a new one");
							mlistview = (ListView) findViewById(R.id.listView1);
						}

						if (mlistview != null) {
							Log.w(TAG, "mlistview != null, set Adatpter");
							mlistview.setAdapter(mListAdapter);

							mlistview
									.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

							/*
							 * add click listener of listViewItems to check the
							 * checkbox view for selecting current group
							 */
							((GroupListFragment) getFragmentManager()
									.findFragmentById(R.id.main_frame))
									.addListViewListener();
							((GroupListFragment) getFragmentManager()
									.findFragmentById(R.id.main_frame)).checkedPosition = -1;

						}
					}
				} // run
			}); // post
		}//ongrouplistchanged

		public void onGroupJoined(boolean isGroupOwner, String groupName) {
			mIsJoinGroup = true;
			mIsGroupOwner = isGroupOwner;
			mGroupName = groupName;
			// The pending timeout is removed first so it cannot dismiss dialogs or stop the
			// connection after a successful join.
			mTimeoutHandler.removeCallbacks(mjoinTimeoutRunnable);
			if (mCreateGroupProgressDialog != null)
				mCreateGroupProgressDialog.dismiss();
			if (mJoinGroupProgressDialog != null)
				mJoinGroupProgressDialog.dismiss();

			// Starting the service, not only binding it, keeps it running after onDestroy unbinds.
			startService(new Intent(getApplicationContext(),
					NetworkGroupingService.class));
			Intent partyintent = new Intent(ACTION_CAMERAPARTY);
			partyintent.setClassName("com.teltario.camera",
					"com.teltario.camera.CameraApp");
			partyintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(partyintent);

			SharedPreferences settings = getSharedPreferences(PARTY_RIM,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The Wi-Fi change flags are persisted under the same keys as the instance bundle
			// before the activity finishes.
			editor.putBoolean(SAVE_WIFI_DISCONNECT, mIsDisconnectWifi);
			editor.putBoolean(SAVE_WIFI_ENABLE, mIsEnableWifi);
			editor.commit();

			// Cleared so this activity's onDestroy leaves Wi-Fi as it is after the join.
			mIsDisconnectWifi = false;
			mIsEnableWifi = false;

			finish();

		}//ongroupjoined

		public void onError(int error) {
			Log.w(TAG, "onError(), code is " + error);
			// Looked up before the switch so that ERROR_SERVICE_DISCOVERY_FAILED can hide it too.
			View loadingView = findViewById(R.id.loadingView);
			// Both wait dialogs are dismissed on the main thread for every error code, including
			// ERROR_WIFI_P2P_DISABLE, which returns before the toast.
			mHandler.post(new Runnable() {
				public void run() {
					if (mCreateGroupProgressDialog != null) {
						Log.w(TAG, "create group should hide");
						mCreateGroupProgressDialog.dismiss();
					}
					if (mJoinGroupProgressDialog != null) {
						Log.w(TAG, "join group should hide");
						mJoinGroupProgressDialog.dismiss();
					}

				}
			});
			CharSequence text;
			switch (error) {
			// ERROR_WIFI_P2P_DISABLE only hides the loading view, without a toast. The other codes named
			// below have their own messages, and every other code shows the connection-off message.
			case NetworkGroupingService.ERROR_WIFI_P2P_DISABLE:
				loadingView = findViewById(R.id.loadingView);
				if(loadingView != null) {
	 				loadingView.setVisibility(View.GONE);
	 			}
				return;
			case NetworkGroupingService.ERROR_ALREADY_IN_GROUP:
				text = getResources().getString(R.string.noti_join_failed);
				break;
			case NetworkGroupingService.ERROR_CREATE_GROUP:
				text = getResources().getString(R.string.noti_create_failed);
				break;
			case NetworkGroupingService.ERROR_PASSWORD_INCORRECT:
				text = getResources().getString(R.string.noti_incorrect_pw);
				break;
			case NetworkGroupingService.ERROR_SERVICE_DISCOVERY_FAILED:
				text = getResources().getString(R.string.noti_discovery_failed);
				if(loadingView != null) {
	 				loadingView.setVisibility(View.GONE);
	 			}
				break;
			default:
				text = getResources().getString(R.string.noti_conneciton_off);
				break;
			}
			// Reached for every code except ERROR_WIFI_P2P_DISABLE.
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(getApplicationContext(), text,duration);
			toast.show();

		}//OnErr
	}//GroupingStatusListener

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wifi_p2, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onResume() {
		// Re-resolves mProfileName the same way as onCreate, so a name saved by the rename dialog
		// or a changed owner profile is used when the screen returns.
		SharedPreferences settings = getSharedPreferences(PARTY_RIM,
				Context.MODE_PRIVATE);
		String profilename = getProfileDisplayname();
		if (profilename == null)
			profilename = "";
		if (profilename.compareTo("") == 0) {
			profilename = Build.MODEL;
		}

		mProfileName = settings.getString(PARTY_MODE_DEVICE_NAME, // finish
																	// initialize,
																	// check the
																	// mProfileName
																	// value
				profilename);
		super.onResume();
	};// onResume

	@Override
	protected void onDestroy() {
		
		Log.w(TAG, "activity ondestroy");
		if (mService != null) { // clear handler
			try {
				// check time out count time
				if (mJoinGroupProgressDialog.isShowing()) {
					mTimeoutHandler.removeCallbacks(mjoinTimeoutRunnable);
					mService.stopConnect();
				}// if
				mService.setOnStatusUpdateListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}// if
		unbindService(mConnection); // wifi-p2p unbind
		mCreateGroupProgressDialog.dismiss();
		mJoinGroupProgressDialog.dismiss();
		mListener = null;

		// Turning Wi-Fi off takes precedence over reconnecting. For example Wi-Fi off at launch is
		// switched off again; a connection dropped for a conflict is rescanned and reconnected;
		// with both flags false, as after onGroupJoined or a configuration change, Wi-Fi is left
		// alone.
		if (mIsEnableWifi && mWifiManager != null) {
			mWifiManager.setWifiEnabled(false);
		} else if (mIsDisconnectWifi && mWifiManager != null) {
			mWifiManager.startScan();
			mWifiManager.reconnect();
		}
		mWifiManager = null;

		/* if any dialog is showing, dismiss it */

		if (mWarningDialog != null) {
			mWarningDialog.dismiss();
			mWarningDialog = null;
		}
		if (mPassWordSetDialog != null) {
			mPassWordSetDialog.dismiss();
			mPassWordSetDialog = null;
		}
		if (mPasswordEnterDialog != null) {
			mPasswordEnterDialog.dismiss();
			mPasswordEnterDialog = null;
		}
		if (mRenameDialogAlertdialog != null) {
			mRenameDialogAlertdialog.dismiss();
			mRenameDialogAlertdialog = null;
		}

		super.onDestroy();
	}//ondestroy

	/**
	 * Reads the platform "status_bar_height" dimension for the default display, or when no display
	 * is returned; any other display, or a missing resource, gives 0.
	 */
	private int getStatusBarHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		int result = 0;
		if (display == null
				|| display.getDisplayId() == Display.DEFAULT_DISPLAY) {
			int resourceId = getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}//getstatusbarheight
	
	/**
	 * Resolves the theme's actionBarSize attribute to a dimension resource and converts it to
	 * pixels.
	 */
	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
	   getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
	   return getResources().getDimensionPixelSize(tv.resourceId);
	}//getactionbarheight

	@Override
	public boolean onNavigateUp() {
		// Pops the list fragment off the back stack so Up returns to the menu.
		getFragmentManager().popBackStack();
		return super.onNavigateUp();
	}//navigate up

	@Override
	protected void onStart() {
		Log.w(TAG, "activity onStart");
		super.onStart();
	}//onstart
	@Override
	protected void onStop() {
		Log.w(TAG, "activity onStop");
		super.onStop();
	}//onstop

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate has reset the flags, so the values saved before a configuration
		// change replace them.
		mIsEnableWifi = savedInstanceState.getBoolean(SAVE_WIFI_ENABLE, false);
		mIsDisconnectWifi = savedInstanceState.getBoolean(SAVE_WIFI_DISCONNECT, false);

		super.onRestoreInstanceState(savedInstanceState);
	}//onrestoreinstance

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(SAVE_WIFI_ENABLE, mIsEnableWifi);
		outState.putBoolean(SAVE_WIFI_DISCONNECT, mIsDisconnectWifi);

		// Cleared after saving on a configuration change, so that its onDestroy leaves Wi-Fi
		// alone. The recreated instance gets the flags back in onRestoreInstanceState.
		if (isChangingConfigurations()) {
			mIsEnableWifi = false;
			mIsDisconnectWifi = false;
		}

		super.onSaveInstanceState(outState);
	}//onsaveinstance

}
