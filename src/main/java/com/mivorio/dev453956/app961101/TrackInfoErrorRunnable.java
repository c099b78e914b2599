/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev453956.app961101;

import android.widget.Toast;

class TrackInfoErrorRunnable implements Runnable {
	final Podcast37000 owner;
	
	TrackInfoErrorRunnable(Podcast37000 owner){
		this.owner = owner;
	}
	
	@Override
	public final void run(){
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
