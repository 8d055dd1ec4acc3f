/*
 * Shows a tappable list of lessons read from a course menu file whose folder and name arrive as
 * intent extras. onCreate hands the file to parseMainMenu, which uses deEnStr to turn the file's
 * bytes into UTF-8 lines and builds one row map per entry through newMobj. SAdapter shows each
 * row's caption on alternating background colors. Tapping a row starts the main activity with that
 * row's file name and folder, mode "ONE" and the course ID. A line holding "ID=" is checked
 * against the course ID from the intent, and a mismatch adds a row whose tap closes this screen.
 */
package com.tellerex.flashcard2.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenu extends ListActivity {
	
	/**
	 * Extra keys shared with the main activity: the file name, the folder prefix, the play mode
	 * and the course ID.
	 */
	public static final String WORDS_FILE = "menuTellerex";
	public static final String FILEPATH = "mp3FilePath";
	public static final String MODE = "PlayMode";
	public static final String COURSEID = "CourseID";
	
	public static final String PREFS_NAME = "tellerexStartPrefs";

	/**
	 * Row maps built by parseMainMenu, each holding the keys "caption", "path" and "wname"; the
	 * same list backs the adapter.
	 */
	public static List myData;
	private Runnable getAllCourses;
	private SimpleAdapter sp;
	private String Fname;
	private String Fpath;
	private String courseID;
	private final int MENU_PLAYALL = Menu.FIRST ;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Two row background colors that SAdapter alternates by position; onCreate replaces both with
	 * resource colors.
	 */
	private int[] colors = new int[] { 0x90B7EAFB, 0x90C7EAFB };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		colors[0] = getResources().getColor(R.color.lightblue);
		colors[1] = getResources().getColor(R.color.pink2);
		
		Intent myIntent = getIntent();
		// getExtras gives null when the launching intent carried no extras, and the calls below
		// would then throw.
		Bundle bd = myIntent.getExtras();
		Fname = bd.getString(MainMenu.WORDS_FILE);
		Fpath = bd.getString(MainMenu.FILEPATH);
		// The course ID is read under the key "wsjk", compared with "ID=" lines while parsing, and
		// passed on as COURSEID.
		courseID = bd.getString("wsjk");
		
		// The list must be parsed before the adapter is built, because the adapter binds each
		// map's "caption" to R.id.className.
		myData = parseMainMenu(Fpath, Fname);
		sp = new SAdapter(this, myData, R.layout.listall_row,
				new String[] { "caption" }, new int[] { R.id.className });
		setListAdapter(sp);
		getListView().setTextFilterEnabled(false);

		setupViews();

		this.setTitle(R.string.title1);
	}
	
	private void init() {
		try {
			getData();
		} catch (Exception e) {
		}
		runOnUiThread(returnRes);
	}

	private Runnable returnRes = new Runnable() {
		public void run() {
			sp.notifyDataSetChanged();
			m_ProgressDialog.dismiss();
		}
	};

	/************************************************************************************************/

	private void runMain(String Fname, String FpathStr) {
		Intent myIntent = new Intent();
		myIntent.putExtra(WORDS_FILE, Fname);
		myIntent.putExtra(FILEPATH, FpathStr);
		myIntent.putExtra(MODE, "ONE");
		myIntent.putExtra(COURSEID, courseID);
		myIntent.setClass(this.getBaseContext(), main.class);
		this.startActivity(myIntent);

	}

	/************************************************************************************************/

	private void setupViews() {
		// Declared final so the anonymous listener can read the clicked row from it.
		final ListView lv = getListView();
		/**
		 * 生成一个onItemClickListener监听器
		 */
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 响应ListView的选中操作
			 */
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// 获取被选中的课程
				Map<String, String> option = (Map<String, String>) lv.getItemAtPosition(position);
				// 跳转到学习页面，把课程名称传递过去。
				String Fname = option.get("wname");
				String FpathStr = option.get("path");
				
				// "errorCourseRecord" is the name parseMainMenu gives the row it adds on a course
				// ID mismatch, so tapping that row closes the screen.
				if (Fname.equalsIgnoreCase("errorCourseRecord"))
					finish();
				else
					runMain(Fname, FpathStr);
			}
		});

		// With the divider removed, the 2-pixel divider height leaves a gap between rows that
		// shows the list background.
		lv.setDivider(null);
		lv.setDividerHeight(2);
		lv.setBackgroundResource(R.color.backg);
	}

	/************************************************************************************************/

	private String fileExtension(String pickerPath) {
		// With no dot, lastIndexOf returns -1 and substring(0) returns the whole path;
		// "/x/a.b.mp3" yields "mp3".
		int iStart = pickerPath.lastIndexOf('.');
		pickerPath = pickerPath.substring(iStart + 1);
		return pickerPath;
	}

	/************************************************************************************************/

	// Skips the 128-byte header, reverses the remaining bytes and inverts each of them.
	private byte[] deEnStr(String strInFn) {

		try {

			InputStream is = new FileInputStream(strInFn);
			// The byte count from available() sizes the buffer, which a single read call then
			// fills.
			int size = is.available();
			byte[] buf = new byte[size];
			is.read(buf);
			is.close();

			// A file shorter than 128 bytes gives a negative array size, and the catch below then
			// returns null.
			byte[] byteDecode = new byte[size - 128];
			byte[] temp = new byte[size - 128];

			System.arraycopy(buf, 128, temp, 0, size - 128);
			for (int i = 0; i < size - 128; i++) {
				// Copies the payload in reverse order: payload bytes t0 t1 t2 become t2 t1 t0.
				byteDecode[i] = temp[(size - 128 - i - 1)];
			}
			for (int i = 0; i < size - 128; i++) {
				// XOR with 0xFF flips every bit, so 0x0F becomes 0xF0.
				byteDecode[i] ^= 0xFF;
			}
			return byteDecode;
		} catch (Exception e) {
			Log.e("tellerex", e.getMessage());
			return null;
		}
	}

	/************************************************************************************************/

	private boolean checkCourseID(String id) {
		// Compares without regard to case; on a mismatch it shows a non-cancelable alert and
		// returns false.
		if (id.equalsIgnoreCase(courseID))
			return true;
		else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.app_name).setMessage(R.string.file_error)
			.setIcon(R.mipmap.ic_launcher)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(false)
			.create().show();
			
			return false;
		}
	}
	/************************************************************************************************/

	private List<Map> parseMainMenu(String FpathStr, String Fname) {

		// The folder and name are joined directly, so FpathStr must end with a path separator.
		String strInFn = FpathStr + Fname;
		List<Map> listaA = new ArrayList<Map>();
		try {

			String ext = fileExtension(strInFn);
			// Only files ending in "tellerex" or "mp3" are read; any other extension returns the
			// empty list.
			if (ext.equals("tellerex") || ext.equals("mp3")) {
			
				byte[] byteDecode = deEnStr(strInFn);
				if (byteDecode ==null) {
					return listaA ;
				}
				ByteArrayInputStream bis = new ByteArrayInputStream(byteDecode);
				BufferedReader in = new BufferedReader(new InputStreamReader(bis, "UTF8"));

				String line;
				while ((line = in.readLine()) != null) {
					// Option lines go to subs.setOptions and never become rows.
					if (line.startsWith("<!--OPTIONS:")) {
						subs.setOptions(line);
						continue;
					}

					final String spl = "@@";
					// Lines without "ID=" are split on "@@". For "Lesson 1@@L1\a.txt@@Caption",
					// the row has caption "Lesson 1" and name "L1/a.txt". Two-token lines and
					// three-token lines ending in Group or Caption are listed the same way. Any
					// other line lists only its first token, with an empty name.
					int i = line.indexOf("ID=");
					if (i < 0) {
						if (line.startsWith("SPEED=") || line.startsWith("REPEAT=")|| line.isEmpty())
							continue;
						String[] toks = line.split(spl);
						if (toks.length == 3
								&& toks[2].equals("Group"))
							listaA.add(newMobj(toks[0], toks[1], true));
						else if (toks.length == 3
								&& toks[2].equals("Caption"))
							listaA.add(newMobj(toks[0], toks[1], false));
						else if (toks.length == 2)
							listaA.add(newMobj(toks[0], toks[1], false));
						else
							listaA.add(newMobj(toks[0], "", false));
					} else {
						// Keeps the text after "ID=" up to the end of the line, so "ID=abc" gives
						// "abc". On a mismatch, parsing stops and the rows already read stay in
						// the list.
						line = line.substring(i + 3);// 3 = "ID=".len
						if (!checkCourseID(line)) {
							listaA.add(newMobj(getString(R.string.file_not_found), "errorCourseRecord", false));
							break;
						}
					}
				} // while 结束

				in.close();
			} // if 结束

		} // try

		catch (Exception e) {
			// Any failure while reading only logs, and the rows gathered so far are returned.
			Log.d("flashcard", e.getMessage());
		}

		return listaA;
	}

	/************************************************************************************************/

	private HashMap<String, String> newMobj(String caption, String name,
			boolean isGroup) {
		HashMap<String, String> Fitem = new HashMap<String, String>();
		Fitem.put("caption", caption);
		// Backslashes in the name become forward slashes. The row's path is always the activity's
		// current Fpath.
		String wname=name.replace('\\', '/');
		Fitem.put("path", Fpath);
		Fitem.put("wname", wname);
		return Fitem;
	}

	/************************************************************************************************/

	protected void getData() {
		myData = parseMainMenu(Fpath, Fname);
	}

	/************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single item with id MENU_PLAYALL, at order 1.
		menu.add(Menu.NONE, MENU_PLAYALL, 1, R.string.playallsec).setIcon(R.drawable.ic_play);
		return true;
	}

	/***********************************************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PLAYALL: {
			Intent myIntent = new Intent();
			// Starts the main activity in mode "ALL", with the fixed string "ooo" in both file
			// extras and no course ID.
			myIntent.putExtra(WORDS_FILE, "ooo");
			myIntent.putExtra(FILEPATH, "ooo");
			myIntent.putExtra(MODE, "ALL");
			myIntent.setClass(this.getBaseContext(), main.class);
			this.startActivity(myIntent);
			return true;
		}
		}
		// Items other than MENU_PLAYALL are also reported as handled.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	/************************************************************************************************/

	@SuppressWarnings("unchecked")
	private class SAdapter extends SimpleAdapter {
		/**
		 * onCreate passes myData as a raw List, which the unchecked suppression allows.
		 */
		public SAdapter(Context context, List<HashMap<String, String>> data, int rs,
				String[] from, int[] to) {
			super (context, data, rs, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Colors alternate by position: with two colors, row 3 gets colors[1].
			int colorPos = position % colors.length;
			view.setBackgroundColor(colors[colorPos]);
			return view;
		}
	}
	// ********************************************************************
}
