package com.selvario.kou.dunia_batma;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist. (Skeleton: the playback issue fills it in.)
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
