/*
 * Runs a screen that lists a playlist of audio tracks, drives a bound AudioService for playback,
 * and keeps its play and pause buttons, seek bar, time labels and track title in step with that
 * service. The playlist comes from one of two places. It is built at once from resource arrays,
 * or, when it is expandable, it is loaded, expanded and saved through Audio610631_PlaylistManager,
 * whose results return as local broadcasts to PlaylistManagerReceiver. onStart binds the service
 * and registers the receivers, and onStop undoes both, so any work that needs the service can only
 * happen after onServiceConnected has set audioService. Long-pressing a track builds a context
 * menu for track info, sharing, and setting the track as a ringtone, notification or alarm sound;
 * the last three go through write-settings and storage permission checks. Shuffle and repeat modes
 * live in shared preferences and are copied onto both the screen's playlist and the service's.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows call back into playTrackAt and
 * onCreateItemContextMenu here.
 */
public class Audio610631
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned by getActivityTypeForAnalytics as this screen's type label.
     */
    private static final String ANALYTICS_EVENT_ACTIVITY_NAME = "Audio";

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * The list the screen shows. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it. onServiceConnected may swap it for the service's
     * own instance when isSamePlaylist matches, so that the list and the service then share one
     * object and one current index.
     */
    private Playlist playlist;

    /**
     * Kept as a field so the options menu can scroll to the current track, and so savePreferences
     * and refreshPlaylistView can read and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Cached lazily by setTrackTitle. onStop and playTrackAt set it back to null, and updateUi
     * treats null as permission to overwrite the title with the service's.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again on every updateUi. It is set to null in onStop so that a queued
     * progressUpdater finds no seek bar and stops rescheduling itself.
     */
    private SeekBar seekBar;
    /**
     * Set from the muted swatch in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, previous and next icons and the time and title text;
     * applyThemeColors replaces it.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * A single reused toast, so rapid mode changes replace its text rather than queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Set true when the activity hands over state across a configuration change, and set back to
     * false in onPause.
     */
    private boolean configChanging;

    /**
     * Context menu actions travel as the menu item's group id, while the item id carries the track
     * position; onContextItemSelected splits them apart again.
     */
    private static final int RINGTONE_CONTEXT_MENU_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_ID = 2;
    private static final int ALARM_CONTEXT_MENU_ID = 3;
    private static final int SHARE_CONTEXT_MENU_ID = 4;
    private static final int INFO_CONTEXT_MENU_ID = 6;
    /**
     * The cache, playback and rewind ids below are handled in onContextItemSelected alongside the
     * ids that onCreateItemContextMenu adds.
     */
    private static final int CACHE_DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID = 11;
    private static final int CACHE_DOWNLOAD_CONTEXT_MENU_ID = 12;
    private static final int CACHE_CANCEL_CONTEXT_MENU_ID = 13;
    private static final int PLAY_CONTEXT_MENU_ID = 14;
    private static final int RESUME_CONTEXT_MENU_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_ID = 16;
    private static final int STOP_CONTEXT_MENU_ID = 17;
    private static final int REWIND_CONTEXT_MENU_ID = 18;
    private static final int CACHE_DELETE_CONTEXT_MENU_ID = 19;

    /**
     * Ids for the managed dialogs used by showDialog. They are a separate numbering from the
     * context menu ids, so sharing the value 2 with the notification action does not clash.
     */
    private static final int METADATA_DIALOG_ID = 2;
    private static final int BUFFERING_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The action and track that are waiting on a permission prompt, with -1 meaning nothing is
     * pending. Every grant, denial or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * All four menu flags start true and gate both adding the context menu items and acting on
     * them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
     * removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * True while the track-info dialog is meant to be open. OK or cancel clears it. It is saved
     * across recreation, and a restored true makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The track-info strings below are filled by setTrackInfo and read by onPrepareDialog. They
     * are saved in the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog. It is saved from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched while the buffering dialog shows. It is parcelled into
     * the saved state only when non-null, and that is how onCreate knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup. It is cancelled when the buffering dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose metadata query returned null, so that stream is not
     * queried again. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog for the metadata dialog and kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * A request to start the first track once a playlist and the service are both ready.
     * onServiceConnected or refreshPlaylistView consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays describe a playlist that must be loaded or expanded by the playlist
     * manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, so the
     * saved state and updateUi's overwrite check can still see it.
     */
    private String statusText;

    /**
     * Resolved once in onCreate and then used to name the app in share messages when nothing
     * better is available.
     */
    int appNameResId = -1;

    /**
     * Created during construction on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Phase of the paused-time blink; timeBlinker flips it on each tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set only in onServiceConnected. Every call on the service is guarded against null because
     * binding finishes asynchronously.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected. serviceBinding is true from bindService until unbind,
     * and together they keep onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is non-null exactly while it is registered. onStart registers it only if it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled by cacheServiceConnection. The cache actions fall back to starting AudioCacheService
     * with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once it finds the item, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Non-null only when needRefreshAction kept the refresh item in the menu; showRefreshAction
     * and hideRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Track index to play as soon as possible, read from the launch intent on a fresh start, with
     * -1 meaning none. It is cleared after one attempt in onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Every receiver here is registered through this in-process broadcaster, so only broadcasts
     * from within the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingLoader;

    // Toggles the current time text on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so starting from false the first tick
                // hides the time, the second shows it, and so on.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The order matters here. Views are wired first. Saved state is then restored, because
     * showingTrackInfo and the restored fetch decide the playlist's max age. The playlist is then
     * obtained, and only after that are the ad, volume stream and colours set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610631_activity_title);

        // The music controls live behind a ViewStub and are inflated here before any control is
        // looked up by id.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking one
            // from the stub.
            controls.setInflatedId(View.NO_ID);

            // If inflation yields no view the stub is hidden so it takes no space.
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // These fields start out null, so the lookup runs here; updatePlayPauseButtons repeats the
        // same lazy lookup later.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the saved state holds a track whose info was still being fetched.
        boolean trackInfoFetchRestored = false;

        // Restoration happens only on recreation. A fresh start keeps the field defaults, such as
        // a null statusText and progressPending false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                trackInfoFetchRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // A restored status is shown at once, so the title does not flash the no-track text
            // before the service connects.
            statusText = savedInstanceState.getString(STATUS_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that onCreateOptionsMenu can start the spinner again if a refresh was in
            // progress.
            progressPending = savedInstanceState.getBoolean(REFRESHING_KEY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // The launch track is read on a fresh start only, so a recreated screen does not play it
        // again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
        }

        // Any auto-play request from an earlier instance is dropped; only autoPlayTrack from the
        // launch intent survives.
        autoPlayPending = false;

        // When the manager is idle, this screen decides on its own how to get a playlist;
        // otherwise it waits for the manager's broadcasts.
        if (!Audio610631_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610631_track_types,
                    R.array.Audio610631_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int before it is
                // widened to long.
                long maxAge = 24 * 60 * 60 * 1000;
                // If the track-info dialog was open or a fetch was running, zero is passed as the
                // max age instead of one day.
                if (showingTrackInfo || trackInfoFetchRestored) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle and repeat modes. That makes it available at once, and no
                // save or load is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio610631/playlist_1051575_841869_610631";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio610631_track_files,
                        R.array.Audio610631_track_titles,
                        R.array.Audio610631_track_descriptions,
                        R.array.Audio610631_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // audioService is normally still null here, so the auto-play check in
                // refreshPlaylistView is skipped and onServiceConnected handles it instead.
                refreshPlaylistView();
            }
        }
        else {
            // With the manager busy, a fresh start works out expandability itself, while a
            // recreated screen keeps the restored playlistExpandable and needRefreshAction values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio610631_track_types,
                        R.array.Audio610631_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only for an expansion in progress, not for a load or a save.
            if (Audio610631_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Records the display's current rotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the colours from the toolbar theme; onToolbarSwatchReady may later
        // call again with a real tint.
        applyThemeColors(-1);

    }

    /**
     * Loads the ad into the same container as onCreate when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Coming back to a stopped screen with an expandable playlist, it looks at the manager's
     * status. EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio610631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Runs on every start. Binding and receiver registration are guarded, so a second onStart
     * without an onStop in between does not duplicate them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind intent is also the start action with player type 0, and BIND_AUTO_CREATE
        // creates the service if it is not running. The result arrives later in serviceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.selvario.kou.dunia_batma.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service; AudioServiceReceiver drops them unless the service is on this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this screen's playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service connects, and so shows the no-track state;
        // onServiceConnected calls it again with real data.
        updateUi();
    }

    /**
     * Mirrors onStart. It saves the playlist, cancels the background sync, unbinds, stops
     * blinking, unregisters all three receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so two writes do not run at once.
        if (playlistExpandable && !Audio610631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is guarded by both flags, because unbinding a connection that was never bound
        // throws.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The next connection starts the blinking again while paused.
        stopTimeBlinking();

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes a queued progressUpdater stop rescheduling, and makes the next
        // onStart look the views up again.
        trackTitleView = null;

        seekBar = null;

        // Also clears progressPending, so a spinner does not resume by itself after a restart.
        hideRefreshAction();
    }

    /**
     * A muted colour of -1 means the swatch had none, and the controls keep their background; the
     * tint is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int tintColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(tintColor);
    }

    /**
     * Cancels any running metadata lookup and clears the pending item and the service reference
     * before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        configChanging = false;
    }

    /**
     * Marks that a configuration change is under way; the base class supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the status title. Together these
     * let onCreate restore the dialog, the spinner and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a fetch is running, so on restore getParcelable returns null otherwise
        // and no fetch is resumed.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(REFRESHING_KEY, progressPending);

        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Check the menu items matching the current shuffle and repeat modes.
     * @param menu The menu object to prepare.
     * @return Returns true if the menu should be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaybackOrder order = getShuffleMode();

                // Any order other than SEQUENTIAL checks the "on" item.
                int menuId = (order == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = shuffleMenu.findItem(menuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuId;
                // The default branch covers OFF and any other mode, mapping them to the "off"
                // item.
                switch (repeatMode) {
                    default :
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK :
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Create the activity's options menu.
     * @param menu The menu object to populate.
     * @return Returns true if the menu created successfully.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share item is forced onto the toolbar with its own icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable playlists. If a refresh was
        // requested before the menu existed, the spinner starts now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items left unhandled, including both shuffle items and the repeat items when there is no
     * playlist, are passed to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Shuffle changes apply at once, yet handled is set to false so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off :
                // Repeat changes need a loaded playlist; without one the selection falls through
                // to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track :
                // Scrolls the list to the current track; only without one does the toast show.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list position is saved first, so that refreshPlaylistView can restore it after
            // the expansion delivers a new playlist.
            case R.id.refresh :
                savePreferences();

                expandPlaylist();
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service has a track, the message is the listening-to text built from the
            // service title, followed by a space and the uri for a remote item. A title equal to
            // the no-track text is ignored. Without a service track, the message is built from the
            // playlist's current item. If it is still empty, the app name is used.
            case R.id.share :
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildNowPlayingText(currentItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Sent as a plain-text send intent, so the user picks which app receives it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            default :
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return handled;
    }

    /**
     * Resumes a pending sound request after returning from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen returns no result data, so the grant is read with
        // canWriteSettings. If it was granted, the stored action continues into the
        // storage-permission step; if not, the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Create an audio dialog.
     * @param id The ID of the dialog to create.
     * @return Returns the new dialog.
     *
     * @see #onPrepareDialog(int, Dialog)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, so per-track content is filled in
        // onPrepareDialog rather than here.
        switch (id) {
            case METADATA_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onPrepareDialog from
                                // refilling the dialog, and stops the saved state from recording
                                // it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                .create();
            }

            // An indeterminate spinner shown while track metadata is fetched. onPrepareDialog
            // starts the fetch each time it is shown.
            case BUFFERING_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item, and removes the dialog so
                        // the next showDialog builds it fresh.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(BUFFERING_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }

        }

        return super.onCreateDialog(id);
    }

    /**
     * Prepare an audio dialog for display.
     * @param id The ID of the dialog to prepare.
     * @param dialog The dialog to prepare.
     *
     * @see #onCreateDialog(int)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Every showDialog call passes through here, so the metadata fields are refreshed and a
        // lookup is started on each showing.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case METADATA_DIALOG_ID :
                // Each row below, with its heading, line and text, is shown only when its field is
                // non-empty; the title falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = getString(R.string.track_has_no_title);

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }

                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);

                            descriptionText.setVisibility(View.VISIBLE);
    
                            // The restore is posted so it runs after layout, when the scroll view
                            // knows its content height. It sits inside the description branch, so
                            // a saved offset is reapplied only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the lookup by item kind. A live stream gets a Shoutcast query, or empty
            // metadata if that uri failed before. An asset file gets a file-descriptor lookup, and
            // any other item gets a remote lookup.
            case BUFFERING_DIALOG_ID :
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    boolean isLive = audioItem.streamType.isLive();
                    if (isLive) {
                        // A null uri counts as not different, so it takes the empty-metadata path
                        // and is not queried.
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            MetadataTaskListener callbacks = new MetadataTaskListener() {
                                @Override
                                public void onMetadata(TrackMetadata trackMetadata) {
                                    // A failed query is remembered, so this stream is not queried
                                    // again.
                                    if (trackMetadata == null) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, trackMetadata);
                                }
                            };

                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callbacks);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            // showTrackInfo posts its work, so calling it from inside
                            // onPrepareDialog still lets the current showDialog finish first.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        // A file's lookup gives its tags, which the dialog shows under artist,
                        // album and year through the screen's tag listener.
                        TagCallbacks callbacks = new Audio610631_TrackDetailsListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                            metadataTask = assetTask;
                            try {
                                String assetPath = audioItem.uri;
                                // Asset paths are relative to playlist.folder when it is set, e.g.
                                // folder "audio" with uri "a.mp3" opens "audio/a.mp3". A dialog
                                // restored before the playlist has loaded uses the folder this
                                // screen's playlist always has.
                                String folder = playlist != null ? playlist.folder : "Audio610631/playlist_1051575_841869_610631";
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // Opening the asset can throw IOException, and that drops to the
                                // catch block, which still shows the dialog with no metadata.
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // The swap to the info dialog is posted rather than run
                                    // inline, so it does not remove this dialog while it is still
                                    // being shown.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callbacks);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(BUFFERING_DIALOG_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Populate the context menu for a long-pressed track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all. Each added item carries the action as
        // its group id and the row position as its item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(INFO_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is added only on devices that report a phone radio, matching the
            // check in setRingtoneOrSound.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(RINGTONE_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_CONTEXT_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Handle a selection from the track context menu.
     * @param item The menu item that was selected.
     * @return Returns true if the selection was handled, false for default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track position comes from the item id and the action from the group id, as set up in
        // onCreateItemContextMenu. A position of -1 means none was attached; the selection goes to
        // the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                // Storing the item before showDialog is required, because onPrepareDialog reads
                // pendingTrackItem to start the lookup.
                case INFO_CONTEXT_MENU_ID : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(BUFFERING_DIALOG_ID);
                        }
                    }
                }
                break;

                case RINGTONE_CONTEXT_MENU_ID :
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two permissions in turn. Write-settings is checked
                        // here, and storage access is checked inside setRingtoneWithPermission.
                        if (canWriteSettings()) setRingtoneWithPermission(RINGTONE_CONTEXT_MENU_ID, position);
                        else requestWriteSettingsPermission(RINGTONE_CONTEXT_MENU_ID, position);
                    }
                    break;

                case NOTIFICATION_CONTEXT_MENU_ID :
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) setRingtoneWithPermission(NOTIFICATION_CONTEXT_MENU_ID, position);
                        else requestWriteSettingsPermission(NOTIFICATION_CONTEXT_MENU_ID, position);
                    }
                    break;

                case ALARM_CONTEXT_MENU_ID :
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) setRingtoneWithPermission(ALARM_CONTEXT_MENU_ID, position);
                        else requestWriteSettingsPermission(ALARM_CONTEXT_MENU_ID, position);
                    }
                    break;

                case SHARE_CONTEXT_MENU_ID :
                    // The message comes from buildNowPlayingText, with the app name as the
                    // fallback; a toast explains a missing item or playlist.
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String message = buildNowPlayingText(selectedItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only remote items that are not live are downloaded. The bound cache service is
                // used when available; otherwise the service is started with a download intent and
                // autoplay off.
                case CACHE_DOWNLOAD_CONTEXT_MENU_ID :
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case CACHE_DOWNLOAD_AND_PLAY_CONTEXT_MENU_ID :
                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(position);
                        // Live streams and non-remote items cannot be cached, so selecting them
                        // does nothing.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // two requests whose intents differ only in extras do not collapse
                            // into one shared PendingIntent.
                            int requestCode = IdGenerator.next();

                            final Playlist currentPlaylist = playlist;
                            final String audioTitle = selectedItem.title;

                            // The play intent names the track, the playlist id, the manager prefix
                            // and the title, so AudioService has what it needs to play this track.
                            Intent playIntent = new Intent("com.selvario.kou.dunia_batma.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio610631_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TITLE", audioTitle);
                            }

                            // The manager's load intent for this playlist file is attached as a
                            // PendingIntent with its own request code.
                            Intent loadIntent = Audio610631_PlaylistManager.createLoadIntent(this, "Audio610631_playlist.json");
                            playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The play request travels with the download as a PendingIntent, with
                            // autoplay set. If it cannot be created, a toast reports that the
                            // service could not be started and nothing is downloaded.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection is consumed
                // but does nothing.
                case CACHE_CANCEL_CONTEXT_MENU_ID :
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Deleting falls back to a DELETE intent to AudioCacheService when the service is
                // not bound.
                case CACHE_DELETE_CONTEXT_MENU_ID :
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(selectedItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.example.dunia_batma.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.example.dunia_batma.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Play and resume both go through playTrackAt, which moves the list cursor and
                // sends a play intent to the service.
                case PLAY_CONTEXT_MENU_ID :
                case RESUME_CONTEXT_MENU_ID :
                    playTrackAt(position);
                    break;

                case PAUSE_CONTEXT_MENU_ID :
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the position passes playlist.isCurrentIndex.
                        boolean isCurrent = (playlist.isCurrentIndex(position));

                        if (isCurrent) {
                            // startIndex is reset and autoStart is turned off before the pause
                            // intent, the same preparation the play and stop paths use.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case STOP_CONTEXT_MENU_ID :
                    if (audioService != null && isPlayingThisPlaylist()) {
                        boolean isCurrent = (playlist.isCurrentIndex(position));

                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case REWIND_CONTEXT_MENU_ID :
                    if (audioService != null && playlist != null) {
                        // The service is rewound only when it is on this playlist and the position
                        // is current. When the cache service is bound, the stored progress for
                        // that track is reset either way.
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));

                        boolean rewound = false;
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setItemProgress(uri, 0);
                            }

                            rewound = true;

                        }
                        else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setItemProgress(uri, 0);
                                rewound = true;
                            }
                        }

                        // The list is redrawn only if some progress was actually reset.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Unknown group ids go to the superclass; every recognised id returns true, even
                // when its guards let nothing happen.
                default :
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handle back presses.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id; control actions reach the service as
     * intents built from its own action names.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play hands the screen's playlist to the service and starts the current index, or
                // index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is on this playlist, previous and next are sent to it.
                // Otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.PlaybackOrder order = getShuffleMode();
                if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_ACTIVITY_NAME;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The possible parent screens come from a resource string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * The pending fields are set first because the rationale dialog and onRequestPermissionsResult
     * run later and need the track index. The action id doubles as the permission request code, so
     * the result switch can tell which sound type to set.
     */
    private void setRingtoneWithPermission(int action, int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // we lack permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonChoice) {
                        switch (buttonChoice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio610631.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface d) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                // ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else {
            // we already have permission to write to external storage
            switch (action) {
                // With storage access already granted the sound is set immediately; the three
                // action ids map to the ringtone, notification and alarm types.
                case RINGTONE_CONTEXT_MENU_ID :
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_CONTEXT_MENU_ID :
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_CONTEXT_MENU_ID :
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handle a response to runtime permissions requests.
     * @param requestCode must match that of the permission request
     * @param permissions array of names of the permissions
     * @param grantResults array of grant results for the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code back to a sound type. For example, code 3 granted sets
        // pendingTrackIndex as the alarm sound. A denial or an empty result array sets nothing,
        // and the pending state is cleared in every case.
        switch (requestCode) {
            case RINGTONE_CONTEXT_MENU_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_CONTEXT_MENU_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_CONTEXT_MENU_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user first, then opens the system write-settings page for this package. The outcome
     * comes back through onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonChoice) {
                switch (buttonChoice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app itself rather than
                        // the general list.
                        final Uri uri = Uri.parse("package:com.selvario.kou.dunia_batma");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface d) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Sets a sound only when external storage is mounted, the playlist has an item at the index,
     * the item is not a live stream, and, for ringtones, a phone radio exists. Each failed
     * condition shows its own toast, and success hands the work to SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackIndex, int whichSound) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    boolean showMessage = false;
                    if (item.streamType.isLive()) {
                        showMessage = true;

                        String soundName = getSoundTypeName(whichSound);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && whichSound == RingtoneManager.TYPE_RINGTONE) {
                        showMessage = true;

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    if (!showMessage) {
                        Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                        // The folder is sent along with the item so the service can find the file
                        // relative to it.
                        setSoundIntent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_ITEM", item);
                        setSoundIntent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSoundIntent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_TYPE", whichSound);
                        startService(setSoundIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundName = getSoundTypeName(whichSound);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text from the item's title, then artist, album and year in parentheses,
     * then the uri for remote items. For example, title "Song", artist "A", no album, year "1999",
     * local, gives "Song (A, 1999)". An item with no title gives just its uri, and a null item
     * gives an empty text; the result is then wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {

            playingText = item.title;
            if (playingText != null && playingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    playingText += " (";
                    if (hasArtist) {
                        playingText += artist;
                        if (hasAlbum) {
                            playingText += ", " + album;
                        }
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        playingText += album;
                        if (hasYear) {
                            playingText += ", " + year;
                        }
                    } else if (hasYear) {
                        playingText += year;
                    }
                    playingText += ")";
                }

                if (item.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            }
            else {
                playingText = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, playingText);
    }

    /**
     * Gives the display name used in toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int whichSound) {
        int id;

        switch (whichSound) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;

            default: throw new IllegalArgumentException("Invalid type: " + whichSound);
        }

        return getString(id);
    }

    /**
     * A missing telephony service counts as having a radio, so the ringtone option stays available
     * in that case.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so writing is
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True only for a non-null uri that differs from the last stream whose lookup failed.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the task and pending item right away, so a save taken after this does not restore a
     * finished fetch. The dialog swap is posted to the main-thread handler: remove the spinner,
     * fill the fields, reset the scroll, mark the dialog as showing, then show it.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(BUFFERING_DIALOG_ID);
                    setTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_ID);
                }
            });
        }
    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the song title, and
     * the Shoutcast text lists status, listeners, peak, max and bitrate on separate lines. For
     * example, status 1 reads as online and bitrate 128 fills the bitrate line. Without metadata,
     * only the item title is used. The empty() comparison is by reference, so it matches only the
     * instance that empty() returns.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastText;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (trackMetadata.getSongTitle().length() > 0 ?
                    audioItem.title + separator + separator + trackMetadata.getSongTitle() : audioItem.title);
            shoutcastText = new StringBuilder()
                    .append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackMetadata.currentListeners),
                            Integer.valueOf(trackMetadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackMetadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackMetadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so those rows stay hidden unless they are filled
        // again before the dialog is prepared.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * With -1, the foreground comes from the toolbar theme's text colour when the theme attribute
     * resolves; otherwise the previous activeColor stays. The inactive tint is derived from the
     * active one, and both are then applied to every control that exists.
     */
    private void applyThemeColors(int foreground) {
        if (foreground == -1) {

            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                foreground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = foreground;
            }
        }
        else {
            activeColor = foreground;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Moves the list cursor, then starts playback only when the adapter has an item at that index
     * and the service is connected; without the service, only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter, which may hold the service's playlist instance
        // after onServiceConnected.
        PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioListAdapter != null) {
            audioItem = (AudioItem)audioListAdapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // Bind now if the service is not bound yet; the UI is refreshed once it connects.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    /**
     * Connection callbacks for AudioService. The service object is reached through the binder's
     * reference, which may yield null, so the later steps check for it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            // The UI is refreshed first, so the controls reflect the service before the playlists
            // are reconciled.
            updateUi();

            // A service paused on this playlist starts the time blinking again, since onStop
            // stopped it.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // If the service has no playlist, or an empty one, it takes this screen's. If it holds
            // the same playlist, this screen adopts the service's instance and rebinds the
            // adapter, so both share the current index and the player state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play, from the launch intent or from autoPlayPending, is consumed
                // here once. The launch track starts only when the service is stopped, or paused on
                // a different playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }

            }

            // The indicators are refreshed from the saved modes after reconciling.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect, it records the cache service, switches its current cache file, and then loads
     * this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();

            cacheServiceBound = true;
            audioCacheService.changeCurrent("audio_cache.dat");

            audioCacheService.loadCache("Audio610631_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Polls the service position once a second while it is playing and mirrors it on the seek bar
     * and the time label. It stops by itself once playback stops or the seek bar reference is
     * cleared.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        // A position of -1 is passed through as well, and the seek bar clamps it
                        // to 0; the label shows 0:00.
                        seekBar.setProgress(currentPosition);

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
     * The intent carries only the file name, so the playlist itself passes through the manager's
     * static slot, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.SAVE", null, this,
                Audio610631_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610631_playlist.json");
        Audio610631_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion. Entries older than maxAge milliseconds are subject to that age limit.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.LOAD", null, this,
                Audio610631_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610631_playlist.json");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Expansion uses the application context and an expander that carries the folder, type,
        // modes and owner. The track arrays are passed by resource id, and the result is saved
        // after expanding. The refresh indicator stays until PLAYLIST_EXPANDED or an expansion
        // error.
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio610631_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio610631/playlist_1051575_841869_610631";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The expander's empty result is put in the manager's slot as the starting playlist for
        // the expansion.
        Audio610631_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610631_track_files);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610631_track_titles);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610631_track_descriptions);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610631_track_types);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610631_playlist.json");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it. It then scrolls
     * back to the row saved by savePreferences and runs any pending auto-play against the
     * connected service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610631);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved index is the first fully visible row, and it defaults to 0 when nothing is
            // stored.
            int top = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play runs only when the service isStopped, or is paused on a different
                // playlist. The pending request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            }
            else if (autoPlayPending) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Looks the seek bar up on each call and does nothing when the layout has none. When the
     * service is missing or on another playlist, every control shows the idle state; otherwise the
     * controls are filled from the service.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The audio service may still be pointing at a different playlist - most obviously if
        // the user has opened the notification area while playing one track then clicks the
        // notification to open a different track.

        if (audioService == null || !isPlayingThisPlaylist()) {
            // The idle state disables seeking, shows play, zeroes both times, shows the no-track
            // title, stops blinking and redraws the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar's range is set to the track duration, so progress values and
                // positions share the same units.
                seekBar.setMax(audioService.getDuration());

                // Don't overwrite the track's title if is already set, since it will have come
                // from the broadcast intent when tracks changed, which uses the 'now playing'
                // text provided by the podcast.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String serviceTitle = audioService.getTitle();

                    setTrackTitle(serviceTitle);
                }

                // A position of -1 means unknown and is shown as 0:00.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();
                String timeString = (totalDuration != -1 ?
                        TimeFormatter.format(totalDuration) : "0:00");

                setTotalTimeText(timeString);

                // Polling starts only while playing; a paused track keeps its last position on
                // screen.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // User drags seek the service only when it plays this playlist, but the time label
            // follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String timeString = TimeFormatter.format(progress);

                        setCurrentTimeText(timeString);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean playing = audioService.isPlaying();

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * This compares with isSamePlaylist, not identity, so a reloaded copy of the same playlist still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of the two buttons is visible. Pause is shown only while playing and on this
     * playlist, and play is shown otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinker and forces the time visible, so a stop in the hidden phase does not leave
     * the label blank. It needs the time view to have been looked up first.
     */
    private void stopTimeBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the service adopt the given playlist, keeping its current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service already holds an identical playlist, only the state is copied.
                // A different playlist stops here without touching the service. Otherwise the
                // service's current track is located in the new list.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the item is searched for, first as an item and then by its uri;
                    // for example, a track that moved from index 3 to 5 becomes current at 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state before the service switches to it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The list position goes into this activity's own preferences, together with the player state
     * and current track when there is a playlist. commit writes synchronously before onPause
     * returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, index 0 is stored.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the mode in
     * the shared preference file, and shows the toast only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored, so the fallbacks below
     * run only when no preferences object is available. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets the order on both playlists. The service's list is reshuffled only when its order
     * differs from the screen's, so a single shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;

            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {

                boolean sameOrder = (playlist != null ? servicePlaylist.hasSameOrderAs(playlist) :
                        false);
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playbackOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, playbackOrder.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and unknown orders show the shuffle icon in the inactive tint, while SHUFFLE
     * keeps the current icon and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (playbackOrder) {
                case SEQUENTIAL :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE :
                    color = activeColor;
                    break;

                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works like getRepeatMode: the stored name first, defaulting to SEQUENTIAL, with the
     * playlist, service or SEQUENTIAL used only when there are no preferences.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * This named file holds the shuffle and repeat modes; the list position uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selvario.kou.dunia_batma.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ONE_TRACK and ALL_TRACKS use the active tint, and OFF
     * and unknown modes use the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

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
     * Reconciles cache entries with the files on disk and with the playback state, on a background
     * thread, and redraws the list if anything changed. The activity field must be set before
     * execute, because doInBackground reads the playlist and the services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio610631 activity;

        @Override
        protected Boolean doInBackground(Object[] objects) {
            boolean hasChanges = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CachePolicy.isCacheAvailable();

                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                // With the service connected, the track it is playing is found first; an empty
                // item stands in when the service is on another playlist, so no row matches it.
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (sameAsService) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancelling from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final boolean playingThisTrack;

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String uri = audioItem.uri;

                            playingThisTrack = audioItem.isSameAs(serviceItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or whose cache is
                                // unavailable, loses its cached flag. A DOWNLOADED entry gains the
                                // flag if its file exists and is reset to NONE if not.
                                if (item.cached) {
                                    boolean fileExists = (useCache &&
                                            (activity.audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        hasChanges = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (useCache &&
                                            (activity.audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.CacheState itemState = item.state;
                                // With auto-download on, queued entries that are remote and are
                                // not live start downloading.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsService ||
                                            !playingThisTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its entry
                            // unchanged.
                            if (sameAsService && playingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = (activity.audioService.isStreaming()  ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    hasChanges = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the file checks run, and playback states are left
                    // alone.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean fileExists = (useCache &&
                                            (activity.audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        hasChanges = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (useCache &&
                                            (activity.audioCacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()));
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(hasChanges);
        }

        @Override
        protected void onPostExecute(Boolean hasChanges) {
            // The list is redrawn only if the task was not cancelled and something changed.
            if (!isCancelled()) {
                if (hasChanges && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise progressPending
     * remembers the request until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        boolean updateNeeded = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            updateNeeded = false;
        }

        progressPending = updateNeeded;
    }

    /**
     * Collapses the spinner if present and clears any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }

    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The text is recorded in statusText even when the title view is missing, so the saved state
     * and updateUi's overwrite check still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them while the service is on a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean samePlaylist = isPlayingThisPlaylist();
            if (!samePlaylist) {
                return;
            }

            if ("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.STATE");

                // The state arrives as an enum name and is turned back into PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the service title and the pause button and resets the time
                    // to 0:00 before playback begins.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing : {
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    }

                    // On Stopped, the title is blanked unless it already shows the no-track text.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change, so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selvario.kou.dunia_batma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string. If the service is stopped and the title
                // already shows something else, the new text is replaced with a blank.
                String status = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selvario.kou.dunia_batma.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title.
                String errorMessage = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the screen's,
     * takes the stored modes, is synced into the service and redrawn; a missing saved list
     * triggers an expansion; only an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist is replaced, so it compares the service
                // with the old list. It is true when the service has no playlist or holds that old
                // one.
                boolean sameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio610631_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved again through the manager.
                    savePlaylist();

                    // A service that was on the old list, or had none, takes the new instance
                    // directly.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateUi();

                    // A paused service on this playlist starts the time blinking again after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable saved list, it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This takes the same steps as a load but does not save, because the expansion
                // request already asked the manager to save afterwards; the spinner is hidden at
                // the end.
                boolean sameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist expandedPlaylist = Audio610631_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status is parsed as a PlaylistStatus name; load and save errors are
                    // accepted with no visible change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING :
                        case ERROR_SAVING :
                            break;

                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Instance-state keys for the track-info dialog, refresh flags and title. listIndex,
     * playerState and currentTrack go to the activity's preferences, the two mode keys go to the
     * shared file from getPrefs, and AutoPlayTrack names the launch intent extra.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_KEY = "StatusText";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

}
