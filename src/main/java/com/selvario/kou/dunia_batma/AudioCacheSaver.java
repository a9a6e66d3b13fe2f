/*
 * IntentService that writes one registered map to the app's private storage. Every start goes
 * foreground with the shared notification before its intent is queued, and requests then run one
 * at a time on the worker thread. The static write method is also called by AudioCacheUpdater, and
 * because it is synchronized on this class, the two services never write at the same moment. A
 * request for a file name with no registered map writes nothing and reports ERROR.
 */
package com.selvario.kou.dunia_batma;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private index file,
 * then broadcasts SAVED or ERROR with FILENAME. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.dunia_batma.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Differs from AudioCacheUpdater's id, so the two services' foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 0x0cac4e01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the request is queued, so the service is already in the
        // foreground when its work begins.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, and this takes the notification away
        // at that point.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        // A file name with no registered map skips writing, so ERROR is sent and the file stays as
        // it was.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map goes to a temporary file first, so a failed write leaves the old index whole. The
     * saver and the updater may write one file at once, so writes take turns.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // Named after the target: "index.json" is first written as "index.json.tmp".
        String temporary = filename + ".tmp";
        // MODE_PRIVATE overwrites any leftover temporary file from an earlier failed attempt.
        OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE);

        try {
            map.writeTo(out);
        }
        finally {
            // The stream is closed even when writeTo throws. In that case the temporary file is
            // left behind and the rename is never reached.
            out.close();
        }

        File written = context.getFileStreamPath(temporary);

        // On Android's Linux file system, the rename replaces an existing index in one step.
        if (!written.renameTo(context.getFileStreamPath(filename))) {
            // If the rename fails, the temporary copy is deleted and the previous index is left as
            // it was.
            written.delete();
            throw new IOException("Unable to replace " + filename);
        }
    }

    /** On the channel that AudioCacheService creates. */
    static Notification foregroundNotification(Context context) {
        // No title or text is set, so the notification shows only the download-done icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
