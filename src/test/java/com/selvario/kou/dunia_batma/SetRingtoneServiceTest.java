/*
 * Drives SetRingtoneService through Robolectric the way a screen does. setUp registers a local
 * receiver for the service's result actions. run builds the start intent with the item, folder and
 * type extras and handles it on the test thread. Each test then checks the copied file, the
 * default URI for that type and the recorded broadcast; the remote case serves its track from a
 * local HTTP server that is stopped even when an assertion fails.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService, started with a screen's extras, copies the track into the public folder of
 * its type and makes it the default.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of every action and extra name; the tests append a suffix such as RINGTONE_SET
     * or AUDIO_ITEM.
     */
    private static final String P = "com.selvario.kou.dunia_batma.SetRingtoneService.";
    private static final String FOLDER = "Audio610621/playlist_1051575_841869_610621";

    private Application app;
    /**
     * Suffixes of the broadcasts caught by the receiver from setUp, in arrival order; JUnit builds
     * a fresh instance per test, so each test starts empty.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The filter the screens register (Audio610621.onStart).
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips P, so a broadcast of P + "ERROR" is stored as ERROR.
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        // The extras Audio610621.setAsRingtone sends.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously, so the copy and the default URI
        // already exist when run returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so idling it moves the result
        // broadcast into received before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the stream in 4096-byte chunks until read returns -1, closes it and returns every
     * byte; an empty stream gives an empty array.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetTrackBecomesTheDefaultNotificationSound() throws IOException {
        run(new AudioItem("One", "", "track_1.wav", AudioItem.StreamType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "track_1.wav");
        // The copy must match the asset under FOLDER byte for byte and keep its file name in the
        // public notifications folder.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "/track_1.wav")),
                read(new FileInputStream(copy)));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Only the requested type is set; the phone ringtone default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", received.get(0));
    }

    @Test
    public void remoteTrackIsDownloadedAsTheAlarm() throws IOException {
        final byte[] body = "RIFF....WAVEfmt remote".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back below to build the track
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/alarm.wav";
            run(new AudioItem("Alarm", "", url, AudioItem.StreamType.REMOTE),
                    RingtoneManager.TYPE_ALARM);
            // The file is named after the last path segment of the URL, alarm.wav, and lands in
            // the alarms folder.
            File copy = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_ALARMS), "alarm.wav");
            assertArrayEquals(body, read(new FileInputStream(copy)));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        assertEquals("RINGTONE_SET", received.get(0));
    }

    @Test
    public void missingAssetBroadcastsAnError() {
        run(new AudioItem("None", "", "no_such_track.wav", AudioItem.StreamType.ASSET),
                RingtoneManager.TYPE_RINGTONE);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Exactly one broadcast, ERROR, and no RINGTONE_SET; the ringtone default also stays
        // unset.
        assertTrue(received.size() == 1 && received.get(0).equals("ERROR"));
    }
}
