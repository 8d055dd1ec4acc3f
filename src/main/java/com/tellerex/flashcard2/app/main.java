/*
 * Shows the word entries of one flashcard file as colored list rows, or in "ALL" mode the entries
 * of every file listed in MainMenu.myData. onCreate reads the file name, path, mode and course id
 * from the Intent and restores the saved position and colors. It then loads words on a background
 * thread while a progress dialog shows, and returnRes, posted to the UI thread, hands them to the
 * adapter and picks a row layout. Tapping a row opens myie at that position, and tapping a row's
 * icon cycles its skill level. onDestroy saves the position and colors, and outside all mode also
 * the per-file skill and recorded flags.
 */
package com.tellerex.flashcard2.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

@SuppressLint("NewApi")
public class main extends ListActivity implements ColorPickerDialog.OnColorChangedListener {
	private Runnable viewOrders;
	private OrderAdapter m_adapter;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Static and shared across screens. Each onCreate, getWords in single mode and getAllWords
	 * assign a new list here, so it can differ from the list the adapter was built with until
	 * returnRes copies the words across.
	 */
	public static ArrayList<Order> m_orders;
	/**
	 * Row drawn in bcolors[3] and selected on resume. It is stored per file name by savePrefs.
	 */
	public static int currentPos = 0;
	private EditText sEdit;
	/**
	 * Row backgrounds: indexes 0 and 1 alternate by position parity and index 3 marks currentPos.
	 * onCreate fills them from color resources.
	 */
	public int bcolors[] = new int[]{0,1,2,3};

	/**
	 * Digit table for getHex, indexed by a nibble value 0-15.
	 */
	static final String HEXES = "0123456789ABCDEF"; 
	private LinearLayout lLayout;
	private ListView lv;
	private boolean   allMode = false;
	/**
	 * Set by the menu before a picker opens: 0 means jpnColor, 1 chnColor, and any other value
	 * jcnColor, as read in colorChanged.
	 */
	private int whichColor;
	/**
	 * Colors are kept as "#rrggbb" strings and saved per fpath.
	 */
	public static String jpnColor = "#006e00";
	public static String chnColor = "#006e00";
	public static String jcnColor = "#0040c8";
	public static String sFont = "MS Mincho";
	/**
	 * Static so the search text and resume point outlive setupViews rebuilds; searchIndex is where
	 * the next doSearch starts.
	 */
	private static String targetTxt;
	private static int searchIndex;
	//menu items
	private final int MENU_JPNCOLOR = 0;
	private final int MENU_JCNCOLOR = 1;
	private final int MENU_CHNCOLOR = 2;
	private final int MENU_SETUP    = 3;
	private final int MENU_HELP     = 4;
	private final int MENU_CLEAR    = 5;
	private final int MENU_SEARCH    = 6;
	private Context myApp;
	private String fname;
	private String courseid;
	private String fpath;
	private String mode;
	/**
	 * Marks which of the first data line's three text fields are blank, and how many; returnRes
	 * picks the row layout from these.
	 */
	boolean[] spaceW = new boolean[3];
	int spaceC = 0;


	/**
	 * Drops the alpha pair from the ARGB hex string, for example 0xFF006E00 gives "ff006e00" and
	 * then "#006e00".
	 */
	@Override
	public void colorChanged(int color) {
		String hexc = Integer.toHexString(color);
		hexc = "#" + hexc.substring(2);
		if(whichColor == 0)
			jpnColor = hexc;
		else if(whichColor == 1)
			chnColor = hexc;
		else
			jcnColor = hexc;
	}

