/*
 * Checks the playlist lifecycle through the PlaylistManager service. A first start expands the
 * bundled playlist and saves it, and a later start reads the saved file back. Loading a fresh
 * file, a day-old file and an absent file each ends in a different broadcast. Expand, save and
 * cancel each report their own error status. Each check sends an intent, lets the worker threads
 * and the main looper run through idle or runServices, then reads the last broadcast or the stored
 * status. The current playlist is set through static methods, so tests set or clear it before the
 * intent they check.
 */
package com.eltedex.anashidafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {
	/**
	 * Prefix of the manager's actions; the tests append SAVE, LOAD, EXPAND or CANCEL, and
	 * lastBroadcast keeps only the text after the last dot of a reply's action.
	 */
	private static final String ACTION = "com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.";
	/**
	 * Prefix of extras both ways: FILENAME goes in with the request, STATUS comes back on the
	 * broadcast.
	 */
	private static final String EXTRA = "com.eltedex.anashidafasy.PlaylistManager.extra.";

	@Test
	public void firstStartExpandsAndSavesThePlaylistAndASecondStartLoadsIt() throws Exception {
		// setup() takes the activity through create, start and resume, and start() then hands
		// every started intent to its service, so the expand and save are done before the asserts.
		start();
		assertEquals(3, activity.getListAdapter().getCount());
		assertEquals("Morning Tone", ((AudioItem) activity.getListAdapter().getItem(0)).getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertNotNull(activity.findViewById(R.id.seekbar));
		File file = new File(app.getFilesDir(), "Audio65236_playlist.json");
		assertEquals(PlaylistStatus.SAVED, Audio65236_PlaylistManager.readStatus(activity));

		// After teardown, runServices hands on whatever intents it started before the file is read
		// and edited.
		controller.pause().stop().destroy();
		runServices();
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The title is changed only in the file, so seeing Saved Tone after the next start shows
		// the list was read from disk rather than expanded anew.
		Files.write(file.toPath(), json.replace("Morning Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));
		start();
		assertEquals("Saved Tone", ((AudioItem) activity.getListAdapter().getItem(0)).getTitle());
	}

	@Test
	public void loadTellsFreshStaleAndMissingFilesApart() throws Exception {
		// A one-track asset playlist is saved under p.json and then cleared from the manager, so
		// the load that follows has to read the file.
		Playlist playlist = new PlaylistBuilder("folder", "name").withTracks(new String[] { "a.ogg" },
				new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" }).build();
		Audio65236_PlaylistManager.setCurrentPlaylist(playlist);
		manager(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
		Audio65236_PlaylistManager.setCurrentPlaylist(null);

		assertEquals("PLAYLIST_LOADED", lastBroadcast(load("p.json")));
		assertTrue(Audio65236_PlaylistManager.getCurrentPlaylist().isIdentical(playlist));

		File file = new File(app.getFilesDir(), "p.json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// 25 hours back is 25 * 3600 * 1000 = 90,000,000 ms before now; only the first timestamp
		// field is rewritten, and a load of that file reports STALE in a PLAYLIST_NOT_LOADED
		// broadcast.
		long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
		Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo)
				.getBytes(StandardCharsets.UTF_8));
		Intent stale = load("p.json");
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast(stale));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		assertEquals("NOT_FOUND", load("missing.json").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandWithoutPlaylistSaveWithoutNameAndCancelReportErrors() {
		// With no current playlist there is nothing to expand, so EXPAND ends in an ERROR
		// broadcast with status ERROR_EXPANDING.
		Audio65236_PlaylistManager.setCurrentPlaylist(null);
		Intent expand = manager(new Intent(ACTION + "EXPAND"));
		assertEquals("ERROR", lastBroadcast(expand));
		assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));

		Audio65236_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("f", "n").build());
		// A SAVE without a FILENAME extra reports ERROR_SAVING even though a playlist is set.
		assertEquals("ERROR_SAVING", manager(new Intent(ACTION + "SAVE")).getStringExtra(EXTRA + "STATUS"));

		// Both intents reach one instance before any worker runs, with CANCEL sent first; after
		// idle the stored status reads CANCELLED_LOADING.
		Audio65236_PlaylistManager service = Robolectric.buildService(Audio65236_PlaylistManager.class).create().get();
		service.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		service.onStartCommand(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", "p.json"), 0, 2);
		idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio65236_PlaylistManager.readStatus(service));
	}

	@Test
	public void refreshShowsTheSpinnerUntilThePlaylistIsExpanded() {
		start();
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Selecting refresh sets the item's action view at once, and it is cleared only after
		// runServices lets the expand and save finish.
		activity.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		runServices();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio65236_PlaylistManager.readStatus(activity));
	}

	private Intent load(String filename) {
		return manager(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", filename));
	}

	/** Runs the intent through the PlaylistManager and returns the last broadcast it sent. */
	private Intent manager(Intent intent) {
		// Each call builds a fresh service with the intent, then idle runs its worker and delivers
		// its broadcast; get(size - 1) fails with an index error if no broadcast was ever sent.
		Robolectric.buildService(Audio65236_PlaylistManager.class, intent).create().startCommand(0, 1);
		idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * An action ending in .PLAYLIST_LOADED gives PLAYLIST_LOADED.
	 */
	private static String lastBroadcast(Intent intent) {
		String action = intent.getAction();
		return action.substring(action.lastIndexOf('.') + 1);
	}
}
