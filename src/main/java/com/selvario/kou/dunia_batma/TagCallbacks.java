/*
 * Callback contract for an asynchronous tag read; each of the four strings is independently
 * nullable.
 */
package com.selvario.kou.dunia_batma;

/**
 * Receives the tags of an audio file, once, on the main thread. A tag the file lacks, or every
 * tag when the file could not be read, is null.
 */
public interface TagCallbacks {
    void onTagsAvailable(String title, String album, String artist, String year);
}
