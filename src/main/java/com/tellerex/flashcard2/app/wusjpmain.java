/*
 * Keeps app-wide licence state in static fields and routes the user onward. onCreate restores
 * registration from a saved encoded record and installs a crash reporter and a receiver that drops
 * the licence once expired. doRunMain picks login, the licence check, a course update or a course
 * screen; the licence check returns through onActivityResult, which fills both course lists and
 * calls doRunMain again.
 */
package com.tellerex.flashcard2.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Launcher: the two-finger gate (MyView), then registration, licence check and the course screens.
 */
public class wusjpmain extends Activity {
	public static final String DEBUG_TOKEN = "flashcard";
	/**
	 * Within this class set true only by a successful licence reply; cleared by a failed reply and
	 * by the wake broadcast after expiry.
	 */
	public static boolean drmOK = false;
	public static boolean regOK = false;
	public static boolean doCourseUpdate = false;
	public static String userID, serialNUM, waterMark, downUrl, versionName, retString;
	public static long gbs;
	public static ArrayList<CourseObj> courseList4Update = new ArrayList<CourseObj>();
	public static ArrayList<CourseObj> courseList4Play = new ArrayList<CourseObj>();
	private static final int REQUEST_DRM = 1;
	private static int pendingMsg = 0;
	/** yyyyMMdd, from the last licence reply. */
	private static String expireDate = null;
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private WiFiDirectBroadcastReceiver receiver;
	private BroadcastReceiver wakeReceiver;

	public static void setMsg(int resId) {
		pendingMsg = resId;
	}

	/**
	 * Fixed-width yyyyMMdd strings sort like their dates, so compareTo acts as a date comparison;
	 * the expiry day itself passes with 0, and a null expiry fails.
	 */
	public static boolean checkUpTime() {
		return expireDate != null && new SimpleDateFormat("yyyyMMdd").format(new Date()).compareTo(expireDate) <= 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {}
		// Total size of the data partition in whole GiB; integer division truncates, so 3.5 GiB
		// becomes 3.
		gbs = new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes() / (1024L * 1024 * 1024);
		// Login.success saves kmEncode(deviceID@@@update@@@user@@@serial@@@mark).
		String saved = getSharedPreferences(subs.PREFS_NAME, MODE_PRIVATE).getString("tellerex", null);
		if (saved != null) {
			String[] hos = String.valueOf(new WsjCrypt().kmDecode(saved)).split("@@@");
			// Registration counts only when the decoded record has at least five parts and its
			// first equals this device's ID.
			if (hos.length > 4 && hos[0].equals(subs.getID(this))) {
				regOK = true;
				userID = hos[2];
				serialNUM = hos[3];
				waterMark = hos[4];
			}
		}
		startService(new Intent(this, Service2Live.class));
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final Context app = getApplicationContext();
		// Reports the stack trace, then hands the crash to the handler installed before, so normal
		// crash handling still happens.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Vars.sendError(app, Log.getStackTraceString(e));
				if (previous != null)
					previous.uncaughtException(t, e);
			}
		});
		wakeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Not exported, so only this app's broadcasts reach it; it can clear the licence
				// but never grant it.
				if (!checkUpTime())
					drmOK = false;
			}
		};
		ContextCompat.registerReceiver(this, wakeReceiver, new IntentFilter(Service2Live.WAKE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
		manager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		channel = manager.initialize(this, getMainLooper(), null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pendingMsg != 0) {
			Toast.makeText(this, pendingMsg, Toast.LENGTH_LONG).show();
			pendingMsg = 0;
		}
		if (subs.moreThanOneDisplay(this))
			endingAlert(R.string.morethanonedisplay);
		// A new receiver each resume, unregistered in onPause; the two must stay balanced or
		// unregisterReceiver throws.
		receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);
		registerWiFiDirect(this, receiver);
	}

	static void registerWiFiDirect(Context context, BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wakeReceiver);
	}

	public void doRunMain() {
		Intent i = new Intent();
		// Checks run in order: an unregistered user goes to Login with the device ID; a missing,
		// expired or course-less licence goes to the licence check, started for a result and
		// returning early.
		if (!regOK) {
			i.setClass(this, Login.class);
			i.putExtra("apk_qmsn", subs.getID(this));
		} else if (!drmOK || !checkUpTime() || courseList4Play.isEmpty()) {
			i.setClass(this, WebDialog.class);
			i.putExtra("dialogMode", "checkDrm");
			i.putExtra("userID", userID);
			startActivityForResult(i, REQUEST_DRM);
			return;
		} else if (doCourseUpdate || !subs.isDataInstalled(this)) {
			doCourseUpdate = false;
			i.setClass(this, UpdateCList.class);
		} else {
			// Width in dp: 1200 px at density 2.0 is 600 dp and opens GridAll; 1080 px at 3.0 is
			// 360 dp and opens ListAll.
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// GridAll when at least two 300 dp tiles fit across.
			i.setClass(this, metrics.widthPixels / metrics.density >= 600 ? GridAll.class : ListAll.class);
		}
		startActivity(i);
	}

	/**
	 * The licence reply: EXPIRY@@@DOWNURL@@@COURSE@@@COURSE...
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled check, a missing extra or any parse error all reach the failure lines below.
		if (requestCode != REQUEST_DRM)
			return;
		if (resultCode == RESULT_OK) {
			try {
				String[] parts = data.getStringExtra("wsjkevin").split("@@@");
				courseList4Update.clear();
				courseList4Play.clear();
				// Parts 0 and 1 are the expiry and download address; each later part is one course
				// record, added to both lists.
				for (int j = 2; j < parts.length; j++) {
					CourseObj co = new CourseObj(parts[j]);
					courseList4Update.add(co);
					courseList4Play.add(co);
				}
				downUrl = parts[1];
				expireDate = parts[0].trim();
				drmOK = true;
				// The toast shows on this activity's next onResume; doRunMain now gets past the
				// licence check.
				setMsg(R.string.drmOk);
				doRunMain();
				return;
			} catch (Exception e) {
				Log.d(DEBUG_TOKEN, "licence reply " + e);
			}
		}
		drmOK = false;
		setMsg(R.string.drmFail);
	}

	public void endingAlert(int resId) {
		showEndingAlert(this, resId);
	}

	/** An alert that can't be cancelled; OK finishes the activity. */
	static void showEndingAlert(final Activity activity, int resId) {
		AlertDialog alt = new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(resId)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.finish();
					}
				})
				.setCancelable(false)
				.create();
		alt.show();
		Vars.changeFontSize(alt);
	}
}
