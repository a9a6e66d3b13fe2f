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
 * A {@link android.app.IntentService} that loads, expands and saves playlists and reports the results through local broadcasts.
 * <p/>
 * @see Playlist
 */
public class Audio610624_PlaylistManager extends IntentService {

	/** The name of the shared preferences holding the persisted status */
	static final String PREFS_NAME = "com.selvario.kou.dunia_batma.Audio610624.PlaylistManager";

	/** The key of the persisted {@link PlaylistStatus} enum value */
	private static final String STATUS_KEY = "STATUS";

	/** A prefix for actions and extras */
	private static final String PREFIX = "com.selvario.kou.dunia_batma.";

	/** A prefix for actions and broadcasts */
	private static final String CLASS_PREFIX = PREFIX + "Audio610624.PlaylistManager.";

	/** A prefix for extras */
	private static final String EXTRA_PREFIX = PREFIX + "PlaylistManager.";

	/** An action to load a playlist */
	private static final String ACTION_LOAD_PLAYLIST = CLASS_PREFIX + "action.LOAD";

	/** An action to expand a playlist */
	private static final String ACTION_EXPAND_PLAYLIST = CLASS_PREFIX + "action.EXPAND";

	/** An action to save a playlist */
	private static final String ACTION_SAVE_PLAYLIST = CLASS_PREFIX + "action.SAVE";

	/** An action to cancel any playlist loading / expanding / saving */
	private static final String ACTION_CANCEL = CLASS_PREFIX + "action.CANCEL";

	/** A broadcast when a playlist is loaded */
	static final String BROADCAST_PLAYLIST_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** A broadcast when a playlist has not been loaded, such as when there is an error, it is too old or the playlist doesn't exist */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** A broadcast when a playlist has been expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** A broadcast when a playlist has been saved */
	private static final String BROADCAST_PLAYLIST_SAVED = CLASS_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** A broadcast when a loading, expanding or saving error has occurred */
	static final String BROADCAST_ERROR = CLASS_PREFIX + "broadcast.ERROR";

	/** An extra to specify the playlist filename to load and save to */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** An extra to specify whether a playlist should be saved after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** An extra to specify the maximum age in milliseconds of a loaded playlist before it's considered to be too old to be valid */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** An extra specifying the broadcasted {@link PlaylistStatus} enumeration value as a string */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** An extra specifying the broadcasted playlist ID */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** An extra to specify an resource ID for a String array containing the playlist file names */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** An extra to specify an resource ID for a String array containing the playlist track titles */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** An extra to specify an resource ID for a String array containing the playlist track descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/** An extra to specify an resource ID for a String array containing the playlist track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** The local broadcast manager */
	private LocalBroadcastManager localBroadcastManager;

	/** The current status of {@link android.app.IntentService} that is loading and expanding playlists */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Loads and saves playlist files */
	private volatile Playlist.PlaylistLoader loader;

	/** A track expander for playlists */
	private volatile Playlist.PlaylistExpander expander;

	/** A flag indicating whether loading / expanding / saving has been cancelled from elsewhere */
	private volatile boolean cancelled;

	/** The most recently loaded or expanded playlist */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an {@link Audio610624_PlaylistManager} intent service.
	 */
	public Audio610624_PlaylistManager() {
		// The worker thread that runs onHandleIntent is named after this class.
		super(Audio610624_PlaylistManager.class.getSimpleName());
	}

	/**
	 * @return Returns the prefix used for actions and broadcasts.
	 */
	public static String getPrefix() {
		return CLASS_PREFIX;
	}

	/**
	 * Returns the most recently loaded or expanded playlist.
	 *
	 * @return Returns a playlist, possibly null.
	 */
	static Playlist getLoadedPlaylist() {
		// The field is static, so it is shared by all instances and outlives the service for as
		// long as the process lives.
		return loadedPlaylist;
	}

