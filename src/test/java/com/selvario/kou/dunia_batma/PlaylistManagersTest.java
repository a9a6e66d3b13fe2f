/*
 * Checks that each playlist manager service answers LOAD, EXPAND, SAVE and CANCEL with the
 * expected local broadcast and stored status. Each code parameter names one manager class. setUp
 * registers a receiver for that manager's five result actions and clears its shared playlist. A
 * test sends requests through send, which creates the service once and then restarts that instance
 * with each intent, and waits in await, which idles the main looper until the wanted broadcast has
 * arrived. Status and the shared playlist are reached through the manager's static helpers, which
 * are found by reflection under any of several names.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist manager, sent LOAD, EXPAND, SAVE and CANCEL as the screens build them,
 * does its work, persists its status and broadcasts the result.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String P = "com.selvario.kou.dunia_batma.";
    /**
     * Extra keys carry one prefix shared by every manager, whereas actions and broadcasts are
     * prefixed per manager by prefix().
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in ms (24 × 60 × 60 × 1000), given as MAX_AGE_MILLISECS so that a file saved moments
     * before counts as fresh.
     */
    private static final long DAY_MILLIS = 86400000L;

    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> codes = new ArrayList<>();
        // Each code yields one run, and setUp turns it into the class name P + "Audio" + code +
        // "_PlaylistManager", so every code needs such a class.
        for (String code : new String[] {"610620", "610621", "610624", "610625", "610626", "610627",
                "610628", "610631", "610632"}) {
            codes.add(new Object[] {code});
        }
        return codes;
    }

    private final String code;
    private final String filename;
    private Application app;
    private Class<? extends IntentService> manager;
    private ServiceController<? extends IntentService> service;
    private int startId;
    /**
     * Filled by receiver on the main looper. await removes what it returns, so waiting twice for
     * one action needs two broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagersTest(String code) {
        this.code = code;
        this.filename = "Audio" + code + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // An unknown code makes Class.forName throw and fails setUp before the test body runs.
        manager = (Class<? extends IntentService>) Class.forName(P + "Audio" + code + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // All five outcomes are registered, not only the expected one, so a failed await can list
        // what did arrive.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // A filter matches only intents whose every category it holds, so adding CATEGORY_DEFAULT
        // lets broadcasts tagged with it be caught too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Each test starts with no shared playlist, so whatever a test reads back was put there by
        // the manager or by the test itself.
        share(null);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // Unregistering keeps this test's receiver from collecting broadcasts in the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded() throws Exception {
        // Nothing in this test has saved filename, so the manager finds no file.
        send(request("LOAD").putExtra(EXTRA + "FILENAME", filename));

        Intent result = await("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandReplacesTheListEntryAndSaves() throws Exception {
        // The shared playlist starts as a placeholder holding only folder, type and owner. EXPAND
        // must replace it with the tracks from the arrays and keep those fields.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.folder = "Audio" + code + "/playlist_1051575_841869_" + code;
        template.type = Playlist.PlaylistType.AUTOMATIC;
        template.ownerClassName = P + "Audio" + code;
        share(template.build());
        Intent expand = request("EXPAND");
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // The array name comes from the extra's key. FILES gives Audio<code>_track_files, and
            // TRACK_TYPES lowercases to track_types, then loses "track_" to give
            // Audio<code>_track_types.
            String name = "Audio" + code + "_track_" + array.toLowerCase().replace("track_", "");
            expand.putExtra(EXTRA + array + "_RES_ID", arrayId(name));
        }
        // With SAVE_AFTER_EXPANDING the manager also saves, so PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        expand.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(expand);

        Intent result = await("PLAYLIST_EXPANDED");
        await("PLAYLIST_SAVED");
        Playlist expanded = shared();
        // The broadcast playlist id is the folder set on the template.
        assertEquals(template.folder, result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(template.folder, expanded.folder);
        assertEquals(template.ownerClassName, expanded.ownerClassName);
        String[] files = app.getResources().getStringArray(arrayId("Audio" + code + "_track_files"));
        String[] types = app.getResources().getStringArray(arrayId("Audio" + code + "_track_types"));
        // row is a cursor that only moves forward, so each plain file must be found at or after
        // the previous one. For files [a, list, b] against rows [a, x, y, b], a matches at 0 and b
        // at 3, and the list's tracks may sit between them.
        int row = 0;
        int lists = 0;
        for (int i = 0; i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                lists++;
                continue;
            }
            while (row < expanded.size() && !files[i].equals(expanded.getUri(row))) {
                row++;
            }
            assertTrue(files[i] + " is missing or out of order", row < expanded.size());
        }
        for (int i = 0; i < expanded.size(); i++) {
            assertFalse(expanded.getItem(i).streamType == AudioItem.StreamType.PLAYLIST);
        }
        // With list entries present, the playlist must outgrow the plain files alone: 10 files of
        // which 2 are lists need more than 8 rows.
        if (lists > 0) {
            assertTrue(expanded.size() > files.length - lists);
        }
        assertTrue(new File(app.getFilesDir(), filename).exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void savedPlaylistLoadsWithinMaxAge() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio" + code;
        Playlist saved = expander.expand(new String[] {"a.mp3", "http://127.0.0.1/b.mp3"},
                new String[] {"A", "B"}, new String[] {"first", "second"}, new String[] {"asset", "remote"})
                .build();
        // The playlist is saved through the manager and the shared copy is then cleared, so LOAD
        // has to fill it from the file.
        share(saved);
        send(request("SAVE").putExtra(EXTRA + "FILENAME", filename));
        await("PLAYLIST_SAVED");
        share(null);

        send(request("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY_MILLIS));

        Intent result = await("PLAYLIST_LOADED");
        assertEquals(saved.id, result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = shared();
        assertTrue(loaded.isSamePlaylist(saved));
        // The tracks match by isSamePlaylist while isIdenticalTo is false, as in the loader round
        // trip of PlaylistTest.
        assertFalse(loaded.isIdenticalTo(saved));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void cancelTurnsTheNextLoadIntoCancelled() throws Exception {
        // CANCEL comes first with nothing running. The same service instance must carry it over
        // and turn the following LOAD into an ERROR.
        send(request("CANCEL"));
        send(request("LOAD").putExtra(EXTRA + "FILENAME", filename));

        Intent result = await("ERROR");
        assertEquals("CANCELLED_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    private int arrayId(String name) {
        int id = app.getResources().getIdentifier(name, "array", app.getPackageName());
        // getIdentifier returns 0 for a missing resource, and failing here names the resource
        // instead of failing later inside getStringArray.
        assertTrue("no array " + name, id != 0);
        return id;
    }

    /**
     * For example, code 610620 gives com.selvario.kou.dunia_batma.Audio610620.PlaylistManager.,
     * followed by action.LOAD or broadcast.PLAYLIST_LOADED.
     */
    private String prefix() {
        return P + "Audio" + code + ".PlaylistManager.";
    }

    private Intent request(String action) {
        return new Intent(prefix() + "action." + action, null, app, manager);
    }

    /** Starts the manager with the intent, as Android does for startService. */
    private void send(Intent intent) {
        // The service is built on the first request only. Later requests reach the same instance,
        // so state such as a pending cancel carries across requests.
        if (service == null) {
            service = Robolectric.buildService(manager, intent).create();
        }
        // startId rises with every request, as consecutive startService calls would give.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the manager's worker thread to broadcast, and returns the first such broadcast. */
    private Intent await(String broadcast) throws InterruptedException {
        String action = prefix() + "broadcast." + broadcast;
        // The manager's worker thread gets ten seconds of wall-clock time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper delivers to receiver the local broadcasts the worker has
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // The removal inside the loop is followed at once by return, so iteration
                    // never continues after the list changes.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No " + broadcast + " broadcast; got " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction() + " " + intent.getExtras());
        }
        return actions;
    }

    private PlaylistStatus status() throws Exception {
        // Parameter types must match exactly, so the helper has to be declared with a
        // ContextWrapper parameter. It is static, hence invoke(null, ...).
        return (PlaylistStatus) helper(Arrays.asList("readStatus", "getStatus"), ContextWrapper.class).invoke(null, app);
    }

    private void share(Playlist playlist) throws Exception {
        helper(Arrays.asList("setSharedPlaylist", "setCurrentPlaylist", "setLoadedPlaylist"), Playlist.class)
                .invoke(null, playlist);
    }

    private Playlist shared() throws Exception {
        Playlist playlist = (Playlist) helper(Arrays.asList("getSharedPlaylist", "getCurrentPlaylist", "getLoadedPlaylist"))
                .invoke(null);
        assertNotNull(playlist);
        return playlist;
    }

    /** The manager's static helper among the names its screen uses. */
    private Method helper(List<String> names, Class<?>... parameters) throws NoSuchMethodException {
        // Only methods declared on the manager class itself are searched, not inherited ones. The
        // first method whose name is listed and whose parameter types equal the given ones wins,
        // and setAccessible lets private helpers be called.
        for (Method method : manager.getDeclaredMethods()) {
            if (names.contains(method.getName()) && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(names + " in " + manager);
    }
}
