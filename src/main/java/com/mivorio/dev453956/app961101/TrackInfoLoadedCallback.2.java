/*
 * When metadata arrives, closes dialog 3 and fills the owner's track fields from the item. Artist,
 * album and year come from the metadata, or are blanked when it is null. It then refreshes the
 * views and opens dialog 2.
 */
package com.mivorio.dev453956.app961101;

final class TrackInfoLoadedCallback implements TrackMetadataListener {
	final Podcast37000 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Podcast37000 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo){
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		if(trackInfo != null){
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}else{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackViews();
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoView();
		owner.showDialog(2);
	}
}
