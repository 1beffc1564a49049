/*
 * Plays the bundled three-track list through the screen and the bound service, using Robolectric's
 * fake media player, whose every track lasts the duration given to play. It checks the controls,
 * times, play order, repeat handling, sharing, player errors and audio focus. Each helper performs
 * one user action and then runs the started services, so the screen and the service agree before
 * the asserts. advance moves the main looper's clock forward, which drives the time display, the
 * blinking paused time and track ends.
 */
package com.eltedex.anashidafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playback through the screen and the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppHarness {

	private Audio65236 play(int durationMs) {
		// The provider gives every data source the same duration and a preparation delay of 0, and
		// is set before start so the first prepare already sees it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return start();
	}

	private void row(int position) {
		// The position is also passed as the row id, and the clicked view is null.
		activity.getListView().performItemClick(null, position, position);
		runServices();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		runServices();
	}

	private void menu(int id) {
		// Goes through onMenuItemSelected with the options-panel feature id, the entry point an
		// options menu selection uses.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		runServices();
	}

	private static void advance(int ms) {
		// Runs every main-looper task that falls due within the given span, moving the fake clock
		// forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Item indexes in play order. */
	private static String order(Playlist list) {
		String order = "";
		// Starts from index -1 and moves on once per item, so the digits give the full play order,
		// for example 012 for sequential; the list is left at the last track visited.
		list.setCurrentIndex(-1);
		for (int i = 0; i < list.getCount(); i++) {
			list.moveToNext(TrackAdvance.MANUAL);
			order += list.getCurrentIndex();
		}
		return order;
	}

	@Test
	public void rowTapPlaysThenPauseResumesSeekMovesAndStopStops() {
		play(10000);
		row(1);
		assertEquals(PlaybackState.Playing, activity.playlist.getPlaybackState());
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, shown(R.id.pause));
		assertEquals(View.GONE, shown(R.id.play));
		// 10000 ms shows as 0:10; after 3500 ms the current time shows 0:03, since 3500 / 1000
		// truncates to 3.
		assertEquals("0:10", text(R.id.time_total));
		advance(3500);
		assertEquals("0:03", text(R.id.time_current));

		tap(R.id.pause);
		assertEquals(PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, shown(R.id.play));
		// While paused the current time blinks: it is invisible after 500 ms and visible again
		// after another 500 ms.
		advance(500);
		assertEquals(View.INVISIBLE, shown(R.id.time_current));
		advance(500);
		assertEquals(View.VISIBLE, shown(R.id.time_current));
		tap(R.id.play);
		assertEquals(PlaybackState.Playing, audio.getState());
		assertTrue(audio.getPosition() >= 3500);
		assertEquals("Evening Tone", audio.getNowPlayingText());

		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called as a user drag would call it, with fromUser true; 6000 ms becomes
		// the service position and shows as 0:06.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
		idle();
		assertEquals(6000, audio.getPosition());
		assertEquals("0:06", text(R.id.time_current));

		menu(R.id.stop);
		assertTrue(audio.isIdle());
		// After stop the service position reads -1 and the track title is empty.
		assertEquals(-1, audio.getPosition());
		assertEquals(View.VISIBLE, shown(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertEquals(PlaybackState.Stopped, activity.playlist.getPlaybackState());
	}

	@Test
	public void previousAndNextWithAndWithoutPlayback() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Built without start(), so no service has run yet when prev is tapped, and a toast says
		// there is no playlist; runServices then supplies it.
		activity = Robolectric.buildActivity(Audio65236.class).setup().get();
		activity.findViewById(R.id.prev).performClick();
		assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
		runServices();
		Playlist list = activity.playlist;

		// Stopped: the service only moves the current track.
		tap(R.id.next);
		assertEquals(0, list.getCurrentIndex());
		tap(R.id.prev);
		// With three tracks, prev from index 0 wraps around to index 2.
		assertEquals(2, list.getCurrentIndex());
		assertTrue(audio.isIdle());

		row(2);
		// While playing, next from index 2 wraps to 0 (Morning Tone), and prev goes back to 2.
		tap(R.id.next);
		assertEquals(PlaybackState.Playing, audio.getState());
		assertEquals("Morning Tone", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals(2, list.getCurrentIndex());
		assertEquals("Night Tone", audio.getNowPlayingText());

		// While the service plays another list, the screen moves its own.
		audio.setPlaylist(new Playlist("other", "Other"));
		tap(R.id.next);
		assertEquals(0, list.getCurrentIndex());
		assertEquals("Night Tone", audio.getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatFromBoxesAndMenuAreKept() {
		play(10000);
		SharedPreferences prefs = activity.getSharedPreferences(
				"com.eltedex.anashidafasy.AudioActivity", Context.MODE_PRIVATE);
		// A tap on the box stores the new mode's name in the AudioActivity preferences, and the
		// service's play order follows it.
		tap(R.id.indicator_shuffle_box);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(PlayOrder.SHUFFLE, audio.getPlayOrder());
		// With no current track, play starts the first in play order.
		tap(R.id.play);
		int first = activity.playlist.getCurrentIndex();
		assertEquals(PlaybackState.Playing, audio.getState());
		String shuffled = order(activity.playlist);
		assertNotEquals("012", shuffled);
		// The shuffled order begins with the track that play started on; '0' + first turns that
		// index into its digit character.
		assertEquals(shuffled.charAt(0), '0' + first);
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("012", order(activity.playlist));

		tap(R.id.indicator_repeat_box);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		// A restart reads the stored modes back: ALL_TRACKS and SEQUENTIAL, both from the last
		// menu choices.
		controller.stop().destroy();
		start();
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
		assertEquals(PlayOrder.SEQUENTIAL, activity.playlist.getPlayOrder());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		play(2000);
		menu(R.id.repeat_mode_single);
		row(2);
		// Repeat one: 2500 ms into a 2000 ms track the same track has restarted, so the position
		// is the 500 ms left over.
		advance(2500);
		assertEquals(PlaybackState.Playing, audio.getState());
		assertEquals(2, activity.playlist.getCurrentIndex());
		assertEquals(500, audio.getPosition());

		menu(R.id.repeat_mode_all);
		// Repeat all: the end of the last track (index 2) goes on to index 0.
		advance(2000);
		assertEquals(0, activity.playlist.getCurrentIndex());
		assertEquals("Morning Tone", text(R.id.track_title));

		menu(R.id.repeat_mode_off);
		row(2);
		// Repeat off: the end of the last track leaves the service idle with no current item and
		// the play button shown.
		advance(2500);
		assertTrue(audio.isIdle());
		assertNull(audio.getCurrentItem());
		assertEquals(View.VISIBLE, shown(R.id.play));
	}

	@Test
	public void shareTellsWhatPlaysAndGotoCurrentTrackSaysThereIsNone() {
		play(10000);
		row(0);
		menu(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
		// A context item with id 1 and group 4 shares row 1 rather than the playing track.
		RoboMenuItem contextShare = new RoboMenuItem(1);
		contextShare.setGroupId(4);
		activity.onContextItemSelected(contextShare);
		assertEquals("Listening to Evening Tone",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlayerErrorStopsAndShowsItsMessage() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
			// The fake player raises error (1, -1004) 1000 ms into the track; by 1500 ms the
			// service is idle and the title shows the message with both codes.
			info.scheduleErrorAtOffset(1000, 1, -1004);
			return info;
		});
		start();
		row(0);
		advance(1500);
		assertTrue(audio.isIdle());
		assertEquals("Unable to play Morning Tone (error 1, -1004)", text(R.id.track_title));
	}

	@Test
	public void aPassingLossOfAudioFocusPausesUntilFocusReturns() {
		play(10000);
		row(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(
				(AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A transient loss pauses and the next gain resumes, but after a permanent loss a gain
		// leaves playback paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlaybackState.Paused, audio.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlaybackState.Playing, audio.getState());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlaybackState.Paused, audio.getState());
	}
}
