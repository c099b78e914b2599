/*
 * Receives the result of resolving one AudioItem's stream info: success hands the info to
 * Podcast37001.showTrackInfo, error codes -1 and -3 keep the returned html in lastBadHtml, and all
 * other codes are ignored.
 */
package com.mivorio.dev453956.app961101;

final class ResolveTrackListener implements FileMetadataTask.ResolveListener {
	final Podcast37001 podcast;
	final AudioItem item;

	ResolveTrackListener(Podcast37001 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onResolveError(String html, int error) {
		switch (error) {
		case -1:
		case -3:
			podcast.lastBadHtml = html;
			break;

		default:
		}
	}
}
