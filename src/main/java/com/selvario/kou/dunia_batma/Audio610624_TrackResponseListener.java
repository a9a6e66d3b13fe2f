/*
 * Connects one metadata request for a fixed item to its Audio610624 screen.
 */
package com.selvario.kou.dunia_batma;

/**
 * A callback tied to one item, so the response is handled for the track that was requested.
 */
final class Audio610624_TrackResponseListener implements MetadataTaskListener {
    final Audio610624 outer;
    final AudioItem item;

    Audio610624_TrackResponseListener(Audio610624 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL; other error codes are ignored.
        if (code == -3 || code == -1) {
            // Overwrites any earlier URL: with code -3 and URL u, lastBadHtml becomes u.
            outer.lastBadHtml = url;
        }
    }
}
