/*
 * Tag callback that turns a finished request for one item into dialog 2 on the Audio610627 screen,
 * replacing dialog 3.
 */
package com.selvario.kou.dunia_batma;

final class Audio610627_TrackDetailsListener implements TagCallbacks {
	final Audio610627 owner;
final AudioItem item;

	Audio610627_TrackDetailsListener(Audio610627 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Without track info, artist, album and year are blanked. The Shoutcast field is always
	 * cleared.
	 */
	@Override
	public final void onTagsAvailable(String title, String album, String artist, String year) {
		owner.removeDialog(3);
		// The request task and item are cleared before the fields are written.
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (artist != null || album != null || year != null) {
			// Copied even when some tags are null: if only year is found, artist and album are
			// left null.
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
		// Set before showDialog(2) so the dialog is built with the new track info.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
