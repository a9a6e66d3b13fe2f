/*
 * Tag callback for one item on the Audio610628 screen. It ends the info request and shows dialog 2
 * filled from the item and the tags.
 */
package com.selvario.kou.dunia_batma;

final class Audio610628_TrackDetailsListener implements TagCallbacks {
	final Audio610628 outer;
	final AudioItem item;

	Audio610628_TrackDetailsListener(
			final Audio610628 outer,
			final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTagsAvailable(final String title, final String album, final String artist, final String year) {
		// Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen.
		outer.removeDialog(3);
		// Request state is cleared on the owner before the fields are written.
		outer.infoTask = null; outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		// With no tags at all, the artist, album and year fields are blanked rather than left
		// over.
		if (artist != null || album != null || year != null) {
			// One non-null tag is enough to copy all three as given, so with only album found,
			// artist and year stay null.
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The fields are filled and the views refreshed before the dialog is shown, so it opens
		// with this item's data.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
