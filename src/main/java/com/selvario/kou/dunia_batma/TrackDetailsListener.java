package com.selvario.kou.dunia_batma;

/**
 * A listener that shows track details.
 */
final class TrackDetailsListener implements DetailsListener {

	/** The {@link Audio610625} that created this listener */
	private final Audio610625 owner;

	/** The {@link AudioItem} this listener handles */
	private final AudioItem item;

	/**
	 * Creates a {@link TrackDetailsListener}.
	 *
	 * @param owner The {@link Audio610625} that created this listener.
	 * @param item  The {@link AudioItem} this listener handles.
	 */
	TrackDetailsListener(final Audio610625 owner,
						 final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetails(final TrackInfo info) {
		// Remove dialog 3.
		owner.removeDialog(3);

		Audio610625.access$5300(owner);

		// Update track info.
		owner.trackInfoTitle = item.title;
		// Without details, artist, album and year become empty strings rather than null. The
		// Shoutcast field is always cleared.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio610625.access$5100(owner);
		// The flag is set just before dialog 2 is shown.
		owner.showingTrackInfo = true;

		Audio610625.access$5500(owner);

		// Show the track info dialog.
		owner.showDialog(2);
	}
}
