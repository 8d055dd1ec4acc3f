/*
 * Exercises the launcher wusjpmain under Robolectric, from registration through the licence check
 * to routing, and also the guards that end the app. wusjpmain keeps regOK, drmOK and
 * doCourseUpdate as static fields, so each test starts by resetting them. The helpers build on
 * each other. register drives Login's JavaScript bridge with a payload encoded by
 * WsjCrypt.kmEncode. license registers, passes the gate a second time, builds the WebDialog the
 * launcher asked for, answers it and hands its result back to the launcher. WordsTest reuses
 * wifiDirectConnected and assertEndingAlert.
 */
package com.tellerex.flashcard2.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Registration, the licence check and the guards, through wusjpmain. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	/**
	 * Course records split their fields on "@@": id, title, picture name, size in bytes, a Y/N
	 * flag, then a comma-separated list of zip names; licenceReplyFillsCourses checks each field
	 * as parsed. LOCKED carries "N", which leaves its drmok false.
	 */
	static final String COURSE = "abc@@Alpha course@@abc.png@@1048576@@Y@@abc_tellerex_x100_s14.zip,abc_tellerex_x100_s15.zip";
	static final String LOCKED = "xyz@@Locked course@@xyz.png@@2048@@N@@xyz_tellerex_x100_s14.zip";
	final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		// These are static on wusjpmain, so a value set by an earlier test would otherwise carry
		// into this one.
		wusjpmain.regOK = false;
		wusjpmain.drmOK = false;
		wusjpmain.doCourseUpdate = false;
	}

	/** Registers as the page's JavaScript callback would; returns the finished Login. */
	static Login register(Intent start, String payload) {
		// The Login is built from the intent the gate started, so it carries the apk_qmsn extra.
		// success receives the encoded payload the same way the page's script would deliver it.
		Login login = Robolectric.buildActivity(Login.class, start).create().get();
		login.new WebAppInterface(login).success(new WsjCrypt().kmEncode(payload));
		return login;
	}

	/** Registers, then answers the licence page with reply; returns the launcher. */
	static wusjpmain license(String reply) {
		wusjpmain app = StartTest.launch();
		// The first pass of the gate starts Login. After registering, a second pass starts the
		// licence page for a result, which is read from the started-for-result queue.
		register(StartTest.passGate(app), "0@@@user1@@@SER123@@@mark");
		StartTest.passGate(app);
		Intent drm = shadowOf(app).getNextStartedActivityForResult().intent;
		WebDialog dialog = Robolectric.buildActivity(WebDialog.class, drm).create().get();
		// the page's own check finds no server here: its refusal comes first, then the reply
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("DoDrm"))
				try { t.join(); } catch (InterruptedException e) {}
		// florence_green takes the encoded reply. The dialog must be finishing so that its result
		// code and intent can be handed back to the launcher on the next line.
		dialog.new WebAppJavaScriptInterface(dialog).florence_green(new WsjCrypt().kmEncode(reply), "Y");
		assertTrue(dialog.isFinishing());
		shadowOf(app).receiveResult(drm, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return app;
	}

	@Test
	public void registrationSavesAndRestores() {
		wusjpmain app = StartTest.launch();
		// A payload with a leading 1 also sets doCourseUpdate, as the assertions below show.
		Login login = register(StartTest.passGate(app), "1@@@user1@@@SER123@@@mark");
		assertTrue(login.isFinishing());
		assertTrue(wusjpmain.regOK && wusjpmain.doCourseUpdate);
		assertEquals("user1", wusjpmain.userID);
		assertEquals("SER123", wusjpmain.serialNUM);
		assertEquals("mark", wusjpmain.waterMark);
		assertFalse(ctx.getSharedPreferences("tellerexPrefs", 0).getBoolean("need_register", true));
		// The launcher shows its toast only when it comes back to the foreground, so it is paused
		// and resumed first.
		StartTest.resume(app);
		assertEquals(ctx.getString(R.string.regOk), ShadowToast.getTextOfLatestToast());

		// The fields are cleared before relaunching, so that a restored userID can only come from
		// the saved "tellerex" preference.
		wusjpmain.regOK = false;
		wusjpmain.userID = null;
		StartTest.launch();
		assertTrue(wusjpmain.regOK);
		assertEquals("user1", wusjpmain.userID);

		// a registration saved for another device is refused
		String other = new WsjCrypt().kmEncode("other@x@y@@@1@@@user2@@@SER9@@@m");
		// The saved record names a device id other than subs.getID, so the relaunch refuses it and
		// regOK stays false.
		ctx.getSharedPreferences("tellerexPrefs", 0).edit().putString("tellerex", other).commit();
		wusjpmain.regOK = false;
		StartTest.launch();
		assertFalse(wusjpmain.regOK);
	}

	@Test
	public void registrationFailures() {
		wusjpmain app = StartTest.launch();
		// The user field is empty. The registration is refused, but Login still finishes and the
		// launcher shows regFail on resume.
		Login login = register(StartTest.passGate(app), "1@@@@@@SER@@@m");
		assertFalse(wusjpmain.regOK);
		assertTrue(login.isFinishing());
		StartTest.resume(app);
		assertEquals(ctx.getString(R.string.regFail), ShadowToast.getTextOfLatestToast());

		// This Login is built directly with an apk_qmsn extra. The page's error() call also
		// finishes it without registering.
		Login again = Robolectric.buildActivity(Login.class, new Intent().putExtra("apk_qmsn", "id")).create().get();
		again.new WebAppInterface(again).error();
		assertTrue(again.isFinishing());
		assertFalse(wusjpmain.regOK);
	}

	@Test
	public void licenceServiceUnreachableRefuses() throws Exception {
		wusjpmain app = StartTest.launch();
		register(StartTest.passGate(app), "0@@@user1@@@SER123@@@mark");
		StartTest.passGate(app);
		Intent drm = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("checkDrm", drm.getStringExtra("dialogMode"));
		assertEquals("user1", drm.getStringExtra("userID"));
		WebDialog dialog = Robolectric.buildActivity(WebDialog.class, drm).create().get();
		// The WebView is the first child of the content root. Its loaded data is polled up to 300
		// times at 50 ms (15 s), until the background check has put up the errorDtn text.
		WebView web = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		String shown = "";
		for (int i = 0; i < 300 && !shown.contains(ctx.getString(R.string.errorDtn)); i++) {
			Thread.sleep(50);
			shown = String.valueOf(shadowOf(web).getLastLoadData().data);
		}
		assertTrue(shown, shown.contains(ctx.getString(R.string.errorDtn)));
		// The dialog never set a result, so the result stays RESULT_CANCELED. Handing that back
		// leaves drmOK false and makes the launcher toast drmFail.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		shadowOf(app).receiveResult(drm, Activity.RESULT_CANCELED, null);
		assertFalse(wusjpmain.drmOK);
		StartTest.resume(app);
		assertEquals(ctx.getString(R.string.drmFail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licenceReplyFillsCourses() {
		// The reply has the form expiry@@@download URL@@@course@@@course. The far-future expiry
		// passes checkUpTime, and both records land in both course lists.
		wusjpmain app = license("29991231@@@http://127.0.0.1:1/get@@@" + COURSE + "@@@" + LOCKED);
		assertTrue(wusjpmain.drmOK && wusjpmain.checkUpTime());
		assertEquals("http://127.0.0.1:1/get", wusjpmain.downUrl);
		assertEquals(2, wusjpmain.courseList4Update.size());
		assertEquals(2, wusjpmain.courseList4Play.size());
		CourseObj c = wusjpmain.courseList4Update.get(0);
		assertEquals("abc", c.cid);
		assertEquals("Alpha course", c.toString());
		assertEquals("abc.png", c.picname);
		assertEquals(1048576, c.fsize);
		assertTrue(c.drmok);
		// al keeps the zip names in their listed order, so index 1 is the second name of COURSE.
		assertEquals("abc_tellerex_x100_s15.zip", c.al.get(1).getFname());
		assertFalse(wusjpmain.courseList4Play.get(1).drmok);
		// no course installed yet: the licensed route goes to the course download
		assertEquals(UpdateCList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		StartTest.resume(app);
		assertEquals(ctx.getString(R.string.drmOk), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void expiredLicenceIsClearedOnWake() {
		// A past expiry still sets drmOK, but checkUpTime reports it as out of date.
		wusjpmain app = license("20000101@@@http://127.0.0.1:1/get@@@" + COURSE);
		assertFalse(wusjpmain.checkUpTime());
		// past its expiry the licence page is asked again
		assertEquals(WebDialog.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(wusjpmain.drmOK);
		// setPackage limits the broadcast to this app, and idling the main looper delivers it. The
		// launcher's receiver then clears drmOK for the expired licence.
		ctx.sendBroadcast(new Intent(Service2Live.WAKE_ACTION).setPackage(ctx.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertFalse(wusjpmain.drmOK);
	}

	@Test
	public void routesAfterLicence() {
		wusjpmain app = license("29991231@@@http://127.0.0.1:1/get@@@" + COURSE);
		// The UpdateCList start left by license is discarded, so that the next read sees what the
		// gate starts.
		shadowOf(app).getNextStartedActivity();
		// An existing tellerex_data/cos folder makes subs.isDataInstalled true (see RulesTest),
		// which turns the route from the course download to ListAll.
		new File(ctx.getExternalFilesDir(null), "tellerex_data/cos").mkdirs();
		assertEquals(ListAll.class.getName(), StartTest.passGate(app).getComponent().getClassName());
		wusjpmain.doCourseUpdate = true;
		// A set doCourseUpdate routes to UpdateCList once and is cleared on the way.
		assertEquals(UpdateCList.class.getName(), StartTest.passGate(app).getComponent().getClassName());
		assertFalse(wusjpmain.doCourseUpdate);
		// Refresh empties the list: the gate asks the licence page again, and its reply fills it
		CoursesTest.refreshCloses(Robolectric.buildActivity(ListAll.class).setup().get());
		Intent drm = StartTest.passGate(app);
		assertEquals("checkDrm", drm.getStringExtra("dialogMode"));
		// This time the reply is given straight as the wsjkevin extra, in plain text. It carries
		// one course, so the play list holds 1 entry.
		shadowOf(app).receiveResult(drm, Activity.RESULT_OK, new Intent().putExtra("wsjkevin", "29991231@@@http://127.0.0.1:1/get@@@" + COURSE));
		assertEquals(1, wusjpmain.courseList4Play.size());
	}

	@Test
	@Config(qualifiers = "w700dp-h500dp")
	public void wideScreenRoutesToGrid() {
		// The w700dp-h500dp qualifiers make the same installed-data route pick GridAll instead of
		// ListAll.
		wusjpmain app = license("29991231@@@http://127.0.0.1:1/get@@@" + COURSE);
		shadowOf(app).getNextStartedActivity();
		new File(ctx.getExternalFilesDir(null), "tellerex_data/cos").mkdirs();
		assertEquals(GridAll.class.getName(), StartTest.passGate(app).getComponent().getClassName());
	}

	/**
	 * Builds the broadcast that reports a Wi-Fi Direct peer connection coming up, with a connected
	 * Wi-Fi NetworkInfo as its extra.
	 */
	static Intent wifiDirectConnected() {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
	}

	/** The ending alert shows msg, and OK finishes a. */
	static void assertEndingAlert(Activity a, int msg) {
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(msg), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Anything the OK click posted to the main looper runs here, before isFinishing is
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void wifiDirectConnectionEnds() {
		wusjpmain app = StartTest.launch();
		ctx.sendBroadcast(wifiDirectConnected());
		ShadowLooper.idleMainLooper();
		assertEndingAlert(app, R.string.noacc4);
	}

	@Test
	public void secondDisplayEnds() {
		// The second display is added before launch, so the check made at start-up already sees
		// it.
		ShadowDisplayManager.addDisplay("w100dp-h100dp");
		wusjpmain app = StartTest.launch();
		assertEndingAlert(app, R.string.morethanonedisplay);
	}

	@Test
	public void keepAliveService() throws Exception {
		// The service is started twice, with start ids 1 and 2. The checks below expect a single
		// SCREEN_ON receiver and a single MyThread, so a repeated start adds neither.
		ServiceController<Service2Live> sc = Robolectric.buildService(Service2Live.class).create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
		List<Thread> wakers = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Service2Live.MyThread)
				wakers.add(t);
		assertEquals(1, wakers.size());
		Notification n = shadowOf(sc.get()).getLastForegroundNotification();
		assertEquals("Tellerex", shadowOf(n).getContentTitle().toString());
		assertEquals(ctx.getString(R.string.title), shadowOf(n).getContentText().toString());
		assertEquals(R.drawable.tellerex, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Screen-on makes the service send WAKE_ACTION, which is looked for among all broadcasts
		// sent so far.
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		boolean woke = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			woke |= Service2Live.WAKE_ACTION.equals(i.getAction());
		assertTrue(woke);
		// Destroying the service stops its foreground state, and its waker thread must end within
		// 5 s.
		sc.destroy();
		assertTrue(shadowOf(sc.get()).isForegroundStopped());
		wakers.get(0).join(5000);
		assertFalse(wakers.get(0).isAlive());
	}

	@Test
	public void crashIsReportedQuietly() throws Exception {
		StartTest.launch();
		// The handler that launch installed is fetched and then called directly on this thread;
		// anything it throws is ignored.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (Throwable ignored) {
		}
		// The report is written to the log under tag "ff". The log is polled up to 200 times at 50
		// ms, and no alarm may be scheduled afterwards.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("ff").isEmpty(); i++)
			Thread.sleep(50);
		assertFalse(ShadowLog.getLogsForTag("ff").isEmpty());
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}
}
