/*
 * Tests the launcher's entry gate. launch builds wusjpmain from the package's launch intent, and
 * gate takes the MyView at the content root. passGate puts two pointers near the top corners and
 * then draws the view twice, because the gate's next screen appears only after drawing.
 * LicenceTest and WordsTest reuse launch, resume and passGate. Each test clears regOK and drmOK
 * first, so the gate leads to Login.
 */
package com.tellerex.flashcard2.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher's gate, then doRunMain's routes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void reset() {
		wusjpmain.regOK = false;
		wusjpmain.drmOK = false;
	}

	static wusjpmain launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.tellerex.flashcard2.app");
		return Robolectric.buildActivity(wusjpmain.class, launch).create().start().resume().visible().get();
	}

	/** Back to a after another screen: onPause, then onResume. */
	static void resume(Activity a) {
		// Calls onPause and onResume through Instrumentation, which is where the launcher's result
		// toasts appear.
		android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
	}

	static MyView gate(Activity a) {
		return (MyView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static MotionEvent touch(int action, float[][] at) {
		int n = at.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids run from 0 to n-1, one for each coordinate pair, with full pressure.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
			coords[i].pressure = 1;
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void draw(MyView v) {
		// The bitmap needs the view's laid-out size, which the visible() step in launch provides;
		// a zero width or height would make createBitmap throw.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Both corner targets held at once; returns the screen the gate then starts. */
	static Intent passGate(wusjpmain app) {
		MyView v = gate(app);
		float w = app.getResources().getDisplayMetrics().widthPixels;
		// The two targets lie 30 px in from the top-right and top-left corners.
		float[][] two = { { w - 30, 30 }, { 30, 30 } };
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] { two[0] }));
		// ACTION_POINTER_DOWN with index 1 in the pointer-index bits reports the second pointer
		// going down while the first is held.
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		draw(v);
		draw(v);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void gatePassesToLogin() {
		wusjpmain app = launch();
		Intent next = passGate(app);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// An unregistered start goes to Login, carrying this device's subs.getID as apk_qmsn.
		assertEquals(subs.getID(app), next.getStringExtra("apk_qmsn"));
	}

	@Test
	public void oneFingerOrLiftedFingerDoesNotPass() {
		wusjpmain app = launch();
		MyView v = gate(app);
		float w = app.getResources().getDisplayMetrics().widthPixels;
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] { { w - 30, 30 } }));
		draw(v);
		draw(v);
		assertNull(shadowOf(app).getNextStartedActivity());
		float[][] two = { { w - 30, 30 }, { 30, 30 } };
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		// The second pointer is lifted before any draw, so the gate must not pass.
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
		draw(v);
		draw(v);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
