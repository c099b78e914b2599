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
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
