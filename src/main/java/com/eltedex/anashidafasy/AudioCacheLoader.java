package com.eltedex.anashidafasy;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR when reading fails. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");

		Intent returnIntent = new Intent("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap map = new AudioCacheMap();
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				DataInputStream in = new DataInputStream(openFileInput(filename));
				try {
					map = AudioCacheMap.readFrom(in);
				} finally {
					in.close();
				}
			}
			returnIntent.putExtra("com.eltedex.anashidafasy.extra.AUDIO_CACHE", map);
		} catch (IOException e) {
			e.printStackTrace();
			returnIntent.setAction("com.eltedex.anashidafasy.AudioCacheLoader.broadcast.ERROR");
		}
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILENAME", filename);
		sendBroadcast(returnIntent);
	}
}
