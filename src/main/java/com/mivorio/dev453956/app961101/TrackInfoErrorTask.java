/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev453956.app961101;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Podcast36998 owner;

	TrackInfoErrorTask(Podcast36998 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
