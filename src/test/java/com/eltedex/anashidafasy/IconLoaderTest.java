/*
 * Checks the icon loader. A request on loader.queue is taken by the worker, stored in the cache
 * and handed to its callback through a message on the handler, so the callback runs only when the
 * main looper is idled. Tests either start the loader's thread and join it, or call worker.run on
 * the test thread. The callback records each drawable and the thread it ran on.
 */
package com.eltedex.anashidafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Icons by index from R.array.activity_000_icons, cached in an LruImageCache and
 * delivered to a DrawableCallback on the loader's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class IconLoaderTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Cache and loader are built anew for every test instance, so no cached entry carries over
	 * between tests.
	 */
	private final LruImageCache cache = new LruImageCache(ctx);
	private final DrawableLoader loader = new DrawableLoader(cache, ctx);
	private final List<Drawable> got = new ArrayList<>();
	private final List<Thread> on = new ArrayList<>();

	private void request(int index) {
		LoadRequest req = new LoadRequest(loader);
		req.resId = index;
		req.listener = new DrawableCallback() {
			public void onDrawableLoaded(Drawable d) {
				got.add(d);
				on.add(Thread.currentThread());
			}
		};
		// The request is queued directly; nothing runs until the thread is started or worker.run
		// is called.
		loader.queue.add(req);
	}

	@Test
	public void workerThreadDeliversTheIconOnTheHandlerAndFillsTheCache() throws Exception {
		request(1);
		loader.thread.start();
		// join waits up to 5 seconds for the worker to empty the queue; the callback has not run
		// yet because it waits as a message on the main looper.
		loader.thread.join(5000);
		assertTrue(got.isEmpty());
		assertTrue(cache.contains(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		// The callback ran on the handler's looper thread, and the icon is 32 pixels wide.
		assertSame(loader.handler.getLooper().getThread(), on.get(0));
		assertEquals(32, got.get(0).getIntrinsicWidth());
		assertFalse(cache.contains(0));
	}

	@Test
	public void secondRequestIsAnsweredFromTheCache() {
		request(2);
		loader.worker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cache.contains(2));
		// a 1x1 red entry (no intrinsic size) tells a cache answer from the 32x32 icon
		cache.put(2, new ColorDrawable(Color.RED));
		request(2);
		loader.worker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, got.size());
		Bitmap b = ((BitmapDrawable) got.get(1)).getBitmap();
		assertEquals(1, b.getWidth());
		assertEquals(Color.RED, b.getPixel(0, 0));
	}

	@Test
	public void indexOutsideTheArrayGetsNoCallback() {
		// Index 3 and index -1 both lie outside the icon array; both are taken off the queue
		// without a callback or a cache entry.
		request(3);
		request(-1);
		loader.worker.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(got.isEmpty());
		assertTrue(loader.queue.isEmpty());
		assertFalse(cache.contains(3));
	}
}
