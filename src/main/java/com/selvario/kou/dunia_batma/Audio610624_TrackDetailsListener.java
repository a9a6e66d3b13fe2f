/*
 * Tag callback for one screen and item that ends the info request. Dialog 3 is removed, the fields
 * are filled, and dialog 2 opens.
 */
package com.selvario.kou.dunia_batma;

/**
 * Replaces dialog 3 with dialog 2, filling the track fields from the item and, when present, the
 * details.
 */
final class Audio610624_TrackDetailsListener implements TagCallbacks {
    final Audio610624 outer;
    final AudioItem item;

    Audio610624_TrackDetailsListener(Audio610624 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTagsAvailable(String title, String album, String artist, String year) {
        outer.removeDialog(3);
        // The request's task and pending item are cleared first, as the request has now returned.
        outer.infoTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // No tags at all leave empty strings, so values from a previous track are not shown.
        if (artist != null || album != null || year != null) {
            // Any one non-null tag copies all three unchanged, so with only year found, artist and
            // album stay null.
            outer.trackInfoArtist = artist;
            outer.trackInfoAlbum = album;
            outer.trackInfoYear = year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Tags never supply this field, so it is blanked.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Every field is set before showDialog so the dialog reads the current track.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
