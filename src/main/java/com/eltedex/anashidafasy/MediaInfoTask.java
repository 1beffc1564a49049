/*
 * Reads an audio file's tags off the UI thread. doInBackground hands the first descriptor to
 * MediaMetadataRetriever, and onPostExecute passes the resulting MediaInfo to the listener on the
 * UI thread. Cancelling drops the listener so no result is delivered. Any failure to open or read
 * the source yields MediaInfo.empty() rather than an exception.
 */
package com.eltedex.anashidafasy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MediaInfoTask extends AsyncTask<AssetFileDescriptor, Void, MediaInfo> implements TrackInfoLoader {
	private MetadataListener listener;
		
	public MediaInfoTask(MetadataListener l) {
		listener = l;
	}
	
	private static MediaInfo extractInfo(AssetFileDescriptor... afdArr) {
		// Only the first descriptor is used; a null one skips the retriever and returns the empty
		// info.
		if (afdArr[0] != null) {
		  MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		  try {
		    AssetFileDescriptor afd = afdArr[0];
		    // The start offset and length confine reading to the asset's slice of a possibly
		    // shared file descriptor.
		    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		    return readTags(retriever);
		  } catch (IllegalArgumentException e) { e.printStackTrace(); }
		  catch (RuntimeException e) { e.printStackTrace(); }
		  finally { try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); } }
		}
		return MediaInfo.empty();
	}
	
	/** Reads the tags of the retriever's data source; the artist falls back to the album artist. */
	static MediaInfo readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return new MediaInfoBuilder()
				.setTitle(title)
				.setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.setAlbum(album)
				.setYear(year)
				.setDuration(duration)
				.setGenre(genre)
				.build();
	}
	
	@Override
	protected final MediaInfo doInBackground(AssetFileDescriptor... params) {
		return extractInfo(params);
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
