/*
 * Drives the bound audio cache service against a local HTTP server. A download goes from queued
 * through FileDownloader to DOWNLOADED with a file on disk, and a second request is answered from
 * the cache. An HTML reply is refused, a cancel stops a slow transfer, and a cache switch saves
 * the old map and loads the new one. Started intents are not run automatically: runNext hands the
 * next one to a freshly built service of the expected class. finish then drains that service's
 * worker looper and then the main looper, so each step's broadcasts are visible before the
 * asserts.
 */
package com.eltedex.anashidafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio cache service as the activity binds it, downloading from a server on 127.0.0.1 through
 * the real FileDownloader, AudioCacheSaver and AudioCacheLoader services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AppHarness {
	private static final String X = "com.eltedex.anashidafasy.extra.";
	private static final String B = "com.eltedex.anashidafasy.AudioCache.broadcast.";
	/**
	 * Holds /slow replies halfway: the handler writes 3000 bytes, flushes, and waits here for at
	 * most 5 seconds until a test or tearDown counts down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Accept header of the last request; volatile because the server's handler thread writes it
	 * and the test thread reads it.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port it picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			accept = ex.getRequestHeaders().getFirst("Accept");
			// Paths ending in .html get an HTML content type and every other path gets audio/mpeg,
			// which the refusal test relies on.
			ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 makes the body chunked, so no Content-Length is sent.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			// Every reply carries 3000 zero bytes; /slow paths add 3000 more only after release,
			// so a download of them stays in progress until then.
			out.write(new byte[3000]);
			if (path.startsWith("/slow")) {
				out.flush();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(new byte[3000]);
			}
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The test uses the same instance AppHarness bound, reached through its LocalBinder.
		service = (AudioCacheService)((LocalBinder)cache.onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		// Releasing before stop lets a still-waiting /slow handler return instead of holding its
		// thread for up to 5 seconds.
		release.countDown();
		server.stop(0);
	}

	/** Runs the next started intent through the real service of that class. */
	private <T extends Service> T runNext(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails when the next started service is of another class; when nothing was started, the
		// null intent throws instead.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	/** Lets the IntentService's worker finish, then delivers its broadcasts. */
	private static void finish(Service intentService) {
		// mServiceLooper is the IntentService's private worker looper, read by reflection; idling
		// it runs the queued intent to completion before the main looper delivers the broadcasts
		// it sent.
		shadowOf((Looper)ReflectionHelpers.getField(intentService, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last broadcast sent with this action, or null. */
	private Intent sent(String action) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// Searches from newest to oldest, so a repeated action yields its latest broadcast.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (action.equals(all.get(i).getAction())) {
				return all.get(i);
			}
		}
		return null;
	}

	private void await(String action) throws InterruptedException {
		// Polls at most 300 times with 10 ms sleeps, about 3 seconds, idling the main looper each
		// time; on timeout it returns quietly and leaves the next assertion to fail.
		for (int i = 0; i < 300 && sent(action) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadsThenReportsCachedThenDeletes() throws Exception {
		String url = base + "a.mp3";
		// startDownload returns true and leaves the URL QUEUED; the transfer runs only once
		// runNext hands the started intent to a FileDownloader.
		assertTrue(service.startDownload(url, false, true));
		assertEquals(DownloadStatus.QUEUED, service.getStatus(url));
		finish(runNext(FileDownloader.class));

		assertEquals("audio/*", accept);
		Intent done = sent(B + "DOWNLOADED");
		String path = done.getStringExtra(X + "TO_PATH");
		assertEquals(url, done.getStringExtra(X + "FROM_URI"));
		// The third startDownload argument, true here, comes back as the AUTOPLAY extra.
		assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
		assertEquals(3000, new File(path).length());
		assertTrue(service.hasFile(url));
		assertEquals("DOWNLOADED", sent(B + "STATUS_CHANGE").getStringExtra(X + "STATUS"));

		// A request for a URL already cached starts no service; it answers with ALREADY_IN_CACHE
		// carrying the same path and moves the status to READY.
		assertTrue(service.startDownload(url, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(path, sent(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertEquals(DownloadStatus.READY, service.getStatus(url));

		assertTrue(service.deleteCachedFile(url));
		// DELETED may arrive after deleteCachedFile returns, so the test polls for it before
		// checking that the file is gone.
		await(B + "DELETED");
		assertEquals(path, sent(B + "DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasFile(url));
	}

	@Test
	public void refusesHtmlWithErrorNamingTheUrl() {
		String url = base + "page.html";
		service.startDownload(url, false, false);
		finish(runNext(FileDownloader.class));

		Intent error = sent(B + "ERROR");
		assertEquals(url, error.getStringExtra(X + "FILE"));
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(DownloadStatus.ERROR, service.getStatus(url));
		// No file is left at the path the cache would have used for the refused URL.
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(service.hasFile(url));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String url = base + "slow.mp3";
		service.startDownload(url, false, false);
		// The downloader is kept so the cancel intent can go to the same instance while its worker
		// is still blocked on the slow body.
		FileDownloader downloader = runNext(FileDownloader.class);
		await(B + "DOWNLOADING");
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(url));

		// cancelDownload only starts an intent; it is fed to the running downloader with a new
		// start id, and the server is released afterwards so the worker can get past the blocked
		// read.
		service.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		downloader.onStartCommand(cancel, 0, 2);
		release.countDown();
		finish(downloader);

		assertEquals(DownloadStatus.CANCELLED, service.getStatus(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertNull(sent(B + "DOWNLOADED"));
	}

	@Test
	public void savesTheCacheOnSwitchAndLoadsItInANewService() {
		// The first switch has no earlier cache to save, so the next started service is a loader.
		service.switchCache("t.dat");
		finish(runNext(AudioCacheLoader.class));
		assertEquals("t.dat", sent(B + "LOADED").getStringExtra(X + "FILENAME"));

		String url = base + "b.mp3";
		// The entry is filled by hand: path, then downloaded flag, then status, and the status
		// change is broadcast with the URL in FILE.
		service.setPath(url, "/x/b.mp3");
		service.setDownloaded(url, true);
		service.setStatus(url, DownloadStatus.DOWNLOADED);
		assertEquals(url, sent(B + "STATUS_CHANGE").getStringExtra(X + "FILE"));

		// Switching away saves the old map under its own name t.dat, then loads u.dat, which lacks
		// the entry.
		service.switchCache("u.dat");
		finish(runNext(AudioCacheSaver.class));
		assertEquals("t.dat", sent(B + "SAVED").getStringExtra(X + "FILENAME"));
		finish(runNext(AudioCacheLoader.class));
		assertEquals("u.dat", sent(B + "LOADED").getStringExtra(X + "FILENAME"));
		assertFalse(service.containsItem(url));

		// A separate service instance that loads t.dat gets the entry back from disk, together
		// with its status.
		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.switchCache("t.dat");
		finish(runNext(AudioCacheLoader.class));
		assertTrue(again.hasFile(url));
		assertEquals(DownloadStatus.DOWNLOADED, again.getStatus(url));

		// The loaded map is sent through a Parcel; setDataPosition(0) rewinds so that CREATOR
		// reads from the start.
		Parcel parcel = Parcel.obtain();
		((AudioCacheMap)again.cache).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("/x/b.mp3", AudioCacheMap.CREATOR.createFromParcel(parcel).getFilePath(url));
	}

	@Test
	public void contextMenuDownloadReachesTheBoundService() {
		start();
		// start() binds the activity to the harness's cache service, which then holds the
		// activity's cache file name.
		assertEquals("Audio65236_cache.dat", cache.cachedFileName);
		String url = base + "c.mp3";
		activity.playlist.addItem(new AudioItem("C", url, "", TrackType.DOWNLOAD, "", "", "", false));
		// The item's id is the list position of the new row, and its group is 12; runServices then
		// runs whatever the selection started, here a download from the local server.
		RoboMenuItem item = new RoboMenuItem(activity.playlist.getCount() - 1);
		item.setGroupId(12);
		assertTrue(activity.onContextItemSelected(item));
		runServices();
		assertTrue(cache.hasFile(url));
		assertEquals(3000, new File(cache.getFilePath(url)).length());
	}
}
