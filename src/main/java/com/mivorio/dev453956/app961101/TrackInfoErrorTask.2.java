/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev453956.app961101;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Podcast37001 podcast;

	TrackInfoErrorTask(Podcast37001 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
