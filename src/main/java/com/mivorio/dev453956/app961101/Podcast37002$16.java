/*
 * Fills the owner's track fields from loaded metadata and then shows dialog 2 after removing
 * dialog 3. When the metadata is null, artist, album and year are blanked, while the title and
 * description still come from the item.
 */
package com.mivorio.dev453956.app961101;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast37002 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast37002 podcast, AudioItem audioitem) {
        super();
        owner = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // resetTrackInfo runs before the fields are set, so no value from an earlier track is left
        // behind.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The views are filled before the dialog is prepared and shown, so it opens with this
        // item's values.
        owner.fillTrackInfoViews();
        owner.showingInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
