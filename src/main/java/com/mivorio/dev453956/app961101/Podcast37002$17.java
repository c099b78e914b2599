/*
 * Shows dialog 2 for an item when no metadata is available. Only the title and description come
 * from the item, and the other track fields are set to empty strings.
 */
package com.mivorio.dev453956.app961101;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast37002 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast37002 podcast, AudioItem audioitem) {
        super();
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, and fillTrackInfoViews afterwards
        // puts the values into the views.
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.fillTrackInfoViews();
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
