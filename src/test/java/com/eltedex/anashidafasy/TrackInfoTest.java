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
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Jobs 13 and 16: the context menu's Track info (group 6), dialogs 3 and 2, kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends AppHarness {

	@Test
	public void bundledTrackTagsReachTheDialog() throws Exception {
		start();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset = activity.getAssets().openFd(activity.playlist.getFolder() + "/track_01.ogg").getStartOffset();
		tag("asset@" + offset, "Tone Maker", "Tones", "2013");
		Dialog dialog = showInfo(0);
		assertEquals("Morning Tone", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("2013", text(dialog, R.id.year_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertTrue(text(dialog, R.id.description_text).startsWith("A short low tone."));
	}

	@Test
	public void localFileTagsAndMissingAssetTitle() throws Exception {
		start();
		String path = app.getFilesDir() + "/local.ogg";
		tag(path, "Local Artist", "", null);
		Dialog dialog = showInfo(add("Local", path, TrackType.FILE));
		assertEquals("Local", text(dialog, R.id.title_text));
		assertEquals("Local Artist", text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.year_text));

		dialog = showInfo(add("Gone", "missing.ogg", TrackType.ASSET));
		assertEquals("Gone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
	}

	@Test
	public void liveStreamStatusPageFillsTheDialog() throws Exception {
		start();
		List<String> request = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			Thread serve = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					for (String line; (line = in.readLine()) != null && line.length() > 0;)
						request.add(line);
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
							+ "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>").getBytes("UTF-8"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			serve.start();
			Dialog dialog = showInfo(add("Radio", "http://127.0.0.1:" + server.getLocalPort() + "/stream", TrackType.LIVE_STREAM));
			String sep = System.getProperty("line.separator");
			assertEquals("Radio" + sep + sep + "Artist - Song, Live", text(dialog, R.id.title_text));
			String status = text(dialog, R.id.shoutcast_text);
			assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
			assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
			assertTrue(status.endsWith(activity.getString(R.string.metadata_bitrate, 128)));
			serve.join();
			assertTrue(request.get(0).startsWith("GET /7.html "));
			assertTrue(request.contains("User-Agent: Mozilla/5.0"));
		}
	}

	@Test
	public void unreachableStatusPageShowsTheTitleOnly() throws Exception {
		start();
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		Dialog dialog = showInfo(add("Radio", "http://127.0.0.1:" + port + "/", TrackType.LIVE_STREAM));
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		start();
		pick(0);
		AsyncTask loader = (AsyncTask) activity.trackInfoLoader;
		ShadowDialog.getLatestDialog().cancel();
		for (int i = 0; i < 200 && loader.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(loader.isCancelled());
		assertFalse(activity.showingTrackInfo);
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
	}

	@Test
	public void recreationKeepsTheDialogAndItsScrollPosition() throws Exception {
		start();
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
		idle();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Long", text(dialog, R.id.title_text));
		assertEquals("Long Artist", text(dialog, R.id.artist_text));
		assertEquals(120, dialog.findViewById(R.id.scrollview).getScrollY());
	}

	private static void tag(String source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
	}

	private int add(String title, String uri, TrackType type) {
		activity.playlist.addItem(new AudioItem(title, uri, "", type, null, null, null, false));
		return activity.playlist.getCount() - 1;
	}

	private void pick(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/** Picks Track info for the row, as the context menu does, and waits for dialog 2. */
	private Dialog showInfo(int row) throws InterruptedException {
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
		pick(row);
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println("DBG " + i + " " + dialog + " " + dialog.isShowing() + " " + activity.trackInfoTitle + " " + activity.showingTrackInfo + " " + ((TextView) dialog.findViewById(R.id.title_text)).getText() + " " + dialog.findViewById(R.id.title_text).hashCode());
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
				return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("no track info dialog");
	}

	/** The text of a visible view, or null when the dialog hides it. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
