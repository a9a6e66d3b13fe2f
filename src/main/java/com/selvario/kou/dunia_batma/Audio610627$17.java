package com.selvario.kou.dunia_batma;

final class Audio610627$17 implements DetailsListener {
	final Audio610627 owner;
final AudioItem item;

	Audio610627$17(Audio610627 audio610627, AudioItem audioitem) {
		owner = audio610627;
		item = audioitem;
	}

	/**
	 * Without track info, artist, album and year are blanked. The Shoutcast field is always
	 * cleared.
	 */
	@Override
	public final void onDetailsLoaded(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.startStopPlay();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.retrieveCachedImage();
		// Set before showDialog(2) so the dialog is built with the new track info.
		owner.showingTrackInfo = true;
		owner.useMusicStreamVolume();
		owner.showDialog(2);
	}
}
