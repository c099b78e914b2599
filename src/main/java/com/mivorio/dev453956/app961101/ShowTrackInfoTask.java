/*
 * Shows the track-info dialog for an item without fetched metadata. It removes dialog 3, runs the
 * podcast's helper calls, and fills title and description from the item with every other field
 * blank. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev453956.app961101;

final class ShowTrackInfoTask implements Runnable {
	final Podcast37001 podcast;
	final AudioItem item;

	ShowTrackInfoTask(Podcast37001 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		Podcast37001.access$4700(podcast);
		Podcast37001.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast37001.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
