/*
 * Runs the metadata tasks against ShadowMediaMetadataRetriever, which answers from the metadata or
 * exceptions registered for each DataSource. An asset is read through a descriptor over a slice of
 * a temporary file, and the same offset and length form the key the shadow looks up. Each task's
 * background work is awaited with get, and then the main looper is idled so the callback posted
 * there runs. callbacks collects whatever reaches a listener.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> callbacks = new ArrayList<>();

    private final MetadataTaskListener listener = new MetadataTaskListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            callbacks.add(metadata);
        }
    };

    /** A descriptor for a slice of a file, as AssetManager.openFd gives for a packed asset. */
    private AssetFileDescriptor assetDescriptor() throws Exception {
        // A 4096-byte file, so the slice at offset 1024 with length 2048 lies inside it.
        File file = folder.newFile("assets.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[4096]);
        out.close();
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 1024, 2048);
    }

    private static DataSource sourceOf(AssetFileDescriptor afd) {
        // The key must use the descriptor, offset and length that the task hands to the retriever,
        // or the registered metadata is not found.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Waits for the background work, then runs what the task posted to the main thread. */
    private static void finish(MetadataTask<?, ?> task) throws Exception {
        // get blocks until the background work ends. The 10 second limit makes a hung task fail
        // the test instead of stalling it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsReachTagCallbacksAndTheDescriptorIsClosed() throws Exception {
        AssetFileDescriptor afd = assetDescriptor();
        DataSource source = sourceOf(afd);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetMetadataTask task = new AssetMetadataTask(new TagCallbacks() {
            @Override
            public void onTagsAvailable(String title, String album, String artist, String year) {
                // The tags are joined with a bar so that one string check covers all four values
                // and their order.
                callbacks.add(title + "|" + album + "|" + artist + "|" + year);
            }
        });
        task.execute(afd);
        finish(task);

        assertEquals(1, callbacks.size());
        assertEquals("Song|Album|Artist|1999", callbacks.get(0));
        // The task closes the descriptor it was given once it has read it.
        assertFalse(afd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void unreadableAssetCallsBackOnceWithNull() throws Exception {
        AssetFileDescriptor afd = assetDescriptor();
        ShadowMediaMetadataRetriever.addException(sourceOf(afd), new IllegalArgumentException("not media"));

        AssetMetadataTask task = new AssetMetadataTask(listener);
        task.execute(afd);
        finish(task);

        assertEquals(1, callbacks.size());
        // An exception from the retriever becomes a single call with null metadata, not a thrown
        // error or a second call.
        assertNull(callbacks.get(0));
    }

    @Test
    public void readRemoteFileGivesTheEmptySentinelToAListener() throws Exception {
        String url = "http://127.0.0.1:8080/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");

        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        task.execute(url);
        finish(task);

        assertEquals(1, callbacks.size());
        // The listener gets the shared TrackMetadata.empty() instance, compared by identity, even
        // though a title is registered for the URL.
        assertSame(TrackMetadata.empty(), callbacks.get(0));
    }

    @Test
    public void lookupCancelledWhileItsResultIsPendingNeverCallsBack() throws Exception {
        AssetMetadataTask task = new AssetMetadataTask(listener);
        task.execute(assetDescriptor());
        // The background work has finished, but its callback is still queued on the main looper
        // when cancel is called. Idling after the cancel must deliver nothing.
        task.get(10, TimeUnit.SECONDS);

        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(callbacks.isEmpty());
    }
}
