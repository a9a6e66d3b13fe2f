/*
 * Background download service. Each start intent with a new FROM_URI is recorded in the downloads
 * map and queued on a single-thread executor, so downloads run one after another while cancel
 * requests arrive on the main thread. A Download writes to a .part file beside TO_PATH and
 * broadcasts DOWNLOADING, then throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR. When it
 * ends it removes itself from the map on the main thread, and the service stops once the map is
 * empty.
 */
package com.selvario.kou.dunia_batma;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts that
 * carry the request's extras. CANCEL (with FROM_URI) stops a queued or running download.
 */
public class FileDownloader extends Service {
    /**
     * Every action, extra and broadcast name is built on this prefix, so senders and receivers
     * must use exactly these strings.
     */
    private static final String PREFIX = "com.example.dunia_batma.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One worker thread: a second request waits until the first finishes, even when it is for a
     * different URI.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by FROM_URI; an entry lives from its start request until its Download posts the
     * removal, which drops duplicate requests and keeps the service running.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(startId) does nothing once a later start id has been delivered, so a request that
     * arrives after the idle check is not stopped.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent or a missing URI leads only to the idle check below.
        String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;

        if (fromUri != null && fromUri.length() > 0) {
            // A cancel for a URI that is not in the map is ignored.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = downloads.get(fromUri);

                if (download != null) {
                    download.cancel();
                }
            }
            else if (!downloads.containsKey(fromUri)) {
                Download download = new Download(intent);
                downloads.put(fromUri, download);
                executor.execute(download);
            }
        }

        // Runs after every command, so a cancel or an invalid request with nothing pending ends
        // the service at once.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads still run after shutdown, but they see their flag and only broadcast
        // CANCELLED.
        for (Download download : downloads.values()) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Each broadcast copies every extra of the original request, so a receiver can match it by its
     * own keys; bytes below zero means no progress extras are added.
     */
    private void broadcast(String name, Intent request, String errorMessage, long bytes, long total) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);

        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        if (bytes >= 0) {
            intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) return false;

        // Only the media type counts, lower-cased and without parameters: "Audio/MPEG; charset=x"
        // becomes "audio/mpeg".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);

        for (String refused : unacceptable) {
            String r = refused.trim().toLowerCase(Locale.US);

            if (r.endsWith("/*") ? type.startsWith(r.substring(0, r.length() - 1)) : type.equals(r)) {
                return true;
            }
        }
        return false;
    }

    private class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        /**
         * Both fields are volatile because cancel runs on the main thread while run works on the
         * executor's thread.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        }

        /**
         * The loop stops at its next read; the disconnect, which can wait for a read in progress,
         * runs off the caller's thread and ends a stalled read early.
         */
        void cancel() {
            cancelled = true;
            final HttpURLConnection c = connection;

            if (c != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.disconnect();
                    }
                }, "FileDownloader-cancel").start();
            }
        }

        @Override
        public void run() {
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            // The download lands in this sibling file and is renamed only when complete, so
            // TO_PATH never holds a partial download.
            File part = toPath != null ? new File(toPath + ".part") : null;

            try {
                // A request cancelled while still queued ends here without opening a connection.
                if (cancelled) {
                    broadcast("CANCELLED", request, null, -1, 0);
                    return;
                }
                if (toPath == null || toPath.length() == 0) {
                    broadcast("ERROR", request, "No destination for " + fromUri, -1, 0);
                    return;
                }

                File target = new File(toPath);

                if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                    broadcast("ERROR", request, "File exists: " + toPath, -1, 0);
                    return;
                }

                broadcast("DOWNLOADING", request, null, -1, 0);
                download(target, part);
            }
            catch (IOException | RuntimeException e) {
                if (cancelled) {
                    broadcast("CANCELLED", request, null, -1, 0);
                }
                else {
                    broadcast("ERROR", request, e.toString(), -1, 0);
                }
            }
            finally {
                // Reached on every path, including the early returns, so the connection is closed
                // and any leftover part file is deleted; after a successful rename no part file
                // remains.
                HttpURLConnection c = connection;

                if (c != null) {
                    c.disconnect();
                }
                if (part != null && part.exists()) {
                    part.delete();
                }

                // On the main thread, like onStartCommand, so a request that comes meanwhile is
                // not stopped with this one.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing first and checking second means the service stops only when
                        // this was the last entry.
                        downloads.remove(fromUri);
                        stopIfIdle();
                    }
                });
            }
        }

        private void download(File target, File part) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
            // Published before any blocking step, so cancel can disconnect even while the connect
            // or the response is still pending.
            connection = c;

            // Catches a cancel that came before the connection was visible to cancel.
            if (cancelled) throw new IOException("Cancelled");

            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }

            // An unused connection is not drained for reuse when a download stops early.
            c.setRequestProperty("Connection", "close");

            int code = c.getResponseCode();

            // Any status outside 200 to 299 that reaches this point fails the download.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }

            String contentType = c.getContentType();

            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }

            // This is -1 when the server sends no length, and the completeness check below is then
            // skipped.
            long total = c.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            // part is not null here, because run returns early when TO_PATH is missing or empty.
            File folder = part.getParentFile();

            if (folder != null) {
                folder.mkdirs();
            }

            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try {
                byte[] buffer = new byte[16384];

                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The flag is checked only after a read returns, so a stalled read ends
                    // through the disconnect in cancel or through the read timeout.
                    if (cancelled) throw new IOException("Cancelled");

                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();

                    // lastProgress starts at 0, so the first chunk always broadcasts; after that,
                    // chunks less than 250 ms after the last broadcast send none.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcast("PROGRESS", request, null, bytes, total);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }

            if (cancelled) throw new IOException("Cancelled");
            // A body whose size differs from Content-Length is an error, for example 900 bytes
            // read out of 1000.
            if (total >= 0 && bytes != total) throw new IOException("Incomplete download of " + fromUri);

            // An existing target is deleted before the rename; if either step fails, run's finally
            // removes the part file.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }

            // Sent only after the rename, so the file is at TO_PATH when receivers see DOWNLOADED.
            broadcast("DOWNLOADED", request, null, -1, 0);
        }
    }
}
