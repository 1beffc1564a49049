package com.eltedex.anashidafasy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound on its own worker thread: copies it
 * into the public folder for that kind of sound, registers it with the media store, makes it the
 * default of its type and broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = "com.eltedex.anashidafasy.SetRingtoneService.ERROR";
		try {
			AudioItem item = intent.getParcelableExtra("com.eltedex.anashidafasy.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.eltedex.anashidafasy.SetRingtoneService.AUDIO_FOLDER");
			int type = intent.getIntExtra("com.eltedex.anashidafasy.SetRingtoneService.RINGTONE_TYPE",
					RingtoneManager.TYPE_RINGTONE);
			String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_ALARMS;
			String name = new File(item.getUri()).getName();

			// The entry marks the file as a sound of its type only.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			ContentResolver resolver = getContentResolver();
			Uri uri;
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
					: new FileInputStream(item.getUri());
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: the media store places the file in the public folder and
					// hands out a stream to write it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
					uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri != null)
						copy(in, resolver.openOutputStream(uri));
				} else {
					File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
					file.getParentFile().mkdirs();
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
			} finally {
				in.close();
			}
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.eltedex.anashidafasy.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException e) {
			// A missing track or a failed copy: ERROR is broadcast.
		} catch (SecurityException e) {
			// No permission to write the media store or the settings: ERROR is broadcast.
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/** Copies the input into the output and closes the output. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
