/*
 * Once track info arrives, fills the owner's track-info fields, with title and description from
 * the audio item and artist, album and year from the info, then shows dialog 2.
 */
package com.mivorio.dev453956.app961101;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Podcast36998 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast36998 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left empty.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
