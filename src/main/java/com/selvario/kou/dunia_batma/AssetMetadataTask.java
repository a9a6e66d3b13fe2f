/*
 * Extracts audio tags from an asset span with MediaMetadataRetriever and hands the resulting array
 * to the tag-callback path of MetadataTask.
 */
package com.selvario.kou.dunia_batma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an audio file in the app's assets, given as an
 * AssetFileDescriptor, which the task closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    public AssetMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    public AssetMetadataTask(TagCallbacks tagCallbacks) {
        super(tagCallbacks);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; null or empty input returns null and closes nothing.
        AssetFileDescriptor file = (files != null && files.length > 0) ? files[0] : null;
        if (file == null) {
            return null;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // An asset descriptor points into the packaged file, so the start offset and length
            // limit reading to this one entry.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file is no media file the retriever can read.
            return null;
        } finally {
            // Runs on success and on failure; the retriever is released before the descriptor it
            // reads from is closed.
            release(retriever);
            try {
                file.close();
            } catch (IOException | RuntimeException e) {
                // A descriptor that will not close does not change what was read.
            }
        }
    }

    @Override
    void deliver(String[] tags) {
        deliverTags(tags);
    }
}
