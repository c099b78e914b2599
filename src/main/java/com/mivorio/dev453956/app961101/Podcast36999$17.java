/*
 * Shows the track info dialog for the captured item with only its title and description, every
 * other field set to empty. Unlike the loaded-info callback, this resets the scroll before the
 * fields are set and the views filled.
 */
package com.mivorio.dev453956.app961101;

final class Podcast36999$17 implements Runnable {
   final Podcast36999 outer;
   final AudioItem item;

   Podcast36999$17(Podcast36999 podcast, AudioItem audioItem) {
      this.outer = podcast;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Podcast36999.DLG_GET_INFO_PROGRESS);
      this.outer.clearTrackInfoState();
      this.outer.resetTrackInfoScroll();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.fillTrackInfoViews();
      this.outer.trackInfoShowing = true;
      this.outer.showDialog(Podcast36999.DLG_TRACK_INFO);
   }
}
