package com.selvario.kou.dunia_batma;

/**
 * Replaces dialog 3 with dialog 2, filling the track fields from the item and, when present, the
 * details.
 */
final class Audio610624$17 implements DetailsListener {
    final Audio610624 outer;
    final AudioItem item;

    Audio610624$17(Audio610624 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio610624.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackInfo leaves empty strings, so values from a previous track are not shown.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio610624.access$5100(outer);
        // Every field is set before showDialog so the dialog reads the current track.
        outer.trackInfoShown = true;
        Audio610624.access$5500(outer);
        outer.showDialog(2);
    }
}
