/*
 * Closes the track info progress dialog and shows the unable_to_get_track_info message in a long
 * toast.
 */
package com.mivorio.dev453956.app961101;

import android.widget.Toast;

final class Podcast36999$18 implements Runnable {
   final Podcast36999 outer;

   Podcast36999$18(Podcast36999 podcast) {
      this.outer = podcast;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Podcast36999.DLG_GET_INFO_PROGRESS);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
