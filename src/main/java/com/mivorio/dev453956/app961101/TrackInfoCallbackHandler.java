/*
 * Callback that fills the track info fields of podcast from the item's title and description and
 * from the loaded result, then refreshes the view and shows the dialog.
 */
package com.mivorio.dev453956.app961101;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final Podcast37003 podcast;
	final AudioItem item;

	TrackInfoCallbackHandler(Podcast37003 p, AudioItem i) {
		podcast = p;
		item = i;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();					// Resets the info variables
		podcast.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
