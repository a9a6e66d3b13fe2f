/*
 * Runs playlist loading, expansion from string-array resources, and saving as an IntentService,
 * and reports each outcome through local broadcasts and a status stored in shared preferences.
 * onHandleIntent takes requests one at a time on the worker thread. A cancel intent is caught
 * earlier, in onStartCommand on the main thread, where it sets volatile flags that the worker
 * checks. A static shared playlist carries data between steps: a successful load stores it, expand
 * reads it and replaces it with the expanded result, and save writes whatever it holds. Expand and
 * save therefore depend on an earlier load or setSharedPlaylist call.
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
 * Each step sets the status through setStatus before broadcasting, because broadcastError copies
 * the current status into its extra.
 */
public class Audio610625_PlaylistManager extends IntentService {

  // ***** SERVICE INTENTS *****

  private static final String ACTION_PREFIX =
    "com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.";

  // Extras use a prefix without the "Audio610625." part.

  private static final String EXTRA_PREFIX =
    "com.selvario.kou.dunia_batma.PlaylistManager.";

  // Actions

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  /**
   * Actions are matched with equals in onStartCommand and onHandleIntent, so each string must stay
   * distinct.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Broadcasts

  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * Sent when a load ends with no playlist and no cancellation; its status extra tells the
   * different outcomes apart.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  // Extras

  private static final String EXTRA_FILENAME = EXTRA_PREFIX +
    "extra.FILENAME";
  /**
   * Read as a long. When the extra is absent, onHandleIntent uses one day (86400000 ms), and a
   * value of zero or below turns the age check off.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
    "extra.MAX_AGE_MILLISECS";

  /**
   * Resource ids of the string arrays that the expand step hands to the expander; each reads as 0
   * when absent.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
    "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
    "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
    "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
    "extra.TRACK_TYPES_RES_ID";
  /**
   * Honoured only when the expand intent also carries a filename that is not empty.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
    "extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  // ***** SHARED PREFERENCES *****

  private static final String SHARED_PREFS_NAME =
    "com.selvario.kou.dunia_batma.Audio610625.PlaylistManager";
  /**
   * Holds a PlaylistStatus name; setStatus writes it and readStatus parses it back with valueOf.
   */
  private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

