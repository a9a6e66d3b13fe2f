/*
 * Runs one set of user scenarios against each of seven screen activities, every test on a fresh
 * ScreenHarness that close ends afterwards. A test starts the screen and acts through rows, views,
 * the options menu, context items and permission results. It then idles the harness so that
 * service intents are forwarded and the main looper runs. It asserts on AudioService's state, the
 * views, toasts, started activities, managed dialogs and files. Remote tracks come from the
 * harness's local server through a playlist saved before start, and context actions are addressed
 * by the group constants with the row as item id.
 */
package com.selvario.kou.dunia_batma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * What the screens do, each run on every screen class as a user runs it: taps, options menu,
 * context menu, permission answers and rotation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio610621.class},
                {Audio610625.class},
                {Audio610628.class},
                {Audio610632.class},
                {Audio610626.class},
                {Audio610627.class},
                {Audio610631.class},
        });
    }

    /** AudioCacheService's prefix, which the screens' cache intents take. */
    private static final String CACHE = "com.example.dunia_batma.";
    // Context-menu groups, as the screens build them.
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int DELETE = 19;

    private final Class<? extends Activity> screen;
    /**
     * Created before and closed after every test, so no service, server or download carries over.
     */
    private ScreenHarness h;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        h = new ScreenHarness(screen);
    }

    @After
    public void tearDown() {
        h.close();
    }

    private String string(int resId, Object... args) {
        return h.app.getString(resId, args);
    }

    private static int drawableOf(ImageView view) {
        // The drawable resource the view's image was created from, which tells the icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The text of the share the screen started (directly or through a chooser). */
    private String sharedText(Activity a) {
        // getNextStartedActivity consumes the intent, so a second call returns the share started
        // after it.
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Starts the screen on a saved playlist that adds a remote file and a live stream. */
    private Activity startWithRemoteTracks(String base) throws Exception {
        // Each added track is {file, title, track type}. Track info for the live stream reads the
        // status page the server gives at /7.html.
        h.savePlaylist(new String[]{base + "/remote.wav", "Remote", "remote"},
                new String[]{base + "/live", "Live", "live"});
        return h.start();
    }

    private int rowOf(String title) {
        // Checks every row of the list laid out by list(). A title that is not found fails the
        // test.
        for (int i = 0; i < h.list().getAdapter().getItemCount(); i++) {
            if (title.equals(h.rowTitle(i))) {
                return i;
            }
        }
        throw new AssertionError("No row " + title);
    }

    @Test
    public void opensFromItsLauncherEntryWithTitleRowsAndControls() {
        // The manifest must list the screen as a launcher activity of this package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(h.app.getPackageName());
        boolean listed = false;
        for (ResolveInfo entry : h.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= entry.activityInfo.name.equals(screen.getName());
        }
        assertTrue(listed);

        Activity a = h.start();

        assertEquals(string(h.res("string", "_activity_title")), a.getTitle().toString());
        String[] titles = h.array("_track_titles");
        String[] types = h.array("_track_types");
        // Every title whose type is not playlist must be a row, and plain counts them.
        int plain = 0;
        for (int i = 0; i < titles.length; i++) {
            if (!types[i].equals("playlist")) {
                rowOf(titles[i]);
                plain++;
            }
        }
        // Playlist entries are expanded into their tracks.
        assertTrue(h.list().getAdapter().getItemCount() > plain);
        // With nothing playing, play shows, pause is hidden, the total reads 0:00 and the seek bar
        // is off.
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
        assertEquals(string(R.string.no_track), h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_total));
        assertFalse(h.<SeekBar>view(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        h.start();
        // Read before the click, so the check does not depend on the row afterwards.
        String title = h.rowTitle(1);

        h.row(1).performClick();
        // idle forwards the play request to AudioService and runs the callbacks that update the
        // screen.
        h.idle();

        assertTrue(h.service.isPlaying());
        assertEquals(title, h.service.getCurrentItem().title);
        assertEquals(title, h.text(R.id.track_title));
        // The host gives every file DURATION ms, so that is the total shown.
        assertEquals(TimeFormatter.format(ScreenHarness.DURATION), h.text(R.id.time_total));
        SeekBar seekBar = h.view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(ScreenHarness.DURATION, seekBar.getMax());
        assertTrue(h.shown(R.id.pause));
        assertFalse(h.shown(R.id.play));
        // Only the playing row shows its state mark.
        assertEquals(View.VISIBLE, h.row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, h.row(0).findViewById(R.id.row_state).getVisibility());

        // 5500 ms of playback shows as 0:05, because the half second is dropped.
        h.play(5500);
        assertEquals("0:05", h.text(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServiceError() throws Exception {
        String base = h.serve();
        Activity a = startWithRemoteTracks(base);
        // Setting this data source on the player throws IOException("unreachable"), and the track
        // title text must then contain that message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/remote.wav"), new IOException("unreachable"));

        h.row(rowOf("Remote")).performClick();
        h.idle();

        assertTrue(h.service.isStopped());
        assertTrue(h.text(R.id.track_title), h.text(R.id.track_title).contains("unreachable"));
        assertTrue(h.shown(R.id.play));
    }

    @Test
    public void openedFromTheNotificationItPlaysTheTrackNamedOnce() {
        // Opened with AutoPlayTrack 1 and fromNotification, as the notification opens it, so the
        // track plays without a tap.
        Activity a = h.start(new Intent(h.app, screen).putExtra("AutoPlayTrack", 1).putExtra("fromNotification", true));

        assertTrue(h.service.isPlaying());
        assertEquals(h.rowTitle(1), h.service.getCurrentItem().title);

        // Stopped, then rotated: the launch track does not play again.
        shadowOf(a).clickMenuItem(R.id.stop);
        h.idle();
        // recreate gives the new activity the same intent and extras. The service staying stopped
        // shows that the track is started only once.
        h.recreate();
        assertTrue(h.service.isStopped());
    }

    @Test
    public void controlsActOnThePlayingTrack() {
        Activity a = h.start();
        String first = h.rowTitle(0);
        String second = h.rowTitle(1);
        // Playing row 0 first makes next and previous checkable against the neighbouring rows'
        // titles.
        h.row(0).performClick();
        h.idle();

        h.view(R.id.pause).performClick();
        h.idle();
        assertTrue(h.service.isPaused());
        assertTrue(h.shown(R.id.play));
        // The elapsed time blinks while paused.
        boolean shown = h.shown(R.id.time_current);
        // After 600 ms of looper time the visibility must have changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(shown, h.shown(R.id.time_current));

        h.view(R.id.play).performClick();
        h.idle();
        assertTrue(h.service.isPlaying());

        h.view(R.id.next).performClick();
        h.idle();
        assertEquals(second, h.text(R.id.track_title));
        h.view(R.id.prev).performClick();
        h.idle();
        assertEquals(first, h.service.getCurrentItem().title);

        SeekBar seekBar = h.view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 12000 ms
        // shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        h.idle();
        assertEquals(12000, h.service.getPosition());
        assertEquals("0:12", h.text(R.id.time_current));

        // Stop resets the elapsed time to 0:00 and shows play again.
        shadowOf(a).clickMenuItem(R.id.stop);
        h.idle();
        assertTrue(h.service.isStopped());
        assertTrue(h.shown(R.id.play));
        assertEquals("0:00", h.text(R.id.time_current));
    }

    @Test
    public void aPausedTrackStopsBlinkingWhileTheScreenIsStoppedAndBlinksAgainAfter() {
        h.start();
        h.row(0).performClick();
        h.idle();
        h.view(R.id.pause).performClick();
        h.idle();

        // The elapsed time does not blink while the screen is stopped, and blinks again after.
        View time = h.view(R.id.time_current);
        // pause().stop() leaves the activity stopped, and the visibility must not change while 600
        // ms pass.
        h.controller.pause().stop();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(visibility, time.getVisibility());

        // start().resume() brings the activity back, and the blinking must resume.
        h.controller.start().resume();
        h.idle();
        boolean shown = h.shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(shown, h.shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreShownRememberedAndFollowed() {
        Activity a = h.start();

        // One click on the repeat indicator gives the repeat-one mode, with its toast and its
        // icon.
        h.view(R.id.indicator_repeat).performClick();
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(h.view(R.id.indicator_repeat)));
        h.view(R.id.indicator_shuffle).performClick();
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // The end of a track under ONE_TRACK plays it again.
        h.row(1).performClick();
        h.idle();
        // This plays past the end of a DURATION-long track. Under ONE_TRACK the service still
        // plays and stays on row 1.
        h.play(ScreenHarness.DURATION + 1000);
        assertTrue(h.service.isPlaying());
        assertEquals(1, h.service.getPlaylist().getCurrentIndex());
        // Shuffle, turned on before the track started, stays on.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, h.service.getPlaybackOrder());

        // A new screen shows what was chosen last; the menu sets them too.
        a = h.recreate();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(h.view(R.id.indicator_repeat)));
        // The menu items turn both modes off, and the icon and the service follow.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(h.view(R.id.indicator_repeat)));
        assertEquals(Playlist.RepeatMode.OFF, h.service.getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, h.service.getPlaybackOrder());

        // Under OFF, the end of the last track stops.
        int last = h.list().getAdapter().getItemCount() - 1;
        // last is the final row, so when it ends under OFF there is no next track to go to.
        h.row(last).performClick();
        h.idle();
        h.play(ScreenHarness.DURATION + 1000);
        assertTrue(h.service.isStopped());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Activity a = h.start();
        String title = h.rowTitle(1);
        h.row(1).performClick();
        h.idle();

        // The options-menu share names the playing track.
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(string(R.string.listening_to, title), sharedText(a));

        // The context-menu share names the chosen row, and the text only has to begin with that
        // sentence.
        a.onContextItemSelected(ScreenHarness.contextItem(SHARE, 0));
        assertTrue(sharedText(a).startsWith(string(R.string.listening_to, h.rowTitle(0))));
    }

    @Test
    public void ringtoneGoesThroughBothPermissionsAndBecomesTheDefault() {
        Activity a = h.start();
        // The uri of row 0 as the adapter holds it. Its file name is checked in the ringtones
        // directory at the end.
        String file = ((AudioItem) ((PlaylistAdapter) h.list().getAdapter()).getItem(0)).uri;
        AppOpsManager appOps = (AppOpsManager) h.app.getSystemService(Context.APP_OPS_SERVICE);
        // Both rights start missing: the write-settings app-op errors and storage is denied.
        writeSettings(appOps, AppOpsManager.MODE_ERRORED);
        shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 0 is chosen as ringtone, and the confirmation dialog the screen shows is accepted.
        a.onContextItemSelected(ScreenHarness.contextItem(RINGTONE, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
        // The screen first sends the user to the write-settings page for this package and waits
        // for its result.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + h.app.getPackageName(), settings.getDataString());
        // The right is granted before the result comes back, so the screen's check after the
        // settings page passes and it goes on to ask for storage.
        writeSettings(appOps, AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted in the shadow too, so that later checks agree with the result given.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        h.idle();

        // The default ringtone is set, and the track's file is copied to the public ringtones
        // directory under its own name.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                new File(file).getName()).isFile());
    }

    private void writeSettings(AppOpsManager appOps, int mode) {
        // Sets the write-settings app-op for this process's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(), mode);
    }

    @Test
    public void notificationAndAlarmSoundsAskNothingWhenBothRightsAreHeld() {
        Activity a = h.start();
        // Storage is granted, and the write-settings op is left as the host gives it. The asserts
        // show the screen asks for neither.
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 0 becomes the notification sound and row 1 the alarm.
        a.onContextItemSelected(ScreenHarness.contextItem(NOTIFICATION, 0));
        a.onContextItemSelected(ScreenHarness.contextItem(ALARM, 1));
        h.idle();

        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamPhonelessRingtoneAndMissingStorageAreRefused() throws Exception {
        Activity a = startWithRemoteTracks(h.serve());
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A live stream cannot become an alarm sound.
        a.onContextItemSelected(ScreenHarness.contextItem(ALARM, rowOf("Live")));
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, the ringtone is refused.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        a.onContextItemSelected(ScreenHarness.contextItem(RINGTONE, 0));
        assertEquals(string(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the notification sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a.onContextItemSelected(ScreenHarness.contextItem(NOTIFICATION, 0));
        assertEquals(string(R.string.unable_to_set_no_external_storage, string(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the refusals may reach SetRingtoneService.
        h.idle();
        assertNull(h.lastStarted(SetRingtoneService.class));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        Activity a = h.start();
        shadowOf(h.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        a.onContextItemSelected(ScreenHarness.contextItem(ALARM, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // After the denial nothing follows: no service is started and no alarm is set.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        h.idle();

        assertNull(h.lastStarted(SetRingtoneService.class));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        String base = h.serve();
        Activity a = startWithRemoteTracks(base);
        // Metadata is keyed by the remote file's URL, as the retriever sees it.
        ShadowMediaMetadataRetriever.addMetadata(base + "/remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(base + "/remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // The test expects the last field at the end of the title and 128 in the bitrate line.
        h.statusPage = "<html><body>5,1,10,100,3,128,Live Song</body></html>";

        // Row 0 is an asset, so its title and description come from the screen's arrays.
        Dialog info = showTrackInfo(a, 0);
        assertEquals(h.rowTitle(0), textIn(info, R.id.title_text));
        assertEquals(h.array("_track_descriptions")[0], textIn(info, R.id.description_text));

        info = showTrackInfo(a, rowOf("Remote"));
        assertEquals("Album", textIn(info, R.id.album_text));
        assertEquals("Artist", textIn(info, R.id.artist_text));

        info = showTrackInfo(a, rowOf("Live"));
        assertTrue(textIn(info, R.id.title_text).endsWith("Live Song"));
        assertTrue(textIn(info, R.id.shoutcast_text).contains(string(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aFailedLookupStillClosesTheProgressAndCancellingStopsIt() throws Exception {
        Activity a = startWithRemoteTracks(h.serve());
        int live = rowOf("Live");

        // Cancelled while the server has not answered yet: no dialog follows.
        h.statusPage = "<html><body>5,1,10,100,3,128,Live Song</body></html>";
        // The lookup's background task is held, so the cancel comes before any answer.
        h.holdBackground = true;
        a.onContextItemSelected(ScreenHarness.contextItem(TRACK_INFO, live));
        // Dialog 3 is the progress shown during a lookup and dialog 2 the info that follows, as
        // showTrackInfo checks.
        shadowOf(a).getDialogById(3).cancel();
        h.idle();
        // Running the held task after the cancel must open neither dialog.
        h.background.remove(0).run();
        h.idle();
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));

        // Without a status page the lookup fails, and the progress still closes. This comes last:
        // a screen may remember a stream whose lookup failed and not ask its server again.
        h.statusPage = null;
        h.holdBackground = false;
        Dialog info = showTrackInfo(a, live);
        // The failed lookup falls back to the row's title and hides the stream panel.
        assertEquals("Live", textIn(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLookupCutOffByRotationStartsAgainBeforeTheListHasLoaded() {
        Activity a = h.start();
        String title = h.rowTitle(0);
        // The lookup is held and never run, while later tasks run at once again.
        h.holdBackground = true;
        a.onContextItemSelected(ScreenHarness.contextItem(TRACK_INFO, 0));
        h.holdBackground = false;

        // Rotated while the progress dialog is still open.
        h.controller.recreate();
        // Android prepares the restored progress dialog again at once; the list loads later.
        a = h.activity();
        // The new activity must start a lookup of its own, and the result shows row 0's title.
        a.showDialog(3);
        h.idle();
        assertEquals(title, textIn(shadowOf(a).getDialogById(2), R.id.title_text));
    }

    /**
     * Asks for a row's track info and waits for the lookup. Robolectric's activity keeps managed
     * dialogs in a map of its own: its removeDialog only drops a dialog from the map, and its
     * showDialog prepares a dialog only when it creates it, where Android prepares it at every
     * show. So dialog 2 is dropped first, and its next show prepares it as Android's would.
     */
    private Dialog showTrackInfo(Activity a, int row) {
        a.removeDialog(2);
        a.onContextItemSelected(ScreenHarness.contextItem(TRACK_INFO, row));
        // The lookup's result reaches the screen only when the main looper runs, so the progress
        // is still showing here.
        assertTrue(shadowOf(a).getDialogById(3).isShowing());
        h.idle();
        assertNull(shadowOf(a).getDialogById(3));
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    private static String textIn(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshExpandsThroughTheManagerAndTheNextStartLoadsTheSavedList() {
        Activity a = h.start();
        // The saved file is removed, so only the refresh can write it again.
        int rows = h.list().getAdapter().getItemCount();
        File saved = new File(h.app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        saved.delete();

        shadowOf(a).clickMenuItem(R.id.refresh);
        h.idle();
        // The last forwarded intent is the manager's EXPAND request.
        Intent expand = h.started.get(h.started.size() - 1);
        assertTrue(expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
        assertTrue(expand.getBooleanExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        assertTrue(saved.isFile());
        // Expanding again keeps the same row count.
        assertEquals(rows, h.list().getAdapter().getItemCount());

        // The next start, within a day, loads the saved list and expands nothing.
        h.controller.pause().stop().destroy();
        int before = h.started.size();
        h.start();
        List<String> actions = new ArrayList<>();
        for (Intent intent : h.started.subList(before, h.started.size())) {
            // Keeps the last part of each action, so ...PlaylistManager.action.LOAD gives LOAD.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        assertTrue(actions.toString(), actions.contains("LOAD") && !actions.contains("EXPAND"));
        assertEquals(rows, h.list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackAndStateSurvivesRotation() {
        Activity a = h.start();
        int last = h.list().getAdapter().getItemCount() - 1;
        String title = h.rowTitle(last);
        h.row(last).performClick();
        h.idle();
        // Laid out one row high, the list shows a single row. Scrolling to 0 takes effect at the
        // next layout.
        int rowHeight = h.row(0).getHeight();
        LinearLayoutManager layout = (LinearLayoutManager) h.list(rowHeight).getLayoutManager();
        layout.scrollToPosition(0);
        h.list(rowHeight);

        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        h.list(rowHeight);
        // Go to current track scrolls the playing last row to the top.
        assertEquals(last, layout.findFirstVisibleItemPosition());

        // Track info for row 0 is open while the screen rotates.
        showTrackInfo(a, 0);
        a = h.recreate();
        assertEquals(title, h.text(R.id.track_title));
        // The framework shows a managed dialog again after rotation; Robolectric's shadow does not.
        a.showDialog(2);
        // The info shows row 0 again, so the chosen row survives the rotation.
        assertEquals(h.rowTitle(0), textIn(shadowOf(a).getDialogById(2), R.id.title_text));
    }

    @Test
    public void cacheHandlersReachTheCacheServiceThroughItsIntents() throws Exception {
        String base = h.serve();
        Activity a = startWithRemoteTracks(base);
        int remote = rowOf("Remote");
        String uri = base + "/remote.wav";

        // The download request goes to AudioCacheService with the remote URL.
        a.onContextItemSelected(ScreenHarness.contextItem(DOWNLOAD, remote));
        h.idle();
        Intent download = h.lastStarted(AudioCacheService.class);
        // Cache actions are CACHE + "AudioCache.action." and cache extras CACHE + "extra.", a
        // prefix unlike the one the playlist extras take.
        assertEquals(CACHE + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(uri, download.getStringExtra(CACHE + "extra.FROM_URI"));
        // The cache service took the request: it hands the file to its downloader.
        assertEquals(uri, h.lastStarted(FileDownloader.class).getStringExtra(CACHE + "extra.FROM_URI"));

        a.onContextItemSelected(ScreenHarness.contextItem(DELETE, remote));
        h.idle();
        // Delete goes to the same service under its own action.
        assertEquals(CACHE + "AudioCache.action.DELETE", h.lastStarted(AudioCacheService.class).getAction());

        a.onContextItemSelected(ScreenHarness.contextItem(DOWNLOAD_AND_PLAY, remote));
        h.idle();
        Intent downloadAndPlay = h.lastStarted(AudioCacheService.class);
        // Download-and-play carries a pending intent that asks AudioService to play this row.
        assertTrue(downloadAndPlay.getBooleanExtra(CACHE + "extra.AUTOPLAY", false));
        PendingIntent autoplay = downloadAndPlay.getParcelableExtra(CACHE + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        // The track index in that intent is the row position.
        assertEquals(remote, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        // AudioService plays it only once the playlist with this id is loaded.
        assertEquals(h.service.getPlaylist().id, play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
    }
}
