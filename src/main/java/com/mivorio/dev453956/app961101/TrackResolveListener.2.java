/*
 * Passes a resolved track to the owner's showTrackInfo. On error, only codes -3 and -1 store the
 * reason in the owner's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev453956.app961101;

final class TrackResolveListener implements TrackResolver.Listener {
	final Podcast37000 owner;
	final AudioItem item;
	
	TrackResolveListener(Podcast37000 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(TrackInfo trackInfo){
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(java.lang.String reason, int code){
		if(code == -3 || code == -1){
			owner.lastBadHtml = reason;
			return;
		}
		return;
	}
}
