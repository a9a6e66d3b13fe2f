/*
 * Sends one item's metadata result to its Audio610628 screen and keeps the URL of some failures.
 */
package com.selvario.kou.dunia_batma;

final class Audio610628_TrackResponseListener implements MetadataTaskListener {
	final Audio610628 outer;
	final AudioItem item;

	Audio610628_TrackResponseListener(
			final Audio610628 outer,
			final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	public final void onError(final String url, final int status) {
		// Only -3 and -1 record the URL in lastBadHtml; every other status is dropped.
		if (status != -3 && status != -1) {
			// Ignorar.
		} else {
			// Each matching failure replaces the stored URL; status -3 with URL u leaves
			// lastBadHtml equal to u.
			outer.lastBadHtml = url;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
}
