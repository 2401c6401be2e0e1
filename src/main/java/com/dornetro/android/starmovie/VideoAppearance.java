/*
 * Drives a landscape video player screen inside the activity: it wires up the views found in
 * onCreate, plays items from a playlist of maps keyed "location" and "title", and keeps the
 * controls and timers in step with the VideoView. Control flows from the public StarPlay through
 * PlayHistory, which may resume a saved row and position, into the private StarPlay and then
 * PlayVideo; completion moves to the next row, and errors may retry the current one. A one-second
 * onEverySecond runnable, posted again by each start, updates progress and hides the panels after
 * five seconds without input, measured from lastActionTime, which nearly every listener refreshes.
 * Playback positions are saved to historylist.xml in the cache directory on pause or hide, and
 * removed when the last row finishes. Most methods need onCreate to have run first, since the view
 * fields stay null until then.
 */
package com.dornetro.android.starmovie;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Also serves as the touch listener for the video surface, the top panel and the controller bar,
 * and tells them apart in onTouch by view id.
 */
public class VideoAppearance implements MainAppearance, View.OnTouchListener {

	private static String TAG = "PlayerImpl";

	private static final int SCREEN_FULL = 0x0;
	private static final int SCREEN_DEFAULT = 0x1;
	private static int screenWidth = 0;
	private static int screenHeight = 0;

	private MainActivity mActivity = null;
	private VideoView mVideoView = null;
	private View mainView = null;

	// Panels
	private View mTotalPanel = null;
	private View mTopPanel = null;
	private TextView mTopText = null;
	private View switcherBackground = null;
	private ImageView switcherButton = null;
	private ListView mCenterList = null;
	/**
	 * The playlist as shown, rebuilt by refreshList with an "ItemState" key in each row; the
	 * completion, error and list-click handlers index it by currentSubId or by the clicked
	 * position.
	 */
	private ArrayList<HashMap<String, String>> mPlayerList = new ArrayList<HashMap<String, String>>();

	/**
	 * Elapsed-realtime milliseconds of the last user action; zero means clearPanels has already
	 * hidden the panels, so onEverySecond does not hide them again until some action sets it.
	 */
	private long lastActionTime = 0;

	/**
	 * Row of mPlayerList now playing; it is also the row selected when the drawer opens and the
	 * subId saved to history.
	 */
	private int currentSubId = 0;

	/**
	 * Reloads after errors since the item started or last prepared.
	 */
	private int conCount = 0;

	private PlayerSwitcher mMoveButton = null;
	/**
	 * Copy of the list passed to refreshList; it holds the same map objects as the caller's list,
	 * so the "ItemState" values written through it also show in that list.
	 */
	private ArrayList<HashMap<String, String>> mCurrentList = null;

	/**
	 * Set by onCreate so that the first onResume, which follows creation, does nothing.
	 */
	private boolean isFirst = false;

	/**
	 * Last known play position in milliseconds, sampled each second while playing, on stopPlay and
	 * on a user seek; used to retry after errors, to restore on resume, and as the saved history
	 * position.
	 */
	private int currentPosition = 0;

	/**
	 * Key that matches history entries to the movie now playing; only the public StarPlay sets it.
	 */
	private String currentMovieId = "";

	/**
	 * In-memory copy of the history file, filled by readHistory and replaced by writeHistory;
	 * deleteHistory works from it.
	 */
	private ArrayList<HashMap<String, String>> mHistoryList = new ArrayList<HashMap<String, String>>();

	private View mLoading = null;
	private ProgressBar mProgressBar = null;

	private boolean isdeleted = false;
	/**
	 * True from PlayVideo until the last row completes; while it is false, taps, resume, show and
	 * the tick display the idle overlay instead of the controls, and errors are not retried.
	 */
	private boolean isPlay = false;

	// controller bar
	private View mControllerPanel = null;
	private ImageButton mPre = null;
	private ImageButton mPlay = null;
	private ImageButton mNext = null;
	private ImageButton mScale = null;
	private ImageButton mMute = null;
	private SeekBar mTimeline = null;
	private TextView mPosTimer = null;
	private TextView mTotalTimer = null;

