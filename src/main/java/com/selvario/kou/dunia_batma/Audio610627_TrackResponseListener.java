/*
 * Hands one item's metadata result back to its Audio610627 screen and records the URL for some
 * failures.
 */
package com.selvario.kou.dunia_batma;

final class Audio610627_TrackResponseListener implements MetadataTaskListener {
	final Audio610627 owner;
final AudioItem item;

	Audio610627_TrackResponseListener(Audio610627 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL; any other code is ignored.
		switch (errorCode) {
				// Any other code returns here before the assignment; -3 and -1 break out to it.
				// Code -2, for example, returns here.
				default:
					return;

				case -3: 
					break;

				case -1: 
					break;
		}
		owner.lastBadHtml = url;
	}
}
