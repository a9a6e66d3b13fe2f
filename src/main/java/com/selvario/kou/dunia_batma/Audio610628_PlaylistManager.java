/*
 * Runs playlist loading, expanding and saving as queued intent actions on the IntentService's
 * background thread. Each step's PlaylistStatus is recorded in private shared preferences, and
 * outcomes are reported as local broadcasts. A LOAD reads a file through a Playlist.PlaylistLoader
 * and, on success, keeps the result in the static loadedPlaylist; EXPAND and SAVE both work on
 * that static playlist, so a LOAD or setLoadedPlaylist must come first. EXPAND builds a new
 * playlist from four string-array resources with a Playlist.PlaylistExpander and can chain a save.
 * CANCEL skips the queue in onStartCommand and flags the current loader and expander, while other
 * components poll the recorded status through readStatus and the static is-methods.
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

/**
 * PlaylistManager loads, expands and saves playlists asynchronously
 * and reports the results through local broadcasts. All of this is done
 * in a separate thread so that it doesn't block the UI thread. Since this
 * is an IntentService it does this one task at a time, unless the task is
 * cancelled.
 */
public class Audio610628_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent; CANCEL is matched in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD =
            "com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.action.CANCEL";

    /**
     * The public extra keys are shared with callers that build intents and with receivers that
     * read the broadcasts.
     */
    private static final String EXTRA_PREFIX =
            "com.selvario.kou.dunia_batma.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value above zero is the largest accepted file age for LOAD; zero or below turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Broadcast codes
    private static final String BROADCAST_PREFIX =
            "com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.";
    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT; BROADCAST_ERROR
     * carries EXTRA_STATUS holding the status name at the time of the error.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Status codes
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file holding the last status under the key "STATUS", so the static readers can
     * see it without a service instance.
     */
    private static final String PREFS_NAME =
            "com.selvario.kou.dunia_batma.Audio610628.PlaylistManager";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * A new loader is made for each load or save, and this field is read from onStartCommand and
     * onDestroy on another thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader worker;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance and is shared by the LOAD, EXPAND and SAVE
     * intents; it is written from the worker thread.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set to true by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a playlist manager IntentService.
     */
    public Audio610628_PlaylistManager() {
        super("Audio610628_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All result broadcasts go through this manager, so it must exist before onHandleIntent
        // runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Stop the loader, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && worker != null) {
            // Only a loader still loading or saving is flagged; setting its state to CANCELLED is
            // how this class asks it to stop.
            if (worker.isLoading() || worker.isSaving()) {
                worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Shutdown the expanding worker.
        if(expander != null) {
            // An expander that has finished is left alone; only a pending or running one is
            // cancelled.
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio610628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check in loadPlaylist, unlike an intent without this extra,
        // which gets the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reads the persisted status, so it reflects the last setStatus of any instance, even
        // after the service has stopped; EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true while EXPANDING.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Restore preferences
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read the status the PlaylistManager recorded as it worked.
        if (settings != null && settings.contains("STATUS")) {
            // valueOf needs the stored string to be an enum constant name, which is what setStatus
            // writes through name().
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Loads the playlist stored in the given file. When maxAgeMillis is above
     * zero, a file older than that is rejected as stale.
     *
     * Returns the playlist object or <code>null</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before load starts so a CANCEL or onDestroy can reach it mid-load.
        this.worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
            	// t0 is taken before loading, so the age is measured from when the load began.
            	long t0 = System.currentTimeMillis();
            	this.worker.load(this, filename);
             	
            	// Only go on if the loader was neither cancelled nor failed.
            	if (!this.worker.isCancelled() && !this.worker.hasFailed()) {
            		long age = t0 - this.worker.timestamp;
            		
            		// Example: t0 = 100,000,000 and timestamp 10,000,000 give an age of
            		// 90,000,000, above the one-day default of 86,400,000, so STALE; a negative
            		// age, from a timestamp after t0, is also rejected.
            		if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            			// The file is older than allowed.
            			setStatus(PlaylistStatus.STALE);
            			return null;
            		}
            		
            		playlist = this.worker.getPlaylist(this);
            		setStatus(PlaylistStatus.FRESH);

            		// AudioService is told before the caller stores the playlist in loadedPlaylist
            		// and broadcasts LOADED.
            		AudioService.onPlaylistLoaded(playlist);
                    
            	}
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException must be caught before its superclass IOException to report
                // NOT_FOUND apart from other read errors.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // UNKNOWN is the sentinel for no exception, so the success and cancel paths keep their
            // own status.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Loaded playlist. It may not be expanded or saved yet.
     *
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets code outside the service supply a playlist for a later EXPAND or SAVE without a
        // LOAD.
        loadedPlaylist = playlist;
    }

    /**
     * Loaded playlist. It may not be expanded or saved yet.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING branch
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in worker, but onDestroy skips cancelling it while status is SAVING.
            this.worker = new Playlist.PlaylistLoader(playlist);
            if (worker != null) {
                try {
                    worker.save(this, filename);
                    // It was saved.
                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast the saved event.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
        // Any path that did not reach saved=true broadcasts BROADCAST_ERROR with status
        // ERROR_SAVING; filename may then be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so that a broadcast sent right after carries this status.
        this.status = status;
        // Record the status in the preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes to disk before returning, so the status persists even if the
                // service is destroyed right after.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename May be null if it's not relevant to the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, since the broadcast carries the current status
        // name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of the action, broadcast and preferences names, but not EXTRA_PREFIX,
     * which lacks the Audio610628 segment.
     */
    public static String getPrefix() {
        return "com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.";
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies when the extra is absent; newLoadIntent sends 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                
                // LOADING was already recorded, so it is overwritten with ERROR_LOADING before the
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a playlist loaded just before a CANCEL is
                // still reported as CANCELLED_LOADING.
                if (cancelled || (worker != null && worker.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
				} else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // We have the playlist now, do something with it.
                    // Broadcast the loaded event.
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Keep the playlist for later expanding and saving.
                    Audio610628_PlaylistManager.loadedPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    // The playlist id lets receivers match this load with later EXPANDED or error
                    // broadcasts.
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadIntent);
                } else {
                    // Broadcast the not loaded event.
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
                    // LOADING if the loader failed without an exception.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the loaded playlist from the resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                // Requires a prior LOAD or setLoadedPlaylist; otherwise the branch ends with
                // ERROR_EXPANDING.
                Playlist source = Audio610628_PlaylistManager.loadedPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept separately so the cancel and error broadcasts below can name the
                // playlist.
                final String playlistId = source.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" disables saving even when the flag is true; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a CANCEL or onDestroy can call
                        // cancel on it while expand runs.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            // Metadata is copied from the loaded playlist, while the tracks come
                            // from the four resource arrays.
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.artwork = source.artwork;
                            expander.category = source.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expand returns, so a cancelled expansion discards whatever build
                // produced.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist; the expanded one replaces
                    // loadedPlaylist on the next lines.
                    AudioService.onPlaylistExpanded(source);
                    // Broadcast the expanded event.
                    Intent expandIntent = new Intent();
                    expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio610628_PlaylistManager.loadedPlaylist = playlist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandIntent);
                    // The save runs after the EXPANDED broadcast on the same thread, so receivers
                    // get EXPANDED before SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the loaded playlist
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
                // been loaded.
                savePlaylist(Audio610628_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand.
        }
    }

    /**
     * Handles CANCEL at once, before the queued intents are processed.
     *
     * @see android.app.Service#onStartCommand
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as the intent arrives, while
                // onHandleIntent may be busy on the worker thread; the volatile fields carry the
                // cancel to the running task.
                cancelled = true;
                // Shutdown the running process.
                if (worker != null) {
                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                	expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels the expander again if it is
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent matches none of its
        // branches for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
