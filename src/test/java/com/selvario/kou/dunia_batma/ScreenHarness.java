/*
 * Drives one activity of the app under Robolectric with the app's real services behind it. The
 * constructor sets the host's behaviour, creates AudioService and registers its binder for
 * bindService. start, recreate and play then move the activity or the clock on, and each ends in
 * idle. idle drains the main looper and hands every service intent the app started to an instance
 * of that service, repeating until none are left, so a chain such as screen, cache service,
 * downloader runs to its end before the test goes on. Long-running services stay in running until
 * close destroys them, while each IntentService lives for one intent.
 */
package com.selvario.kou.dunia_batma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one screen as Android would: the real AudioService's binder goes to bindService, every
 * service the screen (or a service) starts is handed to the real service, and the main looper
 * runs. It does the host's part only: a device with storage, a duration for each media source,
 * background tasks run at once (or when the test lets them), and remote files and status pages
 * from a server on 127.0.0.1.
 */
final class ScreenHarness {
    /** The duration the host gives every media file, in ms. */
    static final int DURATION = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends Activity> screen;
    final AudioService service;
    /** Every service intent forwarded so far, in order. */
    final List<Intent> started = new ArrayList<>();
    /** While set, background tasks wait in {@link #background} instead of running at once. */
    boolean holdBackground;
    /**
     * Held tasks run only when a test takes them out, e.g. background.remove(0).run(), in the
     * order they were queued.
     */
    final List<Runnable> background = new ArrayList<>();
    /** The page the server gives for /7.html; null answers 404. */
    volatile String statusPage;
    ActivityController<? extends Activity> controller;
    /**
     * Keyed by class name. It holds AudioService and, once started, every other service that is
     * not an IntentService.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private HttpServer server;
    /**
     * One counter serves all forwarded services, so each start gets a new id.
     */
    private int startId;

