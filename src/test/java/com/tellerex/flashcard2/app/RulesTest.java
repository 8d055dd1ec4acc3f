/*
 * Checks the shared helpers directly under Robolectric: WsjCrypt's encoding and password rules;
 * XZip's archiving, listing, MD5 and unpacking guards; subs' option parsing, device id, data and
 * display checks; and Order's shortened text forms. Each test stands alone, and the zip tests work
 * in a fresh temporary folder under the cache directory.
 */
package com.tellerex.flashcard2.app;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The shared rules: WsjCrypt, XZip, subs and Order. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void cryptRoundTripAndChecksum() {
		WsjCrypt c = new WsjCrypt();
		String enc = c.kmEncode("1@@@user@@@serial@@@mark");
		assertEquals("1@@@user@@@serial@@@mark", c.kmDecode(enc));
		// Encoding the same text twice gives different output, so results must be compared through
		// kmDecode.
		assertNotEquals(enc, c.kmEncode("1@@@user@@@serial@@@mark"));
		char last = enc.charAt(enc.length() - 1);
		// The last character is always changed ('0' becomes '1', anything else becomes '0').
		// kmDecode then returns "ERROR", so the tail acts as a check on the rest.
		assertEquals("ERROR", c.kmDecode(enc.substring(0, enc.length() - 1) + (last == '0' ? '1' : '0')));
	}

	@Test
	public void passwordRules() {
		WsjCrypt c = new WsjCrypt();
		// The password is read as 128 digits whose values add up to a multiple of 8.
		String pass = c.createPass();
		assertEquals(128, pass.length());
		int sum = 0;
		for (char ch : pass.toCharArray())
			sum += ch - '0';
		assertEquals(0, sum % 8);
		// checkPass accepts the characters found at these 16 positions, in this order, as the key.
		// A reversed and lengthened key, a null key or a 3-character password are each refused.
		int[] at = { 94, 96, 58, 22, 111, 90, 121, 20, 28, 33, 77, 103, 83, 124, 82, 43 };
		StringBuilder key = new StringBuilder();
		for (int i : at)
			key.append(pass.charAt(i));
		assertTrue(c.checkPass(pass, key.toString()));
		assertFalse(c.checkPass(pass, key.reverse().append('x').toString()));
		assertFalse(c.checkPass(pass, null));
		assertFalse(c.checkPass("123", key.toString()));
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Whether this process holds f open, as Linux's /proc/self/fd tells. */
	static boolean isOpen(File f) throws Exception {
		// Each entry in /proc/self/fd is a link to a file the process holds open. Links that
		// vanish while being read throw IOException and are skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(f.getCanonicalFile().toPath()))
					return true;
			} catch (java.io.IOException closedMeanwhile) {
			}
		return false;
	}

	@Test
	public void zipRoundTrips() throws Exception {
		File dir = Files.createTempDirectory(ctx.getCacheDir().toPath(), "xzip").toFile();
		write(new File(dir, "course/a.txt"), "alpha");
		write(new File(dir, "course/unit/b.txt"), "beta");
		String zip = new File(dir, "c.zip").getPath();
		XZip.ZipFolder(new File(dir, "course").getPath(), zip);
		// Zipping must not leave its source files held open.
		assertFalse(isOpen(new File(dir, "course/a.txt")));

		File out1 = new File(dir, "out1");
		// The path form of UnZipFolder keeps the top "course" folder inside the output folder.
		XZip.UnZipFolder(zip, out1.getPath());
		assertEquals("beta", read(new File(out1, "course/unit/b.txt")));
		File out2 = new File(dir, "out2");
		// The stream form returns 1 on success. The tests below show it returning 0 on refusal.
		assertEquals(1, XZip.UnZipFolder(new FileInputStream(zip), out2.getPath()));
		assertEquals("alpha", read(new File(out2, "course/a.txt")));

		List<String> folders = new ArrayList<String>(), files = new ArrayList<String>();
		// With (true, false) only folders are listed; with (false, true) only files.
		for (File f : XZip.GetFileList(zip, true, false))
			folders.add(f.getPath());
		for (File f : XZip.GetFileList(zip, false, true))
			files.add(f.getPath());
		assertTrue(folders.contains("course/unit") && !folders.contains("course/a.txt"));
		assertTrue(files.contains("course/unit/b.txt") && !files.contains("course"));

		InputStream entry = XZip.UpZip(zip, "course/a.txt");
		assertEquals("alpha", new String(entry.readAllBytes(), "UTF-8"));

		byte[] bytes = Files.readAllBytes(new File(zip).toPath());
		// getMD5 copies the stream to the output while hashing, so the copy equals the input and
		// its hash matches toMd5 of the same bytes.
		String md5 = XZip.getMD5(new ByteArrayInputStream(bytes), new FileOutputStream(new File(dir, "copy.zip")));
		assertEquals(XZip.toMd5(bytes), md5);
		// toMd5 gives lower-case hex, as here for the one-letter input "a".
		assertEquals("0cc175b9c0f1b6a831c399e269772661", XZip.toMd5("a".getBytes("UTF-8")));
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "copy.zip").toPath()));
	}

	@Test
	public void zipRefusesEscapesAndBadCrc() throws Exception {
		File dir = Files.createTempDirectory(ctx.getCacheDir().toPath(), "xzip").toFile();
		File evil = new File(dir, "evil.zip");
		// The single entry's name starts with "../", so unpacking it would land outside the target
		// folder.
		Files.write(evil.toPath(), DownloadTest.zip("../escaped.txt", "x", false));
		try {
			XZip.UnZipFolder(evil.getPath(), new File(dir, "out").getPath());
			fail("an entry outside the folder was written");
		} catch (java.io.IOException expected) {
		}
		// The stream form refuses the same archive by returning 0 instead of throwing, and nothing
		// is written outside.
		assertEquals(0, XZip.UnZipFolder(new FileInputStream(evil), new File(dir, "out").getPath()));
		assertFalse(new File(dir, "escaped.txt").exists());
		byte[] bad = DownloadTest.zip("a.txt", "x", true);
		// The archive built with the last flag set is likewise refused with 0.
		assertEquals(0, XZip.UnZipFolder(new ByteArrayInputStream(bad), new File(dir, "out2").getPath()));
	}

	@Test
	public void optionsApplyInOrder() {
		// Options follow "<!--OPTIONS:" as NAME=value pairs split by ';', with spaces allowed
		// after it. A success returns 0.
		assertEquals(0, subs.setOptions("<!--OPTIONS:FONTSIZE=30; NOTITLE=2"));
		assertEquals(30, subs.fSize);
		assertEquals(2, subs.noTitleFlag);
		// An unknown option gives -1. FONTSIZE before it is still applied (18), but NOTITLE after
		// it is not (it stays 2).
		assertEquals(-1, subs.setOptions("<!--OPTIONS:FONTSIZE=18;BOGUS=1;NOTITLE=1"));
		assertEquals(18, subs.fSize);
		assertEquals(2, subs.noTitleFlag);
		subs.resetFontSize();
		assertEquals(24, subs.fSize);
	}

	@Test
	public void deviceIdDataAndDisplays() {
		String id = subs.getID(ctx);
		assertEquals(id, subs.getID(ctx));
		// The id ends in "@" followed by the UUID stored in the PREFS_NAME preferences, and it
		// stays the same from call to call.
		assertTrue(id.endsWith("@" + ctx.getSharedPreferences(subs.PREFS_NAME, 0).getString("UUID", "none")));
		assertFalse(subs.isDataInstalled(ctx));
		new File(ctx.getExternalFilesDir(null), "tellerex_data/cos").mkdirs();
		assertTrue(subs.isDataInstalled(ctx));
		assertFalse(subs.moreThanOneDisplay(ctx));
		ShadowDisplayManager.addDisplay("w100dp-h100dp");
		assertTrue(subs.moreThanOneDisplay(ctx));
	}

	@Test
	public void orderShortForms() {
		Order o = new Order("pn<br>more", "  <br><b>abcdefghijklmn</b>", "meaning<BR>rest", "/a.mp3");
		// getPn cuts at the first <br>.
		assertEquals("pn", o.getPn());
		// getJpn drops leading spaces and tags. Text longer than 13 characters is cut to 12 plus
		// "..", so the 14 letters here become "abcdefghijkl..", while 13 letters are kept whole.
		assertEquals("abcdefghijkl..", o.getJpn());
		assertEquals("meaning", o.getChn());
		assertEquals("abcdefghijklm", new Order("x", " <br>abcdefghijklm", "c", "m").getJpn());
		// getChn cuts at an upper-case <BR> but keeps a lower-case <br>.
		assertEquals("a<br>b", new Order("x", "y", "a<br>b", "m").getChn());
		// toHTML puts the jpn text first, then the pn and chn texts, each in a Font span with its
		// own colour and each starting with <br>.
		assertEquals("j<Font STYLE='color:#111'><br>p</Font><Font STYLE='color:#222'><br>c</Font>",
				new Order("p", "j", "c", "m").toHTML("#111", "#222"));
		assertEquals("/a.mp3", o.getMediaFn());
	}
}
