/*
 * Runnable for one screen and item that fills the owner's track-info fields without any tags and
 * opens dialog 2.
 */
package com.selvario.kou.dunia_batma;

/**
 * Shows the same dialog as the details callback, built from the item alone.
 */
final class Audio610624_ShowTrackInfoTask implements Runnable {
    final Audio610624 outer;
    final AudioItem item;

    Audio610624_ShowTrackInfoTask(Audio610624 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Clears the owner's info task and pending item, since this result ends the request.
        outer.infoTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // These are cleared so fields from a previous track do not show up in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset to 0 on each fill.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
