/*
 * Launches wusjpmain from the manifest's launch intent through create, start, resume and visible.
 * It then prints the title, version and the class and size of the first content view, instead of
 * asserting anything.
 */
package com.tellerex.flashcard2.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: builds the launcher from the intent the manifest declares and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.tellerex.flashcard2.app");
		wusjpmain app = Robolectric.buildActivity(wusjpmain.class, launch).create().start().resume().visible().get();
		View content = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Started " + app.getTitle() + " (version " + wusjpmain.versionName + ")");
		System.out.println("Showing " + content.getClass().getSimpleName() + " " + content.getWidth() + "x" + content.getHeight()
				+ ": hold both corner targets at once to go on.");
	}
}
