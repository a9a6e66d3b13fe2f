package com.selvario.kou.dunia_batma;

final class Audio610628$17 implements DetailsListener {
	final Audio610628 outer;
	final AudioItem item;

	Audio610628$17(
			final Audio610628 freeVar$outer,
			final AudioItem freeVar$item) {
		super();
		outer = freeVar$outer;
		item = freeVar$item;
	}

	@Override
	public final void onDetails(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen.
		outer.removeDialog(3);
		Audio610628.clearTrackInfo(outer);

		outer.trackInfoTitle = item.title;
		// With a null trackInfo, the artist, album and year fields are blanked rather than left
		// over.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio610628.refreshTrackInfoViews(outer);
		// The fields are filled and the views refreshed before the dialog is shown, so it opens
		// with this item's data.
		outer.showingTrackInfo = true;
		Audio610628.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
