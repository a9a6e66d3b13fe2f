/*
 * Records one finished download in an index file, working on the IntentService worker thread. It
 * prefers the map already registered with AudioCacheService, so the change lands in the copy other
 * components share. Otherwise it reads the file, or starts from an empty map when the file does
 * not exist, and registers the result. The map is then written through AudioCacheSaver.write,
 * which takes turns with the saver.
 */
package com.selvario.kou.dunia_batma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: marks KEY as cached and DOWNLOADED at PATH in the index file
 * AUDIO_CACHE_FILENAME (its registered map, or else the file's contents) and saves that file,
 * then broadcasts SAVED or ERROR with the request's extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.dunia_batma.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Differs from AudioCacheSaver's id, although both services use the same notification content.
     */
    private static final int NOTIFICATION_ID = 0x0cac4e02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start enters the foreground before its request is queued, just as AudioCacheSaver
        // does.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped silently, and no broadcast is sent.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";

        // All three extras must be non-empty; otherwise nothing is read or written and ERROR is
        // sent.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);

                if (map == null) {
                    map = new AudioCacheMap(null);

                    try {
                        InputStream in = openFileInput(filename);

                        try {
                            map.readFrom(in);
                        }
                        finally {
                            in.close();
                        }
                    }
                    catch (FileNotFoundException e) {
                        // a new index file
                    }

                    // The map is registered only after a successful read. A malformed file throws
                    // before this line, so nothing is registered and the request reports ERROR.
                    AudioCacheService.registerCacheMap(filename, map);
                }

                // setPath stores a bare name when PATH lies directly in the cache folder.
                // setStatus runs last, so a statusCallback it calls already sees the path and the
                // cached flag.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // A registered map has already been changed before this write, so if the write
                // fails the change is held only in memory.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can match the result by KEY and
        // PATH. The request's action is not copied.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
