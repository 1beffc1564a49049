/*
 * Fills the activity's track info fields and shows dialog id 2. The title always comes from the
 * requested item and the URI from its location; artist, album and year come from the metadata, or
 * are blank when none arrived. It removes dialog id 3 first, sets showingTrackInfo and logs an
 * analytics event.
 */
package com.eltedex.anashidafasy;

final class MetadataTrackInfoListener implements MetadataListener {
	final Audio65236 activity;
	final AudioItem item;
	
	MetadataTrackInfoListener(Audio65236 audioActivity, AudioItem requestItem) {
		activity = audioActivity;
		item = requestItem;
	}
	
	@Override
	public final void onMetadataLoaded(MediaInfo mediaInfo) {
		activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.getTitle();
    if (mediaInfo != null) {
      activity.trackInfoArtist = mediaInfo.getArtist();
      activity.trackInfoAlbum = mediaInfo.getAlbum();
      activity.trackInfoYear = mediaInfo.getYear();
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoUrl = item.getUri();
    activity.initTrackInfoDialog(); // initialize dialog
    activity.showingTrackInfo = true;

    // display dialog
    activity.prepareTrackDialog();
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
