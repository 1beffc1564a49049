/*
 * Stores a cache map handed over by intent in the format of AudioCacheMap.writeTo, which
 * AudioCacheLoader reads back with readFrom. As an IntentService it handles intents one at a time
 * on a worker thread, so two saves never write the file at once.
 */
package com.eltedex.anashidafasy;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to the app's private file FILENAME and broadcasts
 * SAVED, or ERROR when writing fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.eltedex.anashidafasy.extra.FILENAME");
		AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra("com.eltedex.anashidafasy.extra.AUDIO_CACHE");

		String result = "SAVED";
		try {
			// MODE_PRIVATE replaces earlier contents, so the file holds only this map.
			DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
			try {
				map.writeTo(out);
			} finally {
				// Closing in finally releases the stream even when writeTo throws; a failing close
				// also ends as ERROR.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent returnIntent = new Intent("com.eltedex.anashidafasy.AudioCacheSaver.broadcast." + result);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoing the filename lets receivers tell which save finished.
		returnIntent.putExtra("com.eltedex.anashidafasy.extra.FILENAME", filename);
		sendBroadcast(returnIntent);
	}
}
