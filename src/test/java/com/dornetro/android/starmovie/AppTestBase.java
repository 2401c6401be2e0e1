package com.dornetro.android.starmovie;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import catalog.CatalogServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the catalog stand-in once and launches MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static boolean serverStarted = false;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected static synchronized void startCatalog() throws Exception {
		if (!serverStarted) {
			CatalogServer.start(CatalogServer.PORT, new File("stubs/catalog"));
			serverStarted = true;
		}
	}

	@Before
	public void resetStatics() {
		// The app keeps these for its process; each test is a new start.
		AppUpdater.instance_ = new AppUpdater();
		PlayerSwitcher.isMoving = false;
	}

	protected MainActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dornetro.android.starmovie");
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	/** Runs the UI thread, moving its clock on, until the condition holds. */
	protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}
}
