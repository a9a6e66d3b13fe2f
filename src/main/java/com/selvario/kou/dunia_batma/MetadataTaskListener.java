package com.selvario.kou.dunia_batma;

/**
 * Receives the result of a track-info lookup, once, on the main thread.
 */
public interface MetadataTaskListener {
    /**
     * @param metadata what the lookup found, {@link TrackMetadata#empty()} when it found nothing
     *                 to show, or null when the lookup failed
     */
    void onMetadata(TrackMetadata metadata);
}
