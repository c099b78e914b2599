/*
 * Fills the owner's track-info fields from the audio item's title and description alone, blanking
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2 on the owner.
 */
package com.mivorio.dev453956.app961101;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast36998 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast36998 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
