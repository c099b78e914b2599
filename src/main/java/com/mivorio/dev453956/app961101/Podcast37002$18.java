/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev453956.app961101;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Podcast37002 owner;

    TrackInfoFailedRunnable(Podcast37002 podcast) {
        super();
        owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
