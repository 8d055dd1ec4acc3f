/*
 * Lists the drmok-flagged courses as rows, each a HashMap holding the course name, folder path, id
 * and picture name. SAdapter lets SimpleAdapter bind the name, then paints alternating row colours
 * and sets the picture from a cached file or hands its name to a DownloadTask. A tap reads the
 * row's Map and passes its path and id to runMain, which starts MainMenu only when the word file
 * exists. The refresh menu empties the shared course list and closes the screen after the user
 * confirms.
 */
package com.tellerex.flashcard2.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListAll extends ListActivity {
	public final static String FILEPATH = "mp3FilePath";
	public final static String CID = "wsjk";
	public final static String WORDS_FILE = "menuTellerex";
	private ProgressDialog m_ProgressDialog = null;
	private List myData;
	private SimpleAdapter sp;
	private Context myApp;
	private Runnable getAllCourses;
	private int[] colors = new int[] { 0x01, 0x02 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the placeholder entries of colors before any row is drawn; getView picks one by
		// position.
		colors[0] = getResources().getColor(R.color.lightblue);
		colors[1] = getResources().getColor(R.color.pink2);
		myApp = this;
		myData = getAllTellerexCourse();
		// Rows are the Maps from getAllTellerexCourse, and "cname" fills the className view. The
		// click handler and getView read "path", "cid" and "pic", so these keys must stay in step
		// with those built below.
		sp = new SAdapter(this, myData, R.layout.listall_row,
				new String[] { "cname" },
				new int[] { R.id.className });
		setListAdapter(sp);
		getListView().setTextFilterEnabled(false);
		setupViews();
		setTitle(R.string.title1);
	}

	/**
	 * Rebuilds the data, ignoring any exception, then posts returnRes because notifyDataSetChanged
	 * and the dialog must be handled on the UI thread.
	 */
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

	/**
	 * The .mp3 word file is preferred, with .tellerex as the fallback. MainMenu gets the path
	 * relative to cpath. If neither file exists, only a toast is shown.
	 */
	private void runMain(String cpath, String cid) {
		Intent i = new Intent();
		File f = new File(cpath + "/tellerex_x100/s14/t3eyi0m2.mp3");
		String wfile = ".mp3";
		if (!f.exists()) {
			f = new File(cpath + "/tellerex_x100/s14/t3eyi0m2.tellerex");
			wfile = ".tellerex";
		}
		if (f.exists()) {
			i.putExtra(WORDS_FILE, "/tellerex_x100/s14/t3eyi0m2" + wfile);
			i.putExtra(FILEPATH, cpath);
			i.putExtra(CID, cid);
			i.setClass(getBaseContext(), MainMenu.class);
			startActivity(i);
		} else {
			Toast.makeText(ListAll.this, R.string.file_not_founds,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setupViews() {
		final ListView lv = getListView();
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The item is the HashMap that getAllTellerexCourse built for the tapped row.
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) lv
						.getItemAtPosition(position);
				String cpath = (String) map.get("path");
				String cid = (String) map.get("cid");
				runMain(cpath, cid);
			}
		});

		// setDivider(null) resets the divider height to 0, so the height must be set afterwards;
		// rows then sit 2 px apart with the backg colour showing between them.
		lv.setDivider(null);
		lv.setDividerHeight(2);
		lv.setBackgroundResource(R.color.backg);
	}

	private void writeNomediaFile(String s) {
		OutputStream out = null;
		try {
			File f = new File(s);
			f.createNewFile();
			out = new FileOutputStream(f);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
			outputStreamWriter.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only drmok entries are kept, in list order, and the path is the cos directory plus the
	 * course id, e.g. .../tellerex_data/cos/abc for id abc; the .nomedia marker is created first
	 * if missing.
	 */
	private List<Map> getAllTellerexCourse() {
		List<Map> mList = new ArrayList<Map>();
		String drmDir = subs.getExternalStorageDirectory(this) + File.separator
				+ "tellerex_data" + File.separator + "cos" + File.separator;
		File f = new File(drmDir + ".nomedia");
		if (!f.exists())
			writeNomediaFile(drmDir + ".nomedia");
		Map ho = null;
		CourseObj co = null;
		for (int j = 0; j < wusjpmain.courseList4Play.size(); j++) {
			co = wusjpmain.courseList4Play.get(j);
			if (co.drmok) {
				ho = new HashMap();
				ho.put("cname", co.cname);// className
				ho.put("path", drmDir + co.cid);// filePath
				ho.put("cid", co.cid);
				ho.put("pic", co.picname);
				mList.add(ho);
			}
		}
		return mList;
	}

	protected void getData() {
		myData = getAllTellerexCourse();
	}

	static class ViewHolder {
		ImageView img;
		TextView tx;
	}

	private class SAdapter extends SimpleAdapter {
		public SAdapter(Context context, List<HashMap<String, String>> list,
				int resource, String[] from, int[] to) {
			super(context, list, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// With two colours, even positions get lightblue and odd positions pink2, e.g.
			// position 5 gives 5 % 2 = 1.
			int colorPos = position % colors.length;
			view.setBackgroundColor(colors[colorPos]);
			HashMap data = (HashMap) getItem(position);

			ImageView iv_pic = view.findViewById(R.id.iconL);
			// The picture is looked up by name in the picture directory; when no file is there, a
			// DownloadTask is given the ImageView and that directory and run with the picture
			// name, on every bind of such a row.
			String imgPath = subs.getPicDirectory(myApp) + data.get("pic");
			File f = new File(imgPath);
			if (f.exists()) {
				iv_pic.setImageBitmap(BitmapFactory.decodeFile(imgPath));
			} else {
				DownloadTask task = new DownloadTask(iv_pic,subs.getPicDirectory(myApp) );
				task.execute((String) data.get("pic"));
			}
			return view;
		}
	}

	private final int MENU_REFRESH = Menu.FIRST;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 1, R.string.refreshCos).setIcon(R.drawable.ic_list);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, including ids other than MENU_REFRESH.
		switch (item.getItemId()) {
		case MENU_REFRESH:
			refreshCos();
			break;
		}
		return true;
	}

	private void refreshCos() {
		// Cleared at once, before the user answers; the dialog cannot be cancelled, so OK, which
		// finishes the activity, is the only way out.
		wusjpmain.courseList4Play.clear();
		new AlertDialog.Builder(this)
				.setTitle(R.string.refreshCos)
				.setMessage(R.string.refreshCosDes)
				.setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).create().show();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
