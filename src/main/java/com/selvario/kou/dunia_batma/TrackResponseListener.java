package com.selvario.kou.dunia_batma;

/**
 * Receives track metadata for an item.
 */
final class TrackResponseListener implements MetadataTaskListener {

	/** The {@link Audio610625} that created this listener */
	private final Audio610625 owner;

	/** The {@link AudioItem} this listener handles */
	private final AudioItem item;

	/**
	 * Creates a {@link TrackResponseListener}.
	 *
	 * @param owner The {@link Audio610625} that created this listener.
	 * @param item  The {@link AudioItem} this listener handles.
	 */
	TrackResponseListener(final Audio610625 owner,
								 final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetaData) {
		// All metadata handling is left to the owner. This listener only supplies the item it was
		// created for.
		owner.showTrackInfo(item, trackMetaData);
	}

	public final void onError(final String url, final int errorCode) {
		// Only the error codes -3 and -1 record the URL.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}

		// Only the most recent URL with code -3 or -1 is kept. Each one overwrites the previous
		// one.
		owner.lastBadHtml = url;
	}
}
