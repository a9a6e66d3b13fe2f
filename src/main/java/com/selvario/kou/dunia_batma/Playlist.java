/*
 * Holds the track list and a cursor that advance and previous move through a play order. The play
 * order is the identity order, or under SHUFFLE a stored permutation that is redrawn when it is
 * missing or sized for a different list. PlaylistLoader stores the playlist, its tracks and a save
 * time as one JSON file in the app's files folder, writing through a .part file and a rename.
 * PlaylistExpander turns parallel string arrays into AudioItems, reading M3U entries from assets
 * or over HTTP, and builds the Playlist with its cursor on the first track in play order. A static
 * application context, captured from any call that takes a context, lets asset reads happen where
 * no context is passed.
 */
package com.selvario.kou.dunia_batma;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of tracks with a cursor (the current index), a play order and the modes that move the
 * cursor. A screen builds it through {@link PlaylistExpander}; the playlist managers load and save
 * it through {@link PlaylistLoader} and expand it through a PlaylistExpander.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /** Why the cursor moves: a user's "next", or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * JSON files and M3U text are both decoded and encoded as UTF-8.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The shuffle source shared by all playlists. */
    private static Random random = new Random();

    /**
     * The application, remembered from the calls that pass a context, so that an expansion in a
     * manager can read an M3U list from the assets.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    /** The playlist folder under assets/ that asset tracks are relative to. */
    public String folder;
    public String ownerClassName;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state, copied here so the rows can show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor stores the caller's list as it is; build passes it a fresh copy.
     */
    private final List<AudioItem> items;
    /** The shuffled play order, a permutation of the item indices; null until shuffled. */
    private int[] shuffleOrder;
    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or an index inside the list.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item, or null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the current index, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Sets the cursor; -1 clears it, and an index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        // -1 is let through although it is not a valid index, because it is how the cursor is
        // cleared.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true when the index is this playlist's current track.
     */
    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an empty cursor from matching a caller's -1 "not found" index.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * @return the first index holding the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses isSameAs, so a different object that holds the same track is found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the first index whose uri is this one, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. A manual move always wraps at the end. At
     * the end of a track the repeat mode rules: ONE_TRACK stays, ALL_TRACKS wraps, and OFF stops
     * at the last track. Without a current track the first in play order becomes current.
     *
     * @return false when there is no next track (an empty list, or the end under OFF).
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int[] order = playOrder();
        // With no cursor, the first track in order becomes current whatever the reason and repeat
        // mode, so the first call on a non-empty list always succeeds.
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        // ONE_TRACK holds the cursor only when a track ends; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example, SEQUENTIAL with 3 tracks and the cursor on 2: position 2 has no position 3
        // after it, so a manual next or ALL_TRACKS wraps to 0, while OFF at the end of a track
        // returns false and leaves the cursor on 2.
        int position = positionOf(order, currentIndex);
        if (position + 1 < count) {
            currentIndex = order[position + 1];
            return true;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = order[0];
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping at the start. Without a
     * current track the last in play order becomes current.
     *
     * @return false for an empty list.
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int[] order = playOrder();
        // Repeat mode plays no part here. Example with 4 tracks and the cursor at position 0: (0 -
        // 1 + 4) % 4 = 3, the last track; with no cursor the position is taken as 0, which also
        // gives the last track.
        int position = currentIndex == -1 ? 0 : positionOf(order, currentIndex);
        currentIndex = order[(position - 1 + count) % count];
        return true;
    }

    /**
     * Draws a new play order, used while the playback order is SHUFFLE. The current track comes
     * first, so every other track plays after it.
     */
    public void shuffle() {
        int count = items.size();
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each position i takes a random element from 0..i, so every permutation is
        // equally likely.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to the front by a swap: order [2,0,1] with cursor 1 becomes
        // [1,0,2].
        if (isValidIndex(currentIndex)) {
            int position = positionOf(order, currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /**
     * The same list: the same id and the same tracks in the same rows, whether or not it is the
     * same object (a reloaded copy counts).
     */
    public boolean isSamePlaylist(Playlist other) {
        // The size check comes first, so the loop below never indexes past the other list.
        if (other == null || !AudioItem.equal(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same object.
     */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /**
     * Both would play the same tracks in the same order.
     */
    public boolean hasSameOrderAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Reading the play order may draw a shuffle on either playlist that has none yet. Tracks
        // are compared in play order, so the same tracks under different shuffles differ.
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(other.items.get(otherOrder[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when the track types hold a playlist entry (with a file) that expansion
     * replaces with its tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        remember(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Entries are paired by index over the shorter array; a PLAYLIST type with a blank file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamType.fromCode(types[i]) == AudioItem.StreamType.PLAYLIST
                    && files[i] != null && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the state shared between playlists (the shuffle source), so that later shuffles do not
     * follow from earlier ones.
     */
    public static void reset() {
        // Shuffle orders already stored are not redrawn.
        random = new Random();
    }

    /** The play order: the item indices in the order they play. */
    private int[] playOrder() {
        int count = items.size();
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // A missing order, or one sized for a different list, is drawn here, so this getter
            // can change state.
            if (shuffleOrder == null || shuffleOrder.length != count) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt as 0..count-1 on every call.
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // An index that is not in the order maps to position 0.
        return 0;
    }

    private static void remember(Context context) {
        if (context != null) {
            Context application = context.getApplicationContext();
            // Storing the application context keeps this static field from referencing a finished
            // screen.
            appContext = application != null ? application : context;
        }
    }

    /**
     * Holds only the playlist's own fields; the loader writes the tracks separately.
     * JSONObject.put drops keys with null values, and fromJson reads them back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("description", description);
        json.put("category", category);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("type", type.name());
        json.put("playbackOrder", playbackOrder.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        // The shuffle order is saved even under SEQUENTIAL, so switching back to SHUFFLE after a
        // load resumes the same order.
        if (shuffleOrder != null) {
            JSONArray order = new JSONArray();
            for (int index : shuffleOrder) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
        }
        return json;
    }

    /**
     * Rebuilds the fields written by toJson around the given items; the three enum names are
     * required, and an unknown name becomes a JSONException.
     */
    static Playlist fromJson(JSONObject json, List<AudioItem> items) throws JSONException {
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        try {
            playlist.type = PlaylistType.valueOf(json.getString("type"));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        // Goes through setCurrentIndex, so a saved index outside the loaded items leaves the
        // cursor at -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        JSONArray order = json.optJSONArray("shuffleOrder");
        // An order saved for a different track count is dropped, and playOrder draws a new one
        // later.
        if (order != null && order.length() == items.size()) {
            int[] shuffleOrder = new int[order.length()];
            boolean[] seen = new boolean[order.length()];
            for (int i = 0; i < shuffleOrder.length; i++) {
                int index = order.getInt(i);
                // Each index must lie inside the list and appear only once, so the array is a
                // permutation: [0,2,1] passes and [0,2,2] fails.
                if (index < 0 || index >= seen.length || seen[index]) {
                    throw new JSONException("Not a play order: " + order);
                }
                seen[index] = true;
                shuffleOrder[i] = index;
            }
            playlist.shuffleOrder = shuffleOrder;
        }
        return playlist;
    }

    /**
     * Loads (no-argument constructor) or saves (playlist constructor) a playlist as JSON in the
     * app's files folder: the playlist with its modes and current index, its tracks, and the time
     * it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Any thread may set CANCELLED; a load then stops and delivers nothing. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the saving constructor or by a successful load; getPlaylist returns it only in
         * the LOADED state.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not a playlist leaves the loader failed (hasFailed)
         * without throwing.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            remember(context);
            // A loader that was cancelled before the call does no work and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            String text;
            try {
                text = new String(readAll(new FileInputStream(new File(context.getFilesDir(), filename))), UTF_8);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                // A missing or unreadable file is rethrown, unlike malformed content, which only
                // sets FAILED.
                throw e;
            }
            try {
                JSONObject root = new JSONObject(text);
                JSONArray tracks = root.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    // Cancellation is checked on every track and again before the result is
                    // published, so a cancel changes neither the playlist nor the timestamp and
                    // leaves the state CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
                }
                Playlist loaded = fromJson(root.getJSONObject("playlist"), items);
                long savedAt = root.getLong("timestamp");
                if (isCancelled()) {
                    return;
                }
                // Fields change only after all parsing has succeeded.
                playlist = loaded;
                timestamp = savedAt;
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                // Malformed JSON, a missing key or a bad enum name ends here without an exception
                // reaching the caller.
                state = LoaderState.FAILED;
            }
        }

        /**
         * @return the playlist read by load, or null when none was read.
         */
        public Playlist getPlaylist(Context context) {
            remember(context);
            return state == LoaderState.LOADED ? playlist : null;
        }

        /**
         * Writes the playlist, stamped with the current time. The file is replaced only once the
         * new one is complete.
         */
        public void save(Context context, String filename) throws IOException {
            remember(context);
            // A loader made with the no-argument constructor has nothing to save until a load
            // succeeds.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoaderState.SAVING;
            try {
                // The same time goes into the file and, after the rename, into timestamp.
                long now = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("timestamp", now);
                root.put("playlist", playlist.toJson());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(item.toJson());
                }
                root.put("tracks", tracks);
                File file = new File(context.getFilesDir(), filename);
                // Writing goes to a sibling file first, so the previous file stays intact until
                // the rename.
                File partial = new File(file.getPath() + ".part");
                OutputStream out = new FileOutputStream(partial);
                try {
                    out.write(root.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
                if (!partial.renameTo(file)) {
                    partial.delete();
                    throw new IOException("Cannot replace " + file);
                }
                timestamp = now;
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are reported as IOException, so callers handle a single exception
                // type.
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * @return true when the load found a file that is not a playlist, or an I/O step failed.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Builds a playlist. A screen sets the folder and the modes, adds the tracks of its four
     * resource arrays (fromResources) or none (a template for its manager), and calls build(),
     * which gives the playlist id = name = folder. A manager creates it with the template's id and
     * name (and so the template's folder and owner), copies the metadata, expands the arrays and
     * builds.
     * A playlist entry (an M3U list, an asset relative to the folder or a URL) is read while
     * expanding and replaced by its tracks: relative names become assets, URLs remote files.
     */
    public static class PlaylistExpander {
        /**
         * Used as both the connect and the read timeout for a remote M3U entry.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * The owner screen of each playlist id a screen has built, so that a manager's expansion,
         * which gets only the id and name, keeps the owner (the notification opens it).
         */
        private static final Map<String, String> owners = new ConcurrentHashMap<>();

        public String folder;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String category;
        public String author;
        public String artwork;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that another thread can poll isPending and isRunning while expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
            remember(context);
            // Without an id and a name, build uses the folder for both.
            this.id = null;
            this.name = null;
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            // The folder defaults to the id, matching a screen's playlist whose id is its folder;
            // the owner comes from an earlier build of the same id, or is null if there was none.
            this.folder = id;
            this.ownerClassName = id != null ? owners.get(id) : null;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int trackTypesRes) {
            remember(context);
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /**
         * Adds a track for each file of the parallel arrays, reading playlist entries. It stops at
         * a cancel; an entry that cannot be read fails the expansion (build gives null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            started = true;
            running = true;
            try {
                // A cancel is noticed between files; inside a playlist entry, readList checks it
                // on every line.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.StreamType type = AudioItem.StreamType.fromCode(at(trackTypes, i));
                    if (type == AudioItem.StreamType.PLAYLIST) {
                        // The file names the M3U list to read; its tracks get this row's
                        // description, and their titles come from the list itself.
                        readList(files[i].trim(), at(descriptions, i));
                    } else {
                        // at() turns a missing or null title, description or type into "", but
                        // files[i] itself must not be null.
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i].trim(), type));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * @return the playlist, or null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            // A cancel that comes after expand has finished still makes build return null.
            if (cancelled || failed) {
                return null;
            }
            // A copy, so later expand calls on this expander do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.folder = folder;
            playlist.id = id != null ? id : folder;
            playlist.name = name != null ? name : folder;
            playlist.ownerClassName = ownerClassName;
            // Records the owner for this id so that a later PlaylistExpander(id, name) picks it
            // up; a null owner leaves any earlier record in place.
            if (playlist.id != null && ownerClassName != null) {
                owners.put(playlist.id, ownerClassName);
            }
            playlist.type = type;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            if (playlist.size() > 0) {
                // Under SHUFFLE this draws the order while there is no cursor yet, and the track
                // drawn first becomes current, so it is already at the front.
                playlist.currentIndex = playlist.playOrder()[0];
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created, not yet expanding. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private void readList(String entry, String description) throws IOException {
            boolean remote = isUrl(entry);
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                // Only 200 is accepted; any other code, including other 2xx codes, fails the
                // expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + entry);
                }
                in = connection.getInputStream();
            } else {
                Context context = appContext;
                if (context == null) {
                    throw new IOException("No context to read " + entry);
                }
                // Asset entries are relative to the folder: folder "rock" and entry "list.m3u"
                // open "rock/list.m3u".
                String folderPath = folder == null || folder.isEmpty() ? "" : folder + "/";
                in = context.getAssets().open(folderPath + entry);
            }
            String text = new String(readAll(in), UTF_8);
            // The entry's directory with its trailing slash, or "" when it has none:
            // "sub/list.m3u" gives "sub/".
            String directory = entry.substring(0, entry.lastIndexOf('/') + 1);
            String title = null;
            // Splits on CRLF, LF or CR line ends.
            for (String line : text.split("\r?\n|\r")) {
                // Removes a byte order mark wherever it occurs, so a list saved with one still
                // parses its first line.
                line = line.replace("\uFEFF", "").trim();
                if (cancelled) {
                    return;
                }
                // An #EXTINF line sets the title for the next track line only; the text after the
                // first comma is the title, and a line with no comma clears it.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri;
                    AudioItem.StreamType type;
                    if (isUrl(line)) {
                        uri = line;
                        type = AudioItem.StreamType.REMOTE;
                    } else if (remote) {
                        // A relative line in a remote list is resolved against the list's own URL,
                        // so it points into the list's directory.
                        uri = new URL(new URL(entry), line).toString();
                        type = AudioItem.StreamType.REMOTE;
                    } else {
                        // The playlist folder is not prefixed here, since asset tracks are
                        // relative to it.
                        uri = directory + line;
                        type = AudioItem.StreamType.ASSET;
                    }
                    if (title == null || title.isEmpty()) {
                        // Without an EXTINF title, a track is named after the last path segment of
                        // its line: "music/song.mp3" gives "song.mp3".
                        title = line.substring(line.lastIndexOf('/') + 1);
                    }
                    items.add(new AudioItem(title, description, uri, type));
                    title = null;
                }
            }
        }

        private static boolean isUrl(String text) {
            String lower = text.toLowerCase(Locale.US);
            // The scheme check ignores case; any other scheme counts as a relative name.
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        private static String at(String[] values, int index) {
            // A missing array, a short array and a null entry all read as "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }
    }

    /**
     * Reads the stream to its end and always closes it, also when a read throws.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
