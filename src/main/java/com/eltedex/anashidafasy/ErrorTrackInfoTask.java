/*
 * Shows the track info dialog with only the item's title and URI, blanking every other field,
 * after resetting dialog state; it sets showingTrackInfo, shows dialog id 2 and logs an error
 * analytics event.
 */
package com.eltedex.anashidafasy;

final class ErrorTrackInfoTask implements Runnable {
	final Audio65236 activity;
	final AudioItem item;
	
	ErrorTrackInfoTask(Audio65236 audioActivity, AudioItem requestItem) {
		activity = audioActivity;
		item = requestItem;
	}
	
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.prepareTrackDialog();
    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoUrl = item.getUri();
    activity.initTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
