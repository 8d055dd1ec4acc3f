/*
 * Lets the user tick courses from the shared wusjpmain.courseList4Update list and download them.
 * downloadC sums the ticked courses' fsize into targetBytes and gathers their file names, then
 * hands the names to a downloadTask. The task requests each name in turn from the server with
 * OkHttp, unpacks the zip reply under cos/course/unit/song in the external data folder and checks
 * each entry's CRC32. The worker thread reports progress through publishProgress to the message
 * text and the progress dialog. A partial wake lock is held from onCreate to onDestroy, and an
 * options-menu entry deletes the downloaded data folder.
 */
package com.tellerex.flashcard2.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateCList extends Activity {

    /**
     * Sum of fsize over the courses ticked in the last downloadC call, reset to zero there before
     * summing. downloadTask reads it to choose the dialog style (zero gives a spinner) and as the
     * total in each progress update.
     */
    public static long targetBytes=0;

    private ProgressDialog pdialog;
    /**
     * Becomes true once the storage dialog has been shown, so the next downloadC call goes on to
     * the download instead of asking again.
     */
    private boolean pathSelected=false;

    private ArrayAdapter<CourseObj> courseAdapter;
    private ListView 				listView;

    /**
     * Partial wake lock keeps the CPU running while the download works in the background; it is
     * acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE =1;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping the dialog here also sets pdialog to null, which onProgressUpdate and
        // onPostExecute test before touching a dialog whose screen is gone.
        if (pdialog!=null && pdialog.isShowing()) {
            pdialog.dismiss();
            pdialog = null;
        }
        wakeLock.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                // Only a refusal closes the screen, and a grant needs no action. An empty result
                // array counts as a refusal.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED ){
                }else{
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LinearLayout main0 = new LinearLayout(this);
        main0.setOrientation(LinearLayout.VERTICAL);
        main0.addView(headerView());

        listView = new ListView(this);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        main0.addView(listView);
        // The adapter wraps the shared course list itself, so a list position is also an index
        // into wusjpmain.courseList4Update, which downloadC relies on.
        courseAdapter = new ArrayAdapter<CourseObj>(this, android.R.layout.simple_list_item_multiple_choice, wusjpmain.courseList4Update);
        listView.setAdapter(courseAdapter);

        // Every course starts ticked. This must come after setAdapter, because selectAll loops
        // over listView.getCount().
        selectAll();
        registerForContextMenu(listView);


        setContentView(main0);
        Vars.applyWindowInsets(this);


        // Kept so the anonymous listeners and the worker thread's callbacks can reach the activity
        // for dialogs and toasts.
        myApp = this;


        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashcardWakelockTag");
        wakeLock.acquire();

        runOnUiThread(new Runnable() {

            public void run() {

                new AlertDialog.Builder(myApp)
                .setTitle(	R.string.app_name)
                .setMessage(R.string.downloadcoursehelp)
                .setIcon(	R.mipmap.ic_launcher)
                .setPositiveButton("OK", null)
                .setCancelable(true)
                .create().show();
            }
        });

    }

    private	TextView 	message;


    /**
     * Free space in whole MiB, rounded down: 1,000 available blocks of 4096 bytes give 4,096,000
     * bytes, which is 3 MiB.
     */
    private long freeMemory(String path) {

	      StatFs stat = new StatFs(path);
	      long blockSize = stat.getBlockSizeLong();
	      long availableBlocks = stat.getAvailableBlocksLong();
	      return availableBlocks * blockSize / (1024*1024);
	}

    /**
     * Same computation as freeMemory, but over all blocks instead of only the available ones.
     */
    private long totalMemory(String path) {


	      StatFs stat = new StatFs(path);
	      long blockSize = stat.getBlockSizeLong();
	      long availableBlocks = stat.getBlockCountLong();
	      return availableBlocks * blockSize / (1024*1024);
	}

    /**
     * Parallel to infos: paths[i] is a directory, and infos[i] is that directory with a space note
     * appended.
     */
    private String[] paths = null;

    private String[] infos = null;

    /**
     * Index chosen in the storage dialog, or -1 while nothing is chosen.
     */
    private int sItem = -1;

    /**
     * Offers the app's external files directory as the only install place and compares its free
     * space with the size needed. On OK with enough space it sets the root directory and calls
     * downloadC again.
     */
    private  void getDataPath()
    {
        sItem = -1;
        paths = new String[1];
        paths[0] = getExternalFilesDir(null).getAbsolutePath();

        infos = new String[1];
        infos[0] = paths[0];


        if(null == paths)
            return;

        // Needs the whole update list's size plus a 512 MiB margin: courses totalling 300 MiB need
        // 812 MiB, so 900 MiB free is enough and 812 MiB free is not, because the test is strictly
        // greater.
        long currSize = getMaxsize() + 512;

        for(int i = 0; i < paths.length; i ++ )
        {
            long size = freeMemory(paths[i]);

            if(size > currSize)
                infos[i] += "   Spaces " + String.valueOf(size) + "M enough." ;
            else
                infos[i] += "   Spaces " + String.valueOf(size) + "M not enough!";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Please choose place to install(need "+String.valueOf(currSize)+"M)");
        builder.setSingleChoiceItems(infos,  -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sItem = which;
            }
        });

        builder.setPositiveButton("OK",

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(sItem != -1) {
                            // The suffix tells the two cases apart: "enough." ends with a dot and
                            // "not enough!" does not.
                            if(infos[sItem].endsWith("."))	{
                                subs.setRootDirectory(paths[sItem]);
                                Toast.makeText(getApplicationContext(), "Choose "+ infos[sItem], Toast.LENGTH_SHORT).show();
                                // pathSelected was already set when this dialog was shown, so this
                                // call skips the path step and goes on to the download.
                                downloadC();
	        	    	}else {
                            // Clears the choice so a later OK without a new pick does nothing.
                            sItem = -1;
                            Toast.makeText(getApplicationContext(), "The chosen storage space is not enough!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        });

        builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Inflates the buttons layout and wires the clear, select-all and download buttons. It also
     * captures the message view that every status update writes to, so it has to run before any of
     * them.
     */
    private View headerView() {

        LinearLayout tem = new LinearLayout(this);

        LayoutInflater li = LayoutInflater.from(this);
        li.inflate(R.layout.buttons, tem);

        Button clearBtn =  tem.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                clearChoice();
            }
        });
        Button selectBtn =  tem.findViewById(R.id.selectBtn);
        selectBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                selectAll();
            }
        });

        Button downloadBtn =  tem.findViewById(R.id.downloadBtn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                downloadC();
            }
        });


        message 		= tem.findViewById(R.id.msgTxt);

        return tem;
    }

    private void clearChoice() {

        // notifyDataSetChanged makes the list redraw its checkboxes.
        listView.clearChoices();
        courseAdapter.notifyDataSetChanged();

    }

    private void selectAll() {

        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            listView.setItemChecked(i, true);
        }
        courseAdapter.notifyDataSetChanged();

    }

    /**
     * The task's constructor builds and shows the progress dialog on the UI thread. execute then
     * runs onPreExecute before doInBackground starts.
     */
    private void doDownload(String[] nameList) {

        new downloadTask(this).execute(nameList);
    }

    /**
     * Sums fsize over every course in the update list, ticked or not, then rounds down to whole
     * MiB: three files of 1.5 MiB each give 4.5 MiB, so 4.
     */
    private long getMaxsize(){

        long li = 0;
        for(int i = 0; i < wusjpmain.courseList4Update.size(); i++)
        {
            li += wusjpmain.courseList4Update.get(i).fsize;
        }

        return li/(1024*1024);
    }

    /**
     * On the first call with no data installed it only shows the storage dialog and returns; the
     * dialog's OK calls back here. Otherwise it gathers the ticked courses and starts the download
     * if isAvailableSpace allows it.
     */
    private void downloadC() {

        if(!subs.isDataInstalled(myApp) && !pathSelected) {
            getDataPath();
            pathSelected = true;
            return;
        }

        targetBytes = 0;
        // The array can hold false entries for rows that were unticked, so valueAt is checked for
        // each key.
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        List<String> fnameList 		=	new ArrayList<String>();

        if (checked != null)
        {
            wusjpmain.courseList4Play.clear();
            String tagStr="";
            for (int index = 0; index < checked.size(); index++)
            {
                if(checked.valueAt(index))
                {
                    // keyAt gives the row position, which matches the course's index because the
                    // adapter wraps this same list.
                    int	ind 		=	checked.keyAt(index);
                    CourseObj cb 	= 	wusjpmain.courseList4Update.get(ind);
                    tagStr 			+=  cb.toString() + ",";

                    Log.d("flashcard", cb.toString());
                    targetBytes			+= cb.fsize;
                    // Files download in course order, and within a course in the order of its al
                    // entries.
                    for(int j = 0; j < cb.al.size(); j ++)
                    {
                        fnameList.add( cb.al.get(j).getFname());
                    }

                }
            }

            // Converts to MiB: 157,286,400 bytes gives 150.0.
            float fs = targetBytes/(1024f*1024f);

            // If the check fails, isAvailableSpace has already written the reason to the message
            // view and nothing starts. With nothing ticked, the need is 0, so a task runs over an
            // empty list, shows a spinner and reports Done.
            if(isAvailableSpace(fs))
            {

                Toast.makeText(this.getBaseContext(), "Begin downloading...", Toast.LENGTH_SHORT).show();
                String[] um = new String[fnameList.size()];
                doDownload(fnameList.toArray(um));
            }
        }

    }


    /**
     * Used both as the item id and as its order in the options menu.
     */
    private final int MENU_UNINSTALL = Menu.FIRST;

    /**
     * The ids 0, 1 and 2 added here are the ones onContextItemSelected switches on.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo)
    {
    	  super.onCreateContextMenu(menu, v, menuInfo);

          menu.add(0, 0, 0, "Clear choose");
          menu.add(0, 1, 0, "Select all");
          menu.add(0, 2, 0, "Download");
    }

    public boolean onContextItemSelected(MenuItem item)
    {

    	switch (item.getItemId()) {
	        case 0:  // clear
	            clearChoice();
	            break;
	        case 1:
	            selectAll();
	            break;
	        case 2:
	            downloadC();
	            break;

	     }
		// The superclass result is returned for every item, including the three handled above.
		return super.onContextItemSelected(item);
    }



    private Context myApp;


    public boolean onCreateOptionsMenu(Menu menu) {



        menu.add(0, MENU_UNINSTALL, MENU_UNINSTALL, R.string.uninstallcos).setIcon(R.drawable.ic_uninstall);

        return true;
    }

    public boolean onOptionsItemSelected (MenuItem item) {

        if (item.getItemId() == MENU_UNINSTALL) {
            uninstallCos();
        }

        return true;
    }

    /**
     * After confirmation, deletes the tellerex_data folder under the external storage directory. The
     * root directory is cleared before deletion starts, so it stays cleared even if deletion stops
     * partway.
     */
    private void uninstallCos() {

        Toast.makeText(this.getBaseContext(), "This delete operation is not recoverable. Please make sure of it.", Toast.LENGTH_LONG).show();

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.uninstallcosDes)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton("NO",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })

                .setPositiveButton("Yes",

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Built the same way as the target path in unzipFile, so the
                                // deletion covers everything that was downloaded.
                                String path = subs.getExternalStorageDirectory(myApp) + 	File.separator + "tellerex_data";
                                File bookDir = new File(path);
                                // If the folder is absent, nothing is cleared and no toast
                                // appears.
                                if (bookDir.exists()) {
                                    subs.setRootDirectory(null);
                                    // delete;
                                    deleteDir(bookDir);

                                    Toast.makeText(getBaseContext(), "Delete course files OK.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
        alert.show();
    }


    /**
     * Depth first: children go before their directory, because File.delete removes only empty
     * directories. The first failure returns false at once and leaves the remaining files in
     * place.
     */
    private boolean deleteDir(File dir) {

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                boolean success = deleteDir(files[i]);

                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }


    /**
     * Needs mounted external storage and at least needMB MiB free under the storage directory. On
     * failure it writes the reason to the message view and returns false.
     */
    private boolean isAvailableSpace(float needMB) {

        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            message.setText(getString(R.string.sdnotfound));
            return false;
        }


        String path = subs.getExternalStorageDirectory(myApp);
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // The float product keeps the fraction for the %.1f message: needing 150.0 with 120.5 free
        // gives "It need 150.0 MB but there is 120.5 MB only."
        float freeMB = ((float) availableBlocks * blockSize) / (1024.0f * 1024.0f); // MiB

        if (needMB > freeMB) {
            String msg = String.format(
                    "Storage space is not enough. It need %.1f MB but there is %.1f MB only.",
                    needMB, freeMB);
            message.setText(msg);

            return false;
        }
        return true;
    }


    /**
     * Parameters are file names, progress values are pairs of bytes done and bytes expected, and
     * the result is the text shown when the task ends. stopFlag is shared between the dialog's
     * listeners on the UI thread and the worker.
     */
    private class downloadTask extends AsyncTask<String, Long, String>{


        /**
         * Bytes written across all files in this run; onPreExecute resets it.
         */
        private long    totalGetBytes   = 0;
        /**
         * Set by the dialog button, by cancelling, or by any failure. It is checked between files
         * and between read chunks.
         */
        private boolean stopFlag        = false;
        /**
         * 0 on success, otherwise the first failing unzipFile code (-1 folder, -2 unpack, -3 no
         * stream, -4 exception) or -4 from doInBackground. A stopped run appends it to the
         * message.
         */
        private int     errCode         = 0;


        /**
         * Runs on the UI thread, called from doDownload, so the dialog is built and shown here
         * before the task executes.
         */
        public downloadTask(Context mContext){


            pdialog = 	new ProgressDialog(mContext);
            Window 						pdialogWin 	= pdialog.getWindow();
            WindowManager.LayoutParams 	lp 			= pdialogWin.getAttributes();
            lp.gravity 								= Gravity.BOTTOM;
            pdialogWin.setAttributes(lp);


            pdialog.setButton(ProgressDialog.BUTTON_POSITIVE,
                    getString(R.string.cc1),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,int which){
                            // dialog.cancel() also runs the cancel listener below, which finishes
                            // the activity, so pressing this button stops the download and closes
                            // the screen. setCancelable(false) blocks only the back key.
                            stopFlag = true;
                            dialog.cancel();
                        }
                    });
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    stopFlag = true;
                    UpdateCList.this.finish();
                }
            });
            stopFlag = false;
            pdialog.setCancelable(false);
            // A zero total gives an indeterminate spinner. Otherwise a horizontal bar from 0 to
            // 100 shows percent.
            if(targetBytes == 0){
                pdialog.setMessage(getString(R.string.downloadcourse)
                        + newline + newline
                        + getString(R.string.downloadcoursehelp));
                pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            else{

                float ds = targetBytes / (1024f*1024f);

                pdialog.setMax(100);
                pdialog.setMessage(getString(R.string.downloadcourse)
                        + String.format(" %.1f MB",	ds) + newline + getString(R.string.downloadcoursehelp));
                pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }

            pdialog.setTitle(		R.string.title);
            pdialog.setIcon(		R.mipmap.ic_launcher);
            pdialog.show();

            // The button view exists only once the dialog is shown; onPostExecute relabels it
            // after a success.
            pdialogBtn = pdialog.getButton(ProgressDialog.BUTTON_POSITIVE);
        }


        /**
         * Files are fetched strictly in order. The first nonzero code or a user stop ends the
         * loop, and the returned text goes to onPostExecute on the UI thread.
         */
        @Override
        protected String doInBackground(String... nameList) {

            try{


                String allDone = getString(R.string.downloadcourse) + " Done!";
                errCode = 0;

                for(String fname : nameList) {

                    Log.d("flashcard", " --> "+fname);
                    int haveError = unzipFile(wusjpmain.serialNUM, wusjpmain.downUrl, fname);

                    // A failure is turned into a stop, so the check below covers both failures and
                    // a stop pressed during the previous file.
                    if(haveError!=0)
                        stopFlag = true;

                    if(stopFlag) {
                        errCode = haveError;
                        return getString(R.string.downloadcourse) + " Break...";
                    }
                }

                return allDone;

            }catch(Exception e){

                e.printStackTrace();
                stopFlag = true;
                // -4 marks an exception that escaped unzipFile.
                errCode = -4;
                return getString(R.string.downloadcourse) + " Break...";
            }
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

        }

        @Override
        protected void onPostExecute(String result) {

            // A stopped run shows its code after the text, for example "... Break...-3" when no
            // stream was returned.
            if(stopFlag){
                // cancel task

                message.setText(result+""+errCode);
            }else{

                message.setText(result);
            }

            // A finished download with a byte total clears wusjpmain.drmOK, also when the screen
            // closed meanwhile.
            if(!stopFlag && targetBytes != 0)
                wusjpmain.drmOK = false;

            // onDestroy drops the dialog when the screen closes during the download.
            if(pdialog == null)
                return;

            pdialog.setMessage(result);

            if(!stopFlag) {
                // Fills the bar, since progress updates come only every 600 KiB or so and may stop
                // short of 100.
                pdialog.setProgress(pdialog.getMax());
                if (pdialogBtn != null)
                    pdialogBtn.setText(R.string.cc2);
            }

            // The spinner dialog closes by itself. The horizontal one stays open for the user.
            if(targetBytes == 0)
                pdialog.dismiss();

        }

        @Override
        protected void onPreExecute() {


            // Runs on the UI thread just before doInBackground, so the counter starts at zero for
            // each run.
            message.setText("Download begin...");
            totalGetBytes   = 0;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {

            // progress[1] is targetBytes, and a zero total would divide by zero, so no update is
            // shown then. Example: 75 MiB of 150 MiB gives 50.
            if ( progress[1] > 0 ) {

                float ds = progress[0] / (1024f*1024f);
                float as = progress[1] / (1024f*1024f);
                float bs = ds / as * 100f;

                message.setText(getString(R.string.downbs) + String.format(" %.1f / %.1f MB",	ds, as) );

                // onDestroy drops the dialog when the screen closes during the download.
                if (pdialog != null)
                    pdialog.setProgress((int)bs);


            }
        }


        /**
         * Joins serialNo, courseTag and fileName with "@@@", encodes the result with crypt and
         * posts it as a form field. execute blocks, so this must run on the worker thread. Returns
         * the open body stream on 200 and null on any other code or exception, after a toast for
         * each non-200 code.
         */
        private InputStream getZipfromServer( String downUrl,String serialNo,String courseTag, String fileName)
        {

            String coursePw = serialNo + "@@@" + courseTag + "@@@" + fileName;


            Log.d(wusjpmain.DEBUG_TOKEN, "OKHTTP getZipfromServer");

            try{
                OkHttpClient client = new OkHttpClient();
                FormBody body = new FormBody.Builder ( StandardCharsets.UTF_8 )
                        .add ( "kelly", crypt.kmEncode ( coursePw) )
                        .build ( );

                Request request = new Request.Builder ( )
                        .url (downUrl)
                        .post (body)
                        .build ( );

                // do not executing on UI thread
                Response response  = client.newCall ( request ).execute ( );
                // Only a 200 reply's body is read, by the caller; any other reply is closed here.
                if (response.code ( ) != 200)
                    response.close ( );

                // Codes 601 to 603 each map to their own string resource; any other non-200 code
                // shows its number.
                switch(response.code ( )){
                    case 200:
                        return  response.body ( ).byteStream ( );
                    case 601:
                        showToast ( getString ( R.string.e601 ) );
                        return null;
                    case 602:
                        showToast ( getString ( R.string.e602 ) );
                        return null;
                    case 603:
                        showToast ( getString ( R.string.e603 ) );
                        return null;

                    default:

                        showToast ( "Network ERROR code= " + String.valueOf ( response.code ( )) );
                        return null;
                }


            }catch(Exception ex){
                ex.printStackTrace ( );
                return null;
            }
        }


        /**
         * Expects names like abc_tellerex_u1_s2.zip, which unpack into cos/abc/tellerex_u1/s2. The unit
         * keeps the "tellerex_" prefix and the song keeps its "s". A name without the markers throws
         * in substring and returns -4.
         */
        private int unzipFile(String serialNo, String downUrl, String fileName) {

            try{
                // spos is searched from wpos, so a "_s" inside the course name is not taken for
                // the song marker.
                int wpos = fileName.indexOf("_tellerex_");
                int spos = fileName.indexOf("_s", wpos);
                int epos = fileName.indexOf(".zip", spos);

                String courseName = 	fileName.substring(0, wpos);
                String unitName	  = 	fileName.substring(wpos+1, spos);
                String songName	  = 	fileName.substring(spos+1, epos);

                String path = 	subs.getExternalStorageDirectory(myApp) +	File.separator + "tellerex_data";

                String musicFile = path + File.separator +	"cos" + File.separator +
                        courseName + File.separator + unitName + File.separator + songName;

                // The song folder is created before the request, and the exists check is needed
                // because mkdirs returns false when the folder already exists.
                File file = new File(musicFile);
                // if file doesn't exists, then create it
                if (!file.exists()) {

                    if (file.mkdirs() == false)
                    {
                        Log.d("flashcard", "make directory fail !");
                        return -1;
                    }
                }

                InputStream is = getZipfromServer(downUrl,serialNo,courseName,fileName);
                if (is == null)
                    return (-3);
                else
                {
                    // UnZipFolder returns 1 when every entry passed and 0 on any failure, which
                    // becomes -2 here.
                    int res = UnZipFolder (is , musicFile);
                    if(res == 0)
                    {
                        Log.d("flashcard", "unzip fail!");
                        return -2;
                    }
                    else
                    {
                        Log.d("flashcard", "unzip OK");
                    }
                }

            } catch (final Exception e) {
                e.printStackTrace();
                // The message view may only be changed on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        message.setText(e.getMessage());
                    }
                });
                return -4;
            }

            return 0;
        }


        /**
         * Reads the entries in order and writes each file entry under outdir while computing its
         * CRC32, then compares it with the entry's CRC. Returns 0 and stops at the first path that
         * leaves outdir, user stop, CRC mismatch or exception; returns 1 when every entry passed.
         */
        public int UnZipFolder(InputStream is, String outdir) {

            FileOutputStream fos;

            try {
                Log.d("flashcard", "UnZipFolder(InputStream, String)");

                ZipInputStream 	zis 	= new ZipInputStream(is);

                ZipEntry 		entry 	= null;
                while ((entry=zis.getNextEntry()) != null) {

                    String 	fname 	= entry.getName();
                    int 	inbyte 	= 0;

                    // reject entries that would land outside the target folder
                    File target = new File(outdir, fname);
                    // Canonical paths resolve ".." parts, so an entry such as "../x" resolves
                    // outside outdir and aborts the whole archive. The appended separator stops a
                    // sibling folder whose name merely starts with outdir's name from passing.
                    if (!target.getCanonicalPath().startsWith(new File(outdir).getCanonicalPath() + File.separator)) {
                        zis.close();
                        return 0;
                    }

                    if(entry.isDirectory()){
                        // Directory entry names end in "/", which is dropped before creating the
                        // folder.
                        String onlyName = fname.substring(0, fname.length()-1);
                        (new File(outdir + File.separator + onlyName)).mkdirs();
                    }
                    else{
                        fos = new FileOutputStream(outdir + File.separator + fname);

                        byte[] buffer 	= new byte[1024];

                        // Reads through zis end at the end of the current entry, so each checksum
                        // stream covers exactly one entry's data.
                        CheckedInputStream checksum = new CheckedInputStream(zis, new CRC32());

                        int totalBytes = 0;
                        while ((inbyte = checksum.read(buffer)) != -1 && !stopFlag) {

                            fos.write(buffer, 0, inbyte);
                            fos.flush();
                            totalGetBytes += inbyte;

                            totalBytes += inbyte;

                            // Progress is published about every 600 KiB per file, not for every 1
                            // KiB chunk, to limit UI updates. Another update follows each finished
                            // file.
                            if(totalBytes > 600*1024){

                                publishProgress(totalGetBytes,targetBytes);
                                totalBytes = 0;
                            }
                        }
                        fos.close();
                        publishProgress(totalGetBytes,targetBytes);

                        //-- check crc
                        long s = checksum.getChecksum().getValue();
                        // Read after the entry's data has been consumed, so the stored CRC is
                        // known even when it follows the data in the stream.
                        long f = entry.getCrc();

                        // A stopped entry is only partly written, so the run ends here before the
                        // CRC comparison.
                        if(stopFlag){
                            zis.close();
                            return 0;
                        }

                        if(f != s) {
                            Log.d("flashcard", "crc fail");
                            zis.close();
                            return 0;
                        }else
                            Log.d("flashcard", "crc ok");

                    }
                }

                zis.close();
                return 1;
            }
            catch (Exception e) {
                Log.d("flashcard", "UnZipFolder ERROR "+e.getMessage());
                showToast("UnZipFolder ERROR!\n"+ e.getMessage());
                return 0;
            }
        }
    }


    /** The download runs on a background thread: toasts go through the UI thread. */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(myApp, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Encodes the request field in getZipfromServer.
     */
    private WsjCrypt 		crypt 			= new WsjCrypt();

    /**
     * Separates the lines of the progress dialog's message.
     */
    private	String			newline = System.getProperty("line.separator");

    /**
     * The dialog's positive button, captured after show; it is relabelled when a run succeeds.
     */
    private Button pdialogBtn = null;
}
