package com.selvario.kou.dunia_batma;

/**
 * Shows the same dialog as the details callback, built from the item alone.
 */
final class Audio610624$18 implements Runnable {
    final Audio610624 outer;
    final AudioItem item;

    Audio610624$18(Audio610624 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio610624.access$5300(outer);
        Audio610624.access$5500(outer);
        outer.trackTitle = item.title;
        // These are cleared so fields from a previous track do not show up in the dialog.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audio610624.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
