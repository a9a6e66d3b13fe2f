package com.selvario.kou.dunia_batma;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist. (Skeleton: the playback issue fills it in.)
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager has loaded a playlist. (Playback fills this in.) */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager has expanded a playlist; this is the list before expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
