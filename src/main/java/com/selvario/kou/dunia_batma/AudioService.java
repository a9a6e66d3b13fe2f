/*
 * Runs a small state machine over one MediaPlayer at a time. onStartCommand dispatches the
 * actions. playTrack releases any old player and prepares a new one asynchronously, onPrepared
 * starts it or holds it paused, and onCompletion asks the playlist what comes next. Every change
 * goes through setState, which copies the state into the playlist's playerState, broadcasts it and
 * refreshes the notification. A static instance lets the playlist managers' static calls reach the
 * running service, and those calls are posted to the main looper. The pending fields hold a play
 * request while another playlist is being loaded.
 */
package com.selvario.kou.dunia_batma;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current playlist with a MediaPlayer: asset tracks from the playlist's folder, remote
 * files and live streams by URL. It is started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * intents and bound by the screens, and it reports every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * State names are sent in EXTRA_STATE with name(), so renaming a constant changes what
     * receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.selvario.kou.dunia_batma.";
    static final String ACTION_START = P + "audio.action.START";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /**
     * These two keys have no package prefix; they are put on the intent that opens the playlist's
     * owner screen from the notification.
     */
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The channel is created on Android O and later, with low importance, each time the
     * notification is built.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The foreground notification and the paused one share this id, so each update replaces the
     * same entry.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /** Set by the screens (always 0); nothing reads it. */
    public int startIndex;

    /**
     * The list being played; setState keeps its playerState in step with the service.
     */
    private Playlist playlist;
    /**
     * Kept after stop and fail, so getTitle can still name the track in an error message.
     */
    private AudioItem currentItem;
    /**
     * Null when nothing is loaded. The callbacks compare their MediaPlayer with this field to
     * ignore late events from a released player.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    /**
     * Set by pause while preparing and honored by onPrepared. playTrack resets it, and so does a
     * play request for the same track.
     */
    private boolean pauseWhenPrepared;
    /**
     * Tracks whether startForeground is in effect, so removeNotification calls stopForeground only
     * when it is needed.
     */
    private boolean foreground;

    // A download-and-play request waiting for its playlist to be loaded by its manager.
    private String pendingPlaylistId;
    /**
     * -1 when the request named no track; playLoadedPlaylist then falls back to the title or to
     * track 0.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static onPlaylistLoaded and onPlaylistExpanded reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT are ignored without a non-empty playlist. The playlist moves its
            // index first, then playTrack starts that track from the beginning.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The return value of advance is not used here; playTrack ignores an index that is
                // not valid.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The service keeps running while a load request is pending, so playLoadedPlaylist can
        // still run. stopSelf(startId) stops the service only if no newer start has arrived since.
        if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf(startId);
        }
        // After being killed, the service is not restarted by the system.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        removeNotification();
        // The field is cleared only if it still points to this service, so a newer instance is not
        // unset.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A manager has loaded a playlist: a download-and-play request waiting for that playlist id
     * takes it and plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once. The handoff runs on the main looper, which is where
        // onStartCommand and the other state changes run.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * A manager has expanded a playlist (the one given is the list before expansion). A stopped
     * service forgets its copy of that playlist, so the next screen hands it the expanded one
     * instead of adopting the old tracks.
     */
    public static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null && original != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only a stopped service drops its copy, so the track that is playing is never
                    // cut off.
                    if (service.state == PlaybackState.Stopped && service.playlist != null
                            && service.playlist.isSamePlaylist(original)) {
                        service.playlist = null;
                        service.currentItem = null;
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // Reassigning the same list keeps its playerState as it is.
        if (playlist != null && playlist != newPlaylist) {
            // The rows of the list the service leaves no longer show it playing.
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** True once the current track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared or the stream has no length. */
    public int getDuration() {
        if (!hasTrack()) {
            return -1;
        }
        final int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    public String getTitle() {
        if (currentItem != null) {
            // Falls back from title to uri to the no_track string. For example, an item with title
            // "" and uri "a.mp3" is shown as "a.mp3".
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            if (currentItem.uri != null && currentItem.uri.length() > 0) {
                return currentItem.uri;
            }
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int msec) {
        // The broadcast carries the requested msec, not the position the player actually reaches.
        if (hasTrack()) {
            player.seekTo(msec);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped; the getters then report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays or resumes a track of the service's playlist. With a playlist id that is not the
     * service's, the playlist is first loaded through its manager's load intent.
     */
    private void onPlayIntent(Intent intent) {
        // -1 when the extra is absent, which later falls back to the current index or to 0.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                sendError(getString(R.string.error_no_playlist));
                return;
            }
            // The request is stored until onPlaylistLoaded delivers a list with this id. If the
            // load intent is canceled, the request is dropped and an error is broadcast.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // Playing the service's own playlist cancels any earlier pending load.
        pendingPlaylistId = null;
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // For example, index 5 on a 3-track list gives the current index if that is valid, and 0
        // otherwise.
        final int track = playlist.isValidIndex(index) ? index
                : (playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
        // A track counts as the same only with a live player, the same index and an equal item by
        // isSameAs.
        final boolean sameTrack = player != null && track == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(track), currentItem);
        // A list pushed in place of the one playing shows the service's state.
        playlist.playerState = state;
        // A paused track resumes and a preparing one drops its pending pause. A track that is
        // already playing is left alone, and any other case restarts from the beginning.
        if (sameTrack && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (sameTrack && state == PlaybackState.Preparing) {
            pauseWhenPrepared = false;
        } else if (!(sameTrack && state == PlaybackState.Playing)) {
            playTrack(track);
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // Loads for another id, or loads arriving after stop cleared the request, are ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = pendingIndex;
        // The title confirms the index; a reordered list is searched for it.
        if (pendingTitle != null && !(loaded.isValidIndex(index)
                && pendingTitle.equals(loaded.getItem(index).title))) {
            // For example, with pendingIndex 2 pointing at another title and the title found at 4,
            // track 4 plays. If the title is not found, the index stays and an invalid index falls
            // back to 0.
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // Cleared before playTrack, so onStartCommand's stop check no longer counts this request
        // as pending.
        pendingPlaylistId = null;
        setPlaylist(loaded);
        playTrack(loaded.isValidIndex(index) ? index : 0);
    }

    /** Starts the track at index from the beginning. */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first, and its late callbacks then fail the mp != player
        // check.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        pauseWhenPrepared = false;
        // The state is set before the broadcasts, so receivers asking the service see Preparing.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        final Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        send(textIntent);

        // A fresh MediaPlayer for every track, all using the same listeners.
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" give the asset "music/a.mp3". An
                // empty or null folder uses the uri as it is.
                final String name = folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri;
                final AssetFileDescriptor fd = getAssets().openFd(name);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once it has been handed to the player, whether
                    // setDataSource succeeds or fails.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later on this player.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset, a bad URL or an invalid state all end in fail, which stops the
            // service and reports the track.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A pause requested during preparation leaves the track prepared but not started.
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist decides what follows: the same track, the next in its order, or the end.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            // When the playlist says there is nothing to follow, playback ends and the service
            // stops.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // A pause request is ignored in the Paused and Stopped states.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        // Cancels a pending load, so a list that arrives later does not start playing.
        pendingPlaylistId = null;
        releasePlayer();
        // Avoids sending a second Stopped broadcast, but stopSelf always runs.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /**
     * Stops, then reports the track that cannot be played: the screens blank their title on
     * Stopped, so the error that follows stays on screen.
     */
    private void fail(String detail) {
        releasePlayer();
        // Always broadcast, even when already stopped, so the screens clear their title before the
        // error arrives.
        setState(PlaybackState.Stopped);
        sendError(getTitle() + ": " + (detail != null && detail.length() > 0 ? detail : "playback error"));
        stopSelf();
    }

    private void sendError(String message) {
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            // The field is cleared before release, so the service never holds a released player.
            final MediaPlayer old = player;
            player = null;
            old.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always STREAM's ordinal, so receivers can tell this service's state
        // broadcasts apart.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        send(intent);
        updateNotification();
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground while preparing or playing; the notification stays (detached) while paused and
     * goes on stop. Tapping it opens the screen that owns the playlist at the current track.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            removeNotification();
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating an existing channel with the same settings changes nothing, so repeating this
        // call on each update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (playlist != null) {
            if (playlist.name != null) {
                builder.setContentText(playlist.name);
            }
            if (playlist.ownerClassName != null) {
                final Intent open = new Intent();
                open.setClassName(this, playlist.ownerClassName);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                open.putExtra(EXTRA_AUTO_PLAY_TRACK, playlist.getCurrentIndex());
                open.putExtra(EXTRA_FROM_NOTIFICATION, true);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so
                // tapping the notification always opens the current track. FLAG_IMMUTABLE is added
                // from Android M on.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
            }
        }
        if (state == PlaybackState.Paused) {
            // While paused, the notification is detached and stays visible, but the service is no
            // longer in the foreground. notify then updates that notification in place.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            foreground = false;
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, builder.build());
            }
        } else {
            // Preparing or playing keeps the service in the foreground with this notification.
            startForeground(NOTIFICATION_ID, builder.build());
            foreground = true;
        }
    }

    private void removeNotification() {
        if (foreground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancel also removes the detached notification left over from the paused state, which
        // stopForeground alone would not take away.
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
