/*
 * Receives fetched TrackInfo for one item, removes dialog 3 and fills the podcast's track-info
 * fields before showing dialog 2. Title and description come from the item, and artist, album and
 * year from the info.
 */
package com.mivorio.dev453956.app961101;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast37001 podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast37001 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		podcast.removeDialog(3);

		Podcast37001.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, the same as
		// ShowTrackInfoTask.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast37001.access$4500(podcast);
		podcast.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, this helper call runs after the fields are filled, not before.
		Podcast37001.access$4900(podcast);
		podcast.showDialog(2);
	}
}
