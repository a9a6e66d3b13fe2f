/*
 * Immutable value built by the status-page parser: every field is final, and the title is
 * normalised so callers never have to check it for null.
 */
package com.selvario.kou.dunia_batma;

/**
 * What a live stream's status page (/7.html) tells about the stream. The screens compare a
 * result with {@link #empty()} by identity: that shared instance, like null, means "nothing to
 * show beyond the item's own title and description".
 */
public final class TrackMetadata {
    /**
     * All-zero counts and an empty title. A parsed page with the same values is still a separate
     * instance, so under the identity comparison it does not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** The server's stream status: non-zero while a source feeds the stream. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status page's values. */
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Turning a null title into "" here is what lets getSongTitle never return null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The shared "no metadata" instance. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
