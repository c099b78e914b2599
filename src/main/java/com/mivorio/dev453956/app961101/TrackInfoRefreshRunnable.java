/*
 * Shows dialog 2 with details taken from the item alone: its title and description, with artist,
 * album, year and shoutcast blanked. The track info view is prepared before these fields are
 * filled.
 */
package com.mivorio.dev453956.app961101;

class TrackInfoRefreshRunnable implements Runnable {
	final Podcast37000 owner;
	final AudioItem item;
	
	TrackInfoRefreshRunnable(Podcast37000 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run(){
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoView();
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackViews();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
