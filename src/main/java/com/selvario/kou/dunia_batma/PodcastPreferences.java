/*
 * Holder for static preferences only. The private constructor stops instances, and getPlayerType
 * always answers STREAM.
 */
package com.selvario.kou.dunia_batma;

import android.content.Context;

/**
 * The app's player preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type the screens use; streaming is the only one there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
