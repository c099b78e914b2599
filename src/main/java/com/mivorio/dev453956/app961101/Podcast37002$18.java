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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
