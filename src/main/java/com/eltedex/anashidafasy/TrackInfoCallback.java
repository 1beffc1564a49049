/*
 * Shows the track info dialog from stream metadata. When real metadata arrives, the current song
 * goes below the item title, and a block of lines built from string resources holds the online
 * status, listener counts, peak, maximum and bitrate. Otherwise only the item title is shown.
 * Artist, album and year are always blank, and the URI comes from the item.
 */
package com.eltedex.anashidafasy;

final class TrackInfoCallback implements StreamMetadataListener {
	final Audio65236 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio65236 audioActivity, AudioItem requestItem) {
		activity = audioActivity;
		item = requestItem;
	}
	
	@Override
	public final void onMetadataReceived(StreamMetadata m) {
		activity.removeDialog(3);
    activity.clearTrackInfo();
    if (m != null && m != StreamMetadata.empty()) {
      String lineSep = System.getProperty("line.separator");
      // For example, an item titled Radio playing song X yields Radio, two line separators, then
      // X.
      if (m.getSongTitle().length() > 0)
        activity.trackInfoTitle = item.getTitle() + lineSep + lineSep + m.getSongTitle();
      else
        activity.trackInfoTitle = item.getTitle();
      
      // Any nonzero stream status counts as online.
      String onlineStatus = (m.getStreamStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline);
      String listeners = activity.getString(R.string.metadata_current_listeners, m.getCurrentListeners(), m.getUniqueListeners());
      String peakListeners = activity.getString(R.string.metadata_peak_listeners, m.getPeakListeners());
      String maxListeners = activity.getString(R.string.metadata_max_listeners, m.getMaxListeners());
      String bitRate = activity.getString(R.string.metadata_bitrate, m.getBitrate());
      activity.trackInfoShoutcast = onlineStatus + lineSep
        + listeners + lineSep
        + peakListeners + lineSep
        + maxListeners + lineSep
        + bitRate;
    }
    else {
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoShoutcast = "";
    }
    
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoUrl = item.getUri();
    activity.initTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.prepareTrackDialog();
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}

}