  /**
   * Exposes the prefix shared by action and broadcast names; extras use a different prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * This is a "helper" method for creating a playlist Load Intent.
   *
   * @param context   A context interface for an Application Context.
   * @param filename  The filename of the playlist to load.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
      ACTION_LOAD,
      null,
      context,
      Audio610625_PlaylistManager.class
    );
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the stored playlist whatever its age, overriding
    // the one-day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // ***** PLAYLIST OBJECTS *****

  // Playlist shared between the load, expand and save steps.

  private static Playlist sharedPlaylist;
  /**
   * Both are replaced for each load, save or expand. They are volatile because onStartCommand and
   * onDestroy run on the main thread and mark them cancelled while the worker thread uses them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  // ***** STATUS FLAGS *****

  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status, read by onDestroy and when building broadcast extras.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Broadcaster for the results.

  private LocalBroadcastManager broadcastManager;

  /**
   * The string names the IntentService worker thread.
   */
  public Audio610625_PlaylistManager() {
    super("Audio610625_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every result broadcast goes through this manager, so the broadcasts stay inside the app
    // process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel must act here rather than in onHandleIntent, because the worker handles intents in
    // order and would reach it only after the running job ends.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state =
          Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on to the superclass, which queues it for onHandleIntent,
    // where its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // An active loader is cancelled when the service is destroyed. While the status is SAVING the
    // loader is left alone, so a save in progress is not marked cancelled.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state =
        Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null
        && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This, and the static methods below, are used as accessors to read the
   * current state of the service. The state is persisted in a Shared
   * Preference so that it can be read from any component.
   *
   * @param contextWrapper  A contextWrapper into the current
   *  application context. This can be either an Activity or an Application.
   *
   * @return                The persisted status, or UNKNOWN if none is stored.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    // Stays UNKNOWN when no status has ever been written.
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(
      SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
      String statusName = prefs.getString(SHARED_PREFS_STATUS_KEY,
        PlaylistStatus.UNKNOWN.name());
      // setStatus stores only enum names, so the value maps to a constant; any other string would
      // make valueOf throw IllegalArgumentException.
      storedStatus = PlaylistStatus.valueOf(statusName);
    }

    return storedStatus;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading, so a client waiting for a playlist keeps waiting through
    // expansion.
    return (
      (status == PlaylistStatus.LOADING)
      || (status == PlaylistStatus.EXPANDING)
    );
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {

    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING also counts here, since an expand intent with saveAfterExpanding goes straight on
    // to savePlaylist.
    return (
      (status == PlaylistStatus.SAVING)
      || (status == PlaylistStatus.EXPANDING)
    );
  }

  /**
   * Lets a caller seed the playlist that the expand and save actions read, without a load.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Handles the load, expand and save actions and broadcasts the results.
   *
   * @param intent  The intent which invoked this intent service.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        // Written before the filename is checked, so readers see LOADING as soon as work starts.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Defaults to a maximum age of one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename fails at once with ERROR_LOADING; the error broadcast omits the
        // filename when it is null.
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns and wins over any playlist it produced,
          // which is then discarded.
          if (cancelled
              || ((loader != null) && loader.isCancelled())
              || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Reset the shared playlist so that it is ready for the next
              // expand action.
              sharedPlaylist = playlist; // Required by the expansion step.
              broadcastIntent.putExtra(EXTRA_FILENAME,
                filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left: STALE when too old, NOT_FOUND for a missing
            // file, ERROR_LOADING on other I/O errors, or still LOADING if the loader failed
            // without an exception.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME,
              filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the playlist stored by an earlier load or by setSharedPlaylist; with
        // none, the else branch reports ERROR_EXPANDING with no ids.
        Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;

          Playlist expandedPlaylist = null;
          // All four array ids must be supplied, since each is passed directly to getStringArray.
          final int filesResId = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0
          );
          final int titlesResId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0
          );
          final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0
          );
          final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0
          );
          final String filename;
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, and savePlaylist then rejects it with
          // ERROR_SAVING.
          final boolean saveAfterExpanding =
            (!"".equals(filename))
              && intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false
            );

          // A cancel that arrived before expansion started ends the job here and skips the
          // resource reads.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            final Resources resources = getResources();
            if (resources != null) {
              // Created fresh and stored in the field so that a cancel from onStartCommand can
              // reach it while expand runs.
              expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata not taken by the expander's constructor is copied from the loaded
                // playlist, so the built playlist keeps it.
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                expandedPlaylist = expander.expand(
                  files, titles, descriptions, trackTypes
                ).build();
              }
            }
          }

          // Checked after expand returns, so a cancelled expansion is reported even if build
          // produced a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            // EXPANDED is written before the broadcast and before any save, so a following save
            // moves the status on to SAVING, then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Share the expanded playlist so that it can be saved later.
              sharedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        // Writes whatever playlist is shared at this moment, normally the result of the last
        // expand.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist expandedPlaylist = sharedPlaylist;
        savePlaylist(expandedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Load the playlist from a file.
   *
   * @param maxAgeMillis  If positive, the playlist will be loaded only if the playlist
   *  stored on disk is at most maxAgeMillis milli-seconds old.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    try {
      if (loader != null) {
        // The time is taken before loading, so the age is measured up to when the request began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!((loader.isCancelled())
            || loader.hasFailed())) {
          // Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
          // timeSinceSave is 3600000 and the playlist is FRESH. A timestamp after now gives a
          // negative value, which counts as STALE unless the age check is off.
          long timeSinceSave = now - loader.timestamp;
          if ((maxAgeMillis <= 0)
              || ((timeSinceSave >= 0) && (timeSinceSave <= maxAgeMillis))) {
            // Only a fresh playlist is returned; in the stale case null goes back and
            // onHandleIntent sends PLAYLIST_NOT_LOADED.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
    } catch (FileNotFoundException fnfe) {
      // FileNotFoundException is caught before its superclass IOException, so a missing file gets
      // its own status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private void savePlaylist(Playlist expandedPlaylist, String filename) {

    // A null playlist or a null or empty filename leads to ERROR_SAVING, with whatever filename
    // was given.
    if ((expandedPlaylist != null)
      && (filename != null)
      && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced by one wrapping the playlist to save; onDestroy inspects
        // this field.
        loader = new Playlist.PlaylistLoader(
            expandedPlaylist
        );
        if (loader != null) {
          try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
          }
        }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(SHARED_PREFS_STATUS_KEY, status.name());
        // commit writes synchronously, so the status is persisted before the broadcast that
        // follows, and other components reading it see the same value.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Broadcast an error which has occurred while loading, expanding or saving a playlist.
   * The status must be set prior to calling this method.
   *
   * @param filename    The filename of the playlist, or null.
   * @param playlistId  The ID of the playlist, or null.
   */
  private void broadcastError(String filename, String playlistId) {

    // Every error shares this one action, so receivers tell failures apart by the status extra.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS,
      status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME,
        filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
        playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
