/*
 * Runnable that shows dialog 2 for one item using its title and description, with every tag field
 * blank.
 */
package com.selvario.kou.dunia_batma;

final class Audio610627_ShowTrackInfoTask implements Runnable {
	final Audio610627 owner;
final AudioItem item;

	Audio610627_ShowTrackInfoTask(Audio610627 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills the same fields as the no-details case of the details listener.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Clears the owner's request state, since no request is pending now.
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2), as in the details listener.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
