package com.eltedex.anashidafasy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

			// Copy the track into the public folder for its kind of sound, under its own file name.
			File dir = Environment.getExternalStoragePublicDirectory(
					type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_ALARMS);
			dir.mkdirs();
			File file = new File(dir, new File(item.getUri()).getName());
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
					: new FileInputStream(item.getUri());
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}

			// Register it as a sound of its type only, and make it the default.
			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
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
}
