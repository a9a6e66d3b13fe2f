/*
 * Keeps the cache state of each track URI in a concurrent map. Writes create entries on first use
 * through entry(), while reads of unknown URIs answer with defaults (NONE, not cached, an empty
 * item) and create nothing. File names are stored relative to getFolder where possible and
 * resolved back by getPath, and generatePath picks names that are still free. readFrom and writeTo
 * convert the whole map to and from UTF-8 JSON, and setStatus is the only setter that notifies
 * statusCallback.
 */
package com.selvario.kou.dunia_batma;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's entries, one CacheItem per track URI. The index files hold it as JSON:
 * {"items":[{"uri", "state", "cached", "file", "progress"}, ...]}.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /** Stands for "no map"; it is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The same charset is used for reading and writing, so non-ASCII URIs and file names survive a
     * save and load.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public MapListener listener;
    public AudioCacheListener.StatusCallback statusCallback;

    /**
     * Concurrent, so writeTo, mergeFrom and isFileUsed can iterate while other threads add
     * entries, without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /** The cache folder: the app's own folder on external storage (its external files dir). */
    public String getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return folder.getPath();
    }

    /** A path in the cache folder that no file and no entry uses yet, with the URI's extension. */
    public String generatePath(String uri) {
        String extension = "";
        // A URI without a path gives a null segment, and then no extension is used.
        String last = Uri.parse(uri).getLastPathSegment();
        int dot = last != null ? last.lastIndexOf('.') : -1;

        // An extension is kept only when it is short and alphanumeric. For "song.mp3" the dot is
        // at 4, 8 - 4 = 4 <= 6 and "mp3" matches, giving ".mp3". For "clip.longname" the result is
        // 13 - 4 = 9 > 6, so no extension is used.
        if (dot >= 0 && last.length() - dot <= 6 && last.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = last.substring(dot);
        }

        File folder = new File(getFolder());

        // Counts up from a1 until a name is free both on disk and among the entries' fileName
        // values, so gaps are reused. For example, with a1.mp3 on disk and a2.mp3 held by an
        // entry, the folder's a3.mp3 is returned.
        for (int n = 1; ; n++) {
            String name = "a" + n + extension;

            if (!new File(folder, name).exists() && !isFileUsed(name)) {
                return new File(folder, name).getPath();
            }
        }
    }

    /**
     * A linear scan over all entries, compared with the stored names. Those are bare names only
     * for files directly in the cache folder.
     */
    private boolean isFileUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file path of an entry's URI, or of a CacheItem's fileName; "" when neither is known.
     */
    public String getPath(String key) {
        // Null and empty keys give "" without a map lookup; a null key could not be looked up in a
        // ConcurrentHashMap anyway.
        if (key == null || key.length() == 0) return "";

        CacheItem item = items.get(key);
        // An entry's fileName wins. With no entry, the key itself is taken as a file name.
        String name = item != null ? item.fileName : key;

        if (name == null || name.length() == 0) return "";
        if (name.startsWith("/")) return name;
        // A key that has no entry and contains '/' or ':' is a URI or a path, not a bare file
        // name, so it resolves to "" rather than to a file in the cache folder.
        if (item == null && (name.indexOf('/') >= 0 || name.indexOf(':') >= 0)) return "";

        // A bare name is joined to the current folder. For example, "a1.mp3" becomes getFolder() +
        // "/a1.mp3".
        return new File(getFolder(), name).getPath();
    }

    /** A path in the cache folder is kept as the file's name, so the folder may move. */
    public void setPath(String uri, String path) {
        File file = new File(path);

        // Only a file directly in the folder is shortened. getFolder() + "/a1.mp3" is stored as
        // "a1.mp3", while a file in a subfolder or anywhere else keeps its full path.
        if (getFolder().equals(file.getParent())) {
            path = file.getName();
        }

        entry(uri).fileName = path;
    }

    public boolean hasEntry(String uri) {
        // The null check matters because ConcurrentHashMap throws NullPointerException for a null
        // key.
        return uri != null && items.containsKey(uri);
    }

    public boolean isInCache(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.cached;
    }

    public CacheItem.CacheState getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // An unknown or null URI reports NONE and creates no entry.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Every call is reported to statusCallback, which is how the owner learns of changes. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        entry(uri).state = state;

        // The field is read once into a local, so a concurrent change to it between the check and
        // the call cannot cause a NullPointerException.
        AudioCacheListener.StatusCallback callback = statusCallback;

        if (callback != null) {
            callback.onStatusChanged(uri, state);
        }
    }

    public void setCached(String uri, boolean cached) {
        // Like every setter here, it creates the entry when the URI is new.
        entry(uri).cached = cached;
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** Never null: an unknown URI gives an empty item. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The other map's entries are copied in and win over this map's entries for the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem from = e.getValue();
            // Each entry is copied into a new CacheItem, so later changes to either map do not
            // show up in the other.
            CacheItem to = new CacheItem();
            to.state = from.state;
            to.cached = from.cached;
            to.fileName = from.fileName;
            to.progress = from.progress;
            items.put(e.getKey(), to);
        }
    }

    /**
     * Get-or-create. When two threads race on a new URI, putIfAbsent makes them both use the same
     * item, so neither write is lost. The uri must be non-null, since the map rejects null keys.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            CacheItem raced = items.putIfAbsent(uri, item);

            if (raced != null) {
                item = raced;
            }
        }
        return item;
    }

    /** Adds the entries of an index file. A download cut short by the end of the app is queued again. */
    public void readFrom(InputStream in) throws IOException {
        // The whole stream is read into memory before parsing. The caller still owns the stream
        // and closes it.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];

        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }

        try {
            // A document without an "items" array throws JSONException, which becomes the
            // IOException below.
            JSONArray array = new JSONObject(new String(buffer.toByteArray(), UTF_8)).getJSONArray("items");

            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // Absent keys get defaults: the state "" becomes NONE, cached becomes false, file
                // becomes "" and progress becomes 0.
                item.state = parseState(o.optString("state"));
                item.cached = o.optBoolean("cached");
                item.fileName = o.optString("file");
                item.progress = o.optInt("progress");
                // "uri" is required. An entry for the same URI, whether already in the map or
                // later in the array, is replaced, and other entries are kept.
                items.put(o.getString("uri"), item);
            }
        }
        catch (JSONException e) {
            // Converted so callers handle a single checked exception; AudioCacheLoader and
            // AudioCacheUpdater turn it into an ERROR broadcast.
            throw new IOException("Malformed cache index", e);
        }
    }

    private static CacheItem.CacheState parseState(String name) {
        if (CacheItem.CacheState.DOWNLOADING.name().equals(name)) {
            return CacheItem.CacheState.QUEUED;
        }
        // Matches exact constant names only, so an unknown or empty name falls through to NONE.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return CacheItem.CacheState.NONE;
    }

    public void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();

            // ConcurrentHashMap iteration order is not fixed, so the order of entries in the file
            // can differ from save to save.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject()
                        .put("uri", e.getKey())
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("file", item.fileName)
                        .put("progress", item.progress));
            }

            // The stream is flushed but not closed; AudioCacheSaver.write closes it.
            out.write(new JSONObject().put("items", array).toString().getBytes(UTF_8));
            out.flush();
        }
        catch (JSONException e) {
            throw new IOException("Unable to write cache index", e);
        }
    }
}