	/**
	 * Sets a loaded playlist.
	 *
	 * @param playlist Provide the a loaded playlist.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Creates an intent to load a playlist from a given file.
	 *
	 * @param context  Provide a context.
	 * @param filename Provide the playlist file to load.
	 *
	 * @return Returns the intent.
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio610624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age turns the age check in loadPlaylist off, because that check only
		// applies when the limit is above zero. Intents without this extra get the one-day default
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // No age limit
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public void onDestroy() {

		// Stop the loader unless saving, and stop the expander.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Stop any loading or expanding by cancelling the intent service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop the service.
				stopSelf();
			} // END "CANCEL" ACTION
		}

		// The cancel intent is also queued, so onHandleIntent receives it and does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Loads, expands or saves a playlist in the background and reports the result through local broadcasts:
	//
	// BROADCAST_PLAYLIST_LOADED
	// BROADCAST_PLAYLIST_NOT_LOADED
	// BROADCAST_PLAYLIST_EXPANDED
	// BROADCAST_PLAYLIST_SAVED
	// BROADCAST_ERROR
	//
	// The last status is persisted to the shared preferences so that it can be queried with readStatus().
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load playlist.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// Set status to loading.
				setStatus(PlaylistStatus.LOADING);

				// The name of the playlist file to load.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Determine the maximum number of milliseconds that can elapse since the playlist has been cached (default one day).
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A valid filename was not specifed.
				if (filename == null || "".equals(filename)) {
					// With a null filename the error broadcast carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					// Load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// If the playlist loading was not interrupted...
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

						// Broadcast success.
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The broadcast status comes from loadPlaylist. It is STALE, NOT_FOUND
							// or ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancellation is checked after loading finishes. A playlist read in the
						// meantime is dropped and not cached.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} // END if cancelled
				} // END if valid filename
			}
			// Expand playlist.
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				// Set status to expanding.
				setStatus(PlaylistStatus.EXPANDING);

				// Use the currently loaded playlist.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					// The ID is taken before expanding so that error broadcasts can name the
					// playlist even when no expanded playlist is built.
					String playlistId = currentPlaylist.id;

					// Determine the resource IDs.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Retrieve the filename to save to.
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Whether to save the playlist after expanding it.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Build the expanded playlist from the track property string arrays.
					Playlist newPlaylist = null;

					// Do not expand the playlist if the expansion was cancelled prematurely.
					if (cancelled) {
						// Nothing is built once a cancel has arrived, and the expander is not
						// replaced.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {

							// Initialize the expander.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							// Expand the current playlist if the expander was created.
							if (expander != null) {

								// Determine the playlist properties expanded.
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);

								// The expanded playlist keeps the description, author, category
								// and artwork of the loaded one.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.artwork = currentPlaylist.artwork;

								// Expand the current playlist.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

							} // END if expander created
						} // END if resources
					} // END if not cancelled

					// If the playlist expansion was cancelled...
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {

						// Broadcast success.
						if (newPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(currentPlaylist);

							// Notify the UI that the playlist has been expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before broadcasting, so a receiver that
							// calls getLoadedPlaylist gets the expanded playlist.
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id); // Provide the playlist ID so that the recipient can confirm that it expanded the intended playlist.
							localBroadcastManager.sendBroadcast(broadcastIntent);

							// Save the expanded playlist if requested.
							if (saveAfterExpanding) {

								// Saving runs after the expanded broadcast, so receivers see
								// EXPANDED before SAVED or ERROR. A null filename passes the
								// empty-string test above and ends here as ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							} // END if saving a playlist

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} // END if expanded playlist valid
					} // END if cancelled
				} else {
					// Expanding needs a previously loaded playlist, so the error carries neither a
					// filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // END if loaded playlist exists
			}
			// Save playlist.
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// Set status to saving.
				setStatus(PlaylistStatus.SAVING);

				// The Playlist that was loaded.
				Playlist playlist = loadedPlaylist;

				// The filename to save.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist.
				savePlaylist(playlist, filename);

			}
			// Cancel.
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		} // END if intent provided
	}

	/**
	 * Loads a playlist unless too old.
	 *
	 * @param maxAgeMilliseconds Provide the maximum number of milliseconds that can elapse since the playlist has been cached that will be allowed in order to load it.
	 *
	 * @return Returns the loaded playlist, or null.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMilliseconds) {
		Playlist p = null;

		// Load the playlist.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// The current time is read before the load, so time spent reading does not count
			// toward the playlist's age.
			try {

				// Read the current time.
				long now = System.currentTimeMillis();

				// Read the playlist.
				loader.load(this, filename);

				// If cancelled or failed, just return null.
				if (loader.isCancelled() || loader.hasFailed()) {
					// The status is left unchanged here. A cancelled load is reported by the
					// caller, and a failed one goes out as not loaded with status LOADING.
					return null;
				}

				// If the playlist is too old to load...
				long ageMilliseconds = now - loader.timestamp;
				// A non-positive limit disables the check. A timestamp in the future gives a
				// negative age and also counts as stale. For example, with a limit of 86400000 and
				// a timestamp 90000000 ms before now, the age of 90000000 exceeds the limit and
				// the playlist is STALE.
				if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Create the playlist from the loaded list of tracks.
				p = loader.getPlaylist(this);

				// Set the status to loaded.
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told only about fresh playlists, not stale or failed ones.
				AudioService.onPlaylistLoaded(p);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or
				// NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * @return Returns true if expanding a playlist is in progress.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// This reads the persisted status, so it reflects the last status written even after the
		// service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the status and persists it to the shared preferences.
	 *
	 * @param status The value to persist to the shared status preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read it for
		// EXTRA_STATUS.
		this.status = status;

		// Save the status to the shared preferences.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit() writes synchronously, so readStatus called elsewhere right after this
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * @return Returns true if loading or expanding a playlist is in progress.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING is reported as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return Returns true if saving or expanding a playlist is in progress.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return Returns the playlist status that was persisted to the shared status preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Load the status from the shared preferences.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, so renaming a constant affects values already saved.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Saves a playlist.
	 *
	 * @param filename The playlist file to save.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {

			// SAVING is set again here because the expand path calls this method with EXPANDING
			// still set.
			setStatus(PlaylistStatus.SAVING);

			// Create the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			// Save the playlist.
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Notify the UI that the playlist has been saved to the specified file name.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);

				// Returning here skips the error status below. Only a rejected argument or an
				// IOException reaches it.
				return;

			} catch (final IOException e) {
				e.printStackTrace();

			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts that a playlist has been loaded correctly.
	 *
	 * @param playlist The playlist that was loaded.
	 * @param filename The filename that was read.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist,
										 final String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is cached before broadcasting, so receivers can read it through
			// getLoadedPlaylist.
			loadedPlaylist = playlist; // Cache the playlist so that it can be retrieved later.
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // Provide the playlist ID so that the recipient can confirm that it loaded the intended playlist.
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Broadcasts that a loading, expanding or saving error has occurred.
	 *
	 * @param filename   The filename that was used, possibly null.
	 * @param playlistId The ID of the playlist concerned, possibly null.
	 */
	private void broadcastError(final String filename,
								final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so this extra carries the specific error or
		// cancellation.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
