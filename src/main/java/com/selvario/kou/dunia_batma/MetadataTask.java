/*
 * Common base for background track-info lookups built on AsyncTask. A subclass does the lookup in
 * doInBackground, and the final onPostExecute hands the result to deliver, which each subclass
 * implements for its listener. The chosen constructor sets exactly one of MetadataTaskListener or
 * TagCallbacks and leaves the other null. File lookups use readTags to pull four tags from a
 * MediaMetadataRetriever, release to free it, and deliverTags to send the result to whichever
 * listener is set.
 */
package com.selvario.kou.dunia_batma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track-info lookups. A screen holds its running lookup under this type and
 * cancels it together with its progress dialog. The lookup runs in the background and calls its
 * listener back exactly once, on the main thread, from onPostExecute (also when it failed); a
 * cancelled lookup never calls back.
 *
 * @param <P> what is looked up
 * @param <R> the background result, null on failure
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    /** One of the two is set. */
    final MetadataTaskListener listener;
    final TagCallbacks tagCallbacks;

    MetadataTask(MetadataTaskListener listener) {
        this.listener = listener;
        this.tagCallbacks = null;
    }

    MetadataTask(TagCallbacks tagCallbacks) {
        this.listener = null;
        this.tagCallbacks = tagCallbacks;
    }

    @Override
    protected final void onPostExecute(R result) {
        deliver(result);
    }

    /** Hands the background result to the listener; called once, on the main thread. */
    abstract void deliver(R result);

    /** For the file lookups: title, album, artist and year of the retriever's data source. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // An element is null when the source lacks that tag; deliverTags relies on the order
        // title, album, artist, year.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        if (retriever == null) {
            return;
        }
        try {
            // Failures from release are swallowed so that cleanup never replaces the lookup's own
            // result.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }

    /**
     * For the file lookups: the four tags go to TagCallbacks as they are (all null on failure).
     * A MetadataTaskListener gets {@link TrackMetadata#empty()} for a file that was read, since
     * the screens show every other TrackMetadata as a live stream's status, and null for one that
     * could not be read.
     */
    final void deliverTags(String[] tags) {
        if (tagCallbacks != null) {
            if (tags != null) {
                tagCallbacks.onTagsAvailable(tags[0], tags[1], tags[2], tags[3]);
            } else {
                tagCallbacks.onTagsAvailable(null, null, null, null);
            }
        } else if (listener != null) {
            listener.onMetadata((tags != null) ? TrackMetadata.empty() : null);
        }
    }
}
