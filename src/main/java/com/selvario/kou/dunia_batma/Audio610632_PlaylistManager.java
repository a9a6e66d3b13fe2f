/*
 * Runs playlist loading, expanding and saving as queued background work on one worker thread, and
 * reports each outcome through local broadcasts. Callers send intents whose action picks a branch
 * in onHandleIntent. Load and save go through a file loader. Expand builds a new playlist from
 * four string-array resources plus the metadata of the current playlist. Progress is kept both in
 * a volatile field and in private shared preferences, so static helpers can query it without a
 * service instance. The resulting playlist lives in a static field shared by all instances, and a
 * cancel intent is acted on in onStartCommand as soon as it arrives instead of waiting in the
 * queue.
 */
package com.selvario.kou.dunia_batma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio610632_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written to preferences; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the load or save in progress, replaced on each call; volatile so a cancel on the
     * main thread marks the same object the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the latest expand, replaced on each expand intent; volatile for the same
     * cross-thread cancel as playlistFile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path can rely
     * on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel intent on the main thread and checked by the worker before and after its
     * long steps.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_PREFIX = "com.selvario.kou.dunia_batma.Audio610632.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.selvario.kou.dunia_batma.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Status is stored by enum name under KEY_STATUS in this private preference file.
     */
    private static final String PREFS_NAME = "com.selvario.kou.dunia_batma.Audio610632.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent to load the given playlist file into memory
     * @param filename Name of file to load, without directory
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
        null, context, Audio610632_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check, so the file is always loaded
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the specified file and returns a playlist
     * @param filename
     * @param maxAgeMillisecs
     * @return
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null unless the file loads without being cancelled or failing and is young
        // enough. A cancelled or failed load leaves the status at the value set before the call.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // Handle various types of read failures here

            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long t = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example with the 24-hour default of 86,400,000 ms: a file stamped 30 hours
                    // before t gives dt 108,000,000, so it is STALE and null is returned. A stamp
                    // later than t gives a negative dt and is also STALE unless the check is off.
                    long dt = t - playlistFile.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((dt >= 0) && (dt <= maxAgeMillisecs))) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Update service with new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets status of PlaylistManager from shared preferences
     * @param context
     * @return
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet, so callers get a value rather than
        // null.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates status preference but also stores it in the local status field
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read it, not
        // the preference.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit blocks until the value is written, which runs on the worker thread for
                // every caller here.
                editor.commit();
            }
        }
    }

    /**
     * Posts an error message to local broadcast
     * @param filename
     */
    private void broadcastError(String filename, String playlistId) {
        // Carries the current status field, so callers must call setStatus before this. The
        // filename and playlist id are added only when they are non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Prepares the IntentService to save the given playlist with the given
     * filename
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails with ERROR_SAVING before any loader
        // is created.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the wrapper in playlistFile lets onDestroy see it, and there the SAVING
            // status keeps it from being cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is set and broadcast only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Convenience function to return the current playlist in static memory
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist directly, with no status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Convenience method to determine if we're currently expanding a playlist
     * @param context
     * @return
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they report the last value written, which
        // can outlast the work that wrote it.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to determine if we're currently loading or expanding a playlist
     * @param context
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience method to determine if we're currently saving or expanding a playlist
     * @param context
     * @return
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates an IntentService to handle playlist management
     * instances
     */
    public Audio610632_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio610632_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader that is loading, or saving while the status is not SAVING, is marked CANCELLED.
        // A save started through savePlaylist, which sets SAVING first, is left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is still pending or running is cancelled.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Do load
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum age of file allowed
                long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400L * 1000L);
                // A missing or empty name fails at once with ERROR_LOADING and no loader is
                // created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                     Playlist playlist = loadPlaylist(filename, age);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist came back. The expander test also catches an expander left
                    // cancelled by an earlier expand on this instance.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast that file is not available
                        Intent broadcastIntent = new Intent();
                        // The not-loaded broadcast carries the status explaining the null result,
                        // such as STALE or NOT_FOUND.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist changes only on success, so a stale or missing file
                        // keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // work on a snapshot of the current playlist
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // Kept outside the branch so the error broadcasts below can still name the
                    // source playlist when expansion fails.
                    playlistId = sourcePlaylist.id;
                        // Each resource id defaults to 0 when its extra is missing.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving needs the flag set and a filename that is not empty. A null
                        // filename still passes this test, and savePlaylist then reports
                        // ERROR_SAVING after the expanded broadcast.
                        boolean saveAfterExpanding = (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        // A cancel that arrived before this point ends the intent before any
                        // resources are read or an expander is created.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                            return;
                        } else {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the source's id and name, and the lines
                                // below copy the remaining metadata onto it.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                        sourcePlaylist.name);
                                if (expander != null) {
                                    String[] filesArray = res.getStringArray(filesResId);
                                    String[] titlesArray = res.getStringArray(titlesResId);
                                    String[] descrArray = res.getStringArray(descrResId);
                                    String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.category = sourcePlaylist.category;
                                    expander.author = sourcePlaylist.author;
                                    expander.artwork = sourcePlaylist.artwork;
                                    playlist = expander.expand(filesArray,
                                            titlesArray, descrArray, trackTypesArray).build();
                                }
                            }
                        }
                        // Cancellation is checked first, so a built playlist is discarded when the
                        // expander reports that it was cancelled.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the source playlist, and only afterwards is
                            // currentPlaylist replaced by the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            // The save runs after the expanded broadcast, so listeners get two
                            // broadcasts, the second being saved or error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. With no current playlist,
                // savePlaylist turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because this runs on the main thread as each intent arrives,
        // while onHandleIntent would see it only after the running work. The intent still goes to
        // super and is queued, but onHandleIntent has no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers work not yet started, while marking the loader and expander
                // reaches work already in progress.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // kill service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
