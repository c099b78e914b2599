/*
 * Fills the outer screen's track info fields once track info has loaded, then shows the track info
 * dialog. It closes the progress dialog, clears earlier state, takes title and description from
 * the captured item and artist, album and year from trackInfo, or empty strings when trackInfo is
 * null. The shoutcast field is always emptied.
 */
package com.mivorio.dev453956.app961101;

final class Podcast36999$16 implements TrackInfoCallback {
   final Podcast36999 outer;
   final AudioItem item;

   Podcast36999$16(Podcast36999 podcast, AudioItem audioItem) {
      this.outer = podcast;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.outer.removeDialog(Podcast36999.DLG_GET_INFO_PROGRESS);
      this.outer.clearTrackInfoState();
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // The views are filled before trackInfoShowing is set and the track info dialog is shown.
      this.outer.fillTrackInfoViews();
      this.outer.trackInfoShowing = true;
      this.outer.resetTrackInfoScroll();
      this.outer.showDialog(Podcast36999.DLG_TRACK_INFO);
   }
}
