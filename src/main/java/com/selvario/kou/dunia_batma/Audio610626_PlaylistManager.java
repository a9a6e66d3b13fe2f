/*
 * Loads, expands and saves a playlist in the background, one intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action: load reads a file through a PlaylistLoader and checks its age, expand builds a new
 * playlist from string-array resources through a PlaylistExpander, and save writes the current
 * playlist. Each step's progress is stored in the status field and also committed to a private
 * preferences file, so the static helpers can query it from other components. Cancel requests
 * arrive through onStartCommand on the main thread, which flips the volatile flags and loader or
 * expander state while work is running.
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

public class Audio610626_PlaylistManager extends IntentService {

	/**
	 * Actions accepted by onHandleIntent and onStartCommand; the keys below name the extras these
	 * requests read.
	 */
	public static final String LOAD_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.action.LOAD";
	public static final String SAVE_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.action.SAVE";
	public static final String EXPAND_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.action.EXPAND";
	public static final String CANCEL_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.action.CANCEL";
	public static final String FILENAME_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String TITLES_RES_ID_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILES_RES_ID_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID";
	public static final String SAVE_AFTER_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
	 * see them.
	 */
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.ERROR";
	
	/**
	 * STATUS_KEY carries status.name(), so a receiver can turn it back into a PlaylistStatus with
	 * valueOf.
	 */
	public static final String STATUS_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_KEY = "com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PREFERENCES_FILE = "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager";
    public static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so a playlist loaded by one service instance stays visible to later expand and save
	 * intents after the IntentService has stopped and been recreated.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio610626_PlaylistManager() {
		super("Audio610626_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio610626_PlaylistManager.class);

		intent.putExtra(FILENAME_KEY, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(MAX_AGE_KEY, 0L);
		return intent;
	}

	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, and also when the loader is
	 * cancelled or failed, in which case the status stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		long currentTimeMillis;
		long loadTime;
		long age;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration is not counted in
				// the age.
				currentTimeMillis = System.currentTimeMillis();

				loader.load(this, path);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored playlist
					loadTime = loader.timestamp;
					age = currentTimeMillis - loadTime;
					// With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
					// maxAge and the file is STALE; a timestamp in the future gives a negative
					// age, which is also STALE.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		String value;

        preferences = wrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if ((null != preferences) && preferences.contains(STATUS_PREFERENCE)) {
        	value = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
        	result = PlaylistStatus.valueOf(value);
		}
        return result;
	}
	
	public static String getPrefix() {
		return PREFERENCES_FILE + '.';
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without any write. The new loader replaces the loader field, so onDestroy and cancel act on
	 * this save.
	 */
	private void savePlaylist(Playlist p, String filename) {
	    Intent intent;

		try {
			if ((p != null) && (filename != null) && ! "".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(p);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(FILENAME_KEY, filename);

					// Sent only after save returns without an IOException.
					broadcastManager.sendBroadcast(intent);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus value) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		status = value;

		preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (null != preferences) {
			editor = preferences.edit();
			if (null != editor) {
				editor.putString(STATUS_PREFERENCE, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status first; the filename and id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio610626_PlaylistManager.ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_KEY, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(FILENAME_KEY, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// An in-progress save is left alone so the file write is not cut off; otherwise a loading
		// or saving loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}	
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	

	/**
	 * Intents arrive here one at a time on the worker thread, in the order they were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Playlist playlist = null;
		Playlist originalPlaylist;
		long maxAge;
		String playlistId;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String[] files, titles, descriptions, types;
		Resources resources;
		Boolean saveAfterExpanding;

		if (intent != null) {
			action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(FILENAME_KEY);
				// Without the extra, the age limit is one day (24 × 60 × 60 × 1000 = 86400000 ms).
				maxAge = intent.getLongExtra(MAX_AGE_KEY, 86400000L);

				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel that arrived during the load wins over its result, so even a playlist
				// that loaded is discarded.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}					

				// The NOT_LOADED broadcast carries the status loadPlaylist left, such as STALE or
				// NOT_FOUND.
				if (playlist == null) {
					Intent errorIntent = new Intent();
					errorIntent.setAction(Audio610626_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(STATUS_KEY, status.name());
					errorIntent.putExtra(FILENAME_KEY, filename);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is updated before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(FILENAME_KEY, filename);
					loadedIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already loaded; with none, the result is
				// ERROR_EXPANDING with no playlist id.
				originalPlaylist = currentPlaylist;
				
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					
					// Each of these ids must name a string-array resource, since getStringArray is
					// called with them unchecked.
					filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
	
					filename = intent.getStringExtra(FILENAME_KEY);
					// Saving is skipped when the extra is absent or the filename is empty; a null
					// filename gets through here, but savePlaylist rejects it with ERROR_SAVING.
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_KEY, false) && !"".equals(filename);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
						
					} else {
						resources = getResources();
						if (resources != null) {
							// The expander keeps the original id and name, and the lines below
							// copy its category, artwork, description and author.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								types = resources.getStringArray(trackTypesResId);
								expander.category = originalPlaylist.category;
								expander.artwork = originalPlaylist.artwork;
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								playlist = expander.expand(files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// A cancel during expansion overrides any playlist that was built.
					if ((expander != null) && expander.isCancelled()) {	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist, before currentPlaylist
							// is swapped for the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
							// The save runs inside the same intent, so the status goes EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}

			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist was last loaded or expanded; if none exists,
				// savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(FILENAME_KEY);

				savePlaylist(playlist, filename);

			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
