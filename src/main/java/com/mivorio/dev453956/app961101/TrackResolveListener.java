/*
 * Passes a resolved stream and its item to the owner's showTrackInfoAsync; on a resolve error it
 * stores the source URL in lastBadHtml, only for codes -3 and -1.
 */
package com.mivorio.dev453956.app961101;

final class TrackResolveListener implements StreamResolver.ResolveListener {

	final Podcast36998 owner;
	final AudioItem item;

	TrackResolveListener(Podcast36998 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamResolved(StreamInfo info) {
		owner.showTrackInfoAsync(item, info);
	}

	@Override
	public final void onResolveError(final String fromUrl, final int what) {
		if (what == -3 || what == -1) {
			owner.lastBadHtml = fromUrl;
		}
	}
}
