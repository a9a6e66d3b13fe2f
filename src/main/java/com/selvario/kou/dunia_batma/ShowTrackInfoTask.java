package com.selvario.kou.dunia_batma;

/**
 * Displays track details and information from the playlist.
 */
final class ShowTrackInfoTask implements Runnable {

	/** The {@link Audio610625} that created this task */
	private final Audio610625 owner;

	/** The {@link AudioItem} this task handles */
	private final AudioItem item;

	/**
	 * Creates a {@link ShowTrackInfoTask}.
	 *
	 * @param owner The {@link Audio610625} that created this task.
	 * @param item  The {@link AudioItem} this task handles.
	 */
	ShowTrackInfoTask(final Audio610625 owner,
					  final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove dialog 3.
		owner.removeDialog(3);

		owner.metadataTask = null; owner.pendingItem = null;

		// Update track info.
		owner.trackInfoTitle = item.title;
		// Only the playlist's title and description are shown. Artist, album, year and Shoutcast
		// are always empty from this task.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		// Show the track info dialog.
		owner.showDialog(2);
	}
}
