package com.selvario.kou.dunia_batma;

final class Audio610628$16 implements MetadataTaskListener {
	final Audio610628 outer;
	final AudioItem item;

	Audio610628$16(
			final Audio610628 freeVar$outer,
			final AudioItem freeVar$item) {
		super();
		outer = freeVar$outer;
		item = freeVar$item;
	}

	public final void onError(final String url, final int status) {
		// Only -3 and -1 record the URL in lastBadHtml; every other status is dropped.
		if (status != -3 && status != -1) {
			// Ignorar.
		} else {
			outer.lastBadHtml = url;
		}
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
}
