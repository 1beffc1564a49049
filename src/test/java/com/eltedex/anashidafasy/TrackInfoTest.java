/*
 * Opens the Track info dialog for bundled, local, missing and live-stream tracks and checks which
 * fields it shows or hides. Tag values are put into Robolectric's metadata retriever, keyed by the
 * data source the app reads. Live streams are answered by a one-shot loopback HTTP server, and a
 * latch can hold back its reply. showInfo picks the menu item, and awaitInfo idles the main looper
 * until the dialog with a title view is showing. Other tests cancel the progress dialog during a
 * lookup, or recreate the activity, to check the dialog, its scroll position and a lookup
 * restarted before the playlist loads.
 */
package com.eltedex.anashidafasy;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The context menu's Track info (group 6), dialogs 3 and 2, kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends AppHarness {

	@Test
	public void bundledTrackTagsReachTheDialog() throws Exception {
		start();
		// Assets are read through a file descriptor, so each descriptor is turned into a key built
		// from its offset; the tags below are stored under that same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor afd = activity.getAssets().openFd(activity.playlist.getFolder() + "/track_01.ogg")) {
			tag("asset@" + afd.getStartOffset(), "Tone Maker", "Tones", "2013");
		}
		Dialog dialog = showInfo(0);
		assertEquals("Morning Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("2013", text(dialog, R.id.year_text));
		// A bundled track has no stream status, so that view stays hidden.
		assertNull(text(dialog, R.id.shoutcast_text));
		assertTrue(text(dialog, R.id.description_text).startsWith("A short low tone."));
	}

	@Test
	public void localFileTagsAndMissingAssetTitle() throws Exception {
		start();
		String path = app.getFilesDir() + "/local.ogg";
		// An empty album and a null year are both expected to hide their views.
		tag(path, "Local Artist", "", null);
		Dialog dialog = showInfo(add("Local", path, TrackType.FILE));
		assertEquals("Local", text(dialog, R.id.title_text));
		assertEquals("Local Artist", text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.year_text));

		// An asset that does not exist still shows its playlist title, but it has no tags.
		dialog = showInfo(add("Gone", "missing.ogg", TrackType.ASSET));
		assertEquals("Gone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
	}

	@Test
	public void liveStreamStatusPageFillsTheDialog() throws Exception {
		start();
		// The server thread adds lines while the test thread reads them, so a thread-safe list is
		// used.
		List<String> request = new CopyOnWriteArrayList<>();
		// A latch at zero lets the server answer at once.
		try (ServerSocket server = serve(new CountDownLatch(0), request)) {
			Dialog dialog = showInfo(add("Radio", url(server), TrackType.LIVE_STREAM));
			String sep = System.getProperty("line.separator");
			// The stream title from the status page follows the playlist title after two line
			// separators, and it keeps its own comma.
			assertEquals("Radio" + sep + sep + "Artist - Song, Live", text(dialog, R.id.title_text));
			String status = text(dialog, R.id.shoutcast_text);
			assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
			// The dialog is expected to show 12 and 9 as listener counts and 128 as the bitrate,
			// all taken from the served line.
			assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
			assertTrue(status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
			// The lookup asks for /7.html on the stream's host and port, not for the stream path
			// itself.
			assertTrue(request.get(0).startsWith("GET /7.html "));
			assertTrue(request.contains("User-Agent: Mozilla/5.0"));
		}
	}

	@Test
	public void unreachableStatusPageShowsTheTitleOnly() throws Exception {
		start();
		// Binding and then closing gives a port that nothing listens on, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		Dialog dialog = showInfo(add("Radio", url(closed), TrackType.LIVE_STREAM));
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		start();
		// The gate keeps the server from answering until after the cancel, so the lookup is still
		// running when it is cancelled.
		CountDownLatch gate = new CountDownLatch(1);
		try (ServerSocket server = serve(gate, new CopyOnWriteArrayList<>())) {
			pick(add("Radio", url(server), TrackType.LIVE_STREAM));
			AsyncTask loader = (AsyncTask) activity.trackInfoLoader;
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			gate.countDown();
			// Polls for up to about 5 seconds (500 × 10 ms), idling the looper so the task's
			// completion callbacks can run.
			for (int i = 0; i < 500 && loader.getStatus() != AsyncTask.Status.FINISHED; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(loader.isCancelled());
			assertEquals(AsyncTask.Status.FINISHED, loader.getStatus());
			assertFalse(activity.showingTrackInfo);
			// The info dialog must never appear, so the latest dialog is still one without a title
			// view.
			assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
		}
	}

	@Test
	public void recreationKeepsTheDialogAndItsScrollPosition() throws Exception {
		start();
		// A hundred lines make the description tall enough to scroll 120 pixels.
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 100; i++)
			longText.append("line ").append(i).append('\n');
		String path = app.getFilesDir() + "/long.ogg";
		tag(path, "Long Artist", "", null);
		activity.playlist.addItem(new AudioItem("Long", path, longText.toString(), TrackType.FILE, null, null, null, false));
		Dialog dialog = showInfo(activity.playlist.getCount() - 1);
		dialog.findViewById(R.id.scrollview).scrollTo(0, 120);

		controller.recreate();
		activity = controller.get();
		// Android shows a managed dialog again after recreation; Robolectric keeps its dialogs out
		// of the activity's managed set, so the test shows it as Android would.
		dialog.dismiss();
		// Dialog 2 is the info dialog; after recreation it must keep the text and scroll offset
		// saved before.
		activity.showDialog(2);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("Long", text(dialog, R.id.title_text));
		assertEquals("Long Artist", text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void bundledTrackLookupRestartsWhileThePlaylistStillLoads() throws Exception {
		start();
		pick(0);
		controller.recreate();
		activity = controller.get();
		// Right after recreation the playlist is not loaded yet, so dialog 3 has to restart the
		// bundled-track lookup on its own.
		assertNull(activity.playlist);
		activity.showDialog(3);
		assertEquals("Morning Tone", text(awaitInfo(), R.id.title_text));
	}

	private static void tag(String source, String artist, String album, String year) {
		// Values are stored as given, null included, under the source string the retriever will be
		// opened with.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	/** Serves one status page on 127.0.0.1 once the gate opens, keeping the request's lines. */
	private static ServerSocket serve(CountDownLatch gate, List<String> request) throws Exception {
		// Port 0 picks a free port; binding to loopback keeps the test server local.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Request headers end at the first blank line.
				for (String line; (line = in.readLine()) != null && line.length() > 0;)
					request.add(line);
				gate.await();
				// An HTTP/1.0 reply with a one-line body; the caller closes the server with
				// try-with-resources, and the catch below absorbs an accept cut short by that
				// close.
				s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
						+ "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>").getBytes("UTF-8"));
			} catch (Exception e) {
				// The test fails on what the dialog shows.
			}
		}).start();
		return server;
	}

	private static String url(ServerSocket server) {
		return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
	}

	private int add(String title, String uri, TrackType type) {
		activity.playlist.addItem(new AudioItem(title, uri, "", type, null, null, null, false));
		// The new item is appended, so its row is the last index.
		return activity.playlist.getCount() - 1;
	}

	private void pick(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/** Picks Track info for the row, as the context menu does, and waits for dialog 2. */
	private Dialog showInfo(int row) throws InterruptedException {
		// Robolectric prepares a managed dialog only when it creates it; Android does on every show.
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
		// Removing dialog 2 makes the next show build it again for the new track.
		activity.removeDialog(2);
		pick(row);
		return awaitInfo();
	}

	private static Dialog awaitInfo() throws InterruptedException {
		// Waits up to about 5 seconds in 10 ms steps.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The progress dialog has no title view, so this waits for the info dialog itself.
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
				return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	/** The text of a visible view, or null when the dialog hides it. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Any visibility other than VISIBLE counts as hidden and gives null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
