package com.eltedex.anashidafasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the screen as Android would: binds the real AudioService and AudioCacheService, and hands
 * every intent the app starts to the real service class, then runs their worker threads and
 * delivers their broadcasts.
 */
public abstract class AppHarness {
	protected Application app;
	protected AudioService audio;
	protected AudioCacheService cache;
	protected ActivityController<Audio65236> controller;
	protected Audio65236 activity;

	@Before
	public void bindServices() {
		app = RuntimeEnvironment.getApplication();
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), new LocalBinder(audio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.eltedex.anashidafasy.AudioCache.action.START", null, app,
						AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), new LocalBinder(cache));
	}

	/** Starts the screen and runs the services it starts until all are done. */
	protected Audio65236 start() {
		controller = Robolectric.buildActivity(Audio65236.class).setup();
		activity = controller.get();
		runServices();
		return activity;
	}

	/** Hands each started intent to its service, as Android would, until none is left. */
	@SuppressWarnings("unchecked")
	protected void runServices() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				try {
					Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
							.create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Lets the services' worker threads finish, then delivers what they posted. */
	protected static void idle() {
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
