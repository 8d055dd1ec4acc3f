/*
 * Robolectric tests for the course update screen against a local MockWebServer. licence() points
 * wusjpmain.downUrl at the server and lists two courses, abc and def, of which only abc is also in
 * the play list. zip builds one-entry course archives, download presses the button and picks
 * storage when asked, and ended polls the status text for Done or Break. Responses are queued in
 * request order, one per course file.
 */
package com.tellerex.flashcard2.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Course download and uninstall (UpdateCList), behind a licence the test sets as its reply would. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	final MockWebServer server = new MockWebServer();
	File ext;

	@Before
	public void licence() throws Exception {
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		wusjpmain.downUrl = server.url("/get").toString();
		wusjpmain.serialNUM = "SER123";
		wusjpmain.drmOK = true;
		wusjpmain.courseList4Update.clear();
		// abc_tellerex_x100_s14.zip installs under cos/abc/tellerex_x100/s14, as
		// downloadsCheckedCourses checks; def's s2 zip goes to cos/def/tellerex_x100/s2.
		wusjpmain.courseList4Update.add(new CourseObj("abc@@Alpha@@abc.png@@4096@@Y@@abc_tellerex_x100_s14.zip"));
		wusjpmain.courseList4Update.add(new CourseObj("def@@Beta@@def.png@@4096@@Y@@def_tellerex_x100_s2.zip"));
		wusjpmain.courseList4Play.add(wusjpmain.courseList4Update.get(0));
		ext = ctx.getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted external storage with plenty of free blocks; notEnoughSpaceIsRefused lowers the
		// counts to 10.
		ShadowStatFs.registerStats(ext, 1000000, 900000, 900000);
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	static byte[] zip(String name, String text, boolean badCrc) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		ZipEntry e = new ZipEntry(name);
		byte[] data = text.getBytes("UTF-8");
		CRC32 crc = new CRC32();
		crc.update(data);
		// A STORED entry needs its size and CRC set before writing, which also puts the CRC into
		// the local header that badCrc corrupts.
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		e.setCrc(crc.getValue());
		out.putNextEntry(e);
		out.write(data);
		out.closeEntry();
		out.close();
		byte[] z = bytes.toByteArray();
		if (badCrc)
			z[14] ^= 0x55; // the local header's CRC
		return z;
	}

	static MockResponse ok(byte[] zip) {
		return new MockResponse().setBody(new Buffer().write(zip));
	}

	UpdateCList open() {
		UpdateCList a = Robolectric.buildActivity(UpdateCList.class).setup().get();
		// Idles the looper so anything posted during setup has run before the test looks.
		ShadowLooper.idleMainLooper();
		return a;
	}


	static ListView findList(UpdateCList a) {
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The update list is taken as the second child of the layout's root view.
		return (ListView) root.getChildAt(1);
	}

	/** Pushes Download; with no course installed the storage chooser's first row is picked. */
	static String download(UpdateCList a, boolean choose) throws Exception {
		((Button) a.findViewById(R.id.downloadBtn)).performClick();
		if (choose) {
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(chooser).clickOnItem(0);
			chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		return ended(a);
	}

	/** Runs the main looper until the download's message tells that it has ended. */
	static String ended(UpdateCList a) throws Exception {
		TextView msg = a.findViewById(R.id.msgTxt);
		// Polls up to 400 x 25 ms = 10 s, idling the looper each round so posted status updates
		// reach msgTxt.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			String text = msg.getText().toString();
			if (text.contains("Done") || text.contains("Break"))
				return text;
			Thread.sleep(25);
		}
		return msg.getText().toString();
	}

	@Test
	public void listsAndChecksCourses() {
		UpdateCList a = open();
		ListView lv = findList(a);
		assertEquals(2, lv.getCount());
		assertEquals("Alpha", lv.getItemAtPosition(0).toString());
		// Every course starts checked.
		assertEquals(2, lv.getCheckedItemCount());
		((Button) a.findViewById(R.id.clearBtn)).performClick();
		assertEquals(0, lv.getCheckedItemCount());
		((Button) a.findViewById(R.id.selectBtn)).performClick();
		assertEquals(2, lv.getCheckedItemCount());
		a.registerForContextMenu(lv);
		org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(0);
		// Context item 0 clears all checks and item 1 checks all again.
		a.onContextItemSelected(item);
		assertEquals(0, lv.getCheckedItemCount());
		a.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
		assertEquals(2, lv.getCheckedItemCount());
	}

	@Test
	public void downloadsCheckedCourses() throws Exception {
		// The first response serves abc's zip and the second def's, in request order.
		server.enqueue(ok(zip("t3eyi0m2.tellerex", "menu", false)));
		server.enqueue(ok(zip("words.tellerex", "words", false)));
		UpdateCList a = open();
		// With no course folder yet the storage chooser appears, so download picks its first row.
		String msg = download(a, true);
		assertEquals(a.getString(R.string.downloadcourse) + " Done!", msg);
		RecordedRequest r = server.takeRequest();
		assertEquals("POST", r.getMethod());
		// The body is the form field kelly holding a URL-encoded kmEncode of serial, course id and
		// file name joined by @@@.
		String kelly = URLDecoder.decode(r.getBody().readUtf8().substring("kelly=".length()), "UTF-8");
		assertEquals("SER123@@@abc@@@abc_tellerex_x100_s14.zip", new WsjCrypt().kmDecode(kelly));
		assertEquals("words", new String(java.nio.file.Files.readAllBytes(
				new File(ext, "tellerex_data/cos/def/tellerex_x100/s2/words.tellerex").toPath())));
		assertTrue(new File(ext, "tellerex_data/cos/abc/tellerex_x100/s14/t3eyi0m2.tellerex").exists());
		// Progress ends at 100 once both courses are in.
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		// A finished download empties the play list and clears the licence flag, so the launcher
		// must check again.
		assertTrue(wusjpmain.courseList4Play.isEmpty());
		assertFalse(wusjpmain.drmOK);
	}

	@Test
	public void notEnoughSpaceIsRefused() {
		// Only 10 free blocks, so the chosen storage is refused with a toast and no request is
		// sent.
		ShadowStatFs.registerStats(ext, 1000, 10, 10);
		UpdateCList a = open();
		((Button) a.findViewById(R.id.downloadBtn)).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("The chosen storage space is not enough!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void downloadErrorsBreak() throws Exception {
		// An existing cos folder skips the storage chooser, so these downloads run with choose
		// false.
		new File(ext, "tellerex_data/cos").mkdirs();
		String brk = RuntimeEnvironment.getApplication().getString(R.string.downloadcourse) + " Break...";
		// HTTP 601 ends with -3 and the e601 toast; a corrupted CRC and an entry whose path climbs
		// out of the course folder both end with -2; a file name not of the course pattern ends
		// with -4.
		server.enqueue(new MockResponse().setResponseCode(601));
		assertEquals(brk + "-3", download(open(), false));
		assertEquals(ctx.getString(R.string.e601), ShadowToast.getTextOfLatestToast());
		server.enqueue(ok(zip("a.txt", "x", true)));
		assertEquals(brk + "-2", download(open(), false));
		server.enqueue(ok(zip("../../../evil.txt", "x", false)));
		assertEquals(brk + "-2", download(open(), false));
		// The escaping entry must not have been written beside the course data.
		assertFalse(new File(ext, "tellerex_data/cos/abc/evil.txt").exists());
		wusjpmain.courseList4Update.set(0, new CourseObj("bad@@Bad@@b.png@@1@@Y@@badname.zip"));
		assertEquals(brk + "-4", download(open(), false));
	}

	@Test
	public void screenClosedDuringDownload() throws Exception {
		new File(ext, "tellerex_data/cos").mkdirs();
		// The 300 ms delay keeps the first course in flight while the screen is destroyed; the
		// download still runs to Done.
		server.enqueue(ok(zip("a.txt", "x", false)).setBodyDelay(300, java.util.concurrent.TimeUnit.MILLISECONDS));
		server.enqueue(ok(zip("b.txt", "y", false)));
		org.robolectric.android.controller.ActivityController<UpdateCList> c = Robolectric.buildActivity(UpdateCList.class).setup();
		((Button) c.get().findViewById(R.id.downloadBtn)).performClick();
		c.pause().stop().destroy();
		assertEquals(c.get().getString(R.string.downloadcourse) + " Done!", ended(c.get()));
		assertFalse(wusjpmain.drmOK);
	}

	@Test
	public void uninstallDeletesOnYesOnly() {
		File data = new File(ext, "tellerex_data/cos/abc");
		data.mkdirs();
		UpdateCList a = open();
		shadowOf(a).clickMenuItem(Menu.FIRST);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// No leaves the data in place; Yes removes the whole tellerex_data folder, not just the
		// course.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(data.exists());
		shadowOf(a).clickMenuItem(Menu.FIRST);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(ext, "tellerex_data").exists());
	}
}
