/*
 * Runnable that removes a dialog from podcast and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev453956.app961101;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Podcast37003 podcast;

	TrackInfoErrorTask(Podcast37003 p) {
		podcast = p;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
