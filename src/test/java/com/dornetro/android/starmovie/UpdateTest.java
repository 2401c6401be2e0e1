/*
 * Exercises startup's version check against the catalog server: a matching version goes straight
 * to the categories, an older installed one offers an update that opens the apk link while the
 * categories still load, and a stopped server shows a network failure and keeps the splash.
 */
package com.dornetro.android.starmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTestBase {
	@Test
	public void sameVersionGoesOnToCategories() throws Exception {
		startCatalog();
		launch();
		Gallery tabs = (Gallery) view(R.id.categorylist);
		waitUntil("categories", () -> tabs.getCount() == 5);
		// No dialog at all means neither an update offer nor a failure.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionOffersUpdate() throws Exception {
		startCatalog();
		// the installed app is older than the server's versionCode 1
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dornetro.android.starmovie").versionCode = 0;
		launch();
		waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.new_version_available), shadowOf(dialog).getTitle());
		// Accepting starts an ACTION_VIEW intent for the apk's URL on the server.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost:8765/starmovie.apk", started.getDataString());
		// the categories load all the same
		Gallery tabs = (Gallery) view(R.id.categorylist);
		waitUntil("categories", () -> tabs.getCount() == 5);
	}

	@Test
	public void noServerShowsNetworkFailureAndKeepsSplash() throws Exception {
		// With the server stopped, connections to the port fail; later tests start it again
		// through startCatalog.
		stopCatalog();
		launch();
		waitUntil("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.network_failure),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(activity.isNetworkFailure);
		// Three seconds on, the splash still shows and the tabs stay empty.
		idle(3000);
		assertTrue(shown(R.id.start));
		assertFalse(((Gallery) view(R.id.categorylist)).getCount() > 0);
	}
}
