/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from four string-array resources, and SAVE writes the current playlist to a
 * file. Each step records its progress as a PlaylistStatus in a field and also in a private
 * SharedPreferences file, so the static helpers can report it from any ContextWrapper without a
 * reference to the running service. Results go out as local broadcasts carrying the file name, the
 * playlist id or the status name. The loaded or expanded playlist is kept in a static field that
 * SAVE and the static accessors share. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the loader and expander the worker is using.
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

public class Audio610631_PlaylistManager
extends IntentService
{
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Shared by all instances and static callers; set after a successful load or expansion, and read
   * by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by CANCEL and read on the worker thread; volatile makes the write
   * visible without locking. Nothing in this class resets it.
   */
  private volatile boolean cancelled;
  /**
   * Replaced on each load or save; volatile because onStartCommand and onDestroy read it on the
   * main thread while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * In-memory copy of the latest status; broadcastError and the not-loaded broadcast read it, so
   * it must be set before either runs.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio610631_PlaylistManager()
  {
    super("Audio610631_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent for this service. A maximum age of 0 turns off the staleness
   * check in loadPlaylist, so a saved playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.LOAD", null, context, Audio610631_PlaylistManager.class);
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
   * failed. Only the first three set a status here; the last two leave LOADING in place.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before loading, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
        {
          // Example: a max age of 86,400,000 ms and a file stamped 90,000,000 ms before now give
          // an age of 90,000,000. That exceeds the limit, so the result is STALE and null.
          long age = now - playlistLoader.timestamp;
          // A saved playlist older than the allowed age (or dated in the future) is stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before the caller makes it current and broadcasts
          // it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // Reached when the loader was cancelled or failed without throwing; playlist is still
        // null.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first to
        // report NOT_FOUND rather than ERROR_LOADING.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }
  
  /**
   * Reads the status last persisted by setStatus, returning UNKNOWN when none has been stored. The
   * stored string must match a PlaylistStatus name, since valueOf throws otherwise.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }
  
  /**
   * Common prefix of the action and broadcast names used below, but not of the extra keys, which
   * lack the Audio610631 segment.
   */
  public static String getActionPrefix()
  {
    return "com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist under fileName and broadcasts PLAYLIST_SAVED with that name. A null
   * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try
      {
        playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
        // Returning here skips the error path below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // The status is set before broadcastError because the error intent carries the current status
    // name.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so getStatus called right after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  /**
   * Sends an ERROR broadcast whose STATUS extra is the current status field; the file name and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both checks read the persisted status, so they reflect the latest step recorded by whichever
   * instance last ran.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained before any intent is handled, since every branch of onHandleIntent may broadcast.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is left untouched while a save is in progress. Otherwise a loading or saving
    // loader is cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isSaving()) || (playlistLoader.isLoading()))) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The expander is cancelled whether it is running or still pending.
    if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Called on the worker thread for one intent at a time, in arrival order.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding is true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked before the result, so a playlist that loaded while a cancel
        // arrived is reported as CANCELLED_LOADING and is not made current.
        if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Made current before the broadcast, so receivers calling getCurrentPlaylist see it.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          localBroadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
        // loader failed without throwing.
        notLoadedIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the current playlist; with none, it ends at ERROR_EXPANDING with no
        // id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // All four resource ids must be supplied; a missing extra reads as 0, which no resource
          // has.
          int filesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME");
          // A null file name passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          // A CANCEL already seen by this instance stops expansion before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = playlistExpander;
                expander.author = playlist.author;
                expander.category = playlist.category;
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                // The expander takes the id and name in its constructor and the other metadata
                // from the current playlist, then builds from the four arrays.
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          // Only the expander's own flag is checked here, covering a CANCEL that arrived while
          // expand ran.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the playlist as it was before expansion; the expanded one
            // replaces currentPlaylist just after.
            AudioService.onPlaylistExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            localBroadcastManager.sendBroadcast(expandedIntent);
            // Saving runs after the EXPANDED broadcast, so receivers learn of the expansion first;
            // the save then moves the status to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.SAVE".equals(action))
      {
        // The status is SAVING before savePlaylist checks its inputs, so a missing playlist or
        // name moves it straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, before it is queued for the worker, so a
    // CANCEL takes effect while a long load or expansion is still running.
    if ((intent != null) && ("com.selvario.kou.dunia_batma.Audio610631.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // Stopping the service leads to onDestroy, which also cancels any loader or expander still
      // active.
      stopSelf();
    }
    // The cancel intent is still handed to super and queued, and reaches onHandleIntent, where no
    // branch matches it.
    return super.onStartCommand(intent, flags, startId);
  }
}
