/*
 * Runnable that opens dialog 2 for one item on the Audio610628 screen without tags, blanking
 * artist, album, year and shoutcast.
 */
package com.selvario.kou.dunia_batma;

final class Audio610628_ShowTrackInfoTask implements Runnable {
	final Audio610628 outer;
	final AudioItem item;

	Audio610628_ShowTrackInfoTask(
			final Audio610628 outer,
			final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as the details listener but with no metadata: only the title and
		// description come from the item.
		outer.removeDialog(3);
		// The info task and pending item are cleared, as the request is finished.
		outer.infoTask = null; outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Reset to 0 on every fill.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
