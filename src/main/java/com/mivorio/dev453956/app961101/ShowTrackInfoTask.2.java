/*
 * Runnable that fills the track info fields of podcast from the item alone, leaving artist, album,
 * year and shoutcast blank, then refreshes the view and shows the dialog.
 */
package com.mivorio.dev453956.app961101;

final class ShowTrackInfoTask implements Runnable {
    final Podcast37003 podcast;
    final AudioItem item;

	ShowTrackInfoTask(Podcast37003 p, AudioItem i) {
		podcast = p;
		item = i;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();					// Resets the info variables
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The fields are set before the refresh, so the view shows them before showDialog runs.
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
