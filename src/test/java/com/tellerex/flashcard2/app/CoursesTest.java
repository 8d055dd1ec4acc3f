/*
 * Robolectric tests for the course grid, course list and course menu screens. Each test starts
 * from licence(), which fills wusjpmain's static state with three courses and writes one menu file
 * in the course file format. tapOpensMenu and refreshCloses are checks shared by the grid and list
 * tests, and openMenu starts the menu screen with the extras a tap sends.
 */
package com.tellerex.flashcard2.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Course grid, course list and course menu, behind a licence the test sets as its reply would. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
	/**
	 * Menu file path relative to the course folder; the tap tests expect it as the menuTellerex
	 * extra.
	 */
	static final String MENU = "/tellerex_x100/s14/t3eyi0m2.tellerex";
	final Context ctx = RuntimeEnvironment.getApplication();
	String cpath;

	/** The course file format: a 128-byte header, then the text's bytes inverted and reversed. */
	static void writeTellerex(File f, String text) throws Exception {
		byte[] body = text.getBytes("UTF-8");
		byte[] out = new byte[128 + body.length];
		// Byte i lands at 128 + length - 1 - i, so a 3-byte text fills 130, 129 and 128 in that
		// order, each bit-inverted; the header stays zero.
		for (int i = 0; i < body.length; i++)
			out[128 + body.length - 1 - i] = (byte) ~body[i];
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), out);
	}

	/**
	 * A valid 4 by 4 PNG, used both as a cached picture and as the mock server's reply.
	 */
	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Before
	public void licence() throws Exception {
		wusjpmain.drmOK = true;
		wusjpmain.courseList4Play.clear();
		wusjpmain.courseList4Play.add(new CourseObj("abc@@Alpha@@abc.png@@1@@Y@@abc_tellerex_x100_s14.zip"));
		// Course xyz has drmok N, and the grid and list tests expect it left out: two entries,
		// Alpha then Delta.
		wusjpmain.courseList4Play.add(new CourseObj("xyz@@Locked@@xyz.png@@1@@N@@xyz_tellerex_x100_s14.zip"));
		wusjpmain.courseList4Play.add(new CourseObj("def@@Delta@@def.png@@1@@Y@@def_tellerex_x100_s14.zip"));
		// Only course abc gets a folder and menu file; Delta, which ends up at position 1, has
		// none.
		cpath = new File(ctx.getExternalFilesDir(null), "tellerex_data/cos").getPath() + File.separator + "abc";
		// FONTSIZE=30 is expected in subs.fSize; the captions expected are Unit 1, Lesson A, Read
		// me and Loose, and the backslash path comes back with a forward slash.
		writeTellerex(new File(cpath + MENU), "<!--OPTIONS:FONTSIZE=30\nID=abc\nUnit 1@@s1@@Group\n"
				+ "Lesson A@@s1\\words.tellerex\nSPEED=3\nREPEAT=2\n\nRead me@@s2@@Caption\nLoose\n");
	}

	/** Taps position 0 (course abc) and checks the MainMenu intent; a tap on position 1 (no files) toasts. */
	void tapOpensMenu(Activity a, android.widget.AdapterView<?> v) {
		v.performItemClick(null, 0, 0);
		// getNextStartedActivity consumes the recorded intent, so a later call sees only
		// activities started after it.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), i.getComponent().getClassName());
		assertEquals(MENU, i.getStringExtra("menuTellerex"));
		assertEquals(cpath, i.getStringExtra("mp3FilePath"));
		assertEquals("abc", i.getStringExtra("wsjk"));
		v.performItemClick(null, 1, 1);
		assertEquals(ctx.getString(R.string.file_not_founds), ShadowToast.getTextOfLatestToast());
	}

	static void refreshCloses(Activity a) {
		// Menu.FIRST empties the play list; confirming the alert that follows finishes the screen
		// once the looper runs.
		shadowOf(a).clickMenuItem(Menu.FIRST);
		assertTrue(wusjpmain.courseList4Play.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "w700dp-h500dp")
	public void gridShowsLicensedCourses() throws Exception {
		// The picture is cached first, so the tile shows it without a download.
		File pic = new File(subs.getPicDirectory(ctx) + "abc.png");
		pic.getParentFile().mkdirs();
		Files.write(pic.toPath(), png());
		GridAll a = Robolectric.buildActivity(GridAll.class).setup().get();
		GridView grid = a.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		View tile = grid.getAdapter().getView(0, null, grid);
		assertEquals("Alpha", ((TextView) tile.findViewById(R.id.className)).getText().toString());
		assertNotNull(((ImageView) tile.findViewById(R.id.imageview_cover_art)).getDrawable());
		assertEquals("Delta", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.className)).getText().toString());
		tapOpensMenu(a, grid);
		refreshCloses(a);
	}

	@Test
	public void listFetchesAndCachesPictures() throws Exception {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody(new Buffer().write(png()));
			}
		});
		// Port 0 lets the system pick a free port.
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		// HttpUrl.resolve replaces the last segment get, so abc.png is fetched from /pics/abc.png,
		// which the prefix check below confirms.
		wusjpmain.downUrl = server.url("/pics/get").toString();
		ListAll a = Robolectric.buildActivity(ListAll.class).setup().get();
		ListView lv = a.getListView();
		assertEquals(2, lv.getCount());
		View row0 = lv.getAdapter().getView(0, null, lv);
		View row1 = lv.getAdapter().getView(1, null, lv);
		assertEquals("Alpha", ((TextView) row0.findViewById(R.id.className)).getText().toString());
		assertEquals(ctx.getColor(R.color.lightblue), ((ColorDrawable) row0.getBackground()).getColor());
		assertEquals(ctx.getColor(R.color.pink2), ((ColorDrawable) row1.getBackground()).getColor());
		File cached = new File(subs.getPicDirectory(ctx) + "abc.png");
		ImageView icon = row0.findViewById(R.id.iconL);
		// DownloadTask runs off the main thread; this waits up to 200 x 25 ms = 5 s, idling the
		// main looper so onPostExecute can set the icon.
		for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(icon.getDrawable());
		assertTrue(cached.exists());
		assertEquals("/pics/", server.takeRequest().getPath().substring(0, 6));
		server.shutdown();
		tapOpensMenu(a, lv);
		refreshCloses(a);
	}

	MainMenu openMenu() {
		Intent i = new Intent().putExtra("menuTellerex", MENU).putExtra("mp3FilePath", cpath).putExtra("wsjk", "abc");
		return Robolectric.buildActivity(MainMenu.class, i).setup().get();
	}

	@Test
	public void menuRowsOpenWords() {
		MainMenu m = openMenu();
		ListView lv = m.getListView();
		// The options, ID, SPEED and REPEAT lines and the blank line give no rows; the four
		// caption lines do.
		assertEquals(4, lv.getCount());
		String[] captions = { "Unit 1", "Lesson A", "Read me", "Loose" };
		for (int i = 0; i < 4; i++)
			assertEquals(captions[i], ((java.util.Map) lv.getItemAtPosition(i)).get("caption"));
		assertEquals(30, subs.fSize);
		// Row 1, Lesson A, starts the word screen for one lesson; PlayMode ALL comes from the
		// menu's first item instead.
		lv.performItemClick(null, 1, 1);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(main.class.getName(), i.getComponent().getClassName());
		assertEquals("s1/words.tellerex", i.getStringExtra("menuTellerex"));
		assertEquals(cpath, i.getStringExtra("mp3FilePath"));
		assertEquals("ONE", i.getStringExtra("PlayMode"));
		assertEquals("abc", i.getStringExtra("CourseID"));
		shadowOf(m).clickMenuItem(Menu.FIRST);
		assertEquals("ALL", shadowOf(m).getNextStartedActivity().getStringExtra("PlayMode"));
	}

	@Test
	public void menuOfAnotherCourseOrUnreadableHasNoLessons() throws Exception {
		// A menu whose ID differs from the course id gives a file_error alert and one row that
		// closes the screen when tapped.
		writeTellerex(new File(cpath + MENU), "ID=zzz\nLesson A@@s1\\words.tellerex\n");
		MainMenu m = openMenu();
		assertEquals(ctx.getString(R.string.file_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, m.getListView().getCount());
		m.getListView().performItemClick(null, 0, 0);
		assertTrue(m.isFinishing());

		// Three bytes, shorter than the 128-byte header, and a missing file both give an empty
		// menu.
		Files.write(new File(cpath + MENU).toPath(), new byte[] { 1, 2, 3 });
		assertEquals(0, openMenu().getListView().getCount());
		new File(cpath + MENU).delete();
		assertEquals(0, openMenu().getListView().getCount());
	}
}