	/**
	 * Redraws every row each time the screen becomes visible, so highlight, skill icons and
	 * recorded flags match m_orders and currentPos as they stand.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Without a passed wusjpmain.drmOK check the screen closes after setting a message; getPos
		// still runs in that pass.
		if (wusjpmain.drmOK == false) {
			wusjpmain.setMsg(R.string.checkDrm);
			finish();
		}
		getPos();
	}

	//create search helper function
	private void doSearch(){
		if (targetTxt == null) {
			return;
		}
		Order to;
		boolean found = false;

		for(int i = searchIndex; i < m_orders.size(); i++) {
			to = m_orders.get(i);
			if (to.getChn().contains(targetTxt) || to.getJpn().contains(targetTxt) || to.getPn().contains(targetTxt)) {
				found = true;
				searchIndex = i;
				currentPos = searchIndex;
				lv.smoothScrollToPosition(searchIndex);
				lv.setSelection(searchIndex);
				searchIndex++;
				if(searchIndex >= m_orders.size()) {
					Toast.makeText(myApp, "No more!", Toast.LENGTH_LONG).show();
					searchIndex = 0;
				}
				break;
			}
		}
		if(!found) {
			// A miss also resets to 0, so the next tap searches from the top.
			Toast.makeText(myApp, "No more found from last position!", Toast.LENGTH_LONG).show();
			searchIndex = 0;
		}
	}
		
    private View buildHeader() {
    	TextView htv = new TextView(this);
    	htv.setText("Randomize!") ;
    	return htv;
    }

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("WrongCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		myApp  = this;
		// The adapter keeps this list, and returnRes fills it with add once loading ends.
		m_orders = new ArrayList<Order>();
		m_adapter = new OrderAdapter(this, R.layout.row_horizontal, m_orders);
		setListAdapter(m_adapter);
		setTitle(R.string.title2);
		//backgroudn colors
		Resources rs = getResources();
		bcolors[0]   = rs.getColor(R.color.lightblue);
		bcolors[1]   = rs.getColor(R.color.pink2);
		bcolors[2]   = rs.getColor(R.color.white);
		bcolors[3]   = rs.getColor(R.color.darkgreen);

		//get data file name from Intent parameters
		Bundle extras = getIntent().getExtras();
		// getExtras must not be null, and mode must be non-null because run calls equals on it.
		fname = extras.getString("menuTellerex");
		fpath    = extras.getString("mp3FilePath");
		mode    = extras.getString("PlayMode");
		courseid = extras.getString("CourseID");
		// Must follow the extras, since the preference keys are built from fname and fpath.
		getPrefs();
		viewOrders = new Runnable() {
			@Override
			public void run() {
				if(mode.equals("ALL")) {
					allMode = true;
					getAllWords();  //get all word files
				}
				else {   //single mode
					allMode = false;
					// For fpath "/x" the word file is read from "/x/tellerex_x100/" plus fname.
					String path = fpath + File.separator + "tellerex_x100" + File.separator;
					getWords(path, fname, false);
				}
			}//run
		};//viewOrders
		Thread thread = new Thread(null, viewOrders, "MagentoBackground");
		thread.start();

		// Dismissed by returnRes, which both load paths post when they finish.
		m_ProgressDialog = ProgressDialog.show(main.this,getString(R.string.waitMsg), getString(R.string.retrievingData), true);
		
		//block screenshots and screen recording
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
		                     WindowManager.LayoutParams.FLAG_SECURE);		
		
	}//create

	//get cursor position
	private void getPos() {
		getListView().setSelection(currentPos);
	}
	
	@SuppressLint("NewApi")
	private void checkDEBUG(Context mycontext) {
		boolean isDebuggable =  Debug.isDebuggerConnected();
		int adb = Settings.Global.getInt(mycontext.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
		if(isDebuggable || (adb == 1)) {
			AlertDialog alt = new AlertDialog.Builder(myApp)
			.setTitle(R.string.app_name)
			.setMessage(R.string.nodebug)
			.setIcon(R.mipmap.ic_launcher)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
					finish();
				}
			})
			.setCancelable(false)
			.create();
			alt.show();
		}
	}

	/**
	 * Inflates the layout and attaches the row, search and icon listeners. It runs again on each
	 * configuration change, so all view wiring must live here.
	 */
	private void setupViews() {
		setContentView(R.layout.main);
		// Apply window insets
		Vars.applyWindowInsets(this);
		lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {  
				Intent i = new Intent();  
				i.setClass(main.this, myie.class);  
				Bundle b = new Bundle();  
				// myie receives the row position and the course id.
				b.putInt("position", pos); 
				b.putString("course_id", courseid);
				i.putExtras(b); 
				startActivity(i);  
			}
		});
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lLayout = findViewById(R.id.searchL);
		sEdit = findViewById(R.id.item_name);
		if(targetTxt != null)
			sEdit.setText(targetTxt);
		ImageView searchBtn = findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Runnable searchProc = new Runnable() {
					@Override
					public void run() {
						doSearch();
					}
				};

				// An empty box only shows a prompt; targetTxt keeps its earlier value.
				if(!sEdit.getText().toString().isEmpty()) {
					targetTxt = sEdit.getText().toString(); 
					Toast.makeText(myApp, "Searching...", Toast.LENGTH_SHORT).show();
					// The click already runs on the UI thread, so the search runs at once.
					runOnUiThread(searchProc);
				}
				else {
					Toast.makeText(myApp, "Please input a search item!", Toast.LENGTH_SHORT).show();
				}
			}
		}	);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)    {
      super.onConfigurationChanged(newConfig);
      setupViews();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saving happens only here, so position, colors, skills and flags written before
		// destruction are what later screens read.
		savePrefs();
	}
	
	/**
	 * Builds a flat internal-storage file name as the MD5 of the path plus name in 32 uppercase
	 * hex digits. The bytes come from the platform default charset, and "err" is returned if MD5
	 * is unavailable.
	 */
	private String normalizeFn(String pfn){
		String enc = "err";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(pfn.getBytes());
			byte byteData[] = md.digest();
			enc = getHex( byteData );
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return enc;
	}

	/**
	 * Each byte becomes two hex digits, high nibble first, so 0xA5 gives "A5". A null array gives
	 * null and an empty array gives "".
	 */
	public static String getHex( byte [] raw ) {
		if ( raw == null ) {
			return null;
		}
		final StringBuilder hex = new StringBuilder( 2 * raw.length );
		for ( final byte b : raw ) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	
	@SuppressWarnings("unchecked")
	private void deserializeSkill() {
		ObjectInputStream objectIn;
		FileInputStream fin;
		try {
			if(m_orders != null && m_orders.size() > 0) {
				String skilFn = fpath + fname;
				fin = openFileInput(normalizeFn(skilFn) + ".ski");
				objectIn = new ObjectInputStream(fin);
				//read out skill 0-5
				int [] skills = (int[])objectIn.readObject();
				objectIn.close();
				for (int i = 0; i < skills.length; i++) {
					m_orders.get(i).setSkill(skills[i]);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void deserializeRecorded(int firstWord) {
		ObjectInputStream objectIn;
		FileInputStream fin;
		try {
			// Recorded flags are matched to words by position, from the file's first word
			// (firstWord), which in all mode follows the words of the files before it.
			if(m_orders != null && m_orders.size() > 0) {
				String recFn = fpath + fname;
				// The name uses the current fpath and fname; in all mode getAllWords has set these
				// to the file being read.
				fin = openFileInput(normalizeFn(recFn) + ".rec");
				objectIn = new ObjectInputStream(fin);
				//read out recorded flags
				boolean [] recs = (boolean[])objectIn.readObject();
				objectIn.close();
				for (int i = 0; i < recs.length; i++) {
					m_orders.get(firstWord + i).setRecorded(recs[i]);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	/**
	 * Deletes the skill file and zeroes every skill. Nothing changes, and no toast shows, when the
	 * file does not exist.
	 */
	private void clearGroupInfo() {
		if(m_orders != null && m_orders.size() > 0) {
			String skilFn = fpath + fname;
			String fn = normalizeFn(skilFn) + ".ski";
			File lfile = myApp.getFileStreamPath(fn);
			if(lfile != null && lfile.exists()) {
				lfile.delete();
				for(int i = 0; i < m_orders.size(); i++)
					m_orders.get(i).setSkill(0);
				m_adapter.notifyDataSetChanged();
				Toast.makeText(myApp, "OK", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Writes all skills as one int array in list order, the layout deserializeSkill reads back.
	 */
	private void serializeSkill() {
		FileOutputStream fout;
		ObjectOutputStream objectOut;
		try {
			if(m_orders != null && m_orders.size() > 0) {
				String skilFn = fpath + fname;
				fout = openFileOutput(normalizeFn(skilFn) + ".ski", MODE_PRIVATE);
				objectOut = new ObjectOutputStream(fout);
				int[] skills = new int[m_orders.size()];
				for (int i = 0; i < m_orders.size(); i++) {
					skills[i] = m_orders.get(i).getSkill();
				}
				objectOut.writeObject(skills);
				fout.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes the recorded flags as one boolean array in list order, read back by
	 * deserializeRecorded.
	 */
	public void serializeRecorded() {
		FileOutputStream fout;
		ObjectOutputStream objectOut;
		try {
			if(m_orders != null && m_orders.size() > 0) {
				String recFn = fpath + fname;
				fout = openFileOutput(normalizeFn(recFn) + ".rec", MODE_PRIVATE);
				objectOut = new ObjectOutputStream(fout);
				boolean[] recorded = new boolean[m_orders.size()];
				for (int i = 0; i < m_orders.size(); i++) {
					recorded[i] = m_orders.get(i).getRecorded();
				}
				objectOut.writeObject(recorded);
				fout.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The position key uses fname and the color keys use fpath, for example
	 * "words.tellerex:curPos". In all mode both hold the last file getAllWords loaded.
	 */
	private void savePrefs() {
		SharedPreferences p = getSharedPreferences("tellerexPrefs", MODE_PRIVATE);
		SharedPreferences.Editor ed = p.edit();
		//save current position
		ed.putInt(fname + ":curPos", currentPos);
		//and save colors
		ed.putString(fpath + ":jpnColor", jpnColor);
		ed.putString(fpath + ":jcnColor", jcnColor);
		ed.putString(fpath + ":chnColor", chnColor);
		ed.commit();
		//serialize skills and recorded flags
		if(!allMode) {
			serializeSkill();
			serializeRecorded();
		}
	}
	private void getPrefs()	{
		SharedPreferences p = getSharedPreferences("tellerexPrefs", MODE_PRIVATE);
		// Defaults are the current static values, so a path without saved colors keeps the last
		// ones used.
		currentPos = p.getInt(fname + ":curPos", 0);
		jpnColor = p.getString(fpath + ":jpnColor", jpnColor);
		jcnColor = p.getString(fpath + ":jcnColor", jcnColor);
		chnColor = p.getString(fpath + ":chnColor", chnColor);
	}

	private String fileExtension(String filename) {
		// With no dot, lastIndexOf gives -1 and the whole name comes back. Example: "a.tellerex"
		// gives "tellerex".
		String ext =  filename.substring(filename.lastIndexOf('.') + 1);
		return ext;
	}
	/**
	 * With joined true, the words are appended to m_orders and posting returnRes is left to the
	 * caller; otherwise the list is replaced and returnRes is posted here.
	 */
	private void getWords(String orgpath, String sfn, boolean joined) {
		try {
			String fn = orgpath + sfn;
			File lfile = new File(fn);
			if(!lfile.exists()) {
				// A missing single file still posts returnRes, so the progress dialog closes and
				// the not-found toast shows.
				if(!joined) {
					runOnUiThread(returnRes);
				}
				return;  //not exist
			}

			if(!joined) {  //only one word file
				m_orders = new ArrayList<Order>();
			}
			// The index where this file's words begin, used to place its recorded flags.
			int firstWord = m_orders.size();
			String ext = fileExtension(fn);
			BufferedReader in ;
			// ".tellerex" and ".mp3" files are decoded from storage. Anything else is opened from the
			// APK assets.
			if(ext.equals("tellerex") || ext.equals("mp3")) {
				byte [] bstr = deEnStr(fn);
				ByteArrayInputStream bis = new ByteArrayInputStream(bstr);
				in = new BufferedReader(new InputStreamReader(bis, "UTF8"));
			}
			else {//plain asset file
				AssetManager am = getResources().getAssets();
				in = new BufferedReader(new InputStreamReader(am.open(fn)));
			}
			//set font size
			subs.resetFontSize();
			String mp3;
			String line = null;
			String[] substr;
			Order to;
			boolean first = true;
			while(( line = in.readLine()) != null){
				// Lines containing "OPTIONS" are settings, not words.
				if ( line.indexOf("OPTIONS") != -1 ) {
					continue;
				}
				// A line needs at least four "@@" fields; the fourth is a relative audio path with
				// backslashes. A shorter line, such as a trailing blank one, is skipped.
				substr = line.split("@@");
				if (substr.length < 4) {
					continue;
				}
				mp3 = orgpath + substr[3].replace("\\", File.separator);
				// "a\b.MP3" becomes orgpath plus "a/b.mp3" where the separator is "/".
				mp3 = mp3.replace(".MP3", ".mp3");
				to = new Order(substr[0],substr[1],substr[2],mp3);
				m_orders.add(to);
				// Only the first word line decides the blank columns. Ideographic spaces and
				// byte-order marks count as blank because they are turned into spaces before trim.
				if(first) { //check if has empty space word
					spaceC = 0;
					for(int j = 0; j < 3; j++) {
						if(substr[j].replace('\u3000', ' ').replace('\uFEFF',' ').trim().equals(""))	{
							spaceW[j] = true;
							spaceC++;
						}
						else
							spaceW[j] = false;
					}
					first = false;
				}
			}
			in.close();
			if(!joined) {   //get skill and recordedflags here
				deserializeSkill();  //skills are not loaded in all mode
			}
			deserializeRecorded(firstWord);
        } catch (Exception e) {
        	String err = e.getMessage();
        	Log.e("BACKGROUND_PROC", err);
        }
        //mark ended
        if(!joined)
        	runOnUiThread(returnRes);
	}
	@SuppressWarnings("unchecked")
	private void getAllWords() {
		String orgpath;
		m_orders = new ArrayList<Order>();
		int num = MainMenu.myData.size();
		for(int i = 0; i < num; i++) {
			Map map = (Map) MainMenu.myData.get(i);
			fname = (String)map.get("wname");
			fpath    = (String)map.get("path");
			orgpath = fpath + File.separator + "tellerex_x100" + File.separator;
			getWords(orgpath, fname, true);
		}
		//mark end
		runOnUiThread(returnRes);
	}

	/**
	 * Reads the whole file, skips the 128-byte header, reverses the remaining bytes and flips
	 * every bit. For example, body bytes 0x00 0x0F become 0xF0 0xFF. Any failure is logged and
	 * null is returned.
	 */
	private byte[] deEnStr(String fname) {
		try {  
			InputStream is = new FileInputStream(fname);  
			int len = is.available();  

			byte [] buf = new byte[len];  
			is.read(buf);  
			is.close();  

			//128 bytes header here!
			int len2 = len - 128;
			byte [] buf2 = new byte[len2];
			byte [] outb = new byte[len2];
			System.arraycopy(buf,128,buf2,0,len2);
			for(int i = 0; i < len2; i++) {
				outb[i] = buf2[len2 - i - 1];
			}
			for(int i = 0; i < len2; i++) {
				outb[i] ^= 0xFF;
			}
			return outb;
		} catch (Exception e){
			String err = e.getMessage();
			Log.e("tellerex", err);
		}
		return null;
	}
	
	private void initSearch() {
		// Reopening the search bar restarts the search from the first word.
		searchIndex = 0;
		lLayout.setVisibility(View.VISIBLE);
	}
	private void hideSearch() {
		lLayout.setVisibility(View.INVISIBLE);
	}
	//on option create
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CLEAR:
			clearGroupInfo();
			break;
		case MENU_SETUP:	
			Intent intent = new Intent();
			intent.setClass(this, pref.class);
			startActivity(intent);
			break;
		case MENU_JPNCOLOR:
			whichColor = 0;
			ColorPickerDialog cpdjp = new ColorPickerDialog(this, this,  Color.parseColor(jpnColor));
			cpdjp.show();
			break;
		case MENU_JCNCOLOR:
			// Value 2 falls to colorChanged's else branch, which sets jcnColor; 1 below sets
			// chnColor.
			whichColor = 2;
			ColorPickerDialog cpdjc = new ColorPickerDialog(this, this,  Color.parseColor(jcnColor));
			cpdjc.show();
			break;
		case MENU_CHNCOLOR:
			whichColor = 1;
			ColorPickerDialog cpdcn = new ColorPickerDialog(this, this,  Color.parseColor(chnColor));
			cpdcn.show();
			break;
		case MENU_HELP:
			AlertDialog alt = new AlertDialog.Builder(myApp)
			.setTitle(R.string.colorhelptitle)
			.setMessage(R.string.colorhelp)
			.setIcon(R.mipmap.ic_launcher)
			.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int whichButton){
				}
			})
			.setCancelable(true)
			.create();
			alt.show();
			break;
		case MENU_SEARCH:
			// The menu item toggles the search bar between visible and invisible.
			if (lLayout.getVisibility() == View.INVISIBLE)
				initSearch();
			else
				hideSearch();
			break;
		}//case
		return true;
	}
	//create menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem m1 = menu.add(0, MENU_JPNCOLOR,      0, R.string.jpncolor);
		MenuItem m2 = menu.add(0, MENU_JCNCOLOR,      1, R.string.jcncolor);
		MenuItem m3 = menu.add(0, MENU_CHNCOLOR,      2, R.string.chncolor);
		MenuItem m4 = menu.add(0, MENU_SETUP, 	        3, R.string.setup).setIcon(R.drawable.ic_preferences);
		MenuItem m5 = menu.add(0, MENU_HELP,    		    4, R.string.help).setIcon(R.drawable.ic_help);
		MenuItem m6 = menu.add(0, MENU_CLEAR,    		    5, R.string.clear).setIcon(R.drawable.ic_clear);
		// Search always shows in the action bar; the color and help items stay in the overflow
		// menu.
		menu.add(0, MENU_SEARCH,    		    6, R.string.search).setIcon(R.drawable.ic_menu_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		m1.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		m2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		m3.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		m4.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		m5.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		m6.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	// Runs on the UI thread once loading has ended
	private Runnable returnRes = new Runnable() {
		@Override
		public void run() {

			//fill data here
			if (m_orders != null && m_orders.size() > 0) {
				// ArrayAdapter.add appends to the adapter's own list, so the rows come from here
				// and not from m_orders itself.
				for (int i = 0; i < m_orders.size(); i++)
					m_adapter.add(m_orders.get(i));
			} else {
				Toast.makeText(myApp, R.string.file_not_founds2, Toast.LENGTH_LONG).show();
			}
			
			//check if need switch layout
			if(spaceC == 1) { //one space word
				//display the rest two columns
				if(spaceW[0])
					m_adapter.changeLay(R.layout.row_horizontal2_13);
				else if(spaceW[1])
					m_adapter.changeLay(R.layout.row_horizontal2_23);
				else if(spaceW[2])
					m_adapter.changeLay(R.layout.row_horizontal2_12);
			}
			else if(spaceC == 2) { //two empty
				if(spaceW[1] && spaceW[2])
					m_adapter.changeLay(R.layout.row_horizontal1_2);
				else if(spaceW[0] && spaceW[2])
					m_adapter.changeLay(R.layout.row_horizontal1_1);
				else if(spaceW[0] && spaceW[1])
					m_adapter.changeLay(R.layout.row_horizontal1_3);
			}
			// A failure to dismiss or refresh is ignored, so loading still counts as finished.
			try {
				m_ProgressDialog.dismiss();
				m_adapter.notifyDataSetChanged();
			} catch(Exception e) {

			}
		}//run
	};
	//adapter for custom rows
	private class OrderAdapter extends ArrayAdapter<Order> implements View.OnClickListener  {
		private ArrayList<Order> items;
		//layout
		private int resourceID;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.resourceID = textViewResourceId;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// The click listener is attached only when a row is first inflated, and never in all
			// mode, so icons there do nothing.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(resourceID, null);
				ImageView skillI = v.findViewById(R.id.icon);
				skillI.setTag(position);
				if(!allMode)
					skillI.setOnClickListener(this);
			}
			//row back ground color
			int p = position % 2;
			if(position == currentPos)
				v.setBackgroundColor(bcolors[3]);
			else
				v.setBackgroundColor(bcolors[p]);
			Order o = items.get(position);
			if (o != null) {
				TextView serialT = v.findViewById(R.id.serialT);
				TextView toptext = v.findViewById(R.id.toptext);
				TextView middletext = v.findViewById(R.id.middletext);
				TextView bottomtext = v.findViewById(R.id.bottomtext);

				// Unless wusjpmain.checkUpTime() and drmOK both pass, the row shows "---" in place
				// of the word text.
				if(wusjpmain.checkUpTime() && wusjpmain.drmOK) {
					serialT.setText(Integer.toString(position + 1));
					toptext.setText(o.getJpn());	
					middletext.setText(o.getPn());
					bottomtext.setText(o.getChn());
				} else {
					serialT.setText("---");
					toptext.setText("---");	
					middletext.setText("---");
					bottomtext.setText(getString(R.string.drmExpireS));					
				}

				ImageView skill = v.findViewById(R.id.icon);
				// Recycled rows are re-tagged on every bind, so the icon's click reaches the entry
				// now shown.
				skill.setTag(position);
				int curSkill = o.getSkill();
				// Skills 0-5 map to six icons; any other value leaves the recycled row's earlier
				// image in place.
				switch(curSkill)  {
				case 0:
					skill.setImageResource(R.drawable.ic_sound_on1);
					break;
				case 1:
					skill.setImageResource(R.drawable.ic_sound_on2);
					break;
				case 2:
					skill.setImageResource(R.drawable.ic_sound_on3);
					break;
				case 3:
					skill.setImageResource(R.drawable.ic_sound_on4);
					break;
				case 4:
					skill.setImageResource(R.drawable.ic_sound_on5);
					break;
				case 5:
					skill.setImageResource(R.drawable.ic_sound_on6);
					break;
				default:
					break;
				}
				TextView flag = v.findViewById(R.id.vcount);
				if(o.getRecorded())
					flag.setVisibility(View.VISIBLE);
				else
					flag.setVisibility(View.INVISIBLE);
			}
			return v;
		}
		@Override
		public void onClick(View v) {
			int p = (Integer) v.getTag();
			Order o = items.get(p);
			int curSkill = o.getSkill();
			curSkill++;
			// The skill steps up and wraps, so 5 becomes 6 and then 0.
			curSkill %= 6;
			o.setSkill(curSkill);
			m_adapter.notifyDataSetChanged();
		}

		/**
		 * This affects only rows inflated afterwards, since getView reuses existing row views.
		 */
		public void changeLay(int resID) {
			resourceID =  resID;
		}
	}
}
