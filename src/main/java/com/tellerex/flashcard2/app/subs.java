/*
 * Static helpers for display count, storage paths, option parsing and a device identifier.
 * setOptions fills the shared static fields fSize and noTitleFlag, and resetFontSize restores the
 * default size. getID loads a saved UUID into Vars.uuid, creating and storing one on the first
 * call, then combines it with the manufacturer and the Android ID.
 */
package com.tellerex.flashcard2.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;

import java.io.File;
import java.util.UUID;

public class subs {
	public static final String PREFS_NAME = "tellerexPrefs";

	/**
	 * Defaults are size 24 and title flag 0; setOptions overwrites them.
	 */
	public static int fSize = 24, noTitleFlag = 0;

	public static boolean isRootPathOK() {
		return true;
	}

	public static void setRootDirectory(String dir) {
	}

	public static void resetFontSize() {
		fSize = 24;		
	}

	public static boolean moreThanOneDisplay(Context context) {
		DisplayManager displayManager=(DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
		// A null category returns every display, so true means at least two are attached.
		Display[] list=displayManager.getDisplays(null);
		if (list.length>1)
			return true;
		else
			return false;
	}
	public static int setOptions(String options) {
		// skip the fixed-length prefix before the option list
		options = options.substring(12);
		// split drops trailing empty entries, but an empty middle entry such as "a;;b" is rejected
		// as unknown.
		String[] opso = options.split(";");
		for (int i = 0; i < opso.length; i++) {
			String onev = opso[i].trim();
			if (onev.startsWith("FONTSIZE=")) {
				// A non-numeric value throws NumberFormatException.
				fSize = Integer.parseInt(onev.substring(9));
			} else if (onev.startsWith("NOTITLE=1")) {
				noTitleFlag = 1;
			} else if (onev.startsWith("NOTITLE=2")) {
				noTitleFlag = 2;
			} else {
				// An unknown entry returns at once, keeping any settings applied earlier in the
				// loop.
				return -1;
			}
		}
		return 0;
	}
	public static String getExternalStorageDirectory(Context context) {
		File pdir;
		pdir = context.getExternalFilesDir(null);
		return pdir.getAbsolutePath();
	}
	public static String getPicDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath()
				+ File.separator + "tellerex_data"
				+ File.separator + "images" + File.separator;
	}
	/**
	 * Only the existence of the cos folder under the external files directory is checked, not its
	 * contents.
	 */
	public static boolean isDataInstalled(Context context) {
		String tmpd = context.getExternalFilesDir(null).getAbsolutePath()
				+ File.separator + "tellerex_data"
				+ File.separator + "cos" + File.separator;
		File ifileToCheck = new File(tmpd);
		if (ifileToCheck.exists())
			return true;
		else
			return false;
	}
	public static String getID(Context context) {
        if (!getUuid(context)) {
            Vars.uuid=UUID.randomUUID().toString();
            saveUuid(context);
        }
        String androidId=
                android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
        // Produces "manufacturer@androidId@uuid", with the manufacturer lowercased.
        return android.os.Build.MANUFACTURER.toLowerCase()+"@"+androidId+"@"+Vars.uuid;
	}
    private static void saveUuid(Context context) {
        SharedPreferences prefs = 
            context.getSharedPreferences(PREFS_NAME, 
                                         Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("UUID", Vars.uuid);
        // commit writes synchronously, so later getUuid calls see the value.
        edit.commit();
    }
    private static Boolean getUuid(Context context) {
        SharedPreferences prefs = 
            context.getSharedPreferences(PREFS_NAME, 
                                         Context.MODE_PRIVATE);
        // Also sets Vars.uuid as a side effect; it is null when the key is absent.
        Vars.uuid = prefs.getString("UUID", null);
        if (Vars.uuid==null)
        	return false;
        else
        	return true;
    }
}
