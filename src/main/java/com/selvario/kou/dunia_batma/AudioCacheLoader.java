/*
 * IntentService that loads one cache index on its worker thread, handling one request at a time.
 * The file is parsed into a fresh AudioCacheMap, which is registered with AudioCacheService before
 * the broadcast goes out, so a receiver of LOADED can fetch it by file name. Every non-null
 * request ends in exactly one broadcast, including a request with no usable file name.
 */
package com.selvario.kou.dunia_batma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the index file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.dunia_batma.";
    private static final String EXTRA = PREFIX + "extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent produces no broadcast at all.
        if (intent == null) return;

        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "ERROR";

        // A missing or empty name skips loading, so ERROR is sent with that null or empty
        // FILENAME.
        if (filename != null && filename.length() > 0) {
            try {
                InputStream in = openFileInput(filename);

                try {
                    AudioCacheMap map = new AudioCacheMap(null);
                    map.readFrom(in);
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
                finally {
                    in.close();
                }
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is copied from the request, defaulting to false, so the receiver of the
        // result decides what to do with the registered map.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
