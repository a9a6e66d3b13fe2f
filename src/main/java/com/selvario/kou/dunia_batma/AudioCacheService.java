/*
 * Keeps one audio cache map current and drives background workers that save it, load it, download
 * files into it and record finished downloads, all through intents and in-process broadcasts. A
 * static registry keyed by cache file name holds maps, so the separately started saver and loader
 * services can reach them and so a map outlives this service. The outcomes of those workers come
 * back as local broadcasts to four inner receivers. The receivers update the map, the save and
 * load guards, the queued-URL set and the download counter, then re-announce events under the
 * AudioCache broadcast actions. A status-change timestamp compared with the last save time decides
 * whether a save is needed when downloads drain or the service is destroyed.
 */
package com.selvario.kou.dunia_batma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service whose state lives on the main thread. Receivers registered with the
 * local broadcast manager are called there too, so the fields below are not guarded by locks. The
 * one exception is the static registry, which is a concurrent map.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Sends every AudioCache event and receives every worker result. It stays in-process, and it
	 * is assigned in onCreate before any receiver is registered.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set only when the saver reports SAVED for the name held in savingFile. hasChanged compares
	 * it with lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Bumped by every map status change and by each successful load. It is later than lastSaveTime
	 * exactly when unsaved changes exist.
	 */
	private long lastChangeTime;
	/**
	 * Counts downloads started by startDownload while the service is in the foreground. Each
	 * terminal result decrements it; at zero or below it is clamped to 0, the map is saved if
	 * changed and the foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * An empty string means no cache file is current. SAVE_CACHE and LOAD_CACHE fall back to this
	 * name when the intent names none.
	 */
	private String currentFile = "";
	/**
	 * Name of the save in flight, or empty. startSave refuses a second save of the same name, and
	 * the saver receiver ignores results for any other name.
	 */
	private String savingFile;
	/**
	 * Name of the non-merging load in flight, or empty. It is cleared by a LOADED for the current
	 * file, by a CANCELLED, or by a non-merging FILE_NOT_FOUND or ERROR.
	 */
	private String loadingFile;
	/**
	 * When non-empty, this file is loaded as soon as the current save ends, whether that save
	 * succeeded, was cancelled or failed.
	 */
	private String pendingFile = "";
	/**
	 * URIs whose download this instance expects to end. It is created lazily and set back to null
	 * whenever it empties, so null and empty mean the same.
	 */
	private Set<String> queuedUrls;

	/**
	 * Static, so registered maps survive service restarts within the process. A ConcurrentHashMap
	 * rejects null keys and values, which is why registerCacheMap removes an entry instead of
	 * storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. This one is low importance, hidden on the
		// lock screen and has no badge, lights or vibration, and its id matches the one used in
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);

			notificationManager.createNotificationChannel(chan);
		}

		// The field initializer already creates a map. It is replaced here only when it was
		// cleared or holds the EMPTY sentinel.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}

		// Lets map status changes mark the cache as changed and reach listeners as STATUS_CHANGE
		// broadcasts.
		cacheMap.statusCallback = mapStatusListener;

		// Each receiver is registered at most once per instance; onDestroy unregisters it and
		// nulls the field so the pairing stays balanced.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.example.dunia_batma.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.dunia_batma.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.dunia_batma.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.dunia_batma.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.dunia_batma.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dunia_batma.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.dunia_batma.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.dunia_batma.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// The save guard is reset together with its receiver, so a stale name cannot block the
			// first save.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dunia_batma.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.dunia_batma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.dunia_batma.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.dunia_batma.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.dunia_batma.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.dunia_batma.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.dunia_batma.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action must be non-null. START and SET_ITEM match but do nothing, and unknown
		// actions fall through to the return.
		String action = intent.getAction();

		if (action.equals("com.example.dunia_batma.AudioCache.action.START")) {
		}
		else if (action.equals("com.example.dunia_batma.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

			// With no name in the intent and no current file, filename stays null or empty and
			// startSave returns without saving.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			boolean changesOnly = intent.getBooleanExtra("com.example.dunia_batma.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
			// the last confirmed save.
			if (!changesOnly || hasChanged()) {
				startSave(filename, cacheMap);
			}
		}
		else if (action.equals("com.example.dunia_batma.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			startLoad(filename);
		}
		else if (action.equals("com.example.dunia_batma.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.example.dunia_batma.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.example.dunia_batma.extra.FROM_URI"),
				intent.getBooleanExtra("com.example.dunia_batma.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.example.dunia_batma.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.example.dunia_batma.AudioCache.action.DELETE")) {
			deleteDownload(intent.getStringExtra("com.example.dunia_batma.extra.FROM_URI"));
		}

		// The system will not recreate the service after killing it unless start requests are
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before saveIfChanged below, so this instance never hears
		// how that final save turned out.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may stay in the static registry after this service is gone, so its callbacks are
		// detached to stop it calling into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.listener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again, instead of
		// onBind.
		return true;
	}

	/**
	 * An empty or null key is ignored. A null map removes the key, and any other map replaces the
	 * previous entry for that key.
	 */
	public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
		if (key == null || key.length() <= 0) return;

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMap != null) {
			cacheMaps.put(key, cacheMap);
		}
		else {
			cacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for an empty key or before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key == null || key.length() <= 0 || cacheMaps == null) return null;

		return cacheMaps.get(key);
	}

	/**
	 * Requires a non-null filename. It merges another cache file into the current one: the loader
	 * is started with MERGE_AND_DELETE. The request is skipped when the file is the current one,
	 * or when an earlier attempt flagged it in preferences as not found or as already merged, so
	 * each file is merged at most once.
	 */
	public final void loadCache(String filename) {
		if (filename.length() > 0) {
			boolean markedAsNonexistant = false;

			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) {
				markedAsNonexistant = prefs.getBoolean("notfound_" + filename, false);
			}

			// Unlike startLoad, this sets no loadingFile, so repeated calls each start the loader.
			if (!markedAsNonexistant && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
				intent.putExtra("com.example.dunia_batma.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Requires a non-null filename. The outgoing file's map is registered and saved before
	 * switching. Prior entries are carried over only when no file was current: for example, with
	 * currentFile "" and a registered map for "a", changeCurrent("a") merges the unnamed entries
	 * into that map.
	 */
	public final void changeCurrent(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				// With a live map, switching to the file that is already current does nothing.
				if (filename.equals(currentFile)) return;
				if (currentFile != null && currentFile.length() > 0) {
					registerCacheMap(currentFile, cacheMap);
					saveToCache(currentFile);
				}
			}

			setCurrent(filename, currentFile == null || currentFile.length() <= 0);
		}
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	private void saveToCache(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * The flag is persistent and keyed "notfound_" plus the file name, and loadCache checks it.
	 * apply() writes in the background, but the in-memory preferences see the value at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * The map is registered under the filename before the saver starts, so it can be found through
	 * getCacheMap. Starting it as a foreground service means that, from API 26, the saver must
	 * enter the foreground promptly.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null) return;
		if (filename.equals(savingFile)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cacheMap);
		intent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
		// Saving another name replaces the guard. Results for the earlier name are then ignored by
		// the saver receiver.
		savingFile = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * A repeated request for the file already being loaded is dropped. Starting the load also
	 * consumes it as the pending file.
	 */
	final void startLoad(String filename) {
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFile)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);

		if (filename.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	/**
	 * When the file has no registered map, a fresh empty map is registered for it and loaded from
	 * storage. The load result later comes back through the loader receiver. Otherwise the
	 * registered map is adopted and wired to this service's listeners.
	 */
	private void setCurrent(String filename, boolean copyFromPrev) {
		AudioCacheMap newCacheMap = getCacheMap(filename);

		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusCallback = mapStatusListener;
			registerCacheMap(filename, cacheMap);
			startLoad(filename);
		}
		else {
			newCacheMap.listener = mapListener;
			newCacheMap.statusCallback = mapStatusListener;

			// A merge happens only when asked for and only between two different map objects.
			// Adopting the map that is already current is a no-op.
			if (copyFromPrev && cacheMap != null && (newCacheMap != cacheMap)) {
				newCacheMap.mergeFrom(cacheMap);
			}

			cacheMap = newCacheMap;
		}

		currentFile = filename;
	}

	/**
	 * The receiver classes declare private senders with the same names, and calls made inside them
	 * resolve to those.
	 */
	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Generic failure with an empty FILE extra, so listeners cannot tell which file failed.
		broadcastIntent.putExtra("com.example.dunia_batma.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already queued, when the file it maps to already exists, or
	 * when a download was started. Returns false with no map, with an empty URI, or when
	 * CachePolicy reports no cache available.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isQueued(fromUri)) return true;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// overwrite only skips this existence check. The downloader itself is always told not
			// to overwrite.
			if (!overwrite) {
				if (cacheMap.isInCache(fromUri)) {
					String path = cacheMap.getPath(fromUri);

					// An entry flagged as cached whose file is gone falls through and is
					// downloaded again.
					if (new File(path).exists()) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.example.dunia_batma.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcastIntent);
						return true;
					}
				}
			}

			if (CachePolicy.isCacheAvailable()) {
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The counter rises before the service enters the foreground. Every download
				// started here needs exactly one terminal broadcast to bring it back down.
				activeDownloads += 1;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				{
					String filePath;
					File folder;
					Intent downloadIntent;

					// The return of mkdirs is ignored; an already existing folder is fine.
					folder = new File(cacheMap.getFolder());
					folder.mkdirs();
					// A fresh target path is generated and stored in the map, then read back from
					// the map for the intent.
					filePath = cacheMap.generatePath(fromUri);
					cacheMap.setPath(fromUri, filePath);
					downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", fromUri);
					downloadIntent.putExtra("com.example.dunia_batma.extra.TO_PATH", cacheMap.getPath(fromUri));
					downloadIntent.putExtra("com.example.dunia_batma.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", autoplay);
					// Tags the download with the current cache file. The receivers compare the tag
					// with currentFile to decide whether results belong to the live map.
					downloadIntent.putExtra("com.example.dunia_batma.extra.AUDIO_CACHE_FILENAME", currentFile);
					downloadIntent.putExtra("com.example.dunia_batma.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null) {
						downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					downloadIntent.putExtra("com.example.dunia_batma.extra.OVERWRITE", false);
					{
						ArrayList<String> mimeTypes = new ArrayList<>();
						mimeTypes.add("text/html");
						// text/html is listed as unacceptable, which presumably lets the
						// downloader reject pages returned in place of audio.
						downloadIntent.putStringArrayListExtra("com.example.dunia_batma.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					}

					startService(downloadIntent);
					// Marked queued after the downloader is started, so a repeat call returns true
					// at the top without starting it again.
					markQueued(fromUri);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Only downloads whose status is QUEUED or DOWNLOADING are cancelled. The outcome returns as
	 * the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;

		CacheItem.CacheState state = cacheMap.getStatus(fromUri);

		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.example.dunia_batma.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.example.dunia_batma.extra.FROM_URI", fromUri);
			intent.putExtra("com.example.dunia_batma.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.example.dunia_batma.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}

	/**
	 * Returns false when there is nothing to delete. It returns true when the entry has no path,
	 * when the file is already gone (the entry is then reset to not cached and READY), or once an
	 * asynchronous delete has been started.
	 */
	public final boolean deleteDownload(String uri) {
		if (this.cacheMap == null ||
				uri == null ||
				uri.length() <= 0 ||
				!CachePolicy.isCacheAvailable() ||
				!this.cacheMap.isInCache(uri)) {
			return false;
		}

		final String path = this.cacheMap.getPath(uri);

		if (path == null || path.length() <= 0) {
			return true;
		}

		if (!new File(path).exists()) {
			this.cacheMap.setCached(uri, false);
			this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
			return true;
		}

		// The delete result arrives later through this callback, so the true returned below does
		// not mean the file is gone.
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public void onResult(boolean success) {
				// This reads cacheMap when the callback runs, so it updates whichever map is
				// current at that moment, and none once the service is destroyed.
				if (success) {
					if (AudioCacheService.this.cacheMap != null) {
						AudioCacheService.this.cacheMap.setCached(uri, false);
						AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
					}

					broadcastDeleted(uri, path);
				}
				else {
					broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
				}
			}
		}).execute(path);


		return true;
	}

	/**
	 * Built once and reused, so the download notification and its progress updates share one
	 * builder. startDownload resets only the text; the progress bar keeps its last values until
	 * the next PROGRESS.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * A null URI is never queued.
	 */
	final boolean isQueued(String fromUri) {
		return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
	}

	/**
	 * Does nothing when no file is current, because startSave rejects an empty name.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * A set, so marking the same URI twice keeps one entry.
	 */
	private void markQueued(String fromUri) {
		if (queuedUrls == null) {
			queuedUrls = new android.support.v4.util.ArraySet<>();
		}

		queuedUrls.add(fromUri);
	}

	/**
	 * This and the accessors below act on whatever map is current. Without a map they do nothing
	 * or return false, "" or CacheItem.empty().
	 */
	public final void setItemFlag(String key, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(key, cached);
		}
	}

	public final boolean isInCache(String key) {
		return cacheMap != null && cacheMap.isInCache(key);
	}

	public final boolean hasEntry(String key) {
		return cacheMap != null && cacheMap.hasEntry(key);
	}

	public final String getFilePath(String key) {
		String path = "";

		if (cacheMap != null) {
			path = cacheMap.getPath(key);
		}

		return path;
	}

	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	public final CacheItem getCacheItem(String key) {
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	/**
	 * Unlike broadcastError, this names the failing file and carries a message.
	 */
	final void broadcastErrorFor(String file, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.example.dunia_batma.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Turns the map's own file-deletion outcomes into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(String uri, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(uri, path);
			}
			else {
				broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// must be initialised after mapListener
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change from the map marks the cache as changed, so the next saveIfChanged writes
	 * it. It then announces the state by enum name together with the URI.
	 */
	private AudioCacheListener.StatusCallback mapStatusListener = new AudioCacheListener.StatusCallback() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILE", uri);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	};

	/**
	 * Follows the save begun by startSave. Results for any name other than savingFile are ignored,
	 * and every matching result clears the guard and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.dunia_batma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					// Only a confirmed save advances lastSaveTime. A cancelled or failed save
					// leaves the cache marked as changed.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.example.dunia_batma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.example.dunia_batma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}

		private void broadcastCancelled(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.CANCELLED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		private void broadcastError() {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILE", "");
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		private void broadcastSaved(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Handles two kinds of load. Merging loads from loadCache fold another file into the live map
	 * and then retire that file. Plain loads from startLoad fill in the map of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.dunia_batma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.example.dunia_batma.extra.MERGE_AND_DELETE", false)) {
						if (!filename.equals(currentFile)) {
							// Uses the map registered under the loaded file's name. Without one,
							// the merge result is ignored.
							AudioCacheMap sourceMap = getCacheMap(filename);

							if (sourceMap != null) {
								setCacheMap(sourceMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The merged source file is deleted and the
								// result is not checked.
								File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();

								if (f.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
											// do nothing
										}
									}).execute(path);
								}

								// Flagging the name and dropping its registry entry keeps
								// loadCache from merging it again. The changed stamp makes the
								// next save write the merged map.
								markNotFound(AudioCacheService.this, filename);
								removeCacheMap(filename);
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFile)) {
						// Adopts the map registered for the current file and merges in whatever
						// was live before, if that is a different map.
						setCurrent(filename, true);

						if (filename.equals(pendingFile)) {
							pendingFile = "";
						}

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			else if ("com.example.dunia_batma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.example.dunia_batma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

				// A merging source that does not exist is flagged so loadCache stops asking for
				// it. A plain load that finds nothing is reported as an error.
				if (intent.getBooleanExtra("com.example.dunia_batma.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.example.dunia_batma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.dunia_batma.extra.FILENAME");

				if (intent.getBooleanExtra("com.example.dunia_batma.extra.MERGE_AND_DELETE", false)) {
					// do nothing
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}

		private void broadcastError() {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILE", "");
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		private void broadcastCancelled(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.CANCELLED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		private void broadcastLoaded(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		/**
		 * Merges the live map into the loaded one, adopts the result and registers it under the
		 * current file. With no current file the registration is skipped, because the key is
		 * empty.
		 */
		private void setCacheMap(AudioCacheMap sourceMap) {
			if (sourceMap != null) {
				sourceMap.listener = mapListener;
				sourceMap.statusCallback = mapStatusListener;

				if (sourceMap != cacheMap && cacheMap != null) {
					sourceMap.mergeFrom(cacheMap);
				}

				cacheMap = sourceMap;
				registerCacheMap(currentFile, cacheMap);
			}
		}

		private void removeCacheMap(String filename) {
			if (filename != null && filename.length() > 0 && cacheMaps != null) {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that finished under a cache file other than the current one. KEY holds the URI and PATH
	 * holds the target.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.dunia_batma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.example.dunia_batma.extra.PATH");

					if (intent.getBooleanExtra("com.example.dunia_batma.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null) {
							try {
								// A CanceledException means the sender no longer accepts the
								// intent; autoplay is simply skipped.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException exception) {
								// do nothing
							}
						}
					}

					// Only URIs this instance queued affect the counter. Others are still
					// announced as downloaded.
					if (isQueued(fromUri)) {
						queuedUrls.remove(fromUri);

						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}

						broadcastDownloaded(fromUri, toPath);

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// true also removes the notification.
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.example.dunia_batma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					if (isQueued(fromUri)) {
						queuedUrls.remove(fromUri);

						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.dunia_batma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					if (isQueued(fromUri)) {
						queuedUrls.remove(fromUri);

						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}

						activeDownloads -= 1;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from the downloader. current is true when the download was tagged with the
	 * live cache file. Results tagged with another file still update the live map when it has an
	 * entry for the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.example.dunia_batma.extra.AUDIO_CACHE_FILENAME");
			final boolean current = (filename != null && filename.equals(currentFile));

			if ("com.example.dunia_batma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasEntry(fromUri))) {
					String toPath = intent.getStringExtra("com.example.dunia_batma.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Marking it here means a download this instance did not start is still
					// removed from the queue when it ends.
					markQueued(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.example.dunia_batma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (current || cacheMap.hasEntry(fromUri)) {
						String toPath = intent.getStringExtra("com.example.dunia_batma.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.example.dunia_batma.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException exception) {
									// do nothing
								}
							}
						}

						// Taken before the URI is removed from the queue, because isQueued would
						// then return false.
						boolean isQueuedDownload = current || isQueued(fromUri);

						if (queuedUrls != null) {
							queuedUrls.remove(fromUri);

							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (isQueuedDownload) {
							activeDownloads -= 1;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download tagged with another cache file is handed to AudioCacheUpdater so
					// that file records it. All received extras are copied and the name, key and
					// path are set explicitly. This can happen even after the live map was updated
					// above.
					if (!current) {
						String toPath = intent.getStringExtra("com.example.dunia_batma.extra.TO_PATH");

						if (filename != null && !filename.isEmpty()
							&& toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.example.dunia_batma.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							updaterIntent.putExtras(intent.getExtras());

							updaterIntent.putExtra("com.example.dunia_batma.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.example.dunia_batma.extra.KEY", fromUri);
							updaterIntent.putExtra("com.example.dunia_batma.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.example.dunia_batma.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasEntry(fromUri))) {
					long progress = intent.getLongExtra("com.example.dunia_batma.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.example.dunia_batma.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.example.dunia_batma.extra.TO_PATH");

					if (path != null) {
						// Keeps only the file name for the notification text, e.g.
						// "/x/cache/a1.mp3" becomes "a1.mp3"; backslash is tried when there is no
						// slash.
						int slashPos = path.lastIndexOf('/');

						if (slashPos < 0) {
							slashPos = path.lastIndexOf('\\');
						}

						if (slashPos >= 0) {
							path = path.substring(slashPos + 1);
						}
					}
					else {
						path = "";
					}

					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int)total, (int)progress, false)
							.build();

					// Reusing the foreground notification id replaces that notification instead of
					// adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.dunia_batma.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasEntry(fromUri))) {
					// A CANCELLED status is set only when the result concerns the live map.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}

				// A download queued under another cache file is dropped here too.
				boolean isQueuedDownload = current || isQueued(fromUri);

				if (isQueuedDownload) {
					if (queuedUrls != null) {
						queuedUrls.remove(fromUri);

						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}

					activeDownloads -= 1;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.example.dunia_batma.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.dunia_batma.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.hasEntry(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.example.dunia_batma.extra.ERROR_MESSAGE");

					// A message from the downloader is forwarded without a FILE extra. Without a
					// message, the generic error with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorFor(errorMessage);
					}
					else {
						broadcastError();
					}
				}

				// A download queued under another cache file is dropped here too.
				boolean isQueuedDownload = current || isQueued(fromUri);

				if (isQueuedDownload) {
					if (queuedUrls != null) {
						queuedUrls.remove(fromUri);

						if (queuedUrls.isEmpty()) {
							queuedUrls = null;
						}
					}

					activeDownloads -= 1;

					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}

		/**
		 * These senders shadow the outer ones of the same name for calls inside this receiver.
		 * broadcastErrorFor here takes only a message.
		 */
		private void broadcastDownloaded(String fromUri, String toPath) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.TO_PATH", toPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		private void broadcastDownloading(String fromUri, String toPath) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.DOWNLOADING");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.TO_PATH", toPath);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		private void broadcastErrorFor(String message) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.ERROR_MESSAGE", message);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		private void broadcastError() {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.dunia_batma.AudioCache.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.dunia_batma.extra.FILE", "");
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
