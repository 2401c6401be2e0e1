/*
 * Drives the list screen against the catalog data: category tabs and their arrow highlights,
 * paging of the movie list, the image cache's bound, redirect rows, keyword search and the tabs'
 * snap after rotation. Row titles come from the served movies.xml, where home starts with Space
 * Pirates and the action category holds twenty movies.
 */
package com.dornetro.android.starmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ListScreenTest extends AppTestBase {
	private Gallery tabs() {
		return (Gallery) view(R.id.categorylist);
	}

	/**
	 * Lit means the filter's matrix equals a new ColorMatrix, which is the identity; any other
	 * matrix counts as unlit, and a view without a ColorMatrixColorFilter would throw.
	 */
	private boolean lit(View v) {
		ColorMatrix m = new ColorMatrix();
		((ColorMatrixColorFilter) ((ImageView) v).getColorFilter()).getColorMatrix(m);
		return Arrays.equals(new ColorMatrix().getArray(), m.getArray());
	}

	/**
	 * Builds a fresh view from the adapter rather than reading the Gallery's children, so every
	 * position can be checked whether laid out or not.
	 */
	private View tab(int position) {
		return tabs().getAdapter().getView(position, null, tabs());
	}

	/**
	 * Exactly one tab lit, the left arrow lit only if some tab lies left of current and the right
	 * arrow only if one lies right; with five tabs and current 0, left is dark and right lit.
	 */
	private void assertLights(int current) {
		for (int i = 0; i < tabs().getCount(); i++) {
			assertEquals("tab " + i, i == current, lit(tab(i)));
		}
		assertEquals(current > 0, lit(view(R.id.tab_left)));
		assertEquals(current < tabs().getCount() - 1, lit(view(R.id.tab_right)));
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter around EndlessMovieListAdapter around the row
	 * adapter; the innermost count is the rows loaded, without the pending row.
	 */
	private int loaded() {
		return ((EndlessMovieListAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter())
				.getWrappedAdapter().getCount();
	}

	@Test
	public void categoriesFillTabsAndSwitchByArrowsAndTap() throws Exception {
		launchToList();
		assertEquals(5, tabs().getCount());
		// The tab first shows the empty_tab drawable and waits for its fetched image.
		waitUntil("tab image fetched", () -> shadowOf(((ImageView) tab(0)).getDrawable()).getCreatedFromResId() != R.drawable.empty_tab);
		// home's tab snaps to keep one tab left of it before the arrows are used
		idle(400);
		assertLights(0);

		// Right moves from home at 0 to action at 1.
		view(R.id.tab_right).performClick();
		waitUntil("action listed", () -> "Action Movie 01".equals(rowTitle(0)));
		idle(400);
		assertLights(1);

		view(R.id.tab_left).performClick();
		waitUntil("home listed again", () -> "Space Pirates".equals(rowTitle(0)));
		// At tab 0 there is nothing to the left, so this second click leaves the lights on tab 0.
		view(R.id.tab_left).performClick();
		idle(400);
		assertLights(0);

		// A direct tap on a tab selects it like the arrows do.
		tabs().performItemClick(tab(2), 2, 2);
		waitUntil("drama listed", () -> "Quiet Rooms".equals(rowTitle(0)));
		assertLights(2);
	}

	@Test
	public void listPagesFifteenAtATimeUntilItEnds() throws Exception {
		launchToList();
		view(R.id.tab_right).performClick();
		// The first request fetches fifteen rows.
		waitUntil("first page", () -> "Action Movie 01".equals(rowTitle(0)) && loaded() == 15);
		// The footer stays while more rows may come.
		assertEquals(1, list().getFooterViewsCount());
		View row = list().getChildAt(0);
		assertEquals("Chase number 01 through the city.", ((TextView) row.findViewById(R.id.ItemText)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.ItemImage)).getDrawable());

		// Showing row 14 brings the pending row after it into view, which fetches the next page;
		// action has twenty movies, so the second page brings five.
		list().setSelection(14);
		waitUntil("second page", () -> loaded() == 20);
		// With all twenty loaded, this test expects the footer to be removed and the list to hold
		// exactly twenty rows.
		list().setSelection(19);
		waitUntil("footer gone at the end", () -> list().getFooterViewsCount() == 0);
		assertEquals(20, list().getCount());
		assertEquals("Action Movie 20", rowTitle(19));
	}

	@Test
	public void imagesKeepABoundedCache() throws Exception {
		launchToList();
		// Forty loaders on forty distinct URLs, the query string making each a separate cache key.
		ImageView[] images = new ImageView[40];
		for (int i = 0; i < images.length; i++) {
			images[i] = new ImageView(activity);
			new HttpImageLoader(i, images[i], false).setImageBitmapURL("http://localhost:8765/img/poster.png?" + i);
		}
		waitUntil("all shown", () -> Arrays.stream(images).allMatch(image -> image.getDrawable() != null));
		// The cache is a private static read by reflection; forty distinct images leave thirty in
		// it.
		assertEquals(30, ((Map<?, ?>) ReflectionHelpers.getStaticField(HttpImageLoader.class, "mBitmapCache")).size());
	}

	@Test
	public void redirectRowListsItsSubcategory() throws Exception {
		launchToList();
		// the subcategory's name, "golden age", holds a space
		assertEquals("Classics", rowTitle(4));
		// A redirect row shows the subcategory layout, not a movie row.
		assertTrue(list().getChildAt(4).findViewById(R.id.subcatitem).getVisibility() == View.VISIBLE);
		// Tapping it lists the subcategory, whose space must survive the request's query string.
		tapRow(4);
		waitUntil("subcategory listed", () -> "The Old Mill".equals(rowTitle(0)) && "River Song".equals(rowTitle(1)));
	}

	@Test
	public void searchFindsByKeywordAndTellsBlankAndNoMatch() throws Exception {
		launchToList();
		// home's snap is past before the search tab is chosen
		idle(400);
		// Quick search swaps the list for the search panel and selects the last tab, index 4.
		view(R.id.btn_quick_search).performClick();
		idle(10);
		assertTrue(shown(R.id.search_panel));
		assertFalse(shown(R.id.videolist));
		assertEquals(4, tabs().getSelectedItemPosition());

		AutoCompleteTextView keyword = (AutoCompleteTextView) view(R.id.searchmovie);
		// A keyword of only spaces counts as blank and shows search_null.
		keyword.setText("  ");
		view(R.id.btn_search).performClick();
		assertTrue(shown(R.id.search_null));

		// The server matches titles ignoring case, so SPACE finds both titles holding space; Enter
		// submits like the button.
		keyword.setText("SPACE");
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitUntil("found", () -> "Space Pirates".equals(rowTitle(0)) && "Lost in Space".equals(rowTitle(1)));
		assertFalse(shown(R.id.search_null));

		// A keyword matching no title shows the search_result view.
		keyword.setText("nothing like this");
		view(R.id.btn_search).performClick();
		waitUntil("no match told", () -> shown(R.id.search_result));
	}

	@Test
	public void turningToLandscapeResnapsTabs() throws Exception {
		launchToList();
		idle(400);
		// After the portrait snap the Gallery's selection is 1; the same home tab settles at 2 in
		// the wider landscape layout.
		assertEquals(1, tabs().getSelectedItemPosition());
		// The +land qualifier switches resources to landscape, and configurationChange hands the
		// activity the new configuration.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		idle(400);
		assertEquals(2, tabs().getSelectedItemPosition());
	}
}
