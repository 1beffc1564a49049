package com.eltedex.anashidafasy;

import java.io.IOException;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads tag metadata from the local file whose path is passed to execute and reports it to the
 * listener on the UI thread; any failure while reading yields MediaInfo.empty().
 */
final class LocalTrackInfoTask extends AsyncTask<String, Void, MediaInfo> implements TrackInfoLoader {
	private MetadataListener listener;

	LocalTrackInfoTask(MetadataListener l) {
		listener = l;
	}

	@Override
	protected final MediaInfo doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(paths[0]);
			return MediaInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return MediaInfo.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(MediaInfo info) {
		if (!isCancelled() && listener != null)
			listener.onMetadataLoaded(info);
	}
}
