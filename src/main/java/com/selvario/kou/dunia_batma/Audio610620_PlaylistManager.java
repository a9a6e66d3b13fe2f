/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeping a
 * single static shared playlist that every action reads or replaces. Each request records its
 * progress as a PlaylistStatus in a private preferences file, so the static helpers can report it
 * to other components without binding. Results leave as local broadcasts carrying the filename,
 * playlist id or status as extras. EXPAND works on whatever sharedPlaylist holds at that moment,
 * so a LOAD or setSharedPlaylist call must come first or it ends in ERROR_EXPANDING. A CANCEL
 * intent is caught in onStartCommand and flags the running loader or expander, and onHandleIntent
 * checks those flags after the work returns.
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

public class Audio610620_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success and SAVE
     * writes it out.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand runs on the main thread and writes them
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND branches test it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio610620_PlaylistManager() {
        super("Audio610620_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a playlist of
     * any age. Without the extra, onHandleIntent would use one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent load = new Intent("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.action.LOAD", null, context, Audio610620_PlaylistManager.class);
        load.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. For the
     * failed and cancelled cases no status is set here, so it stays LOADING until onHandleIntent
     * checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        this.loader = new Playlist.PlaylistLoader();

        if(loader != null){
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if((!loader.isCancelled()) && (!loader.hasFailed())){
                    // Example: with the default one-day limit of 86,400,000 ms, a playlist stamped
                    // 25 hours before the request has age 90,000,000, so it is STALE and null is
                    // returned.
                    long playlistAge = currentTime - loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future.
                    if((maxAgeMillis > 0l) && ((playlistAge < 0l) || playlistAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // shared and sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it reports the last request even after the service has
     * stopped. A missing key gives UNKNOWN, and a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager", Context.MODE_PRIVATE);
        if((prefs != null) && (prefs.contains("STATUS"))){
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Every action and broadcast name used here begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * loader field is replaced so cancellation can reach it, and success is announced with
     * PLAYLIST_SAVED and the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || filename == null || ("".equals(filename))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null){
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus called right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedprefs;
        if((sharedprefs = getSharedPreferences("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager", MODE_PRIVATE)) != null){
            SharedPreferences.Editor editor;
            if((editor = sharedprefs.edit()) != null){
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status travels with every error so receivers can tell failures apart; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS", status.name());
        if(filename != null){
            intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null){
            intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save in progress keeps
        // running; a running or pending expander is cancelled either way.
        if(status != PlaylistStatus.SAVING)
            if((loader != null) && ((loader.isLoading()) || (loader.isSaving())))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if((expander != null) && ((expander.isRunning()) || (expander.isPending())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null){
            String action = intent.getAction();
            int fileResId, titlesResId, descrResId, trackTypesResId;
            String filename;
            if("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.action.LOAD".equals(action)){
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                long maxAge = intent.getLongExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if((filename == null) || ("".equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked only after the load returns, whether it came through the
                // CANCEL flag or a flagged loader or expander.
                if(cancelled || (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(loadedPlaylist != null){
                    Intent msg = new Intent();
                    msg.setAction("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msg.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getSharedPlaylist see the new one.
                    sharedPlaylist = loadedPlaylist;
                    msg.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
                    msg.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(msg);
                } else {
                    Intent msg = new Intent();
                    msg.setAction("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    msg.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS", status.name());
                    msg.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                }
                return;
            }
            // Builds a full playlist from four string-array resources named by id extras. The id,
            // name, description, artwork, author and category come from the current shared
            // playlist.
            if("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPl = sharedPlaylist;
                String unexpandedId = null;
                Playlist expandedPl = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                if(unexpandedPl != null){
                    unexpandedId = unexpandedPl.id;
                    // A missing id extra stays 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    fileResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descrResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename is not caught here, but
                    // savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPl.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if(res != null){
                            // Stored in the field so a CANCEL arriving during the expansion can
                            // stop it.
                            expander = new Playlist.PlaylistExpander(unexpandedPl.id, unexpandedPl.name);
                            if(expander != null){
                                files = res.getStringArray(fileResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descrResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = unexpandedPl.description;
                                expander.artwork = unexpandedPl.artwork;
                                expander.author = unexpandedPl.author;
                                expander.category = unexpandedPl.category;
                                expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported before the null check, so it is never
                    // counted as ERROR_EXPANDING.
                    if((expander != null) && (expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                        return;
                    }
                    if(expandedPl == null){
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the unexpanded playlist, before sharedPlaylist is
                    // swapped for the expanded one.
                    AudioService.onPlaylistExpanded(unexpandedPl);
                    Intent msg = new Intent();
                    msg.setAction("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    msg.addCategory("android.intent.category.DEFAULT");
                    sharedPlaylist = expandedPl;
                    msg.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                    broadcastManager.sendBroadcast(msg);
                    // The save runs after the EXPANDED broadcast, so receivers may see
                    // PLAYLIST_EXPANDED and later PLAYLIST_SAVED or an error.
                    if(saveAfter)
                        savePlaylist(expandedPl, filename);
                } else {
                    // With no shared playlist there is neither filename nor id to report, so the
                    // error carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else {
                if("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.action.SAVE".equals(action)){
                    setStatus(PlaylistStatus.SAVING);
                    // Writes out whatever sharedPlaylist holds now; a null playlist ends in
                    // ERROR_SAVING.
                    savePlaylist(sharedPlaylist, intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME"));
                    return;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            String action = intent.getAction();
            // Cancelling is handled here, before the request queue reaches onHandleIntent.
            if("com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.action.CANCEL".equals(action)){
                // Flags both workers. The intent still reaches super.onStartCommand and is queued,
                // but onHandleIntent has no branch for CANCEL, so it does nothing there.
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
