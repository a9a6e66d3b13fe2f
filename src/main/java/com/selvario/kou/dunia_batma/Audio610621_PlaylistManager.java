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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. The
 * status is kept in a field and mirrored to shared preferences, so activities can query it through
 * the static helpers without a service instance.
 */
public class Audio610621_PlaylistManager
    extends IntentService {

	/**
	 * Static so it outlives each service instance; activities read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;			///< The latest playlist, will be set once a playlist has been loaded or expanded

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;



	//
	// Constructor
	//


	public Audio610621_PlaylistManager() {

		// Call the superconstructor with the class name for debugging
		super("Audio610621_PlaylistManager");
	}



	//
	// Public methods for building intents
	//



	static Intent createLoadIntent(Context context, String filename) {

		Intent result = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio610621_PlaylistManager.class);
		result.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started by this intent
		// accepts a playlist of any age.
		result.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}



	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or interrupted. On
	 * cancel or interrupt the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist loadedPlaylist = null;

		// Create a loader instance
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return loadedPlaylist;

		try {

			// The time is taken before loading, so the age is measured from when the load started.
			long timestamp = System.currentTimeMillis();

			// Load the playlist
			loader.load(this, filename);

			// If the playlist hasn't been cancelled or failed while loading
			if (!loader.isCancelled() && !loader.hasFailed()) {

				// Check the age of the playlist
				long playlistAge = timestamp - loader.timestamp;
				// A negative age (a file timestamp in the future) also counts as stale. Example:
				// with a max age of 86400000 and a playlist saved 90000000 ms earlier, the status
				// becomes STALE.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {

					// The playlist is too old
					setStatus(PlaylistStatus.STALE);
					// A stale playlist is never handed to AudioService.
					return null;
				}

				// Get loaded playlist
				loadedPlaylist = loader.getPlaylist(this);

				// FRESH is stored before AudioService is notified of the loaded playlist.
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}

		} catch (FileNotFoundException exception) {

			// Update status to reflect the error
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException exception) {

			// Print out the exception for debugging
			exception.printStackTrace();

			// Update status to reflect the error
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Also null when the loader was cancelled or interrupted, without any status change.
		return loadedPlaylist;
	}



	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The file name and key must match the ones setStatus writes.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}

		return result;
	}



	/**
	 * Every action and broadcast name starts with this prefix, so senders and receivers must build
	 * names through it.
	 */
	public static String getActionPrefix() {

		return "com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.";
	}



	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}



	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast. Only a successful save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			// Update status to reflect we're saving a playlist
			setStatus(PlaylistStatus.SAVING);

			// Create a new playlist loader instance
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {

				// Save the playlist
				loader.save(this, filename);

				// Update status to reflect the result (this variable is used in onDestroy)
				setStatus(PlaylistStatus.SAVED);

				// Broadcast to all activities inside this application
				Intent localIntent = new Intent();
				localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(localIntent);
				// Returning here skips the error path below.
				return;

			} catch (IOException exception) {

				// Print out the exception for debugging
				exception.printStackTrace();
			}
		}

		// Update status to reflect the error
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast to all activities inside this application
		broadcastError(filename, null);
	}



	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns. The field copy is what broadcastError and onDestroy use.
	 */
	private void setStatus(PlaylistStatus status) {

		// Store status locally in the object
		this.status = status;

		// Save status to a preference file
		SharedPreferences settings = getSharedPreferences("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}



	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this. The filename and ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		// Broadcast to all activities inside this application
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix()+"broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		localBroadcastManager.sendBroadcast(localIntent);
	}



	//
	// Static getter methods (for activities to access the internal state of this service)
	//



	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}



	static boolean isExpanding(ContextWrapper contextWrapper) {

		// Read the status from a preference file
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}



	/**
	 * Reads the persisted status rather than the field, so it works without a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		// Read the status from a preference file
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}



	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		// Read the status from a preference file
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	//
	// Implementation of the lifecycle callbacks for a service
	//



	@Override
	public void onCreate() {

		super.onCreate();

		// Create a broadcast manager for local communication between this service and the activity
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}



	/**
	 * The loader is left alone while SAVING, so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy() {

		// If the status is different from saving, and a loader exists, and one of the objects has been started but not finished
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {

			// Make sure we stop the working thread that loads the playlist
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If expanding, and one of the objects has been started but not yet finished
		if (expander != null && (expander.isPending() || expander.isRunning())) {

			// Make sure we stop the working thread that expands the playlist
			expander.cancel();
		}

		// Cleanup
		super.onDestroy();
	}



	/**
	 * An unknown action, or a null intent, is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		// Get the action to perform according to the intent provided by the activity
		// (by calling startService())
		// The prefix string that all actions are prefixed with is: getActionPrefix()
		final String action = intent.getAction();

		// If the provided action is to load a playlist
		if ((getActionPrefix()+"action.LOAD").equals(action)) {

			// Update the current state to loading
			setStatus(PlaylistStatus.LOADING);

			// Extract extras from the intent that was used to start the service
			final String filename = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME");
			// When the extra is absent the max age is 86400000 ms (24 hours).
			final long maxAgeMillis = intent.getLongExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

			// If we've got a filename to load the playlist from
			Playlist loadedPlaylist = null;
			// A null or empty filename fails without any load attempt.
			if (filename != null && !"".equals(filename)) {

				// Attempt to load a playlist out of it
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

			} else {

				// Update status to reflect the error
				setStatus(PlaylistStatus.ERROR_LOADING);

				// Broadcast to all activities inside this application
				broadcastError(filename, null);

				return;
			}

			// If the user hasn't cancelled playlist loading
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

				// If a playlist has successfully been loaded
				if (loadedPlaylist != null) {

					// Broadcast to all activities inside this application
					Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast is sent, so
					// receivers calling getCurrentPlaylist see the new one.
					currentPlaylist = loadedPlaylist;
					localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
					localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					localBroadcastManager.sendBroadcast(localIntent);

				} else {

					// Broadcast to all activities inside this application
					Intent localIntent = new Intent();
					localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a cancel or failure.
					localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS", status.name());
					localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(localIntent);
				}

			} else {

				// Update status to reflect the result
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				// Broadcast to all activities inside this application
				broadcastError(filename, null);
			}
		}
		// Else if the provided action is to expand a playlist
		else if ((getActionPrefix()+"action.EXPAND").equals(action)) {

			// Update the current state to expanding
			setStatus(PlaylistStatus.EXPANDING);

			Playlist expandedPlaylist = null;

			// Work on the playlist that is current at this point
			Playlist basePlaylist = currentPlaylist;

			// If a base playlist doesn't exist
			if (basePlaylist == null) {

				// Update status to reflect the result
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast to all activities inside this application
				broadcastError(null, null);

				// Expansion needs a playlist loaded or expanded earlier in this process.
				return;
			}

			// Get the basic playlist information such as the ID
			String playlistId = basePlaylist.id;

			// Get the extras from the intent passed to the service
			int filesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			// This filename is not really used for loading a playlist, it's only used in case it's necessary to save the playlist once expanded
			String filename = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME");

			// Determine whether we will save the expanded playlist at the end of this method
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// If the user has cancelled playlist expansion
			if (cancelled) {

				// Update status to reflect the result
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Broadcast to all activities inside this application
				broadcastError(null, basePlaylist.id);

				return;
			}
			else {

				// Get the application's resources
				Resources resources = getResources();
				if (resources != null) {

					// Kept in a field so onStartCommand and onDestroy can cancel the expansion.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if (expander != null) {

						// Expand the base playlist (to which the contents of this object belong)
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Pass the information that the playlist contains
						Playlist.PlaylistExpander playlistExpander = expander;
						// The expander is built from only the ID and name, so the remaining
						// metadata is copied over from the base playlist.
						playlistExpander.author = basePlaylist.author;
						playlistExpander.category = basePlaylist.category;
						playlistExpander.artwork = basePlaylist.artwork;
						playlistExpander.description = basePlaylist.description;

						// Build the expanded playlist
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If the playlist expansion has been cancelled
			if (expander != null && expander.isCancelled()) {

				// Update status to reflect the result
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Broadcast to all activities inside this application
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {

				// Update status to reflect the expansion
				setStatus(PlaylistStatus.EXPANDED);

				// Notify the audio service that the base playlist has been expanded
				AudioService.onPlaylistExpanded(basePlaylist);

				// Broadcast to all activities inside this application
				Intent localIntent = new Intent();
				localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast is sent, as with LOAD.
				currentPlaylist = expandedPlaylist;
				localIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				localBroadcastManager.sendBroadcast(localIntent);

				// Saving happens only when the extra is true and the filename is not empty;
				// savePlaylist also rejects a null filename.
				if (saveAfterExpanding)
					// Save the updated playlist to the disk
					savePlaylist(expandedPlaylist, filename);
			}
			else {

				// Update status to reflect the error
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast to all activities inside this application
				broadcastError(null, playlistId);
			}
		}
		// Else if the provided action is to save the current playlist
		else if ((getActionPrefix()+"action.SAVE").equals(action)) {

			// Update the current state to saving
			setStatus(PlaylistStatus.SAVING);

			// Extract the filename from the intent that was used to start the service
			final String filename = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME");

			// Save the current playlist to the disk
			savePlaylist(currentPlaylist, filename);
		}
		// Else if the provided action is to cancel playlist loading
		else if ((getActionPrefix()+"action.CANCEL").equals(action)) {

			// Cancellation is handled in onStartCommand()
			;
		}
	}



	/**
	 * Runs on the main thread, so CANCEL reaches a load or expansion already running instead of
	 * waiting in the queue behind it. The intent is still queued, and onHandleIntent ignores it.
	 * The cancelled flag is never reset on this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If the received action is to cancel playlist loading
		if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {

			// Set the flag to confirm playlist loading was cancelled
			cancelled = true;

			// If a playlist loader exists
			if (loader != null)
				// Interrupt the playlist loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// If a playlist expander exists
			if (expander != null)
				// Interrupt the playlist expander
				expander.cancel();

			// Instruct the system to destroy the service when all intents have been delivered
			stopSelf();
		}

		// Handle intent passed to the service, if any
		return super.onStartCommand(intent, flags, startId);
	}

}