	// right panel
	private String currentStitle = "";
	private View mCenterPanel = null;
	private SlidingDrawer mDrawer = null;
	/**
	 * True while the user drags the timeline, so onEverySecond does not move the thumb under the
	 * finger.
	 */
	private boolean isTracking = false;

	private Handler mHandler = new Handler();

	private boolean isFullScreen = false;

	private boolean isSilent = false;

	public GestureDetector mGestureDetector = null;
	
	/**
	 * Cycle state of the scale button: 0, 1 and 2 choose the size the next click applies, and each
	 * click moves one step, wrapping from 2 back to 0.
	 */
	private int scale = 0;

	/**
	 * Only stores the activity; the views are looked up later, in onCreate.
	 */
	public VideoAppearance(MainActivity activity) {
		this.mActivity = activity;

	}

	@Override
	public void onCreate(Bundle icicle) {
		isFirst = true;

		// Installs a process-wide handler, so an uncaught exception on a worker thread ends in the
		// goBlooey dialog, and one on the main thread in the system's handler.
		Thread.setDefaultUncaughtExceptionHandler(onBlooey);
		mainView = mActivity.findViewById(R.id.VideoPlayer);

		mVideoView = (VideoView) mActivity.findViewById(R.id.surface_view);
		mVideoView.setOnTouchListener(this);

		mTotalPanel = mActivity.findViewById(R.id.totalPanel);
		mTopPanel = mActivity.findViewById(R.id.topPanel);
		mTopText = (TextView) mActivity.findViewById(R.id.topText);
		switcherBackground = mActivity.findViewById(R.id.btnBackground);
		switcherButton = (ImageView) mActivity.findViewById(R.id.movieButton);

		mCenterPanel = mActivity.findViewById(R.id.centerPanel);
		mDrawer = (SlidingDrawer) mActivity.findViewById(R.id.drawer);
		// The drawer's content view is the playlist ListView, so the drawer and the list show the
		// same rows.
		mCenterList = (ListView) mDrawer.getContent();
		// Closing the drawer brings the controller bar back, and opening it hides the bar, so the
		// list and the bar are not shown together.
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				lastActionTime = SystemClock.elapsedRealtime();
				mTotalPanel.setVisibility(View.VISIBLE);
				mControllerPanel.setVisibility(View.VISIBLE);
			}

		});
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				lastActionTime = SystemClock.elapsedRealtime();
				mTotalPanel.setVisibility(View.VISIBLE);
				mControllerPanel.setVisibility(View.GONE);
				// Focus goes to the drawer and then to the list, so key navigation starts on the
				// playing row.
				mDrawer.requestFocusFromTouch();
				mCenterList.requestFocusFromTouch();
				mCenterList.setSelection(currentSubId);
			}
		});
		mDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
			@Override
			public void onScrollEnded() {
				lastActionTime = SystemClock.elapsedRealtime();
			}

			@Override
			public void onScrollStarted() {
				lastActionTime = SystemClock.elapsedRealtime();
			}
		});

		mLoading = mActivity.findViewById(R.id.video_background);
		mProgressBar = (ProgressBar) mActivity.findViewById(R.id.progress_bar);

		mTopPanel.setOnTouchListener(this);
		// The switcher is built over the top panel's button views; when a move completes, it
		// returns to appearance 0 only while PlayerSwitcher.isMoving is set.
		mMoveButton = new PlayerSwitcher(switcherBackground, switcherButton, true);
		mMoveButton.setOnMoveListener(new PlayerSwitcher.OnMoveListener() {
			@Override
			public void onMoveComplete() {
				if (PlayerSwitcher.isMoving) {
					mActivity.switchAppearance(0);
				}
			}
		});

		setCenterListListeners();
		setVideoViewListeners();

		// Starts the tick; it posts itself again only while the main view is visible and isPlay is
		// true.
		mVideoView.postDelayed(onEverySecond, 1000);
	}

	private void setCenterListListeners() {
		mCenterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				lastActionTime = SystemClock.elapsedRealtime();
				// Plays the tapped row from its start, using the list already shown, then closes
				// the drawer, which brings the controller bar back.
				StarPlay(0, position, mPlayerList);
				mDrawer.close();
			}
		});
		mCenterList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastActionTime = SystemClock.elapsedRealtime();
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lastActionTime = SystemClock.elapsedRealtime();
			}
		});
		mCenterList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				lastActionTime = SystemClock.elapsedRealtime();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				lastActionTime = SystemClock.elapsedRealtime();
			}

		});
		// Runs here so the controller views exist before any prepare or StarPlay uses mPlay,
		// mTimeline or the timers.
		createController();
	}

	private void setVideoViewListeners() {
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d(TAG, "onPrepared");
				// A successful prepare resets the error retry budget.
				conCount = 0;
				int posTime = mVideoView.getCurrentPosition();
				int totalTime = mVideoView.getDuration();
				mTimeline.setProgress(posTime);
				// The buffer percent is converted to the timeline's millisecond scale: 50 percent
				// of a 120000 ms item gives 60000.
				mTimeline.setSecondaryProgress(mVideoView.getBufferPercentage() * totalTime / 100);
				mTimeline.setMax(totalTime);
				showTime(mPosTimer, posTime);
				showTime(mTotalTimer, totalTime);

				// If the player view is hidden when preparation ends, the item stays paused until
				// onShow starts it.
				if (mainView.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "onPrepared/VISIBLE");
					mLoading.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					mPlay.setImageResource(R.drawable.media_pause);

					showStartPlay();
					mVideoView.start();
				} else {
					Log.d(TAG, "mVideoView.pause()");
					mVideoView.pause();
				}

			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Moves to the next row from position 0; after the last row, playback stops, the
				// movie's history entry is removed and control passes to appearance 0. With three
				// rows and currentSubId 2, the test 3 < 3 fails, so the else branch runs.
				int arrayLen = mPlayerList.size();
				if ((currentSubId + 1) < arrayLen) {
					StarPlay(0, currentSubId + 1, mPlayerList);
				} else {
					mVideoView.stopPlayback();
					isPlay = false;
					deleteHistory();
					mActivity.switchAppearance(0);
				}
			}

		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean handled = false;
				Log.d(TAG, "Error:" + String.valueOf(what) + String.valueOf(extra));

				// Only while isPlay, and up to three times until it prepares again, the same item is
				// reloaded at currentPosition and the error is reported as handled. Returning false
				// leaves the error to the VideoView's own handling.
				if (isPlay && conCount++ < 3) {
					mProgressBar.setVisibility(View.VISIBLE);
					// The retry reloads the current row's location; PlayVideo does not reset
					// conCount, so the count keeps growing across retries.
					String path = mPlayerList.get(currentSubId).get("location");
					PlayVideo(currentPosition, path);
					handled = true;
				}

				return handled;
			}
		});
	}

	private void setVideoScale(int flag) {
		switch (flag) {
			case SCREEN_FULL:
				mVideoView.setVideoScale(screenWidth, screenHeight);
				break;
			case SCREEN_DEFAULT:
				int videoWidth = mVideoView.getVideoWidth();
				int videoHeight = mVideoView.getVideoHeight();
				int mWidth = screenWidth;
				int mHeight = screenHeight - 25;

				// keep the video's aspect ratio inside the available area
				if (videoWidth > 0 && videoHeight > 0) {
					if (videoWidth * mHeight > mWidth * videoHeight) {
						mHeight = mWidth * videoHeight / videoWidth;
					} else if (videoWidth * mHeight < mWidth * videoHeight) {
						mWidth = mHeight * videoWidth / videoHeight;
					}
				}
				mVideoView.setVideoScale(mWidth, mHeight);
				break;
		}
	}

	/**
	 * Acts only on ACTION_DOWN; every other action returns false for these views.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
				case R.id.surface_view:
					// While playing, a tap toggles the whole panel, and showing it restarts the
					// five-second hide timer.
					if (isPlay) {
						lastActionTime = SystemClock.elapsedRealtime();
						if (mTotalPanel.getVisibility() == View.VISIBLE) {
							mTotalPanel.setVisibility(View.GONE);
						} else {
							showStartPlay();
						}
					} else {
						showOverPlayer();
					}
					handled = true;
					break;
				case R.id.topPanel:
					lastActionTime = SystemClock.elapsedRealtime();
					// Only taps whose x is at or beyond the switcher background's left edge move
					// the switcher.
					if (event.getX() >= switcherBackground.getLeft()) {
						mMoveButton.move();
					}
					handled = true;
					break;
				case R.id.controllerPanel:
					lastActionTime = SystemClock.elapsedRealtime();
					// consume the touch so it is not passed on
					handled = true;
					break;
			}
		}
		return handled;
	}

	/**
	 * Entry point for a movie: it records the id and title, then resumes from history when an
	 * entry for this id names a row inside the list; otherwise it starts the given row at 0.
	 */
	public void StarPlay(String movieId, int position, List<HashMap<String, String>> playerList, String title) {
		currentMovieId = movieId;
		currentStitle = title;
		if (!PlayHistory(playerList)) {
			StarPlay(0, position, playerList);
		}
	}

	/**
	 * Resets the timers and timeline, shows the loading views, and records the row and a zero
	 * retry count before loading; refreshList then marks the row and sets the top text. A subId
	 * outside playerList throws IndexOutOfBoundsException.
	 */
	private void StarPlay(int seekto, int subId, List<HashMap<String, String>> playerList) {
		mPlay.setImageResource(R.drawable.media_pause);
		mPosTimer.setText("00:00");
		mTotalTimer.setText("00:00");
		mTimeline.setProgress(0);
		mTimeline.setSecondaryProgress(0);

		mLoading.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);

		String path = playerList.get(subId).get("location");
		currentSubId = subId;
		conCount = 0;

		PlayVideo(seekto, path);
		refreshList(subId, playerList);
	}

	/**
	 * Sets isPlay before loading so the error and tick paths treat the item as playing; the seek
	 * is requested right after the path is set, and a new tick is posted.
	 */
	private void PlayVideo(int seekto, String path) {
		isPlay = true;
		mVideoView.setVideoPath(path);
		mVideoView.requestFocus();
		mVideoView.seekTo(seekto);
		mVideoView.postDelayed(onEverySecond, 1000);
		lastActionTime = SystemClock.elapsedRealtime();
	}

	// set the list view adapter
	private void showPlayerList(ArrayList<HashMap<String, String>> playerList) {
		// Binds each row's "title" and "ItemState" values to the two text views of the row layout.
		PlayerListAdapter adapter = new PlayerListAdapter(mActivity, playerList, R.layout.playlistitem, new String[] { "title", "ItemState" },
				new int[] { R.id.playListTitle, R.id.playListState });
		mCenterList.setAdapter(adapter);
	}

	private void showOverPlayer() {
		mTotalPanel.setVisibility(View.VISIBLE);
		mTopPanel.setVisibility(View.VISIBLE);
		mCenterPanel.setVisibility(View.GONE);
		mControllerPanel.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		mTopText.setText("");
	}

	/**
	 * Copies playerList before clearing mPlayerList, so the completion handler can pass
	 * mPlayerList itself without losing its rows. The row at position gets the in_playing string
	 * as ItemState and every other row an empty one.
	 */
	private void refreshList(int position, List<HashMap<String, String>> playerList) {
		mCurrentList = new ArrayList<HashMap<String, String>>(playerList);
		mPlayerList.clear();
		int i = 0;
		Iterator<HashMap<String, String>> it = mCurrentList.iterator();
		while (it.hasNext()) {
			HashMap<String, String> map = it.next();
			if (position == i) {
				String str = mActivity.getResources().getString(R.string.in_playing);
				map.put("ItemState", str);
				mPlayerList.add(map);
				String subTitle = map.get("title");
				if (currentStitle.equals(subTitle)) {
					mTopText.setText(currentStitle);
				} else {
					// No separator is added: a title "Show " and a row title "Ep 1" give "Show Ep
					// 1", while a row title equal to the title is shown once.
					mTopText.setText(currentStitle + subTitle);
				}
			} else {
				map.put("ItemState", "");
				mPlayerList.add(map);
			}
			i++;
		}
		showPlayerList(mPlayerList);
	}

	@Override
	public void onResume() {
		// Skips the first call after onCreate; later, when the player is visible and playing, it
		// seeks back to the position stopPlay saved, shows the controls and posts a new tick.
		if (!isFirst) {
			if (mainView.getVisibility() == View.VISIBLE) {
				if (isPlay) {
					Log.d(TAG, "onResume/isPlay");
					mVideoView.seekTo(currentPosition);
					lastActionTime = SystemClock.elapsedRealtime();
					showStartPlay();
					mVideoView.postDelayed(onEverySecond, 1000);
				} else {
					showOverPlayer();
				}
			}
		} else {
			isFirst = false;
		}
	}

	/**
	 * Shows all four panels with the drawer closed, so the controller bar is visible;
	 * showOverPlayer is the idle counterpart.
	 */
	private void showStartPlay() {
		mTotalPanel.setVisibility(View.VISIBLE);
		mTopPanel.setVisibility(View.VISIBLE);
		mCenterPanel.setVisibility(View.VISIBLE);
		mDrawer.close();
		mControllerPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		// Saves the position only when the player view is visible.
		if (mainView.getVisibility() == View.VISIBLE) {
			Log.d(TAG, "onPause/VISIBLE");
			stopPlay();
		}
	}


	@Override
	public void onDestroy() {
		// Releases the player and drops the reference; the null check makes a repeat call do
		// nothing.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}

	@Override
	public void onShow() {
		// Forces landscape each time the player is shown, and resumes an item that stopPlay paused
		// from where it was left.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (isPlay) {
			lastActionTime = SystemClock.elapsedRealtime();
			mVideoView.start();
			mPlay.setImageResource(R.drawable.media_pause);
			showStartPlay();
			mVideoView.postDelayed(onEverySecond, 1000);
		} else {
			showOverPlayer();
		}
	}

	@Override
	public void onHide() {
		stopPlay();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		lastActionTime = SystemClock.elapsedRealtime();
		// Back always leaves the player for appearance 0, and first clears
		// PlayerSwitcher.isMoving, so a later onMoveComplete finds it false and does not switch.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PlayerSwitcher.isMoving) {
				PlayerSwitcher.isMoving = false;
			}
			mActivity.switchAppearance(0);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {

	}

	private void clearPanels() {
		// Zeroing lastActionTime stops onEverySecond from calling this again each second until a
		// new action sets it.
		lastActionTime = 0;
		mTotalPanel.setVisibility(View.GONE);
	}

	/**
	 * Shows the throwable's text in a dialog on the activity; this must run on the UI thread,
	 * which onBlooey arranges.
	 */
	private void goBlooey(Throwable t) {
		AlertDialog.Builder b = new AlertDialog.Builder(mActivity);

		b.setTitle("Exception!").setMessage(t.toString()).setPositiveButton("OK", null).show();
	}

	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			if (mainView.getVisibility() == View.VISIBLE) {
				if (isPlay) {

					// Hides the panels once more than 5000 ms have passed since the last action; a
					// zero time means they are already hidden.
					if (lastActionTime > 0 && SystemClock.elapsedRealtime() - lastActionTime > 5000) {
						clearPanels();
					}

					if (mVideoView != null) {
						// The tick is posted again whether or not the video is playing, so it
						// survives pauses and buffering; progress and timers move only while
						// isPlaying is true.
						mVideoView.postDelayed(onEverySecond, 1000);
						if (mVideoView.isPlaying()) {
							currentPosition = mVideoView.getCurrentPosition();
							if (!isTracking) {
								mTimeline.setProgress(currentPosition);
							}
							// Uses the timeline maximum, which is the duration set in onPrepared,
							// with the same percent-to-milliseconds conversion.
							mTimeline.setSecondaryProgress(mVideoView.getBufferPercentage() * mTimeline.getMax() / 100);
							showTime(mPosTimer, currentPosition);
							// Hides the loading views as soon as playback is seen running,
							// including when onPrepared skipped them because the view was hidden.
							mLoading.setVisibility(View.GONE);
							mProgressBar.setVisibility(View.GONE);
						}
					}
				} else {
					showOverPlayer();
				}
			}
		}
	};

	/**
	 * The visibility set here is what onPrepared, onPause, onResume and the tick check before they
	 * act.
	 */
	@Override
	public void SetVisibility(int visibility) {
		mainView.setVisibility(visibility);
	}

	/**
	 * The handler installed before this app's, which ends the process.
	 */
	private static final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

	private Thread.UncaughtExceptionHandler onBlooey = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, final Throwable e) {
			Log.e(TAG, "Uncaught exception", e);
			// The main thread's loop has ended, so no dialog could show: the process ends instead.
			if (t == Looper.getMainLooper().getThread()) {
				systemHandler.uncaughtException(t, e);
				return;
			}
			// A dialog can only be built on the UI thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					goBlooey(e);
				}
			});
		}
	};

	/**
	 * Pauses and samples the position only when the video is actually playing, but writes history
	 * whenever isPlay holds, so an item the user paused saves the position the tick last sampled.
	 */
	private void stopPlay() {
		if (isPlay) {
			if (mVideoView.isPlaying()) {
				Log.d(TAG, "stopPlay");
				mVideoView.pause();
				currentPosition = mVideoView.getCurrentPosition();
			}
			writeHistory();
		}
	}

	/**
	 * Clears mHistoryList and refills it with the movieId, subId and seekToPosition of each
	 * historyItem element, then returns what parser.run() returns; PlayHistory ignores the list
	 * when that is false.
	 */
	private boolean readHistory() {
		mHistoryList.clear();

		XmlParser parser = new XmlParser(mActivity.getCacheDir() + "/historylist.xml", new XmlParser.StartElementListener() {
			@Override
			public boolean OnStartElement(XmlPullParser xpp) throws XmlPullParserException {
				int eventType = xpp.getEventType();
				if (eventType == XmlPullParser.START_TAG) {
					String elemName = xpp.getName();
					HashMap<String, String> m = new HashMap<String, String>();
					if (elemName.equals("historyItem")) {
						XmlParser.readAttributes(xpp, m, new String[] { "movieId", "subId", "seekToPosition" });
						mHistoryList.add(m);
					}
				}
				return true;
			}
		});

		return parser.run();
	}

	/**
	 * Takes the first entry whose movieId matches and whose subId is below the list size, and
	 * resumes at its saved position; an entry pointing at row 5 of a 3-row list is skipped and the
	 * search goes on. A non-numeric subId or seekToPosition throws NumberFormatException.
	 */
	private boolean PlayHistory(List<HashMap<String, String>> playerList) {
		boolean startplay = false;
		if (readHistory()) {
			Iterator<HashMap<String, String>> iter = mHistoryList.iterator();
			while (iter.hasNext()) {
				HashMap<String, String> item = iter.next();
				if (item.get("movieId").equals(currentMovieId)) {
					int subid = new Integer(item.get("subId"));
					if (subid < playerList.size()) {
						StarPlay(new Integer(item.get("seekToPosition")).intValue(), subid, playerList);
						startplay = true;
						break;
					}
				}
			}
		}
		return startplay;
	}

	/**
	 * Builds the new history from mHistoryList as last loaded by readHistory, without rereading
	 * the file, and keeps it as mHistoryList, so deleteHistory sees what the file holds. A
	 * matching entry is updated where it sits; an unmatched movie is inserted at the front.
	 */
	private void writeHistory() {
		boolean isReplaced = false;
		ArrayList<HashMap<String, String>> mHistoryListNew = new ArrayList<HashMap<String, String>>();
		int i = 0;
		if (mHistoryList.size() != 0) {
			Iterator<HashMap<String, String>> it = mHistoryList.iterator();
			while (it.hasNext()) {
				HashMap<String, String> item = it.next();
				if (item.get("movieId").equals(currentMovieId)) {
					isReplaced = true;
					HashMap<String, String> oldmap = new HashMap<String, String>();
					oldmap.put("movieId", currentMovieId);
					oldmap.put("subId", String.valueOf(currentSubId));
					oldmap.put("seekToPosition", String.valueOf(currentPosition));
					mHistoryListNew.add(oldmap);
				} else {
					mHistoryListNew.add(item);
				}
				i++;
			}
			if (!isReplaced) {
				// Caps the history at ten entries: with exactly ten and no match, the last one is
				// dropped before the new entry goes to the front, so the count stays at ten.
				if (i == 10) {
					mHistoryListNew.remove(9);
				}
				HashMap<String, String> newmap = new HashMap<String, String>();
				newmap.put("movieId", currentMovieId);
				newmap.put("subId", String.valueOf(currentSubId));
				newmap.put("seekToPosition", String.valueOf(currentPosition));
				mHistoryListNew.add(0, newmap);
			}
		} else {
			HashMap<String, String> newmap = new HashMap<String, String>();
			newmap.put("movieId", currentMovieId);
			newmap.put("subId", String.valueOf(currentSubId));
			newmap.put("seekToPosition", String.valueOf(currentPosition));
			mHistoryListNew.add(0, newmap);
		}
		// Assigned before the file is written, so the in-memory copy changes even if writing
		// fails.
		mHistoryList = mHistoryListNew;
		// create serializer
		XmlSerializer serializer = Xml.newSerializer();
		FileWriter writer = null;
		try {
			// writing to internal storage
			writer = new FileWriter(mActivity.getCacheDir() + "/historylist.xml");
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "historylist");
			Iterator<HashMap<String, String>> iter = mHistoryListNew.iterator();
			while (iter.hasNext()) {
				HashMap<String, String> itemNew = iter.next();
				serializer.startTag("", "historyItem");
				XmlParser.writeAttributes(serializer, itemNew);
				serializer.endTag("", "historyItem");
			}
			serializer.endTag("", "historylist");

			serializer.endDocument();
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Removes the first entry for currentMovieId from mHistoryList and rewrites the file only if
	 * an entry was found; the break right after remove keeps the iterator from being used on the
	 * changed list.
	 */
	private void deleteHistory() {
		isdeleted = false;
		if (mHistoryList.size() != 0) {
			Iterator<HashMap<String, String>> it = mHistoryList.iterator();
			while (it.hasNext()) {
				HashMap<String, String> item = it.next();
				if (item.get("movieId").equals(currentMovieId)) {
					isdeleted = true;
					mHistoryList.remove(item);
					break;
				}
			}
			if (isdeleted) {
				// create serializer
				XmlSerializer serializer = Xml.newSerializer();
				FileWriter writer = null;
				try {
					// writing to internal storage
					writer = new FileWriter(mActivity.getCacheDir() + "/historylist.xml");
					serializer.setOutput(writer);

					serializer.startDocument("UTF-8", true);
					serializer.startTag("", "historylist");
					Iterator<HashMap<String, String>> iter = mHistoryList.iterator();
					while (iter.hasNext()) {
						HashMap<String, String> itemNew = iter.next();
						serializer.startTag("", "historyItem");
						XmlParser.writeAttributes(serializer, itemNew);
						serializer.endTag("", "historyItem");
					}
					serializer.endTag("", "historylist");

					serializer.endDocument();
					writer.close();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				} finally {
					try {
						if (writer != null)
							writer.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	// ------------------------
	// Create VideoController
	// ------------------------
	private void createController() {
		mControllerPanel = mActivity.findViewById(R.id.controllerPanel);
		mControllerPanel.setOnTouchListener(this);

		// Each click applies one size and changes the icon: source size, then a 4:3 box, then the
		// full surface. The desk sides are swapped when needed so surh is the longer one; with a
		// 1280 by 720 desk, case 1 computes 720 * 4 / 3 = 960, which is not above 1280, giving 960
		// by 720.
		mScale = (ImageButton)mActivity.findViewById(R.id.scale);
		mScale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastActionTime = SystemClock.elapsedRealtime();
				
				int srch = mVideoView.getVideoHeight();
				int srcw = mVideoView.getVideoWidth();
				int surh = mActivity.deskHeight;
				int surw = mActivity.deskWidth;
				if (surh < surw) {
					int mid;
					mid = surh;
					surh = surw;
					surw = mid;
				}
				
				switch (scale) {
				case 0:
					mScale.setImageResource(R.drawable.ic_media_4_3);
					mVideoView.setVideoScale(srcw, srch);
					scale = 1;
					break;
				case 1:
					mScale.setImageResource(R.drawable.ic_media_all);
					mVideoView.setVideoScale(surw * 4 / 3 > surh ? surh : (surw * 4 / 3), surw);
					scale = 2;
					break;
				case 2:
					mScale.setImageResource(R.drawable.ic_media_src);
					mVideoView.setVideoScale(surh, surw);
					scale = 0;
					break;
				}

			}
		});


		mPre = (ImageButton) mActivity.findViewById(R.id.pre);
		mPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastActionTime = SystemClock.elapsedRealtime();
				int curPos = mVideoView.getCurrentPosition();
				// Steps back 10 s, clamped to 0: from 7000 ms, 7000 - 10000 is not above 0, so it
				// seeks to 0.
				if (curPos - 10000 > 0) {
					mVideoView.seekTo(curPos - 10000);
					showTime(mPosTimer, curPos - 10000);
				} else {
					mVideoView.seekTo(0);
					showTime(mPosTimer, 0);
				}
			}
		});

		mPlay = (ImageButton) mActivity.findViewById(R.id.play);
		mPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastActionTime = SystemClock.elapsedRealtime();
				if (mVideoView != null) {
					if (mVideoView.isPlaying()) {
						mPlay.setImageResource(R.drawable.media_play);
						mVideoView.pause();
					} else {
						mPlay.setImageResource(R.drawable.media_pause);
						mVideoView.start();
					}
				}
			}
		});

		mNext = (ImageButton) mActivity.findViewById(R.id.next);
		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lastActionTime = SystemClock.elapsedRealtime();
				int totalPos = mVideoView.getDuration();
				int curPos = mVideoView.getCurrentPosition();
				// Steps forward 10 s, clamped to the duration: at 55000 of 60000, 65000 is not
				// below 60000, so it seeks to 60000.
				if (curPos + 10000 < totalPos) {
					mVideoView.seekTo(curPos + 10000);
					showTime(mPosTimer, curPos + 10000);
				} else {
					mVideoView.seekTo(totalPos);
					showTime(mPosTimer, totalPos);
				}
			}
		});

		mPosTimer = (TextView) mActivity.findViewById(R.id.posTimer);
		mTimeline = (SeekBar) mActivity.findViewById(R.id.timeline);
		mTimeline.setLongClickable(true);
		mTimeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
				// Only user changes while an item is loaded cause a seek; each change pauses,
				// seeks, updates currentPosition for retries and history, and posts a start 1.5 s
				// later, so a drag posts one delayed start per change.
				if (fromUser && isPlay) {
					mVideoView.pause();
					currentPosition = progress;
					showTime(mPosTimer, progress);
					mVideoView.seekTo(progress);
					mVideoView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mVideoView.start();
							mPlay.setImageResource(R.drawable.media_pause);
						}
					}, 1500);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isTracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isTracking = false;
			}
		});
		mTotalTimer = (TextView) mActivity.findViewById(R.id.totalTimer);

	}

	private int findAlphaFromSound() {
		int alpha;
		if (mActivity.audioMa != null) {
			alpha = 85 + (mActivity.currentVolume * 119 / mActivity.maxVolume);
		} else {
			alpha = 204;
		}
		return alpha;
	}

	private void updateVolume(int index) {
		if (mActivity.audioMa != null) {
			if (isSilent) {
				mActivity.audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			} else {
				mActivity.audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
			}
			mActivity.currentVolume = index;
		}
	}

	/**
	 * Formats a millisecond count as a clock time in GMT so no zone offset is added: 3725000 ms
	 * gives 01:02:05, and 65000 ms gives 01:05 because the hour is 0.
	 */
	private void showTime(final TextView timeView, int milliSeconds) {
		Time time = new Time();
		time.switchTimezone("GMT");
		time.set(milliSeconds);
		time.normalize(true);
		if (time.hour > 0)
			timeView.setText(time.format("%H:%M:%S"));
		else
			timeView.setText(time.format("%M:%S"));
	}

	@Override
	public void init() {

	}

	@Override
	public View getMainView() {
		return mainView;
	}
}
