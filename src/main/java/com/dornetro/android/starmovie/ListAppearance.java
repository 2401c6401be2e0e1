/*
 * Drives the main movie-list screen: a Gallery of categories fetched from the server, a ListView
 * of movies for the chosen category, and a search panel that replaces the list when the "search"
 * category is active. init first checks for updates, then downloads the categories and switches to
 * the home tab. Each category switch or search rebuilds the list's EndlessMovieListAdapter with a
 * fresh spinning footer and a QueryCondition. A tapped movie is routed by its location prefix to
 * direct play, serial play or a redirect to another category. Played items go into RecentPlay,
 * which is loaded in onCreate, saved in onPause and shown as the recent-play submenu.
 */
package com.dornetro.android.starmovie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListAppearance implements MainAppearance {

	/**
	 * Location prefixes tested in playItem, in the order http, serial, redirect.
	 */
	private static final String SERIAL_LOCATION_PREFIX = "serial://";
	private static final String REDIRECT_LOCATION_PREFIX = "redirect://";
	private static final String MOVIE_LOCATION_PREFIX = "http://";

	/**
	 * Static, so it holds the list view of the most recently created instance; set in createViews.
	 */
	public static ListView mMovieListView = null;

	/**
	 * Filter of image on and off.
	 */
	private static final ColorFilter cfOn = new ColorMatrixColorFilter(
			new ColorMatrix());
	/**
	 * cfOn uses an identity matrix and leaves colors unchanged; cfOff gives the R, G and B rows
	 * the same luminance weights, so each pixel becomes gray while the alpha row passes alpha
	 * through.
	 */
	private static final ColorFilter cfOff = new ColorMatrixColorFilter(
			new ColorMatrix(new float[] { 0.213f, 0.715f, 0.072f, 0.0f, 0.0f,
					0.213f, 0.715f, 0.072f, 0.0f, 0.0f, 0.213f, 0.715f, 0.072f,
					0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f }));

	private RecentPlay recent;

	private final String TAG = "MovieListImpl";
	/**
	 * Each map needs an "id" key, which getIndexOf and resetMovieListCondition read; replaced
	 * wholesale by loadMovieCatList.
	 */
	private List<HashMap<String, String>> mCatList = new ArrayList<HashMap<String, String>>(); // 电影类型列表
	private Gallery mCatListView = null; // 电影类型列表视图
	final Handler mHandler = new Handler();
	private AutoCompleteTextView mSearchMovie = null;
	private View mSearchPanel = null;
	private MainActivity mActivity = null;
	private View mainView = null;

	protected String mSubCat = ""; // 子类别名称
	private ImageView currentTabView = null;
	private ImageView btnTabLeft = null;
	private ImageView btnTabRight = null;
	private View mSearchResult = null;
	private View mSearchNull = null;
	/**
	 * Index into mCatList of the category whose content is shown; it can differ from the Gallery's
	 * selection while adjustTabPosition scrolls.
	 */
	private int currentTabIndex = 0;
	/**
	 * Replaced on every setMovieListCondition; toSearch attaches its load listener to it.
	 */
	private EndlessMovieListAdapter currentListAdapter = null;
	private ImageView rotateview = null;
	private LinearLayout footerView = null;

	public ListAppearance(MainActivity activity) {
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		createViews();
		// Recent plays persist in the app cache directory.
		recent = new RecentPlay(mActivity.getCacheDir() + "/recent.xml");
		recent.load();
	}

	private void createViews() {
		mainView = mActivity.findViewById(R.id.viewMovList);
		mCatListView = (Gallery) mActivity.findViewById(R.id.categorylist);
		mCatListView.setFocusable(false);
		mCatListView.setOnItemClickListener(onMovCatItemClick);
		mCatListView.setOnItemSelectedListener(onMovCatItemSelected);
		mCatListView.setUnselectedAlpha(1.0F);

		// 视频列表
		mMovieListView = (ListView) mActivity.findViewById(R.id.videolist);
		mMovieListView.setOnItemClickListener(onClickMovieItem);

		// Search Panel
		mSearchPanel = mActivity.findViewById(R.id.search_panel);
		// Stays hidden until the search category is switched to.
		mSearchPanel.setVisibility(View.GONE);
		mSearchMovie = (AutoCompleteTextView) mActivity
				.findViewById(R.id.searchmovie);
		mSearchMovie.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down runs the search; returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					toSearch();
					return true;
				}
				return false;
			}
		});

		Button btnSearch = (Button) mActivity.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(onSearch);

		mActivity.findViewById(R.id.btn_quick_search).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						switchToSearch();
					}
				});

		btnTabLeft = (ImageView) mActivity.findViewById(R.id.tab_left);
		btnTabLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCategory(true);
			}
		});
		btnTabRight = (ImageView) mActivity.findViewById(R.id.tab_right);
		btnTabRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCategory(false);
			}
		});

		View switchPlayerBar = mActivity.findViewById(R.id.btn_Bar);
		ImageView playerBtn = (ImageView) mActivity
				.findViewById(R.id.playerButton);
		// Completing the slide switches the activity to appearance 1.
		PlayerSwitcher switcherBar = new PlayerSwitcher(switchPlayerBar, playerBtn, false);
		switcherBar.setOnMoveListener(new PlayerSwitcher.OnMoveListener() {
			public void onMoveComplete() {
				mActivity.switchAppearance(1);
			}
		});

		mSearchResult = mActivity.findViewById(R.id.search_result);
		mSearchNull = mActivity.findViewById(R.id.search_null);

	}

	/**
	 * 更新检查
	 */
	private boolean checkUpdate() {
		// 更新检查
		final AppUpdater updater = AppUpdater.instance();
		AppUpdater.Status status = updater.checkUpdate();
		// An unreachable update check counts as a network failure: the flag is set, an exit dialog
		// is shown, and the false result stops init before categories load.
		if (status == AppUpdater.Status.NOT_AVAILABLE) {
			mActivity.isNetworkFailure = true;
			notifyNetworkFailure();
			return false;
		}
		// If there is a newer version, we should notify it.
		if (status == AppUpdater.Status.NEWER) {
			new AlertDialog.Builder(mActivity)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.new_version_available)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									updater.update();
								}
							}).setNegativeButton(R.string.update_later, null)
					.create().show();
		}
		return true;
	}

	/**
	 * 初始化影片分类
	 */
	private boolean initMovieCat() {
		// 加载影片分类列表，然后显示出来
		if (loadMovieCatList()) {
			// The adapter must be set before switchToHome, which selects a Gallery position and
			// reads mCatList.
			mCatListView.setAdapter(new MovCatListAdapter(mActivity, mCatList));
			switchToHome();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 加载影片分类
	 */
	private boolean loadMovieCatList() {
		MovieListDownloader movieListDownloader = new MovieListDownloader(
				mActivity.getServerURL()
						+ mActivity.getResources().getString(
								R.string.movcatlist_file), null);
		// The range 0 to Integer.MAX_VALUE asks for every entry.
		mCatList = movieListDownloader.getMovieList(0, Integer.MAX_VALUE);

		// Null or empty results both count as failure, so no adapter is set.
		return mCatList != null && mCatList.size() > 0;
	}

	/**
	 * Keeps the selected tab away from the Gallery edges so preloadTabCount neighbours stay
	 * visible. With 6 categories in portrait, min is 1 and max is 4, so position 0 is moved to 1
	 * and position 5 to 4; in landscape the range is 2 to 3. The move is posted 300 ms later, and
	 * because it does not change currentTabIndex, the resulting selection event leaves the tab
	 * lights alone.
	 */
	protected void adjustTabPosition(int position) {
		int preloadTabCount;
		if (mActivity.isLandscape()) {
			preloadTabCount = 2;
		} else {
			preloadTabCount = 1;
		}
		int min = preloadTabCount, max = mCatList.size() - 1 - preloadTabCount;
		int adjustTo = -1;
		if (position < min) {
			adjustTo = min;
		} else if (position > max) {
			adjustTo = max;
		}
		final int adjustTo_ = adjustTo;
		if (adjustTo != -1) {
			mCatListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCatListView.setSelection(adjustTo_);
				}
			}, 300L);
		}
	}

	private void switchCategory(final int position, boolean select) {
		// Out-of-range positions are ignored, so the left arrow on the first tab and the right
		// arrow on the last do nothing.
		if (position >= 0 && position < mCatList.size()) {
			currentTabIndex = position;
			Log.i(TAG, "switchCategory " + position + (select ? " select" : " non-select"));
			if (select) {
				mCatListView.setSelection(position);
				// Posted with 0 ms so it runs after the new selection is applied and
				// getSelectedView returns the new tab's view.
				mainView.postDelayed(new Runnable() {
					public void run() {
						refreshTabLights(mCatListView.getSelectedView(),
								position);
					}
				}, 0L);
			}
			// If no category has id "search", getSearchIndex returns 0, the same as the home
			// index.
			if (position == getSearchIndex()) {
				mSearchPanel.setVisibility(View.VISIBLE);
				mMovieListView.setVisibility(View.GONE);
			} else {
				mSearchPanel.setVisibility(View.GONE);
				mSearchResult.setVisibility(View.GONE);
				mSearchNull.setVisibility(View.GONE);
				mMovieListView.setVisibility(View.VISIBLE);
				// Non-search categories rebuild the list from the tab's id.
				resetMovieListCondition();
			}
		}
	}

	private void switchCategory(boolean prev) {
		// prev true moves one tab left, false one tab right.
		switchCategory(currentTabIndex + (prev ? -1 : 1), true);
	}

	private AdapterView.OnItemSelectedListener onMovCatItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			// Lights follow only the current tab, so selections caused by adjustTabPosition
			// scrolling do not move the highlight.
			if (position == currentTabIndex)
				refreshTabLights(v, position);
			adjustTabPosition(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private AdapterView.OnItemClickListener onMovCatItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Log.i(TAG, "onItemClick " + position);
			// The Gallery already handled the click, so the selection is not set again and the
			// clicked view is lit directly.
			switchCategory(position, false);
			refreshTabLights(v, position);
		}
	};

	/**
	 * Returns false for a null item or a redirect, so those are not recorded as recent plays;
	 * other locations return true. The item must hold "id", "location" and "title".
	 */
	private boolean playItem(Map<String, String> item) {
		if (item == null)
			return false;
		String movieid = item.get("id").toString();
		String location = item.get("location").toString();
		String title = item.get("title").toString();

		if (location.startsWith(MOVIE_LOCATION_PREFIX)) {
			mActivity.playVideo(movieid, location, title);
		} else if (location.startsWith(SERIAL_LOCATION_PREFIX)) {
			String serialId = location.substring(SERIAL_LOCATION_PREFIX
					.length());
			MovieListDownloader movieListLoader = new MovieListDownloader(
					getMovListURL(), "serial", serialId, "");
			List<HashMap<String, String>> list = movieListLoader.getMovieList(
					0, Integer.MAX_VALUE);

			mActivity.playVideo(movieid, 0, list, title);
		} else if (location.startsWith(REDIRECT_LOCATION_PREFIX)) {
			String redirectToIdArrayStr = location
					.substring(REDIRECT_LOCATION_PREFIX.length());
			String[] redirectToIdArray = redirectToIdArrayStr.split("/");
			// 重定向到指定的分类和子分类
			setMovieListCondition(redirectToIdArray[0], redirectToIdArray[1], "");
			return false;
		}
		return true;
	}

	private void updateRecentPlay(Map<String, String> item) {
		recent.add(item);
	}

	private OnItemClickListener onClickMovieItem = new OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The ListView wraps the adapter in a HeaderViewListAdapter because a footer is added;
			// with no header views, item positions match the wrapped adapter's positions.
			EndlessMovieListAdapter adapter = (EndlessMovieListAdapter) ((HeaderViewListAdapter) parent
					.getAdapter()).getWrappedAdapter();
			Map<String, String> item = (Map<String, String>) adapter
					.getItem(position);
			if (playItem(item)) {
				updateRecentPlay(item);
			}
		}
	};

	private void resetMovieListCondition() {
		// Shows the current tab's whole category, with no subcategory or keyword.
		setMovieListCondition(mCatList.get(currentTabIndex).get("id")
				.toString(), "", "");
	}

	private void setMovieListCondition(String cat, String subcat,
			String keyword) {
		Log.d(TAG, "setMovieListCondition");
		// Must run first: the new adapter receives the footer and throbber that showFooterView
		// creates.
		showFooterView();
		// A fresh adapter per condition discards the previous list's paging state.
		currentListAdapter = new EndlessMovieListAdapter(mMovieListView,
				footerView, rotateview, new MovieListAdapter(mActivity,
						R.layout.movielistitem, new String[] { "img", "title",
								"text" }, new int[] { R.id.ItemImage,
								R.id.ItemTitle, R.id.ItemText }),
				getMovListURL(), new QueryCondition(cat, subcat, keyword));
		mMovieListView.setAdapter(currentListAdapter);
	}

	private String getMovListURL() {
		return mActivity.getServerURL()
				+ mActivity.getResources().getString(R.string.movielist_file);
	}

	private View.OnClickListener onSearch = new OnClickListener() {
		@Override
		public void onClick(View v) {
			toSearch();
		}
	};

	private void toSearch() {
		// Blank input shows the empty-search hint and leaves the list unchanged.
		String searchKey = mSearchMovie.getText().toString().trim();
		if (searchKey.equals("")) {
			mSearchNull.setVisibility(View.VISIBLE);
		} else {
			setMovieListCondition("", "", searchKey); // 更新视频列表
			mSearchNull.setVisibility(View.GONE);
			mSearchResult.setVisibility(View.GONE);
			mMovieListView.setVisibility(View.VISIBLE);
			currentListAdapter
					.setOnLoadCompleteListener(new EndlessMovieListAdapter.OnLoadCompleteListener() {
						@Override
						public void OnLoadComplete() {
							// Posted to the main view so the count is checked on the UI thread; an
							// empty result shows the search_result view.
							mainView.post(new Runnable() {
								public void run() {
									if (mMovieListView.getCount() == 0) {
										mSearchResult.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					});
		}

	}

	public void switchToSearch() {
		switchCategory(getSearchIndex(), true);
	}

	private int getHomeIndex() {
		// Home is the first category.
		return 0;
	}

	private int getSearchIndex() {
		return getIndexOf("search");
	}
	
	// Falls back to 0 when no category has the given id
	private int getIndexOf(String id) {
		// Linear scan; when ids repeat, the first match wins.
		int index = 0;
		int i = 0;
		for (HashMap<String, String> cat : mCatList) {
			if (cat.get("id").equals(id)) {
				index = i;
				break;
			}
			i++;
		}
		return index;
	}

	public void switchToHome() {
		switchCategory(getHomeIndex(), true);
	}

	public void onDestroy() {

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onPause() {
		// Saving here keeps recent plays across restarts.
		recent.save();
	}

	public void onResume() {

	}

	public void SetVisibility(int visibility) {
		mainView.setVisibility(visibility);
	}

	private void enlight(ImageView view, boolean on) {
		// A null view is skipped, as when no tab has been lit yet.
		if (view != null)
			view.setColorFilter(on ? cfOn : cfOff);
	}

	private void refreshTabLights(View v, int position) {
		// Dims the previously lit tab before lighting the new one.
		enlight(currentTabView, false);
		currentTabView = (ImageView) v;
		enlight(currentTabView, true);

		// Arrows light only when a neighbour exists: at position 0 the left is dimmed, at the last
		// position the right.
		enlight(btnTabLeft, position > 0);
		enlight(btnTabRight, position < mCatListView.getCount() - 1);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// The preload count depends on orientation, so the tab position is recomputed.
		adjustTabPosition(currentTabIndex);
		enlight(currentTabView, true);
	}

	public void onShow() {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		refreshRecentPlayMenu();
	}

	public void onHide() {
	}

	private void notifyNetworkFailure() {
		new AlertDialog.Builder(mActivity).setIcon(R.drawable.error)
				.setTitle(R.string.network_failure).setPositiveButton(R.string.exit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Exits the whole process.
						System.exit(0);
					}
				}).create().show();

	}

	public View getMainView() {
		return mainView;
	}

	public void init() {
		if (!checkUpdate()) return;

		initMovieCat();
	}

	private void showFooterView() {
		if (footerView != null) {
			// Removing the old footer keeps only one footer on the list.
			mMovieListView.removeFooterView(footerView);
		}
		footerView = (LinearLayout) ((LayoutInflater) MainActivity.main.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.footerview, null, false);
		rotateview = (ImageView) footerView.findViewById(R.id.throbber);
		Log.d(TAG, "startAnimation");
		// Spins the throbber around its center, 600 ms per turn, repeating without end.
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(600);
		rotateAnimation.setRepeatMode(Animation.RESTART);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateview.startAnimation(rotateAnimation);
		// Added as non-selectable, so taps on the footer are not reported as items.
		mMovieListView.addFooterView(footerView, null, false);
	}

	public void onCreateOptionsMenu(Menu menu) {
		refreshRecentPlayMenu();
	}

	private void refreshRecentPlayMenu() {
		// Dynamically generate recent play list
		SubMenu recentPlayMenu = mActivity.getRecentPlayMenu();
		if (recentPlayMenu != null) {
			// Cleared first so rebuilding does not duplicate entries.
			recentPlayMenu.clear();
			if (recent.getList().size() == 0) {
				recentPlayMenu.add(R.string.no_recent_list);
			} else {
				for (Iterator<Map<String, String>> iter = recent.getList()
						.iterator(); iter.hasNext();) {
					// Each item is captured in its own final variable for its click listener.
					final Map<String, String> vi = iter.next();
					MenuItem mi = recentPlayMenu.add(vi.get("title"));
					mi.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							playItem(vi);
							// Recorded even when playItem returns false.
							updateRecentPlay(vi);
							return false;
						}
					});
				}
			}
		}

	}
}
