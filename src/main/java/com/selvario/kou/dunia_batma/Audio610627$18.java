package com.selvario.kou.dunia_batma;

final class Audio610627$18 implements Runnable {
	final Audio610627 owner;
final AudioItem item;

	Audio610627$18(Audio610627 audio610627, AudioItem audioitem) {
		owner = audio610627;
		item = audioitem;
	}

	/**
	 * Fills the same fields as the no-details case of the details listener, but selects the music
	 * stream volume first.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.startStopPlay();
		owner.useMusicStreamVolume();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.retrieveCachedImage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
