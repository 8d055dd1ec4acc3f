/*
 * Settings screen that shows the preferences from the pref XML resource; main's setup menu item
 * opens it.
 */
package com.tellerex.flashcard2.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class pref  extends PreferenceActivity  {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref); // load pref resource
	}	
}