    ScreenHarness(Class<? extends Activity> screen) {
        this.screen = screen;
        // Every data source reports DURATION ms and no preparation delay, so prepare completes at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces AsyncTask's executor: a task runs synchronously on the calling thread unless
        // holdBackground queues it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (holdBackground) {
                background.add(task);
            } else {
                task.run();
            }
        });
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Registered before any intent is forwarded, so forward delivers AudioService's intents to
        // this instance rather than building another.
        running.put(AudioService.class.getName(), audio);
        service = audio.get();
        ComponentName name = new ComponentName(app, AudioService.class);
        // bindService for the AudioService component returns this binder, so the screen talks to
        // the same instance the tests inspect through service.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    /** Opens the screen as its launcher entry does. */
    Activity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen));
    }

    Activity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible. idle
        // then forwards whatever it started.
        controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    Activity activity() {
        return controller.get();
    }

    /** Rotates the screen: the activity is destroyed and created again from its saved state. */
    Activity recreate() {
        controller.recreate();
        idle();
        return controller.get();
    }

    /** Runs the main looper and forwards started services until nothing new is started. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each forwarded intent can post work or start further services, so the looper is idled
        // after each one, until no started service is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            forward(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass (a track plays on), then idles. */
    void play(int millis) {
        // idleFor moves the main looper's clock forward, so delayed callbacks fire, such as
        // progress ticks and the end of a DURATION-long track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** The last forwarded intent that went to the given service, or null. */
    Intent lastStarted(Class<? extends Service> cls) {
        // Searches backwards, so the most recent match wins.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (cls.getName().equals(started.get(i).getComponent().getClassName())) {
                return started.get(i);
            }
        }
        return null;
    }

    /**
     * A running service gets the intent; an IntentService is created for it, handles it on its
     * worker thread and stops. bindService records its intent too: AudioService's START is only
     * ever bound, so it is not delivered.
     */
    @SuppressWarnings("unchecked")
    private void forward(Intent intent) {
        // An implicit intent has no component, and the package check below drops it.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        // Classes outside the app's package are left alone.
        if (!name.startsWith(app.getPackageName()) || AudioService.ACTION_START.equals(intent.getAction())) {
            return;
        }
        ServiceController<? extends Service> c = running.get(name);
        if (c == null) {
            try {
                // A service met for the first time is created with this intent, as startService
                // would create it.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // IntentServices are never kept, so each is created afresh for its intent.
            if (!(c.get() instanceof IntentService)) {
                running.put(name, c);
            }
        }
        // onStartCommand is called directly with flags 0.
        c.get().onStartCommand(intent, 0, ++startId);
        if (c.get() instanceof IntentService) {
            // An IntentService queues the intent on its own looper, held in the framework's
            // mServiceLooper field. Idling that looper handles the intent before forward returns,
            // and destroy then ends the service, as IntentService does after its work.
            Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
            shadowOf(worker).idle();
            c.destroy();
        }
    }

    /** The screen's running instance of a service (one that is not an IntentService), or null. */
    <T extends Service> T running(Class<T> cls) {
        ServiceController<? extends Service> c = running.get(cls.getName());
        // Returns null both when the service was never started and when it is an IntentService.
        return c != null ? cls.cast(c.get()) : null;
    }

    <T extends View> T view(int id) {
        // Looks in the current activity, so after recreate the new instance's views are found.
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        View v = view(id);
        // A missing view counts as not shown.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The playlist's list, laid out at the given height in pixels. */
    RecyclerView list(int height) {
        // A RecyclerView binds rows only after measure and layout. Rows beyond the given height
        // are not bound, and row fails for them.
        RecyclerView list = view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    RecyclerView list() {
        // A tall height, so that rows further down are bound too.
        return list(4000);
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** A context-menu item as the screen's context menu builds it: group = action, id = row. */
    static RoboMenuItem contextItem(int group, int row) {
        // The row position goes in the item id and the action in the group id, which is how the
        // screens read context items.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** A resource of this screen, named after it: e.g. res("string", "_activity_title"). */
    int res(String type, String suffix) {
        // For screen Audio610621 and suffix "_track_files" this looks up Audio610621_track_files.
        // getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, app.getPackageName());
    }

    String[] array(String suffix) {
        return app.getResources().getStringArray(res("array", suffix));
    }

    /**
     * As an earlier run leaves it: the screen's playlist from its arrays plus the given tracks
     * (each {file, title, track type}), saved where the screen's next start loads it.
     */
    void savePlaylist(String[]... tracks) throws IOException {
        String name = screen.getSimpleName();
        // The arrays are copied into lists so the extra tracks can be appended after the screen's
        // own.
        List<String> files = new ArrayList<>(Arrays.asList(array("_track_files")));
        List<String> titles = new ArrayList<>(Arrays.asList(array("_track_titles")));
        List<String> descriptions = new ArrayList<>(Arrays.asList(array("_track_descriptions")));
        List<String> types = new ArrayList<>(Arrays.asList(array("_track_types")));
        for (String[] track : tracks) {
            files.add(track[0]);
            titles.add(track[1]);
            // Extra tracks get empty descriptions.
            descriptions.add("");
            types.add(track[2]);
        }
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(app);
        // Strips the leading "Audio" from the class name to reach its code: Audio610621 gives
        // 610621.
        b.folder = name + "/playlist_1051575_841869_" + name.substring("Audio".length());
        b.ownerClassName = screen.getName();
        Playlist p = b.expand(files.toArray(new String[0]), titles.toArray(new String[0]),
                descriptions.toArray(new String[0]), types.toArray(new String[0])).build();
        // Saved as <screen>_playlist.json in the files directory, the name the screen's manager
        // loads.
        new Playlist.PlaylistLoader(p).save(app, name + "_playlist.json");
    }

    /**
     * Starts a server on 127.0.0.1 that gives any *.wav path a short audio file and /7.html the
     * status page; returns its base URL.
     */
    String serve() throws IOException {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Read once per request, so one response sees a single value even if the test changes
            // it meanwhile.
            String page = statusPage;
            byte[] body = null;
            if (path.equals("/7.html") && page != null) {
                body = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else if (path.endsWith(".wav")) {
                // 2048 zero bytes, served as audio/wav.
                body = new byte[2048];
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            }
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ends the services the screen started, so that no download outlives its test. */
    void close() {
        // This includes AudioService, created in the constructor.
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
        // Only set when serve was called.
        if (server != null) {
            server.stop(0);
        }
    }
}
