/*
 * Tests the word list activity main and its word card myie behind a licence given the way a reply
 * would give it. setUp marks the app registered, feeds the launcher a far-future licence for
 * course abc, and writes a three-word file under that course's folder. open builds main with the
 * file, path, play mode and course id extras, then waits for its loading dialog to close. main
 * keeps m_orders, currentPos and the colours in static fields, which the tests read directly and
 * which carry over when main is destroyed and reopened.
 */
package com.tellerex.flashcard2.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Word list, word card, colours and settings, behind a licence given as its reply would give it. */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	String cpath;

	/** wusjpmain handles a licence reply with this expiry. */
	static void licensed(String expiry) {
		// With regOK already true, the gate skips Login and goes straight to the licence page. The
		// reply is then handed back unencoded as the wsjkevin extra.
		wusjpmain.regOK = true;
		wusjpmain.drmOK = false;
		wusjpmain app = StartTest.launch();
		Intent drm = StartTest.passGate(app);
		shadowOf(app).receiveResult(drm, Activity.RESULT_OK,
				new Intent().putExtra("wsjkevin", expiry + "@@@http://127.0.0.1:1/@@@abc@@Alpha@@a.png@@1@@Y@@abc_tellerex_x100_s1.zip"));
	}

	static final String WORDS = "<!--OPTIONS:FONTSIZE=30\nkana1@@word1@@meaning1@@s1\\a.MP3\nkana2@@word2@@meaning2@@s1\\b.mp3\nkana3@@word3@@meaning3@@s1\\c.mp3\n";

	@Before
	public void setUp() throws Exception {
		licensed("29991231");
		cpath = new File(ctx.getExternalFilesDir(null), "tellerex_data/cos/abc").getPath();
		CoursesTest.writeTellerex(new File(cpath + "/tellerex_x100/s1/words.tellerex"), WORDS);
	}

	static ActivityController<main> open(String file, String path, String mode) {
		Intent i = new Intent().putExtra("menuTellerex", file).putExtra("mp3FilePath", path)
				.putExtra("PlayMode", mode).putExtra("CourseID", "abc");
		ActivityController<main> c = Robolectric.buildActivity(main.class, i).setup();
		// Relies on setup having shown a dialog. It idles the main looper, sleeping 20 ms between
		// rounds, for up to 200 rounds until that dialog closes.
		for (int n = 0; n < 200 && ShadowDialog.getLatestDialog().isShowing(); n++) {
			ShadowLooper.idleMainLooper();
			if (ShadowDialog.getLatestDialog().isShowing())
				try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
		return c;
	}

	ActivityController<main> open() {
		return open("s1/words.tellerex", cpath, "ONE");
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View row(main m, int pos) {
		return m.getListAdapter().getView(pos, null, m.getListView());
	}

	@Test
	public void wordListRows() throws Exception {
		main m = open().get();
		assertEquals(3, m.getListAdapter().getCount());
		View r = row(m, 1);
		// The serial column counts from 1, so list position 1 shows "2".
		assertEquals("2", text(r, R.id.serialT));
		assertEquals("word2", text(r, R.id.toptext));
		assertEquals("kana2", text(r, R.id.middletext));
		assertEquals("meaning2", text(r, R.id.bottomtext));
		assertEquals(cpath + "/tellerex_x100/s1/a.mp3", main.m_orders.get(0).getMediaFn());

		// A kana field holding a single ideographic space hides the middle text while the word
		// stays visible.
		CoursesTest.writeTellerex(new File(cpath + "/tellerex_x100/s1/blank.tellerex"), "\u3000@@word1@@meaning1@@s1\\a.mp3\n");
		View blank = row(open("s1/blank.tellerex", cpath, "ONE").get(), 0);
		assertEquals(View.GONE, blank.findViewById(R.id.middletext).getVisibility());
		assertEquals(View.VISIBLE, blank.findViewById(R.id.toptext).getVisibility());

		// A missing file ends in the file_not_founds2 toast.
		open("s1/none.tellerex", cpath, "ONE");
		assertEquals(ctx.getString(R.string.file_not_founds2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licenceGuards() {
		licensed("20000101");
		main m = open().get();
		// With an expired licence the rows show "---" and drmExpireS in place of the words.
		assertEquals("---", text(row(m, 0), R.id.toptext));
		assertEquals(ctx.getString(R.string.drmExpireS), text(row(m, 0), R.id.bottomtext));
		wusjpmain.drmOK = false;
		// Once drmOK is false, main finishes as soon as it opens.
		assertTrue(open().get().isFinishing());
	}

	@Test
	public void skillsPositionAndColoursAreKept() throws Exception {
		// a trailing blank line, as editors leave one
		CoursesTest.writeTellerex(new File(cpath + "/tellerex_x100/s1/words.tellerex"), WORDS + "\n");
		ActivityController<main> c = open();
		main m = c.get();
		ImageView icon = row(m, 2).findViewById(R.id.icon);
		for (int n = 0; n < 5; n++)
			icon.performClick();
		// Each click on the icon raises the skill by one, and the fifth shows ic_sound_on6. The
		// sixth click wraps the skill back to 0, and the seventh leaves it at 1.
		assertEquals(5, main.m_orders.get(2).getSkill());
		assertEquals(R.drawable.ic_sound_on6, shadowOf(row(m, 2).<ImageView>findViewById(R.id.icon).getDrawable()).getCreatedFromResId());
		icon.performClick();
		assertEquals(0, main.m_orders.get(2).getSkill());
		icon.performClick();
		main.currentPos = 2;
		main.jpnColor = "#123456";
		// Closing main saves the skills, currentPos and jpnColor. Reopening restores them even
		// though jpnColor was overwritten in between.
		c.pause().stop().destroy();
		main.jpnColor = "#000000";
		m = open().get();
		assertEquals(1, main.m_orders.get(2).getSkill());
		assertEquals(2, main.currentPos);
		assertEquals("#123456", main.jpnColor);
		// Menu item 5 resets every skill and toasts "OK".
		m.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.m_orders.get(2).getSkill());
	}

	@Test
	public void search() {
		ActivityController<main> c = open();
		main m = c.get();
		View box = m.findViewById(R.id.searchL);
		assertEquals(View.INVISIBLE, box.getVisibility());
		m.onOptionsItemSelected(new RoboMenuItem(6));
		assertEquals(View.VISIBLE, box.getVisibility());
		View go = m.findViewById(R.id.searchBtn);
		// An empty query is refused with a toast.
		go.performClick();
		assertEquals("Please input a search item!", ShadowToast.getTextOfLatestToast());
		((EditText) m.findViewById(R.id.item_name)).setText("meaning");
		// Each click moves to the next row whose text contains the query: 0, then 1, then 2. At
		// the last match "No more!" is shown.
		go.performClick();
		assertEquals(0, main.currentPos);
		go.performClick();
		assertEquals(1, main.currentPos);
		go.performClick();
		assertEquals(2, main.currentPos);
		assertEquals("No more!", ShadowToast.getTextOfLatestToast());
		((EditText) m.findViewById(R.id.item_name)).setText("kana3");
		go.performClick();
		assertEquals(2, main.currentPos);

		android.content.res.Configuration turned = new android.content.res.Configuration(m.getResources().getConfiguration());
		turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change rebuilds the views, so the search field and button are looked
		// up again.
		c.configurationChange(turned);
		((EditText) m.findViewById(R.id.item_name)).setText("");
		m.findViewById(R.id.searchBtn).performClick();
		assertEquals("Please input a search item!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void coloursSetupAndHelp() {
		main m = open().get();
		String[] before = { main.jpnColor, main.chnColor, main.jcnColor };
		for (int item = 0; item < 3; item++) {
			m.onOptionsItemSelected(new RoboMenuItem(item));
			Dialog picker = ShadowDialog.getLatestDialog();
			assertTrue(picker instanceof ColorPickerDialog);
			ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
			// Menu items 0, 1 and 2 open pickers for jpnColor, jcnColor and chnColor, and the
			// swatch shows the current colour. Clicking the fourth child of the second row picks a
			// colour and closes the picker.
			String current = before[item == 0 ? 0 : item == 1 ? 2 : 1];
			assertEquals(android.graphics.Color.parseColor(current), ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
			((ViewGroup) root.getChildAt(1)).getChildAt(3).performClick();
			assertFalse(picker.isShowing());
		}
		assertEquals("#c80000", main.jpnColor);
		assertEquals("#c80000", main.jcnColor);
		assertEquals("#c80000", main.chnColor);

		// Item 3 starts the pref screen, and item 4 shows the colorhelp alert.
		m.onOptionsItemSelected(new RoboMenuItem(3));
		Intent setup = shadowOf(m).getNextStartedActivity();
		assertEquals(pref.class.getName(), setup.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(pref.class, setup).setup().get().isFinishing());
		m.onOptionsItemSelected(new RoboMenuItem(4));
		assertEquals(ctx.getString(R.string.colorhelp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void allModeLoadsEveryFile() throws Exception {
		CoursesTest.writeTellerex(new File(cpath + "/tellerex_x100/s2/more.tellerex"), "kana9@@word9@@meaning9@@s2\\z.mp3\n");
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (String f : new String[] { "s1/words.tellerex", "s2/more.tellerex" }) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("wname", f);
			item.put("path", cpath);
			data.add(item);
		}
		MainMenu.myData = data;
		// The record file is named by the hex MD5 of the path joined to the file name, plus
		// ".rec". It holds one serialized flag per word, so {true} marks word9 as recorded.
		File rec = ctx.getFileStreamPath(main.getHex(java.security.MessageDigest.getInstance("MD5")
				.digest((cpath + "s2/more.tellerex").getBytes())) + ".rec");
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(rec))) {
			out.writeObject(new boolean[] { true });
		}
		// ALL mode ignores the file and path extras and loads every MainMenu.myData entry in
		// order: 3 rows plus 1.
		ActivityController<main> c = open("ooo", "ooo", "ALL");
		main m = c.get();
		assertEquals(4, m.getListAdapter().getCount());
		assertEquals("word9", text(row(m, 3), R.id.toptext));
		assertTrue(main.m_orders.get(3).getRecorded());
		assertFalse(main.m_orders.get(0).getRecorded());
		c.pause().stop().destroy();
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(rec))) {
			// After main closes, the record for more.tellerex still holds one flag.
			assertEquals(1, ((boolean[]) in.readObject()).length);
		}
	}

	@Test
	public void wordCard() {
		main m = open().get();
		// Clicking position 1 starts myie with the course id. Creating myie moves currentPos to 1.
		m.getListView().performItemClick(null, 1, 1);
		Intent card = shadowOf(m).getNextStartedActivity();
		assertEquals(myie.class.getName(), card.getComponent().getClassName());
		assertEquals("abc", card.getStringExtra("course_id"));
		main.currentPos = 0;
		myie ie = Robolectric.buildActivity(myie.class, card).setup().get();
		assertEquals(1, main.currentPos);
		String html = shadowOf((WebView) ie.findViewById(R.id.webview)).getLastLoadData().data;
		// The card shows the word in jpnColor and Order.toHTML in the other two colours.
		assertTrue(html.contains("color:" + main.jpnColor + "'>word2"));
		assertTrue(html.contains(main.m_orders.get(1).toHTML(main.jcnColor, main.chnColor)));
		ie.findViewById(R.id.playBtn).performClick();
		// No media file was written, so playing toasts file_not_found.
		assertEquals(ctx.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
		ctx.sendBroadcast(LicenceTest.wifiDirectConnected());
		ShadowLooper.idleMainLooper();
		LicenceTest.assertEndingAlert(ie, R.string.noacc4);
	}
}
