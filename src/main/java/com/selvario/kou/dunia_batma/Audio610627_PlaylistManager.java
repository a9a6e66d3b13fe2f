/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Every step stores its status name in private
 * shared preferences, so other components can query progress through readStatus and the is*
 * helpers. A load stores its result in the static currentPlaylist. An expand needs that playlist
 * to be set first, either by an earlier load or by setCurrentPlaylist. The expanded result
 * replaces it and can then be saved. Cancel intents are handled in onStartCommand on the main
 * thread, which sets volatile flags that the worker checks.
 */
package com.selvario.kou.dunia_batma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selvario.kou.dunia_batma.Playlist.PlaylistExpander;
import com.selvario.kou.dunia_batma.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio610627_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.selvario.kou.dunia_batma.Audio610627.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.selvario.kou.dunia_batma.PlaylistManager.extra";
	private static final String BROADCAST_PREFIX = "com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast";

	// Parámetros de entrada a esta clase.
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ ".SAVE_AFTER_EXPANDING";

	// Parámetros de salida de esta clase.
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ ".PLAYLIST_SAVED";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	/**
	 * Static, so the playlist outlives this service instance, which IntentService destroys once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written only through setStatus, which keeps this field and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so every later load or expand in this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast in this class depends on it being set.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio610627_PlaylistManager() {
		super("Audio610627_PlaylistManager");
	}

	/*
	 * Parámetros de entrada para esta clase.
	 */

	public static String getActionPrefix() {
		// Adds the trailing dot, so the result is a prefix of each ACTION_ constant.
		return ACTION_PREFIX + ".";
	}

	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context,
				Audio610627_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, because that check needs a
		// positive limit; intents built here accept a stored playlist of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return result;
	}

	/*
	 * Parámetros de salida para esta clase.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist aCurrentPlaylist) {
		currentPlaylist = aCurrentPlaylist;
	}

	/**
	 * Uses the same preferences file and key as setStatus, and returns UNKNOWN when no status has
	 * been written yet; the stored text is always an enum name written by setStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper aContextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = aContextWrapper.getSharedPreferences("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(final ContextWrapper aContextWrapper) {
		boolean result = false;
		final PlaylistStatus status = readStatus(aContextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end in a save.
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isExpanding(final ContextWrapper aContextWrapper) {
		boolean result = false;
		final PlaylistStatus status = readStatus(aContextWrapper);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSaving(final ContextWrapper aContextWrapper) {
		boolean result = false;
		final PlaylistStatus status = readStatus(aContextWrapper);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Solicitar cancelación de ejecución.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the intent has no age extra, unlike
				// buildLoadIntent, which passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any of three sources (the flag, the loader or the expander)
					// turns the outcome into CANCELLED_LOADING, even if the playlist did load.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// A null result carries the status that loadPlaylist left behind:
						// NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the loader failed
						// without an exception. Receivers can use it to tell a missing playlist
						// from an old one.
						if (playlist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// Notificar que la lista de reproducción ya fue
							// cargada a todo aquel interesado.
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigned before the broadcast, so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean error = false;
				final Playlist playlist = getCurrentPlaylist();
				final String playlistId = (playlist != null) ? playlist.id : null;
				Playlist playlistExp = null;
				if (playlist != null) {
					// Each ID must name a string-array resource; the four arrays go to expand in
					// this order: files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save, but a null one passes this check and
					// leads to ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					// An earlier cancel stops the expand before it starts, and the early return
					// skips the outcome checks below.
					if (cancelled) {
						// Si ha sido cancelada, no expandir la lista de
						// reproducción.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// during expansion; the playlist metadata is copied onto it before
							// expanding.
							expander = new PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								playlistExp = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes first, so a cancelled expansion is reported as
					// cancelled even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						// Si la expansión fue cancelada...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExp == null) {
						// Notificar que se detectó un error al expandir la lista
						// de reproducción.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Notificar al tipo interesado que ha sido expandida.
						AudioService.onPlaylistExpanded(playlist);
						if (playlistExp != null) {
							// Anunciar que ya fue expandida.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing currentPlaylist means a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = playlistExp;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlistExp.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Guardar si se requiere.
						if (saveAfterExpanding) {
							savePlaylist(playlistExp, filename);
						}
					}
				} else {
					// With no current playlist there is nothing to expand; this is reported below
					// with a null playlist id.
					error = true;
				}
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// La cancelación se atiende en onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread when the intent arrives, so a cancel can reach a load or expand
		// already running on the worker. stopSelf then ends the service, and onDestroy runs.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Solicitar cancelación de ejecución.
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Métodos privados.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		// Replacing the field lets a cancel or onDestroy reach the loader for this operation.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// age.
				final long now = System.currentTimeMillis();
				// Cargar la lista de reproducción con el nombre dado (filename).
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Calcular la antigüedad de la lista de reproducción en milisegundos.
					final long age = now - loader.timestamp;
					if (!(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))) {
						// Obtener la lista de reproducción cargada.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass; a
				// missing file is reported as NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, is reported as an error without trying to
		// save.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a saver built from the playlist; onDestroy leaves it
			// running while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only after save returns without an exception.
					setStatus(PlaylistStatus.SAVED);
					// Anunciar.
					final Intent intent = new Intent();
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

	private void setStatus(final PlaylistStatus aStatus) {
		// The field is updated first, then persisted; commit writes synchronously, so readStatus
		// in another component sees the new value once this returns.
		status = aStatus;
		final SharedPreferences prefs = getSharedPreferences("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name in the broadcast is whatever the caller set just before, so receivers learn
	 * which kind of error or cancel happened.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
