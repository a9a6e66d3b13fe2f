package com.selvario.kou.dunia_batma;

/**
 * A listener that shows track details.
 */
final class TrackDetailsListener implements TagCallbacks {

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
	public final void onTagsAvailable(final String title, final String album, final String artist, final String year) {
		// Remove dialog 3.
		owner.removeDialog(3);

		owner.metadataTask = null; owner.pendingItem = null;

		// Update track info.
		owner.trackInfoTitle = item.title;
		// Without details, artist, album and year become empty strings rather than null. The
		// Shoutcast field is always cleared.
		if (artist != null || album != null || year != null) {
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set just before dialog 2 is shown.
		owner.showingTrackInfo = true;

		// Show the track info dialog.
		owner.showDialog(2);
	}
}
