/*
 * Runs the audio screen: a list of tracks above a control bar with play, pause, previous, next,
 * shuffle, repeat, a seek bar and elapsed and total times. The playlist is either built at once
 * from four resource arrays or passed through a playlist manager service that loads, expands and
 * saves it and reports back by local broadcast. Playback itself lives in a bound audio service.
 * Its connection callback and its state, position, text and error broadcasts are the main path by
 * which the seek bar, times, title and buttons are updated, and most of that path does nothing
 * until audioService is set. The service is bound and receivers are registered in onStart, and all
 * are released in onStop. Shuffle and repeat modes are saved in named shared preferences and
 * pushed to both the local playlist and the service's playlist. Context menu items run sharing,
 * downloads, a metadata dialog and setting a track as ringtone, notification or alarm sound after
 * write-settings and storage permission checks.
 */
package com.selvario.kou.dunia_batma;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio610632 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them, and onPrepareDialog fills the
     * track info view or, for the progress dialog, starts the metadata lookup whose result later
     * opens the track info dialog through showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the sound request kept in pendingRequestType and pendingTrackIndex.
     */
    private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    // Request codes for the sound type to apply; also used as permission request codes.
    private static final int MSG_SET_RINGTONE = 1;
    private static final int MSG_SET_NOTIFICATION_SOUND = 2;
    private static final int MSG_SET_ALARM_SOUND = 3;

    // Context menu group ids.
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE_SONG = 4;
    /**
     * onCreateItemContextMenu here adds only the track info, ringtone, notification, alarm and
     * share groups, while onContextItemSelected handles every group id in this list and routes
     * each by group id, with the row position carried as the item id.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_NOW = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_SEEK_TO_START = 18;
    private static final int MENU_DELETE_FILE = 19;

    /**
     * Sent as the PLAYER_TYPE extra on the start intent in onStart and on the play intents built
     * in onClick and for download-and-play.
     */
    private static final int PLAYER_TYPE_STREAM = 0;

    /**
     * Named preference file holding only the shuffle and repeat modes; list scroll index, player
     * state and current track go through getPreferences, which is a separate per-activity file.
     */
    private static final String SHARED_PREFS_NAME = "com.selvario.kou.dunia_batma.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Launch intent extra naming a track index to start once the service and playlist are both
     * ready; onCreate reads it only on a fresh start.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Mirrors the text last passed to setTrackTitle. Several paths compare it with the no_track
     * string to decide whether a real title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, also painted behind the music
     * controls.
     */
    private int toolbarColor;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection; audioCacheService stays assigned after a
     * disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that reconciles cache entries with files and playback state; onStop cancels
     * it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated for the track info dialog. onPrepareDialog fills its text fields, and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in the bundle and applied with a posted
     * scrollTo once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog sections; an empty or null value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is in progress. It is saved in the bundle, and a restored
     * non-null value makes onCreate treat the launch as a new lookup.
     */
    AudioItem trackInfoItem;

    /**
     * Running metadata lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose metadata query came back null, so that stream is not
     * queried again. The field is volatile, so a write made on another thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must go through the playlist manager. It
     * decides whether onCreate loads or builds the playlist, whether onStop saves it and whether
     * onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once the service and playlist are both available; each place that
     * acts on it clears it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is being retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded to show progress while the playlist expands. It
     * is null before the menu exists or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start it
     * later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance of the same playlist, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app name, resolved once in onCreate and used in the share fallback text.
     */
    int appNameResId = -1;

    /**
     * Sound request kept across permission dialogs and the write-settings screen; -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * One toast reused by showToast, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Colours for active and inactive controls, replaced by applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindRequested stops a second bindService call between requesting a bind and the connection
     * callback; onStop unbinds when either flag is set and clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the share action; each menu handler checks its
     * flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility the blinker applies to the current time view.
     */
    private boolean currentTimeBlinkOn = false;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so posted
     * runnables can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by all instances of this activity.
     */
    private static ParentChecker parentReachability = new ParentChecker();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, or -1; it is reset to -1 after its first use so a later
     * reconnect does not restart it.
     */
    private int autoPlayTrack = -1;


    /**
     * Receives the playback service once bound. It refreshes the control bar, resumes the paused
     * blink, reconciles the local playlist with the service's playlist and runs any auto-play
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service arrives through the binder's reference; the null checks on audioService
            // below cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            // Blinking was stopped in onStop, so a reconnect while paused on this playlist starts
            // it again.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service takes the local playlist without starting. When the service already
            // holds the same playlist, this screen adopts the service's instance instead, so its
            // current index and player state show in the list, and the adapter is pointed at it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
                // An explicit track index from the launching intent takes precedence over a plain
                // auto-play request. Both are cleared after one use so a later reconnect does not
                // restart playback. They are handled here as well as in refreshPlaylistView()
                // because playTrack() does nothing until audioService is set. As there, the track
                // starts only when the service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed from the saved preferences now that the service can supply
            // fallback modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value and the null
            // checks elsewhere do not catch the loss.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service once bound and loads this screen's cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this screen's own cache file is loaded
            // into the service.
            audioCacheService.changeCurrent("audio_cache.dat");
            audioCacheService.loadCache("Audio610632_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // Any cache request held for the lost service is dropped with it.
            cacheRequest = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the control bar. Every action is ignored while the service
     * plays a different playlist, so another screen's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {

            } else if ("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.STATE");
                // Enum valueOf throws for a missing extra or an unknown name, so the service must
                // send one of the PlaybackState names.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no_track text. For example, a stop after playing "Song" leaves an empty
                        // title, while an idle no_track label stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // A preparing track already has a title and counts as playing for the
                        // buttons, but its position restarts at zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi reads duration and position and posts progressUpdater
                        // while the service is playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused playback makes the elapsed time blink until playback resumes or
                        // stops.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn so each row can show its new playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0 and shows "0:00".
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selvario.kou.dunia_batma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no_track label. A non-empty text is blanked
                // while the service is stopped and a real title is on screen, so a stopped player
                // does not show a stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvario.kou.dunia_batma.broadcast.ERROR".equals(action)) {
                // Errors replace the title only when a message is present.
                String errorText = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the local one, a failed load starts an expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because isSamePlaylist compares
                // against the old local playlist. The service is reset to the new playlist only if
                // it had none or was playing this screen's old one.
                boolean needsReset = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are applied to the loaded playlist so it follows the preferences
                // rather than the modes it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio610632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // The service is synced before the list is rebuilt, so the adapter shows the
                    // current index carried over from the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // the expand request also asks the manager to save the result.
                expandPlaylist();
            } else if ("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as a load, without a save here because the expand request already
                // asked the manager to save.
                boolean needsReset = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio610632_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends whether or not the manager returned a playlist.
                stopRefreshProgress();
            } else if ("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                        // Only an expansion failure ends the refresh progress; load and save
                        // errors leave the UI as it is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's
     * current track selected when the service was already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null playlist leaves everything unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service holds exactly the local playlist, the new playlist is passed on
                // without moving its index. A service playing some other playlist is left alone,
                // and the method returns before setPlaylist.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new
                    // playlist, first as an item and then by uri. For example, if a track was
                    // inserted ahead of the playing one, the item moves from index 3 to 4 and
                    // indexOf finds 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that cannot be found, -1, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the list can draw
                // the playing row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each run flips the current time view between visible and invisible; stopBlinking halts it
     * and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        currentTimeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                currentTimeBlinkOn = !currentTimeBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time from the service position and posts itself again after
     * 1000 ms while the service is playing. Once playback stops, the next run does not post again
     * and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known; the time then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its label. Any other value throws, so callers must pass
     * RingtoneManager types and not the MSG_ request codes.
     */
    private String getSoundTypeLabel(int requestType) {
        switch (requestType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + requestType);
        }
    }

    /**
     * Builds a share line from the title plus a parenthesised list of non-empty album, artist and
     * year, then the uri for remote items. For example, title "Song", album "A" and artist
     * "B" give "Song (A, B)". An untitled item uses only its uri. The result is always passed
     * through the listening_to format, even when empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            } else {
                trackDescription = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts present are listed, comma-separated. For example, a title of
                // "Song" with only year "1999" gives "Song (1999)", and with artist "B" and year
                // "1999" it gives "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackDescription = title + " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDescription += artist;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            trackDescription += year;
                        }
                    }
                    trackDescription += ")";
                }
                // Remote items also carry their uri after a space, so the shared text points at
                // the stream.
                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Plays a list row: it marks the index as current, hands the local playlist to the service and
     * sends a play intent with that index. It needs both an adapter item at that index and a
     * service, otherwise only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, which refreshPlaylistView points at the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio610632.this,
                    audioService.getClass());
            intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // write the service's title.
            this.trackTitleView = null;
            // startService has already sent the play request; binding here is for when the screen
            // is not yet connected, and onServiceConnected then refreshes the UI.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }

    }

    /**
     * True for a non-null uri that differs from the last failing one. A null uri gives false, so
     * the caller shows empty metadata without a query.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Rebuilds the control bar from the service. With this screen's playlist active it enables
     * seeking, sets the maximum to the duration, shows title and times and starts progressUpdater
     * while playing; otherwise everything resets to the idle no_track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int currentTime = -1;
                    int totalTime = -1;
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no real title is showing, so an error
                    // or now-playing text already on screen is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalTime = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean userSeek) {
                        // Only drags by the user seek. Such drags move the service only while this
                        // playlist is active, but the time label follows the drag in any case.
                        if (userSeek && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Shows exactly one of play or pause. The playing flag is forced false when the service plays
     * another playlist, so this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isPlaying) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Nothing happens until the current time view has been found, since the blinker toggles that
     * view.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHUFFLE only tints the existing drawable; the other cases also reset the drawable to the
     * shuffle icon before tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleOrder) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleOrder) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, redraws the
     * indicator, saves the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the local
                // one, so a playlist already in the same order is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrderAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is updated even when the view is missing, so checks against it still see the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the accent colour with different icons; OFF and any other value
     * use the plain repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and saves the
     * mode so getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored, which is how the menu handlers pass null to skip the
     * toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the track info fields and opens the dialog on the handler's thread, so the metadata
     * callbacks can call it from wherever they run. The pending lookup is cleared first.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastText = "";
                    // Metadata is compared by reference with the shared empty value; either that
                    // or null gives a plain title with no stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A stream's current song follows the item title after a blank line.
                            // For example, "Radio" and "Song" give "Radio", an empty line, then
                            // "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The stream section lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastText = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies a sound once the storage permission is held. Without it the request is kept and the
     * permission is asked for, after a rationale dialog when the platform suggests one. The
     * request code equals the MSG_ code, so onRequestPermissionsResult knows which sound to apply.
     */
    private void applySoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code here; it
                                        // holds the MSG_ code set above unless the dialog cleared
                                        // it.
                                        ActivityCompat.requestPermissions(
                                                Audio610632.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio610632.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // MSG_ codes are turned into RingtoneManager types here, the values startSetRingtone
            // and getSoundTypeLabel expect.
            switch (requestType) {
                case MSG_SET_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MSG_SET_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MSG_SET_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Keeps the request and asks the user to open the system write-settings screen for this
     * package; onActivityResult resumes the request if access was granted.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app.
                                intent.setData(Uri.parse("package:com.selvario.kou.dunia_batma"));
                                startActivityForResult(intent,
                                        REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android M the write-settings check is skipped and access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
        return canWrite;
    }

    /**
     * A device without a telephony service is treated as having phone hardware; only
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands the chosen track to SetRingtoneService with the playlist folder and type. It refuses
     * first when external storage is not mounted, then for live streams and for ringtones on
     * devices without phone hardware, with a toast for each case.
     */
    private void startSetRingtone(int trackIndex, int requestType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(requestType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() &&
                            requestType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_TYPE",
                                requestType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(requestType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on disk and with the service's
     * playback. onPostExecute redraws the list when anything changed. doInBackground reads the
     * activity field, so it must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio610632 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean refreshcache = false;
            // Without a playlist or cache service the pass reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowCaching = CachePolicy.isCacheAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActivePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used, so no track
                    // here counts as matching.
                    AudioItem serviceCurrentAudioItem = isActivePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matchingItem = audioItem.isSameAs(serviceCurrentAudioItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked cached loses that mark when caching is off or
                                // its file name is empty or its file is missing.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (allowCaching && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem
                                                .fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshcache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowCaching && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem
                                                .fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refreshcache = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading only when auto
                                // download is on.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !matchingItem) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        refreshcache = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not it had a cache
                            // entry.
                            if (isActivePlaylist) {
                                if (matchingItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        refreshcache = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        refreshcache = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (allowCaching && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem
                                                .fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshcache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowCaching && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService.getFilePath(cacheItem
                                                .fileName)).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refreshcache = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any entry changed and the list needs redrawing.
            return new Boolean(refreshcache);
        }
    }

    /**
     * The ad is loaded into the content ad layout once the base class decides loading may begin.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, and scrolls
     * to the saved list position. Once a service exists it also runs any auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio610632));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the per-activity preferences written by
        // savePlaybackState; 0 when none is saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A launch track wins over a plain auto-play request. Playback starts only when the
        // service is stopped, or paused on another playlist. For example, a launch with track 2
        // while the service is stopped plays track 2, while a paused playback of this playlist is
        // left alone.
        if (playlist != null && audioService != null) {
            boolean matchesService = false;
            if (autoPlayTrack >= 0) {
                matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                    playTrack(0);
                }
            } else {
                // With no request pending there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Invalid positions get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = null;
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry appears only on devices with phone hardware, matching the refusal
            // in startSetRingtone.
            if (hasPhoneHardware()) {
                menu.add(MENU_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_SET_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_SHARE_SONG, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes control bar taps. Play, pause and stop go to the service as intents. Previous and
     * next go to the service when this playlist is active, otherwise they only move the local
     * current index. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                // The local playlist is handed over first, so play starts this screen's current
                // track even if the service held another playlist; with no playlist index 0 is
                // sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio610632.this, audioService.getClass());
                int trackIndex =
                        playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(intent);
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio610632.this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio610632.this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio610632.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio610632.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio610632.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio610632.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffle, so the toggle switches it back to
            // SEQUENTIAL.
            Playlist.PlaybackOrder shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position given to menu.add; -1 marks items that did not come from
        // this list.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroupId = item.getGroupId();

        switch (menuGroupId) {
            default:
                return super.onContextItemSelected(item);
            case MENU_SHARE_SONG: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The row's track is described the same way as the share action for a
                            // track not being played.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case MENU_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first, then storage permission inside
                    // applySoundWithPermission; either step may defer the request until the user
                    // answers.
                    if (canWriteSettings()) {
                        applySoundWithPermission(MSG_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MSG_SET_RINGTONE, position);
                    }
                }
                return true;
            }
            case MENU_SET_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(MSG_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MSG_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            }
            case MENU_SET_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(MSG_SET_ALARM_SOUND,
                                position);
                    } else {
                        requestWriteSettingsPermission(MSG_SET_ALARM_SOUND,
                                position);
                    }
                }
                return true;
            }
            // Only remote, non-live items can be downloaded. A bound cache service is called
            // directly; otherwise a download intent starts the cache service.
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.dunia_batma.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Builds a play intent for this row and wraps it in a PendingIntent the cache service
            // fires once the download completes. The intent carries the playlist id, the manager
            // prefix, the title and a second PendingIntent that reloads the saved playlist file.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.streamType.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.selvario.kou.dunia_batma.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", position);
                        intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE",
                                PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio610632_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.selvario.kou.dunia_batma.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio610632_PlaylistManager.createLoadIntent(
                                this, "Audio610632_playlist.json");
                        intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        // A null PendingIntent means playback cannot be scheduled, and the user is
                        // told so.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case MENU_CANCEL_DOWNLOAD: {
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // A bound cache service deletes directly; otherwise a delete intent starts the cache
            // service.
            case MENU_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.dunia_batma.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.dunia_batma.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio610632.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case MENU_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio610632.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // For the active track the service seeks to 0 and the stored progress is cleared. For
            // any other track only the stored progress is cleared, which needs the cache service.
            // The list is redrawn only when one of these happened.
            case MENU_RESET_SEEK_TO_START: {
                if (audioService != null && playlist != null) {
                    boolean applied = false;
                    if (playlist
                            .isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        applied = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            applied = true;
                        }
                    }
                    if (applied) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case MENU_PLAY:
            case MENU_PLAY_NOW: {
                playTrack(position);
                return true;
            }
            // Showing the progress dialog starts the lookup, because onPrepareDialog reads
            // trackInfoItem.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status =
                    Audio610632_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll position is read from its view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view =
                    trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is active or pending.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selvario.kou.dunia_batma.audio.action.START", null,
                    Audio610632.this, AudioService.class);
            intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called before the service may be connected; the no_track state shows until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio610632_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        // The next connection starts the blinking again while paused.
        stopBlinking();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later lookups find the current views.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager reads the playlist from its static current playlist, so setCurrentPlaylist must
     * come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.action.SAVE",
                null, this, Audio610632_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610632_playlist.json");
        Audio610632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager reports by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the receiver
     * expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.action.LOAD",
                null, this, Audio610632_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610632_playlist.json");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The expander gives the playlist's folder, type, order and owner. The manager fills in tracks
     * from the four resource arrays and saves the result, after which PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio610632_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio610632/playlist_1051575_841869_610632";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist is handed to the manager before the intent starts, because the
        // manager reads it as the current playlist.
        Audio610632_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610632_track_files);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610632_track_titles);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610632_track_descriptions);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610632_track_types);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610632_playlist.json");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshProgress();
    }

    /**
     * Without the menu item the request is kept, and onCreateOptionsMenu starts the progress once
     * the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a menu built later shows no progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when this screen's playlist is the one the service is playing; most UI updates
     * depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the saved mode, OFF when none is stored. An unknown stored name makes valueOf throw.
     * The playlist, service and OFF fallbacks are reached only if getAudioPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the shuffle order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.PlaybackOrder shuffleMode = prefs != null ?
                Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                        Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;

    }

    /**
     * The named file shared by every instance of this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, with the playlist's player state and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the track info dialog around a freshly inflated view and the cancellable,
     * indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // rotation afterwards does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling during a lookup stops the task and forgets the item, so no dialog
                // opens later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                int resId = 0;
                TextView textView = null;
                resId = R.id.title_text;
                textView = (TextView) trackInfoView.findViewById(resId);
                if (textView != null) {
                    String title = null;
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                resId = R.id.artist_heading;
                View artistHeadingView = trackInfoView.findViewById(resId);
                resId = R.id.artist_line;
                View artistLineView = trackInfoView.findViewById(resId);
                resId = R.id.artist_text;
                textView = (TextView) trackInfoView.findViewById(resId);
                // Each section shows its heading, divider and text only when its value is
                // non-empty. For example, the "" set by showTrackInfo for artist hides all three
                // artist views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                resId = R.id.album_heading;
                View albumHeadingView = trackInfoView.findViewById(resId);
                resId = R.id.album_line;
                View albumLineView = trackInfoView.findViewById(resId);
                resId = R.id.album_text;
                textView = (TextView) trackInfoView.findViewById(resId);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                resId = R.id.year_heading;
                View yearHeadingView = trackInfoView.findViewById(resId);
                resId = R.id.year_line;
                View yearLineView = trackInfoView.findViewById(resId);
                resId = R.id.year_text;
                textView = (TextView) trackInfoView.findViewById(resId);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                resId = R.id.shoutcast_heading;
                View shoutcastHeadingView = trackInfoView.findViewById(resId);
                resId = R.id.shoutcast_line;
                View shoutcastLineView = trackInfoView.findViewById(resId);
                resId = R.id.shoutcast_text;
                textView = (TextView) trackInfoView.findViewById(resId);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                int descriptionHeadingId = R.id.description_heading;
                View descriptionHeadingView = trackInfoView.findViewById(descriptionHeadingId);
                int descriptionLineId = R.id.description_line;
                View descriptionLineView = trackInfoView.findViewById(descriptionLineId);
                int descriptionTextId = R.id.description_text;
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(descriptionTextId);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                    break;
                }
                break;
            case DIALOG_PROGRESS: {
                // Live streams query stream metadata unless this stream failed before. Asset files
                // and remote files read their tags through a task that reports to
                // Audio610632_TrackDetailsListener.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        if (isDifferentHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataTaskListener callbacks = new MetadataTaskListener() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    // A failed query is remembered, so this stream is not fetched
                                    // again.
                                    if (metadata == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(callbacks);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        // The stream failed last time, so the dialog opens at once with empty
                        // metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }
                    trackInfoItem = item;
                    // A file's lookup gives its tags, which the dialog shows under artist, album and year.
                    TagCallbacks callbacks = new Audio610632_TrackDetailsListener(this, item);
                    // Asset tracks are read through an asset file descriptor, with the playlist's
                    // audio folder prefixed when one is set. For example, folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3", also before a restored screen's playlist has
                    // loaded. openFd() throws for assets stored compressed, and that path falls
                    // back to empty metadata on the handler.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Audio610632/playlist_1051575_841869_610632";
                            if (audioFolder != null &&
                                    !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any item that is neither live nor an asset is fetched by its uri.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callbacks);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }
                // With no item to look up, the progress dialog is removed on the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610632_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The check runs with the string "material" through the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Sets the accent colour from the primary colour or the toolbar theme's text colour, then
     * derives the inactive colour from the theme. Controls, times and title take the accent
     * colour; the shuffle and repeat indicators start in the inactive colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        // The inactive colour equals the accent colour unless the toolbar theme resolves.
        inactiveColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    accentColor);
        }
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only for items handled here. Other items go to the superclass.
        boolean handled = false;
        // The shuffle entries leave handled false, so the superclass also receives them. The
        // repeat entries count as handled only when a playlist exists.
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // Scrolls the list to the current track; only without one does the toast show.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Scrolls the current track to the top of the list.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // Shares what the service is playing: its title, plus the uri for a remote item.
                // With no service track it shares the local current track, and with neither it
                // shares the app name through the same listening_to format.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved before the expansion so the rebuilt list can return to
            // it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio610632.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610632_activity_title);
        // The stub is replaced by the music controls layout. Setting NO_ID keeps the stub's id off
        // the inflated view.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // A restored lookup makes this a new task, which affects the maximum age passed to
        // loadPlaylist below.
        boolean isNewTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isNewTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // The launch track is read on a fresh start only, so a recreated screen does not play it
        // again.
        Intent intent = getIntent();
        // The launch track is read only on a fresh start.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }
        autoPlayPending = false;
        // While the manager is loading or expanding, no second request is sent and only the
        // refresh state is set up.
        if (!Audio610632_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio610632_track_types,
                            R.array.Audio610632_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when a track info dialog or lookup is being
                // restored; otherwise 86400000 ms, 24 hours.
                long maxAgeMillis = showingTrackInfo || isNewTask ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built at once from the four resource arrays
                // with the saved modes, and the list is filled without the manager.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Audio610632/playlist_1051575_841869_610632";
                expander = expander.fromResources(this,
                        R.array.Audio610632_track_files,
                        R.array.Audio610632_track_titles,
                        R.array.Audio610632_track_descriptions,
                        R.array.Audio610632_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a restore the saved flags are used; on a fresh start they are worked out again
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio610632_track_types,
                                R.array.Audio610632_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio610632_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until the swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MSG_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MSG_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MSG_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

}
