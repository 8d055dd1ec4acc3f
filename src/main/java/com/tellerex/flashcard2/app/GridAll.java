/*
 * Shows the courses whose drmok flag is set as a grid of Book entries and opens MainMenu for the
 * tapped one. onCreate must fill mybooks before setupViews, because the adapter and the click
 * listener both read that list by position. A tap passes the course folder and id to runMain,
 * which checks for the word file on disk before starting MainMenu. The refresh menu empties the
 * shared course list and closes the screen once the user confirms.
 */
package com.tellerex.flashcard2.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class GridAll extends Activity {
	public final static String FILEPATH="mp3FilePath";
	public final static String CID="wsjk";
	public final static String WORDS_FILE="menuTellerex";
	private ProgressDialog m_ProgressDialog = null; 
	private List<Book>mybooks=new ArrayList<Book>();
	private Context myApp;
	private Runnable getAllCourses;
	private int[] colors = new int[] { 0x01, 0x02 };
	private final int IMAGE_DIMENSION=300;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp=this;
		mybooks = getAllTellerexCourse();
		setupViews();
		setTitle(R.string.title1);
	}

	/**
	 * The .mp3 word file is preferred, with .tellerex as the fallback. MainMenu gets the path
	 * relative to cpath, so the extension must be the one that exists. If neither file exists,
	 * only a toast is shown.
	 */
	private void runMain(String cpath,String cid){
		Intent i = new Intent();
		File f = new File(cpath+"/tellerex_x100/s14/t3eyi0m2.mp3");
		String wfile=".mp3";
		if (!f.exists()) {
			f = new File(cpath+"/tellerex_x100/s14/t3eyi0m2.tellerex");
			wfile=".tellerex";
		}
		if (f.exists()) {
			i.putExtra(WORDS_FILE,"/tellerex_x100/s14/t3eyi0m2"+wfile);
			i.putExtra(FILEPATH,cpath);
			i.putExtra(CID,cid);
			i.setClass(getBaseContext(), MainMenu.class);
			startActivity(i);
		} else {
			Toast.makeText(GridAll.this, R.string.file_not_founds,
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setupViews() {
		setContentView(R.layout.main_grid);
		Vars.applyWindowInsets(this);
		GridView gridView = findViewById(R.id.gridview);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screen width in dp divided by IMAGE_DIMENSION gives the column count: 1080 px at density
		// 2.625 is about 411 dp, so 1 column; 1280 px at density 1.0 gives 4.
		float x=metrics.widthPixels/metrics.density;
		gridView.setNumColumns((int)x / IMAGE_DIMENSION);
		gridView.setAdapter(new BooksAdapter(this, mybooks,IMAGE_DIMENSION));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// Grid positions match mybooks because the adapter was given that same list.
				Book b=mybooks.get(position);
				String cpath=b.getCpath();
				String cid=b.getCid();
				runMain(cpath,cid);
			}
		});
	}

	/**
	 * Leaves an empty file at s, since the stream is closed without writing; failures, such as a
	 * missing folder, are only printed.
	 */
	private void writeNomediaFile(String s) {
		OutputStream out = null;
		try {
			File f = new File(s);
			f.createNewFile();
			out = new FileOutputStream(f);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
			outputStreamWriter.close();
			out.close();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Keeps only drmok entries, in list order; each folder is the cos directory plus the course
	 * id, so id abc gives .../tellerex_data/cos/abc.
	 */
	private List<Book> getAllTellerexCourse() {
		List<Book> books = new ArrayList<Book>();
		String drmDir=subs.getExternalStorageDirectory(this)+File.separator+"tellerex_data"+File.separator+"cos"+File.separator;
		// The .nomedia marker is written only when absent, so the media scanner skips the cos
		// folder.
		File f=new File(drmDir+".nomedia");
		if(!f.exists())writeNomediaFile(drmDir+".nomedia");
		Book b=null;CourseObj co=null;
		for (int j = 0; j < wusjpmain.courseList4Play.size(); j++) {
			co=wusjpmain.courseList4Play.get(j);
			if (co.drmok) {
				b=new Book(co.cname,co.cid,drmDir+co.cid,co.picname);
				books.add(b);
			}
		}
		return books;
	}

	private final int MENU_REFRESH = Menu.FIRST;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 1, R.string.refreshCos).setIcon(R.drawable.ic_list);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			refreshCos();
			break;
		}
		return true;
	}

	private void refreshCos() {
		// Cleared before the dialog shows, while the grid keeps its own filtered list; the dialog
		// cannot be cancelled, so OK, which finishes the activity, is the only way out.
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
	public void onBackPressed(){
		finish();
	}

}
