/*
 * Exercises Playlist and AudioItem directly, without services or screens. The tests cover stepping
 * through tracks under each repeat mode and under shuffle, finding rows by URI, checking whether
 * resource arrays can be expanded, saving and loading through PlaylistLoader, parceling an
 * AudioItem, and expanding a remote M3U list. Playlists are built in memory by PlaylistExpander
 * from parallel arrays of files, titles, descriptions and types. The remote list is served by a
 * JDK HttpServer on 127.0.0.1.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count asset tracks, track0.mp3 up to track<count-1>.mp3, with each title reused as
     * its description. The current index starts at 0.
     */
    private static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "list").expand(files, titles, titles, types).build();
    }

    /**
     * Records the current index after each advance and ignores whether advance reported a move.
     */
    private static int[] walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        int[] visited = new int[steps];
        for (int i = 0; i < steps; i++) {
            playlist.advance(reason);
            visited[i] = playlist.getCurrentIndex();
        }
        return visited;
    }

    @Test
    public void advanceInOrderFollowsTheRepeatModeAtTheEnd() {
        Playlist p = playlist(3);
        assertEquals(0, p.getCurrentIndex());
        // MANUAL steps from 0 visit 1 and 2, then wrap to 0.
        assertArrayEquals(new int[] {1, 2, 0}, walk(p, Playlist.AdvanceReason.MANUAL, 3));

        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        // At the last track under OFF, a track end returns false and leaves the index at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track when it ends, but a MANUAL advance still moves on,
        // wrapping from 2 to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, a track end at the last track wraps to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        // previous from the first track wraps round to the last.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = playlist(8);
        p.setCurrentIndex(5);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.shuffle();
        // Seven advances from track 5 must reach the other seven indexes once each. seen already
        // holds 5, so coming back to the start also fails.
        int[] visited = walk(p, Playlist.AdvanceReason.TRACK_ENDED, 7);
        Set<Integer> seen = new HashSet<>();
        seen.add(5);
        for (int index : visited) {
            assertTrue("played twice: " + index, seen.add(index));
        }
        // OFF: the end of the shuffled order is the end of the list.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // The current track is now visited[6], and previous steps back along the shuffled order to
        // visited[5], not to the index just below.
        p.previous();
        assertEquals(visited[5], p.getCurrentIndex());

        Playlist copy = playlist(8);
        assertTrue(p.isSamePlaylist(copy));
        // The shuffled order begins at track 5, so it cannot equal the fresh list's order 0 to 7,
        // even though the tracks themselves match.
        assertFalse(p.hasSameOrderAs(copy));
        assertTrue(p.hasSameOrderAs(p));
    }

    @Test
    public void indexOfUriFindsTheFirstRowOrNone() {
        // Rows 0 and 2 share a.mp3.
        Playlist p = new Playlist.PlaylistExpander("list", "list").expand(
                new String[] {"a.mp3", "http://h/b.mp3", "a.mp3"},
                new String[] {"A", "B", "A again"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "asset"}).build();
        // indexOfUri gives the first matching row, and -1 when no row matches.
        assertEquals(0, p.indexOfUri("a.mp3"));
        assertEquals(1, p.indexOfUri("http://h/b.mp3"));
        assertEquals(-1, p.indexOfUri("c.mp3"));
        // indexOf finds row 2 for that row's own item, even though row 0 has the same URI.
        assertEquals(2, p.indexOf(p.getItem(2)));
        assertTrue(p.getItem(1).isRemote());
        assertFalse(p.getItem(1).streamType.isLive());
    }

    @Test
    public void expandableWhenTheTypesHoldAListWithItsFile() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio610621_track_types, R.array.Audio610621_track_files));
        // The same types array paired with an unrelated array is not expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio610621_track_types, R.array.activity_000_classes));
    }

    @Test
    public void loaderRoundTripKeepsTracksModesAndOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Every field the loader must keep is set to something other than what playlist(5) gives.
        Playlist p = playlist(5);
        p.getItem(1).artist = "Someone";
        p.ownerClassName = "Owner";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();

        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        // The stored timestamp falls between the start of the save and the end of the load.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isSamePlaylist(p));
        assertFalse(loaded.isIdenticalTo(p));
        assertTrue(loaded.hasSameOrderAs(p));
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Owner", loaded.ownerClassName);
        assertEquals("Someone", loaded.getItem(1).artist);

        // A missing file throws FileNotFoundException instead of marking the loader failed.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail("a missing file must throw");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND in the managers.
        }

        // A file that parses as JSON but holds a number under "tracks" does not throw: the loader
        // records the failure and gives no playlist.
        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"));
        out.write("{\"tracks\": 3}".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
        assertNull(broken.getPlaylist(context));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "Desc", "http://h/live", AudioItem.StreamType.LIVE);
        item.album = "Album";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position goes back to 0 before reading what was just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.streamType.isLive());
        assertEquals("Album", copy.album);
        assertEquals("1999", copy.year);
        // A field that was never set stays null after the round trip.
        assertNull(copy.artist);
        assertEquals("Desc", copy.description);
    }

    @Test
    public void expandingReplacesARemoteListWithItsTracks() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // The first entry takes its title from #EXTINF and has a relative path. The second has
            // no #EXTINF, an absolute URL and a CRLF ending.
            byte[] body = ("#EXTM3U\n#EXTINF:120,First song\nsongs/one.mp3\n"
                    + "http://127.0.0.1:1/two.mp3\r\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[] {"intro.mp3", base + "/lists/radio.m3u"},
                    new String[] {"Intro", "Radio"}, new String[] {"", "From the radio"},
                    new String[] {"asset", "playlist"}).build();
            // The intro plus the list's two tracks make 3 rows, and the list entry itself is gone.
            assertEquals(3, p.size());
            // songs/one.mp3 resolves against the list URL's directory, /lists/.
            assertEquals(base + "/lists/songs/one.mp3", p.getUri(1));
            assertEquals("First song", p.getItem(1).title);
            // Without #EXTINF, the title falls back to the file name.
            assertEquals("two.mp3", p.getItem(2).title);
            assertTrue(p.getItem(2).isRemote());
            // The list entry's description passes on to the tracks it expands into.
            assertEquals("From the radio", p.getItem(2).description);

            // /none.m3u matches no context, so the server answers 404, and a playlist whose only
            // entry cannot be expanded builds to null.
            assertNull(new Playlist.PlaylistExpander("id", "name").expand(
                    new String[] {base + "/none.m3u"}, new String[] {"x"}, new String[] {""},
                    new String[] {"playlist"}).build());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }
}
