/*
 * Checks that choosing a sound role from a track's context menu either starts the ringtone service
 * and checks the action of its last broadcast, or starts nothing and shows a toast saying why. The
 * success path reads the new alarm back through the media content provider and compares the copied
 * file's folder, name, size, title, type and role flags with the bundled asset. Each test starts
 * the screen with external storage mounted; the refusal cases change the playlist, the phone type
 * or the storage state before the next choice.
 */
package com.eltedex.anashidafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A track set as ringtone, notification or alarm sound from the list's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest extends AppHarness {
	/**
	 * Broadcast actions are this prefix plus a suffix, such as RINGTONE_SET on success or ERROR
	 * when the track cannot be copied.
	 */
	private static final String SERVICE = "com.eltedex.anashidafasy.SetRingtoneService.";

	@Before
	public void startScreen() {
		// Set before start so the screen sees mounted storage; the refusal test unmounts it later
		// to check the alarm refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
	}

	/** Picks a context menu item on a row and runs the service it starts; returns its broadcast or null. */
	private String choose(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		Intent started = shadowOf(app).peekNextStartedService();
		// A refused choice shows a toast and starts no service, so the refusal asserts expect null
		// here.
		if (started == null)
			return null;
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		runServices();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is checked, and it must carry the default category.
		Intent last = sent.get(sent.size() - 1);
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last.getAction();
	}

	@Test
	public void bundledTrackBecomesTheAlarmSound() throws Exception {
		// Group 3, row 0 sets the first bundled track as the alarm sound.
		assertEquals(SERVICE + "RINGTONE_SET", choose(3, 0));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
		Cursor entry = activity.getContentResolver().query(uri, null, null, null, null);
		assertTrue(entry.moveToFirst());
		File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS),
				copy.getParentFile());
		assertTrue(copy.getName().startsWith("track_01"));
		// Equal lengths show that the whole asset was copied.
		assertEquals(activity.getAssets().openFd(activity.playlist.getFolder() + "/track_01.ogg").getLength(),
				copy.length());
		assertEquals("Morning Tone", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
		assertEquals("audio/ogg", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
		// Joining the three columns gives one string: alarm 1, ringtone 0 and music 0 read as 100.
		assertEquals("100", flag(entry, "is_alarm") + flag(entry, "is_ringtone") + flag(entry, "is_music"));
	}

	private static String flag(Cursor entry, String column) {
		return entry.getString(entry.getColumnIndexOrThrow(column));
	}

	@Test
	public void missingTrackIsAnErrorAndRefusalsStartNothing() {
		// Row 0 is an asset that does not exist and row 1 is a live stream, so each choice below
		// meets a different failure.
		activity.playlist = new PlaylistBuilder(activity.playlist.getFolder(), "test").withTracks(
				new String[] { "missing.ogg", "http://127.0.0.1/live" }, new String[] { "Gone", "Radio" },
				new String[] { "", "" }, new String[] { "ASSET", "LIVE_STREAM" }).build();
		assertEquals(SERVICE + "ERROR", choose(2, 0));
		// A failed copy must leave the notification sound unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		assertNull(choose(2, 1));
		assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
		// With no phone radio, the ringtone choice (group 1) is refused before any service starts.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(choose(1, 0));
		assertEquals("This device can't make phone calls, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(choose(3, 0));
		assertEquals("External storage is not available, so the alarm sound can't be set.",
				ShadowToast.getTextOfLatestToast());
	}
}
