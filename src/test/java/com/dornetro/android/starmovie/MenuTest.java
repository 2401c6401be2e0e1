/*
 * Checks the options menu: the recent-plays submenu with its order, persistence and replay,
 * RecentPlay's cap of ten without duplicates, and the about dialog's title and build text.
 */
package com.dornetro.android.starmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTestBase {
	/**
	 * Builds a new menu each call, so it shows the activity's state now; item Menu.FIRST + 1 holds
	 * the recent submenu.
	 */
	private SubMenu recentMenu() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(Menu.FIRST + 1).getSubMenu();
	}

	private List<String> titles(SubMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/**
	 * Plays a row, lets the player open, then goes back to the list.
	 */
	private void play(int row) {
		tapRow(row);
		idle(60);
		back();
	}

	@Test
	public void recentPlaysAreListedSavedAndPlayedAgain() throws Exception {
		launchToList();
		// With nothing played the submenu holds one placeholder item.
		assertEquals(List.of(activity.getString(R.string.no_recent_list)), titles(recentMenu()));

		// Plays 0, 1, 0: the second play of row 0 moves it to the top without a second entry.
		play(0);
		play(1);
		play(0);
		play(4); // a redirect is no play
		assertEquals(List.of("Space Pirates", "The Long Harbour"), titles(recentMenu()));

		// A new launch after pause must read the list back from storage.
		controller.pause();
		launch();
		SubMenu recent = recentMenu();
		assertEquals(List.of("Space Pirates", "The Long Harbour"), titles(recent));
		((RoboMenuItem) recent.getItem(1)).click();
		idle(60);
		assertTrue(shown(R.id.VideoPlayer));
		assertEquals("http://localhost:8765/video/long_harbour.mp4", shadowOf(video()).getVideoPath());
	}

	@Test
	public void recentKeepsTenWithoutDuplicates() {
		// Twelve distinct locations leave the newest ten, 11 down to 2; re-adding 5 moves it to
		// the front, keeping ten: 5, 11, 10, 9, 8, 7, 6, 4, 3, 2.
		RecentPlay recent = new RecentPlay("unused");
		for (int i = 0; i < 12; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("location", "http://movie/" + i);
			recent.add(item);
		}
		Map<String, String> again = new HashMap<String, String>();
		again.put("location", "http://movie/5");
		recent.add(again);
		assertEquals(10, recent.getList().size());
		assertEquals("http://movie/5", recent.getList().get(0).get("location"));
		assertEquals("http://movie/11", recent.getList().get(1).get("location"));
		assertEquals("http://movie/2", recent.getList().get(9).get("location"));
	}

	@Test
	public void aboutShowsFullNameAndBuild() throws Exception {
		launchToList();
		// Menu.FIRST is the about item.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_full_name), shadowOf(about).getTitle());
		String message = shadowOf(about).getMessage().toString();
		// The message must hold the build number with the {build_num} placeholder replaced.
		assertTrue(message, message.contains("Build 101") && !message.contains("{build_num}"));
	}
}
