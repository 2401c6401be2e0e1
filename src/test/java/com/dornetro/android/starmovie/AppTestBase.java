/*
 * Shared Robolectric harness for the app's screen tests: it runs a local HTTP catalog server on
 * the app's port from the stubs/catalog folder, resets the app's process-wide statics before each
 * test, and launches MainActivity with the launcher's intent. Most tests call launchToList, which
 * does all three and then waits for the home list's first row. The view helpers all read from the
 * activity field, so they need launch to have run first. Time passes only through idle and
 * waitUntil, which advance the main looper's clock; background threads need waitUntil's real
 * sleeps as well.
 */
package com.dornetro.android.starmovie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import catalog.CatalogServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the catalog stand-in once and launches MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * One server per test JVM, shared by every test class; null means none is running.
	 */
	private static HttpServer server = null;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	/**
	 * Starts a server only when none is running, so a later test class reuses it; synchronized so
	 * two callers cannot both see null and bind the fixed port twice.
	 */
	protected static synchronized void startCatalog() throws Exception {
		if (server == null) {
			server = CatalogServer.start(CatalogServer.PORT, new File("stubs/catalog"));
		}
	}

	/**
	 * stop(0) closes at once without waiting for open exchanges; resetting to null lets the next
	 * startCatalog create a fresh server.
	 */
	protected static synchronized void stopCatalog() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	@Before
	public void resetStatics() {
		// The app keeps these for its process; each test is a new start.
		AppUpdater.instance_ = new AppUpdater();
		PlayerSwitcher.isMoving = false;
	}

	/**
	 * setup() takes the activity through create, start, resume and visible; calling launch again
	 * replaces controller and activity, so later helpers see the new activity.
	 */
	protected MainActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dornetro.android.starmovie");
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/** Runs the UI thread, moving its clock on, until the condition holds. */
	protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms looper time plus 5 ms real sleep, so worker threads get real
		// time to post their results; the limit is about 5 s of looper time.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		// Checked once more, so a condition that turned true in the last round still passes;
		// otherwise the message names what never happened.
		assertTrue(what, condition.getAsBoolean());
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launches with the catalog running and waits for home's rows. */
	protected void launchToList() throws Exception {
		startCatalog();
		launch();
		waitUntil("home listed", () -> "Space Pirates".equals(rowTitle(0)));
	}

	protected ListView list() {
		return (ListView) view(R.id.videolist);
	}

	/** The title shown by the list's row at that position, or null while it is not shown. */
	protected String rowTitle(int position) {
		// Children are indexed from the first visible position, so a row scrolled off screen gives
		// null.
		View row = list().getChildAt(position - list().getFirstVisiblePosition());
		// Null too for a view without ItemTitle, such as the pending row shown while more rows
		// load.
		if (row == null || row.findViewById(R.id.ItemTitle) == null) {
			return null;
		}
		// A row showing the subcategory layout keeps its title in subcatTitle instead.
		boolean subcat = row.findViewById(R.id.subcatitem).getVisibility() == View.VISIBLE;
		return ((TextView) row.findViewById(subcat ? R.id.subcatTitle : R.id.ItemTitle)).getText().toString();
	}

	protected void tapRow(int position) {
		// Passes no view and uses the position as the id; the list's item click listener gets the
		// tap.
		list().performItemClick(null, position, position);
	}

	protected VideoView video() {
		return (VideoView) view(R.id.surface_view);
	}

	/** The device's decoder has a 640x360 video ready. */
	protected MediaPlayer prepared(int duration) {
		// The decoder size is set through reflection because MediaPlayer has no setters for it; it
		// must be set before onPrepared, as VideoView's listener wrapper records the size from the
		// decoder before calling the app's listener.
		MediaPlayer decoder = new MediaPlayer();
		ReflectionHelpers.setField(shadowOf(decoder), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(decoder), "videoHeight", 360);
		shadowOf(video()).setDuration(duration);
		shadowOf(video()).getOnPreparedListener().onPrepared(decoder);
		return decoder;
	}

	protected void touch(int id) {
		// A lone ACTION_DOWN at 0,0 with no ACTION_UP.
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	protected void back() {
		// onKeyDown is called directly, then 60 ms of looper time lets the work it posts run.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(60);
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}
}
