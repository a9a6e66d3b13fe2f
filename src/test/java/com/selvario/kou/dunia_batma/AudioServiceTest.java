/*
 * Drives AudioService directly through onStartCommand with the intents the screens send, and
 * records what it broadcasts back through LocalBroadcastManager as a list of short names that each
 * test compares. The provider installed in setUp gives each source its fate under
 * ShadowMediaPlayer: one URL gets no media info, one fails part way through, and every other
 * source lasts TRACK_MS. Time moves only when a test idles or advances the main looper. Each send
 * therefore runs the looper, so posted preparation and completion callbacks land before the
 * assertions. Playlists are built through Playlist.PlaylistExpander with one type for every entry.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService started with the screens' intents plays, pauses, stops, skips, follows
 * repeat and order at the end of a track, reports a failing source, loads the owning playlist for
 * download-and-play, and its notification opens the owning screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.selvario.kou.dunia_batma.";
    private static final String FOLDER = "Audio610621/playlist_1051575_841869_610621";
    private static final String BAD_URL = "http://127.0.0.1:9/missing.mp3";
    private static final String FAILING_URL = "http://127.0.0.1:9/broken.mp3";
    /**
     * Length given to every playable source. finishTrack waits just past it so that each call lets
     * exactly one track complete.
     */
    private static final int TRACK_MS = 1000;

    private Application app;
    private AudioService service;
    private int startId;
    /**
     * Shortened broadcast names in arrival order. Tests clear it so that they compare only what
     * follows.
     */
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix, so an action ending in broadcast.TRACK_CHANGED is recorded as
            // TRACK_CHANGED. The filter in setUp only admits actions that carry this prefix.
            String action = intent.getAction().substring((P + "broadcast.").length());
            // State changes are recorded by their state extra, such as Playing, and errors by
            // their message, so a sequence reads as playback states.
            if (action.equals("STATE_CHANGED")) {
                action = intent.getStringExtra(P + "extra.STATE");
            } else if (action.equals("ERROR")) {
                action = "ERROR:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            received.add(action);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before the service is built, so every player it creates consults this
        // provider.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                if (source.equals(DataSource.toDataSource(BAD_URL))) {
                    // A null result leaves the shadow player with no media info for this source;
                    // the first error test expects that to end in Stopped and then an ERROR
                    // broadcast.
                    return null;
                }
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
                if (source.equals(DataSource.toDataSource(FAILING_URL))) {
                    // This source starts normally and then reports an error 500 ms into playback.
                    // The error test advances 600 ms to pass that point.
                    info.scheduleErrorAtOffset(500, 1, -1004);
                }
                return info;
            }
        });
        // The filter the screens register (Audio610621.onStart).
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service exists, so nothing it broadcasts is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs only onCreate; each test then feeds intents to onStartCommand itself.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        // Unregisters so that the shared LocalBroadcastManager does not keep this test instance's
        // receiver between tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Each name serves as both file and title, with null descriptions. The owner class name is
     * what the notification test expects its content intent to open.
     */
    private Playlist playlist(String type, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, type);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Test list");
        expander.ownerClassName = "com.selvario.kou.dunia_batma.Audio610621";
        return expander.expand(files, files, new String[files.length], types).build();
    }

    /**
     * Numbered URLs that only need to be distinct; the provider gives each of them TRACK_MS of
     * playable media.
     */
    private Playlist remoteList(int size) {
        String[] urls = new String[size];
        for (int i = 0; i < size; i++) {
            urls[i] = "http://127.0.0.1:9/track_" + i + ".mp3";
        }
        return playlist("remote", urls);
    }

    /**
     * A negative trackIndex sends a bare action, the way pause, stop, next and previous are sent.
     * Otherwise the index and player type 0 are added, and startId grows with each call.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, ++startId);
        // Running the looper lets preparation and the resulting broadcasts finish before the
        // caller asserts.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // Advancing 1010 ms reaches the completion of one track without reaching the end of the
        // next track started from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
    }

    @Test
    public void playPauseResumeStopAnAssetTrack() {
        service.setPlaylist(playlist("asset", "track_1.wav", "track_2.wav"));
        send(service.getPlayAction(), 1);

        // Playing index 1 of a fresh list broadcasts preparation, the track change and the text
        // change, then Playing, in that order.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), received);
        assertTrue(service.isPlaying());
        assertEquals("track_2.wav", service.getTitle());
        assertEquals(TRACK_MS, service.getDuration());

        // The notification opens the owning screen at the playing track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.selvario.kou.dunia_batma.Audio610621", open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));

        received.clear();
        send(service.getPauseAction(), -1);
        // Playing the same index after a pause only resumes it, so only Playing is broadcast and
        // no new Preparing sequence follows.
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), received);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        service.setPlaylist(remoteList(3));
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        // The first previous goes back from index 1 to 0; the second wraps around to the last
        // index, 2 of a three-track list.
        send(service.getPreviousAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("http://127.0.0.1:9/track_2.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist list = remoteList(2);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);

        // The field is set straight on the list, and the next completion already follows it, so
        // the mode is read at each track end.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, two track ends on a two-track list go from 0 to 1 and then wrap back to
        // 0.
        finishTrack();
        finishTrack();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of track 0 moves on to 1, and the end of the last track stops playback
        // instead of wrapping, broadcasting only Stopped.
        finishTrack();
        assertEquals(1, list.getCurrentIndex());
        received.clear();
        finishTrack();
        assertEquals(Arrays.asList("Stopped"), received);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceThenStops() {
        Playlist list = remoteList(5);
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        list.shuffle();
        service.setPlaylist(list);
        // Playback starts at whatever index the list reports after shuffling.
        send(service.getPlayAction(), list.getCurrentIndex());
        HashSet<Integer> played = new HashSet<>();
        // The loop ends when playback stops or an index repeats. Five distinct indices together
        // with a stopped service mean each track played once with no repeat.
        while (service.isPlaying() && played.add(list.getCurrentIndex())) {
            finishTrack();
        }
        assertEquals(5, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void failingSourcesStopThenBroadcastAnError() {
        service.setPlaylist(playlist("remote", BAD_URL, FAILING_URL));
        send(service.getPlayAction(), 0);
        // Only the last two broadcasts are checked: Stopped must come right before the error,
        // whatever preceded them.
        assertEquals("Stopped", received.get(received.size() - 2));
        assertTrue(received.get(received.size() - 1).startsWith("ERROR:" + BAD_URL));

        received.clear();
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // 600 ms passes the error scheduled at 500 ms and stays short of the 1000 ms track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Stopped", received.get(received.size() - 2));
        assertTrue(received.get(received.size() - 1).startsWith("ERROR:"));
        assertFalse(service.hasTrack());
    }

    @Test
    public void downloadAndPlayLoadsTheOwningPlaylistFirst() throws Exception {
        Intent load = new Intent(P + "Audio610621.PlaylistManager.action.LOAD");
        load.setClassName(app, P + "Audio610621_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        // Equals the folder given to every helper-built playlist. A list from remoteList therefore
        // counts as the owning one unless its id is changed.
        play.putExtra(P + "extra.PLAYLIST_ID", FOLDER);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio610621.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "http://127.0.0.1:9/track_1.mp3");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // No playlist is set, so the request cannot play at once: the service starts the load
        // intent and stays stopped.
        service.onStartCommand(play, 0, ++startId);
        idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(load.getAction(), started.getAction());
        assertTrue(service.isStopped());

        // Another playlist's load does not satisfy the request; the owning one plays its track.
        Playlist other = remoteList(2);
        other.id = "another";
        // A loaded playlist whose id differs from the requested one is ignored, and the service
        // stays stopped.
        AudioService.onPlaylistLoaded(other);
        idle();
        assertTrue(service.isStopped());
        Playlist owning = remoteList(3);
        // The matching list is adopted, and the requested index 1 starts playing from it.
        AudioService.onPlaylistLoaded(owning);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(owning, service.getPlaylist());
        assertEquals(1, owning.getCurrentIndex());
    }
}
