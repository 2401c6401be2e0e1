/*
 * Launches with the catalog running and checks that the splash shows the portrait cover, the list
 * screen is behind it within 60 ms, and the splash hides once startup finishes.
 */
package com.dornetro.android.starmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void startShowsSplashThenListScreen() throws Exception {
		startCatalog();
		launch();
		ImageView splash = (ImageView) view(R.id.start);
		assertTrue(shown(R.id.start));
		// the default screen is 320x470 in portrait: the higher cover
		assertEquals(R.drawable.cover_higher, shadowOf(splash.getDrawable()).getCreatedFromResId());

		idle(60);
		assertTrue(shown(R.id.viewMovList));
		assertFalse(shown(R.id.VideoPlayer));

		// The splash waits for startup to finish, so it is polled.
		waitUntil("splash hides after init", () -> !shown(R.id.start));
	}
}
