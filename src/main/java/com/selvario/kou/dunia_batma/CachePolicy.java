/*
 * Static checks read before caching: availability follows the external storage state, and
 * automatic download is always on.
 */
package com.selvario.kou.dunia_batma;

import android.os.Environment;

/**
 * When the offline cache may be used.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** The cache folder lies on external storage, so caching needs it mounted. */
    public static boolean isCacheAvailable() {
        // Any other state, such as mounted read-only, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Entries left QUEUED (for instance by an earlier run) are downloaded again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
