/*
 * Drives the player screen against the catalog's movie and serial rows: playlists and episode
 * order, the transport buttons, the timeline seek, scale cycling, the panel's auto-hide, reloads
 * after errors, the history file that saves and resumes positions, crashes on worker threads and
 * the slide buttons. Robolectric's VideoView decodes nothing, so tests call prepared() to report a
 * 640x360 video of a given duration.
 */
package com.dornetro.android.starmovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

public class PlayerTest extends AppTestBase {
	private static final String VIDEO = "http://localhost:8765/video/";

	private ShadowVideoView player() {
		return shadowOf(video());
	}

	private ListView playlist() {
		return (ListView) view(R.id.content);
	}

	/**
	 * Playlist items are maps; ItemState holds the in_playing text for the current item and an
	 * empty string for the others.
	 */
	@SuppressWarnings("unchecked")
	private String state(int position) {
		return ((HashMap<String, String>) playlist().getAdapter().getItem(position)).get("ItemState");
	}

	private String topText() {
		return ((TextView) view(R.id.topText)).getText().toString();
	}

	/**
	 * Empty when no history has been written yet, so contains checks work before any save.
	 */
	private String history() throws Exception {
		File file = new File(activity.getCacheDir() + "/historylist.xml");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	private int imageOf(int id) {
		return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
	}

	private void playFromList(int row) {
		tapRow(row);
		idle(60);
		assertTrue(shown(R.id.VideoPlayer));
		assertFalse(shown(R.id.viewMovList));
	}

	@Test
	public void movieRowPlaysItsLocation() throws Exception {
		launchToList();
		playFromList(0);
		assertEquals(VIDEO + "space_pirates.mp4", player().getVideoPath());
		assertEquals("Space Pirates", topText());
		// A single movie gives a playlist of one item.
		assertEquals(1, playlist().getCount());
		assertEquals(activity.getString(R.string.in_playing), state(0));
	}

	@Test
	public void serialPlaysEpisodesInTurnAndReturnsAtTheEnd() throws Exception {
		launchToList();
		playFromList(3);
		assertEquals(VIDEO + "island_doctor_1.mp4", player().getVideoPath());
		// The top text joins the serial's title and the episode's with no separator.
		assertEquals("Island DoctorEpisode 1", topText());
		assertEquals(3, playlist().getCount());

		// Tapping episode 2 plays it and moves the in_playing marker from item 0 to item 1.
		playlist().performItemClick(null, 1, 1);
		assertEquals(VIDEO + "island_doctor_2.mp4", player().getVideoPath());
		assertEquals("", state(0));
		assertEquals(activity.getString(R.string.in_playing), state(1));

		// Completion plays the next episode; completion of the last returns to the list.
		player().getOnCompletionListener().onCompletion(null);
		assertEquals(VIDEO + "island_doctor_3.mp4", player().getVideoPath());
		player().getOnCompletionListener().onCompletion(null);
		idle(60);
		assertTrue(shown(R.id.viewMovList));
		assertFalse(shown(R.id.VideoPlayer));
	}

	@Test
	public void controlsPlaySeekScaleAndPanels() throws Exception {
		launchToList();
		playFromList(0);
		MediaPlayer decoder = prepared(25000);
		assertTrue(video().isPlaying());

		view(R.id.play).performClick();
		assertFalse(video().isPlaying());
		assertEquals(R.drawable.media_play, imageOf(R.id.play));
		view(R.id.play).performClick();
		assertTrue(video().isPlaying());
		assertEquals(R.drawable.media_pause, imageOf(R.id.play));

		// Next jumps 10 s on, held at the duration: 0 to 10000 to 20000, then 30000 clamped to
		// 25000; pre jumps 10 s back, held at 0: 15000, 5000, 0.
		int[] forward = { 10000, 20000, 25000 };
		for (int expected : forward) {
			view(R.id.next).performClick();
			assertEquals(expected, video().getCurrentPosition());
		}
		int[] backward = { 15000, 5000, 0 };
		for (int expected : backward) {
			view(R.id.pre).performClick();
			assertEquals(expected, video().getCurrentPosition());
		}

		SeekBar timeline = (SeekBar) view(R.id.timeline);
		// A user drag seeks and pauses at once; playback resumes only after the 1.5 s wait.
		shadowOf(timeline).getOnSeekBarChangeListener().onProgressChanged(timeline, 12000, true);
		assertEquals(12000, video().getCurrentPosition());
		assertFalse(video().isPlaying());
		idle(1500);
		assertTrue(video().isPlaying());

		// the default screen is 320x470: the video's own size, then 4:3 on the short side, then all of it
		int[][] sizes = { { 640, 360, R.drawable.ic_media_4_3 }, { 426, 320, R.drawable.ic_media_all }, { 470, 320, R.drawable.ic_media_src } };
		// 4:3 on the 320 side gives 320 * 4 / 3 = 426 by integer division; the icon shows the mode
		// the next tap selects, and the idle lets layout apply the new size.
		for (int[] size : sizes) {
			view(R.id.scale).performClick();
			idle(20);
			assertEquals(size[0], video().getWidth());
			assertEquals(size[1], video().getHeight());
			assertEquals(size[2], imageOf(R.id.scale));
		}

		// The first touch hides the shown panel, the second shows it, and after 6 s it hides by
		// itself.
		touch(R.id.surface_view);
		assertFalse(shown(R.id.totalPanel));
		touch(R.id.surface_view);
		assertTrue(shown(R.id.totalPanel));
		idle(6000);
		assertFalse(shown(R.id.totalPanel));

		// an error while playing reloads the item at the last position the ticker saw
		video().seekTo(0);
		// Seeking to 0 first shows the reload uses the position the ticker saved, 12000 or later,
		// not the current one; true means the error was handled.
		assertTrue(player().getOnErrorListener().onError(decoder, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEquals(VIDEO + "space_pirates.mp4", player().getVideoPath());
		assertTrue(video().getCurrentPosition() >= 12000);
		assertTrue(shown(R.id.progress_bar));
		// a source that keeps failing is reloaded three times, then left to the VideoView's own handling
		assertTrue(player().getOnErrorListener().onError(decoder, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertTrue(player().getOnErrorListener().onError(decoder, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertFalse(player().getOnErrorListener().onError(decoder, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
	}

	@Test
	public void leavingWritesHistoryAndReplayResumesUntilTheEnd() throws Exception {
		launchToList();
		playFromList(3);
		playlist().performItemClick(null, 1, 1);
		prepared(60000);
		view(R.id.next).performClick();
		// Back saves the serial h4 at episode index 1 and at 10000, the position reached by one
		// press of next.
		back();
		assertTrue(shown(R.id.viewMovList));
		String saved = history();
		assertTrue(saved, saved.contains("movieId=\"h4\"") && saved.contains("subId=\"1\"") && saved.contains("seekToPosition=\"10000\""));

		// Playing the serial again resumes episode 2 at the saved 10000.
		playFromList(3);
		assertEquals(VIDEO + "island_doctor_2.mp4", player().getVideoPath());
		assertEquals(10000, video().getCurrentPosition());

		// finishing the last episode forgets the serial
		player().getOnCompletionListener().onCompletion(null);
		// Completing episode 3 ends the serial, so its history entry is removed.
		player().getOnCompletionListener().onCompletion(null);
		idle(60);
		assertTrue(shown(R.id.viewMovList));
		assertFalse(history().contains("h4"));

		// a first play saved by a pause is forgotten too when it ends
		playFromList(0);
		prepared(60000);
		// Pausing saves the play; its completion then removes the entry.
		controller.pause();
		assertTrue(history().contains("h1"));
		controller.resume();
		player().getOnCompletionListener().onCompletion(null);
		assertFalse(history().contains("h1"));
	}

	@Test
	public void historyKeepsTheTenNewest() throws Exception {
		launchToList();
		// Seeds ten entries m0 to m9, m0 first.
		StringBuilder seeded = new StringBuilder("<historylist>");
		for (int i = 0; i < 10; i++) {
			seeded.append("<historyItem movieId=\"m" + i + "\" subId=\"0\" seekToPosition=\"1000\" />");
		}
		Files.write(new File(activity.getCacheDir() + "/historylist.xml").toPath(), seeded.append("</historylist>").toString().getBytes("UTF-8"));
		playFromList(0);
		prepared(60000);
		back();
		String saved = history();
		assertEquals(10, saved.split("<historyItem").length - 1);
		// After one more play the file still holds ten, the new h1 ahead of m0 and the last, m9,
		// dropped.
		assertTrue(saved, saved.indexOf("\"h1\"") < saved.indexOf("\"m0\"") && !saved.contains("\"m9\""));
	}

	@Test
	public void workerThreadCrashIsShownOnTheUiThread() throws Exception {
		launchToList();
		// An uncaught exception on a worker thread must reach the UI thread as a dialog showing
		// the exception's toString.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker failed");
		});
		worker.start();
		worker.join();
		waitUntil("crash told", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("java.lang.IllegalStateException: worker failed",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void slideButtonsAndBackSwitchScreens() throws Exception {
		launchToList();
		// The slide buttons react to a touch; 300 ms lets the switch finish.
		touch(R.id.playerButton);
		idle(300);
		assertTrue(shown(R.id.VideoPlayer));
		assertFalse(shown(R.id.viewMovList));

		touch(R.id.movieButton);
		idle(300);
		assertTrue(shown(R.id.viewMovList));
		assertFalse(shown(R.id.VideoPlayer));

		touch(R.id.playerButton);
		idle(300);
		// Back from the player returns to the list.
		back();
		assertTrue(shown(R.id.viewMovList));
	}
}
