/*
 * In the background step, opens the first URL argument with MediaMetadataRetriever and returns the
 * array built by readTags. On delivery it passes that array to deliverTags. Missing input, or a
 * RuntimeException from the retriever, gives null instead of throwing.
 */
package com.selvario.kou.dunia_batma;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of an audio file at a URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, String[]> {

    public RemoteMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    public RemoteMetadataTask(TagCallbacks tagCallbacks) {
        super(tagCallbacks);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        // Only the first URL is used. No argument, a null or an empty string returns null before
        // any retriever is created.
        String url = (urls != null && urls.length > 0) ? urls[0] : null;
        if (url == null || url.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or no media the retriever can read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    void deliver(String[] tags) {
        deliverTags(tags);
    }
}
