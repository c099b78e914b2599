/*
 * Forwards a resolved stream to outer.showTrackInfo for the captured item; on error code -3 or -1
 * it keeps the returned html in outer.lastBadHtml, and ignores every other code.
 */
package com.mivorio.dev453956.app961101;

final class Podcast36999$15 implements FileMetadataTask.ResolveListener {
   final Podcast36999 outer;
   final AudioItem item;

   Podcast36999$15(Podcast36999 podcast, AudioItem audioItem) {
      this.outer = podcast;
      this.item = audioItem;
   }

   @Override
   public final void onResolved(StreamInfo streamInfo) {
      this.outer.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onResolveError(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.outer.lastBadHtml = html;
      default:
      }
   }
}
