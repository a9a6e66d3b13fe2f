/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, sending it
 * start intents and following it through local broadcasts. The playlist is built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio610628_PlaylistManager and
 * delivered to PlaylistManagerReceiver; syncServicePlaylist and the service connection then make
 * the activity and the service share one playlist. Player broadcasts update the seek bar, time
 * labels, title and the play and pause buttons. Row context menus download, control, share or
 * describe a track, or set it as a ringtone after a permission chain. onStart binds and registers
 * receivers; onStop saves, unbinds and unregisters them.
 */
package com.selvario.kou.dunia_batma;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and row context menu
 * listener for PlaylistAdapter, so the adapter reports taps and long presses back into this
 * activity by row index.
 */
public class Audio610628 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The value -1 means unset. onCreate fills it with the app name resource id, and the share
     * paths use it to name the app when no track text can be built.
     */
    int defaultSourceId = -1;

    /**
     * These codes are used both as runtime permission request codes and as the value kept in
     * pendingRequestCode, from which requestSaveRingtone and onRequestPermissionsResult pick the
     * RingtoneManager type. They must stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS, which goes to startActivityForResult instead.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
     * starts the metadata fetch, and DIALOG_SHOWING_TRACK_INFO shows the collected fields once
     * showTrackInfo has filled them.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * serviceBound turns true only in onServiceConnected, while bindingStarted turns true as soon
     * as bindService is called. Checking both in onStart and onStop keeps a second bind from
     * starting while a connection is still pending, and lets onStop unbind a binding that never
     * connected.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Both hold -1 when no ringtone request is pending. They carry the chosen request code and
     * playlist row across the write settings screen and the storage permission dialog, whose
     * callbacks do not return the row, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private TextView trackTitleView;
    /**
     * Mirrors the text last given to setTrackTitle, even when the label view is missing. It is
     * saved in the instance state, and several paths compare it with the no_track string to decide
     * whether to overwrite the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheListener;
    private CacheSyncTask cacheSyncTask;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily by showToast and reused, with only its text replaced on each
     * call.
     */
    private Toast toast = null;

    /**
     * Created with the activity, so runnables posted here run on the thread that built the
     * activity; showTrackInfo and the asset error path use it to do dialog work there.
     */
    private final Handler handler = new Handler();

    // Track Info
    View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. They are written by
     * showTrackInfo, read by onPrepareDialog, and saved and restored through the instance state so
     * the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. A non-null value means the progress dialog is up;
     * it is saved as a parcelable so a recreated activity reopens the fetch.
     */
    AudioItem pendingTrackItem;
    MetadataTask infoTask;
    /**
     * The uri of the last stream whose metadata query returned null, checked by isNewHtml so that
     * stream is not queried again. Declared volatile so a write made on any thread is seen by the
     * thread that reads it next.
     */
    volatile String lastBadHtml;

    /**
     * Both are replaced by applyThemeColors. primaryColor tints the transport buttons, time
     * labels, title and active shuffle or repeat indicators; secondaryColor tints the indicators
     * when their mode is off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * All four flags start true and are not reassigned in this class. They decide which context
     * menu entries appear, and onContextItemSelected checks them again before acting on the chosen
     * entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped by each blink tick; it decides whether the next tick shows or hides the current time
     * label.
     */
    private boolean timeBlinkVisible = false;

    /**
     * True when Playlist.isExpandable reports that the resource playlist needs the playlist
     * manager. It decides whether the playlist is loaded and saved through
     * Audio610628_PlaylistManager, whether onRestart reloads it, and is kept in the instance
     * state.
     */
    private boolean playlistExpandable;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int colorToUse) {
        // A vibrantColor of -1 means no swatch color was found, and the music controls keep their
        // current background. colorToUse is passed on unchanged; applyThemeColors treats -1 as a
        // request for the toolbar theme's text color.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(colorToUse);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio610628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate uses, after the base class has done
        // its own delayed loading.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task still running and drops the pending item, so a result that
        // arrives late finds nothing waiting. The service reference is cleared here; the binding
        // itself was undone in onStop.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, so a key name changed on one side must
        // change on the other.
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the info dialog is
        // showing; otherwise the key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // The refresh progress flags and the expandable flag are saved so the options menu and the
        // reload logic resume as they were after recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set true when the activity hands over a retained object during a configuration change, and
     * back to false in the next onPause.
     */
    private boolean retainedInstance;

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and the playlist's player state and current index, so
        // refreshList can scroll back to the same row later.
        this.savePlaybackState();

        this.retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are handled through the manager, so a fixed playlist built
        // from resources needs nothing on restart.
        if (!this.playlistExpandable) {
            return;
        }

        AdHelper.resume();

        // EXPANDED re-runs the expansion, SAVED reloads the saved file with a maximum age of 24 *
        // 60 * 60 * 1000 = 86,400,000 ms, and any other status leaves the current playlist as it
        // is.
        PlaylistStatus status = Audio610628_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Before API 23 there is no runtime grant for changing system settings, so the method returns
     * true there; from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of the ringtone chain when system settings cannot yet be written. The code and
     * row are stored first, because the answer arrives later in onActivityResult. OK opens the
     * system write settings screen for this package; Cancel or dismissing the dialog clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(final int code, final int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // showConfirmDialog routes both buttons to this one listener, so the button id
                // tells OK apart from Cancel.
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for the package named in this uri, so it
                        // has to match the application's package name.
                        intent.setData(Uri.parse("package:com.selvario.kou.dunia_batma"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen does not report the toggle through resultCode, so the permission is
        // checked again directly. When it was granted and a request is pending, the chain moves on
        // to the storage permission step.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                        this.requestSaveRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the ringtone chain. Without storage permission it either shows a rationale
     * dialog or asks at once, and the answer arrives in onRequestPermissionsResult with the same
     * code. With permission already granted it maps the code to a RingtoneManager type, sets the
     * ringtone and clears the pending values.
     */
    private void requestSaveRingtone(final int code, final int index) {
        this.pendingRequestCode = code;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was set to code at the top of this method, so
                                // the request code here is the same ringtone, notification or
                                // alarm code.
                                ActivityCompat.requestPermissions(Audio610628.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Permission has already been granted
            switch (code) {
                // An unknown code matches no case, so nothing is set, but the pending values are
                // still cleared below.
                case PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The playlist index is taken from pendingTrackIndex, not from the result arrays. A
        // denied or cancelled request (empty grantResults) sets nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handed to the base class, so a later result
        // cannot reuse an old row.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Connection to AudioCacheService. The service object is taken from the binder's
     * serviceReference, and changeCurrent runs before loadCache so the cache file is loaded after
     * the current file name is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.changeCurrent("audio_cache.dat");
            audioCacheService.loadCache("Audio610628_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved playlist file. The result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * 0 while track info is shown or being fetched, and 86,400,000 ms otherwise.
     */
    private void loadPlaylist(final long minUpdateMillis) {
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.action.LOAD", null,
                this, Audio610628_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610628_playlist.json");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", minUpdateMillis);
        startService(intent);
    }

    /**
     * Null until it is built from resources or delivered by the playlist manager. It can be
     * replaced by the service's own playlist object on connect when both describe the same
     * playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;

    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * refreshList and the service connection first has both a playlist and a service consumes it
     * and resets it to -1, so it plays at most once. When autoPlayPending is set instead, row 0 is
     * played.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio610628_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // the id its own layout gives it, and the stub leaves the view hierarchy once inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached and are wired only if the layout has
        // them, so a layout without a given button still works.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultSourceId == -1) {
            this.defaultSourceId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a restored bundle holds an item whose details were being fetched; it
        // makes the playlist load below use a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown at once, before the service reconnects and updates
            // it.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // First check if there's a track set in the player intent. It is read on a fresh start
        // only, so a recreated screen does not play it again.
        Intent intent = this.getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the playlist, so no
        // second load is started.
        boolean loadPlaylist = !Audio610628_PlaylistManager.isLoading(this);

        if (loadPlaylist) {
            // An expandable playlist is loaded through the manager, and needRefreshAction keeps
            // the refresh item in the options menu.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio610628_track_types, R.array.Audio610628_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(((this.showingTrackInfo) || (gettingTrackInfo)) ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A fixed playlist is built here from four parallel resource arrays: files,
                // titles, descriptions and track types. The folder is the asset folder that
                // setRingtone and the asset metadata path also use, and shuffle and repeat come
                // from the stored preferences. refreshList then attaches it to the list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio610628/playlist_1051575_841869_610628";
                Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this,
                        R.array.Audio610628_track_files,
                        R.array.Audio610628_track_titles,
                        R.array.Audio610628_track_descriptions,
                        R.array.Audio610628_track_types);
                loadedBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                loadedBuilder.playbackOrder = this.getShuffleMode();
                loadedBuilder.repeatMode = this.getRepeatMode();
                loadedBuilder.ownerClassName = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are worked out without starting another load; a restored
            // bundle already supplied them above.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio610628_track_types, R.array.Audio610628_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // While the manager is expanding, the refresh progress is shown. If the menu does not
            // exist yet, showRefreshItem records it in progressWhenReady for onCreateOptionsMenu.
            if (Audio610628_PlaylistManager.isExpanding(this))
                this.showRefreshItem();
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme until a swatch color
        // arrives.
        this.applyThemeColors(-1); // Use default
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Looks the label up only when not yet cached and ignores the call when the layout has no such
     * label.
     */
    private void setCurrentTime(String value) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when the label cannot be found, so the saved state still carries
     * the latest text.
     */
    private void setTrackTitle(String value) {
        this.statusText = value;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(value);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if it is not running; the connection
        // callback later fills audioService and sets serviceBound.
        if (!this.serviceBound && !this.bindingStarted) {
            this.bindingStarted = true;

            // Bind the player service, creating it if it isn't running
            Intent playerIntent = new Intent("com.selvario.kou.dunia_batma.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
            this.bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets it back to null, so every onStart and onStop pair registers each
        // receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the service has connected, so the controls first show their idle state;
        // onServiceConnected refreshes them again.
        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out on stop, unless the manager is already saving it.
        if ((this.playlistExpandable) && (!Audio610628_PlaylistManager.isSaving(this))) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also covers a binding that was started but has not connected yet; both flags
        // are reset so the next onStart binds again.
        if ((this.serviceBound) || (this.bindingStarted)) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        // The next connection starts the blinking again while paused.
        this.hideTimeBlink();

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title label and seek bar are dropped so updateControls and setTrackTitle look
        // them up again. With seekBar null, the progress runnable also stops rescheduling itself.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshItem();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this activity's playlist to the service and asks it to play the playlist's
        // current row, or row 0 when there is no playlist. Without a bound service the tap does
        // nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);

                // Make sure player type is set
                playerIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
                this.startService(playerIntent);
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            }
            return;
        }

        // While the service plays this playlist, previous and next go to the service. Otherwise
        // only the playlist's own cursor moves and the rows are redrawn to show the new current
        // row, without starting playback.
        if (id == R.id.prev) {
            if (this.isPlaybackActive()) {
                Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }

        if (id == R.id.next) {
            if (this.isPlaybackActive()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(playerIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }

        // Any order other than SEQUENTIAL counts as on, so the toggle switches it back to
        // SEQUENTIAL.
        if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder playbackOrder = this.getShuffleMode();
            if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
        // mode.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

            }
            return;
        }
    }

    /**
     * Context menu entries carry the action in their group id and the playlist row in their item
     * id; onContextItemSelected splits them again. These numbers are separate from the permission
     * request codes even where the values match.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu entries are added for a missing playlist or a row outside it.
        if ((this.playlist == null) || (!this.playlist.isValidIndex(index))) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        // The ringtone entry also needs isCellularOrNoPhone, which is false only on devices that
        // report no phone type.
        if (this.ringtoneEnabled && this.isCellularOrNoPhone()) {
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for download, cache and per-track transport actions, handled in
     * onContextItemSelected alongside the entries added above.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row, so such items go to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean refreshList = false;

        int contextMenuId = item.getGroupId();
        switch (contextMenuId) {
            // Download and play applies only to remote, non-live items. A PLAY intent for
            // AudioService is wrapped in a PendingIntent and handed to the cache, which can fire
            // it once the download is done. A second PendingIntent, carrying the manager's LOAD
            // intent, lets the service reload the saved playlist. Each gets a fresh request code
            // from IdGenerator, so one does not replace the other.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.streamType.isLive())) {
                        int requestCode = IdGenerator.next();

                        Playlist thisPlaylist = this.playlist;
                        String streamTitle = audioItem.title;

                        Intent audioIntent = new Intent("com.selvario.kou.dunia_batma.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", index);
                        // Make sure player type is set
                        audioIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
                        audioIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_ID", thisPlaylist.id);
                        audioIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio610628_PlaylistManager.getPrefix());
                        if ((streamTitle != null) && (!streamTitle.isEmpty())) {
                            audioIntent.putExtra("com.selvario.kou.dunia_batma.extra.TITLE", streamTitle);
                        }

                        // Intent that reloads the saved playlist
                        Intent newIntent = Audio610628_PlaylistManager.newLoadIntent(this,
                                "Audio610628_playlist.json");

                        PendingIntent loadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), newIntent, 0);
                        audioIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                audioIntent, 0);

                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                audioIntent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", audioItem.uri);
                                audioIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", true);
                                audioIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(audioIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same remote, non-live checks, with autoplay off.
            case CONTEXT_MENU_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.streamType.isLive())) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.dunia_batma.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_TRACK:
            // Fall-through
            case CONTEXT_MENU_PLAY_CACHED_TRACK:
                this.playTrack(index);
                break;

            // Pause and stop act only when the row is the current row of the playlist the service
            // is playing. setAutoStart(false) is set before the action is sent.
            case CONTEXT_MENU_PAUSE_TRACK:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean activeTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                            (this.playlist.isCurrentIndex(index));
                    if (activeTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean activeTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                            (this.playlist.isCurrentIndex(index));
                    if (activeTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            // For the row the service is playing, reset seeks the player to 0 and clears the
            // stored progress; for any other row only the stored progress is cleared, and only
            // while the cache service is bound. The rows are redrawn when something changed.
            case CONTEXT_MENU_RESET_TRACK:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean activeTrack = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                            (this.playlist.isCurrentIndex(index));
                    if (activeTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(
                                    this.playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(
                                this.playlist.getUri(index), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_CACHED_TRACK:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.dunia_batma.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.dunia_batma.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

            // With settings already writable the chain goes straight to the storage permission
            // step. Otherwise the settings permission is asked first, and onActivityResult resumes
            // the chain.
            case CONTEXT_MENU_RINGTONE:
                if (Audio610628.this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSaveRingtone(PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    } else {
                        this.requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (Audio610628.this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSaveRingtone(PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    } else {
                        this.requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (Audio610628.this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSaveRingtone(PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, index);
                    } else {
                        this.requestWriteSettingsPermission(
                                PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                }
                break;

            // The item is stored before showDialog, because onPrepareDialog reads it to start the
            // metadata fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (Audio610628.this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // An empty text, for instance from an item with neither title nor uri
                            // when the format string adds nothing, falls back to naming the app.
                            String nowPlaying = buildListeningText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.defaultSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Both buttons share one listener, which checks BUTTON_POSITIVE. Dismissing the dialog with
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each tick flips the current-time label between visible and invisible. hideTimeBlink stops
     * the ticks and leaves the label visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        public void run() {
            // A tick while the label has not been found yet changes nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * progressWhenReady records that refresh progress was asked for before the menu item existed,
     * so onCreateOptionsMenu can show it. needRefreshAction decides whether the refresh item stays
     * in the menu. Both are kept in the instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    private void updatePlayPauseButtons(boolean show) {
        // With show false the play button is shown no matter what; with show true pause appears
        // only while the service plays this activity's playlist. When both buttons exist, exactly
        // one is visible.
        boolean isPlaying = (show) && this.isPlaybackActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateControls() {
        // The seek bar is looked up on every call, because onStop drops it; without one in the
        // layout nothing is updated.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // Without a service, or with a service playing another playlist, the controls go to
            // the idle state: a disabled bar, 0:00 times, the no_track title and no blinking.
            if ((this.audioService == null) || (!this.isPlaybackActive())) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));

                this.hideTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            this.seekBar.setEnabled(true);

            // The bar's maximum is the duration, so progress values are positions in the same
            // unit. The title is taken from the service only when none is shown yet or it still
            // says no_track, so a title from a broadcast is kept.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());

                if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                    this.setTrackTitle(this.audioService.getTitle());
                }

                // A position of -1 means the service has none, and the bar shows 0 and the label
                // 0:00.
                int position = this.audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                // While playing, the progress runnable is scheduled one second ahead and keeps
                // rescheduling itself from there.
                if (this.audioService.isPlaying()) {
                    seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar bar) {
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the drag either way.
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        if (isPlaybackActive()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Each run shows the service position and, while the service is still playing, posts itself
     * again one second later. It stops once playback stops or once the seek bar or service
     * reference is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or without a new playlist. A service with no playlist
        // receives the new one straight away.
        if ((this.audioService == null) || (newPlaylist == null)) {
            return;
        }

        Playlist runningPlaylist = this.audioService.getPlaylist();
        if (runningPlaylist != null) {
            Playlist.reset();
            // If the service's playlist is the very object the activity held before,
            // the new playlist is handed over unchanged apart from the copied player state. Only
            // when it is another object does the current index need to be worked out again.
            if (!runningPlaylist.isIdenticalTo(this.playlist)) {
                // When the service is playing some other playlist, the method returns before
                // setPlaylist, so the service keeps its own.
                if (!runningPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // If the service's index no longer points at its current item, the item is
                // searched for in the new list, first as an item and then by uri. For example, if
                // the running index is 3 but the item the service is playing sits at 5 in the new
                // list, the new list's current index becomes 5. An index not found leaves the new
                // list's current index unchanged.
                int runningTrackIndex = runningPlaylist.getCurrentIndex();
                if ((runningTrackIndex == -1) ||
                        (!AudioItem.areSame(runningPlaylist.getItem(runningTrackIndex),
                                this.audioService.getCurrentItem()))) {
                    AudioItem runningItem = this.audioService.getCurrentItem();
                    if (runningItem != null) {
                        runningTrackIndex = newPlaylist.indexOf(runningItem);
                        if (runningTrackIndex == -1) {
                            runningTrackIndex = newPlaylist.indexOfUri(runningItem.uri);
                        }
                    } else {
                        runningTrackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(runningTrackIndex)) {
                    newPlaylist.setCurrentIndex(runningTrackIndex);
                }
            }
            // The player state is copied in both cases, so the rows can show the track as playing
            // or paused.
            newPlaylist.playerState = this.audioService.getState();
        }

        this.audioService.setPlaylist(newPlaylist);
        this.audioService.startIndex = 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the activity's
     * playlist, reapply the stored shuffle and repeat modes and sync the service, NOT_LOADED
     * starts an expansion from resources, and ERROR reads a status name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is false without a
                // service or when the service plays another playlist; a service with no playlist
                // counts as in sync.
                boolean playbackSynced = true;
                if ((Audio610628.this.audioService == null) ||
                        ((Audio610628.this.audioService.getPlaylist() != null) &&
                                (!Audio610628.this.audioService.getPlaylist().isSamePlaylist(Audio610628.this.playlist)))) {
                    playbackSynced = false;
                }

                Playlist.RepeatMode repeatMode = Audio610628.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio610628.this.getShuffleMode();

                Playlist newPlaylist = Audio610628_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio610628.this.playlist = newPlaylist;

                    // The stored preferences override whatever modes the loaded file carried.
                    Audio610628.this.playlist.repeatMode = repeatMode;
                    Audio610628.this.playlist.playbackOrder = shuffleMode;

                    Audio610628.this.syncServicePlaylist(Audio610628.this.playlist);
                    Audio610628.this.refreshList();
                    Audio610628.this.updateShuffleIndicator(Audio610628.this.getShuffleMode());
                    Audio610628.this.updateRepeatIndicator(Audio610628.this.getRepeatMode());
                    // A loaded playlist is written back at once through the manager.
                    Audio610628.this.savePlaylist();

                    if (playbackSynced) {
                        Audio610628.this.audioService.setPlaylist(Audio610628.this.playlist);
                        Audio610628.this.audioService.startIndex = 0;
                    }

                    Audio610628.this.updateControls();

                    // If the service is paused on this playlist, the current time starts blinking,
                    // as it does on connect.
                    boolean isPaused = (Audio610628.this.audioService != null) && Audio610628.this.isPlaybackActive() &&
                            ((Audio610628.this.audioService.getState() == AudioService.PlaybackState.Paused));
                    if (isPaused) {
                        if (Audio610628.this.blinkTask != null) {
                            Audio610628.this.blinkTask.start();
                        }
                    }
                }
            } else if ("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio610628.this.expandPlaylist();
            } else if ("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without saving here, because expandPlaylist asked the
                // manager to save after expanding. The refresh progress is hidden whether or not a
                // playlist arrived.
                boolean playbackSynced = true;
                if ((Audio610628.this.audioService == null) ||
                        ((Audio610628.this.audioService.getPlaylist() != null) &&
                                (!Audio610628.this.audioService.getPlaylist().isSamePlaylist(Audio610628.this.playlist)))) {
                    playbackSynced = false;
                }

                Playlist.RepeatMode repeatMode = Audio610628.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio610628.this.getShuffleMode();

                Playlist newPlaylist = Audio610628_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio610628.this.playlist = newPlaylist;

                    Audio610628.this.playlist.repeatMode = repeatMode;
                    Audio610628.this.playlist.playbackOrder = shuffleMode;

                    Audio610628.this.syncServicePlaylist(Audio610628.this.playlist);
                    Audio610628.this.refreshList();
                    Audio610628.this.updateShuffleIndicator(Audio610628.this.getShuffleMode());
                    Audio610628.this.updateRepeatIndicator(Audio610628.this.getRepeatMode());

                    if (playbackSynced) {
                        Audio610628.this.audioService.setPlaylist(Audio610628.this.playlist);
                        Audio610628.this.audioService.startIndex = 0;
                    }
                }
                Audio610628.this.hideRefreshItem();
            } else if ("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, since valueOf throws for any
                // other string. Only ERROR_EXPANDING changes anything here: it hides the refresh
                // progress.
                String status = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            Audio610628.this.hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts, but only while the service is playing this activity's playlist;
     * broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean activePlaylist = Audio610628.this.isPlaybackActive();
            if (!activePlaylist) {
                return;
            }

            if ("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold an AudioService.PlaybackState name for valueOf to
                // accept it.
                String state = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // the blinking and resets the progress to 0:00.
                    case Preparing:
                        if (Audio610628.this.audioService != null) {
                            Audio610628.this.setTrackTitle(Audio610628.this.audioService.getTitle());
                        }

                        Audio610628.this.updatePlayPauseButtons(true);
                        Audio610628.this.hideTimeBlink();

                        if (Audio610628.this.seekBar != null) {
                            Audio610628.this.seekBar.setProgress(0);
                        }
                        Audio610628.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                        Audio610628.this.updateControls();
                        Audio610628.this.updatePlayPauseButtons(true);
                        Audio610628.this.hideTimeBlink();
                        break;

                    // Paused shows the play button and starts the current time blinking until
                    // playback resumes or stops.
                    case Paused:
                        Audio610628.this.updatePlayPauseButtons(false);
                        if (Audio610628.this.blinkTask != null) {
                            Audio610628.this.blinkTask.start();
                        }
                        break;

                    // Stopped resets the progress and blanks the title, unless the title already
                    // reads no_track.
                    case Stopped:
                        if (Audio610628.this.seekBar == null) {
                            Audio610628.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio610628.this.seekBar != null) {
                            Audio610628.this.seekBar.setProgress(0);
                        }
                        Audio610628.this.setCurrentTime("0:00");

                        Audio610628.this.updatePlayPauseButtons(false);
                        Audio610628.this.hideTimeBlink();

                        if (Audio610628.this.statusText != null) {
                            if (!Audio610628.this.statusText.equals(Audio610628.this.getString(R.string.no_track))) {
                                Audio610628.this.setTrackTitle("");
                            }
                        }
                        break;
                }

                // After any state change the rows are redrawn so each row's state indicator
                // matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio610628.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra("com.selvario.kou.dunia_batma.extra.SEEK_POSITION", 0);
                    Audio610628.this.seekBar.setProgress(progress);

                    Audio610628.this.setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, other text blanks the
                // title instead, unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = Audio610628.this.getString(R.string.no_track);
                } else if (Audio610628.this.audioService != null) {
                    if (Audio610628.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio610628.this.statusText != null) {
                            if (!Audio610628.this.statusText.equals(Audio610628.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                Audio610628.this.setTrackTitle(nowPlayingText);
            } else if ("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvario.kou.dunia_batma.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio610628.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them,
     * meaning the service is playing this activity's playlist.
     */
    private boolean isPlaybackActive() {
        return ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
    }

    /**
     * Stops the blinking and leaves the label visible; if the label has not been found yet, the
     * call does nothing.
     */
    private void hideTimeBlink() {
        if ((this.blinkTask != null) && (this.currentTimeView != null)) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads PLAYLIST_MODE from the mode preferences, SEQUENTIAL when absent. A stored name that
     * matches no constant makes valueOf throw. The fallbacks to the playlist, the service and
     * SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;

        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            order = Playlist.PlaybackOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * SHUFFLE only recolors the current drawable with the primary color; every other order resets
     * the drawable and uses the secondary color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, then updates the indicator, stores the name and shows the message if one
     * is given.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String msg) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.playbackOrder = order;
            // The activity's playlist was already reshuffled above. The service's playlist is
            // reshuffled only when there is no activity playlist, or when hasSameOrderAs reports
            // that the two orders differ.
            if ((order == Playlist.PlaybackOrder.SHUFFLE) && (
                    (this.playlist == null) ||
                            (!audioPlaylist.hasSameOrderAs(this.playlist)))) {
                audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(order);

        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a later getShuffleMode reads the new value at
                // once.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * Same lookup as getShuffleMode under REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK is the one mode with its own repeat-one icon; ALL_TRACKS uses the
                // plain repeat icon in the primary color.
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, the activity's playlist through its field, and
     * the preferences keep it for the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * A fixed preference file name, unlike getPreferences, which is keyed to this activity's
     * class. Modes are stored here; the list position and player state go to getPreferences.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.selvario.kou.dunia_batma.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Nothing is shown for a null or empty message.
     */
    private void showToast(String msg) {
        if ((msg == null) || (msg.length() == 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * The playlist is not put in the intent; it is handed to the manager through setLoadedPlaylist
     * before the SAVE action starts. Results come back as PLAYLIST_SAVED or ERROR broadcasts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.action.SAVE", null, this, Audio610628_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610628_playlist.json");

        Audio610628_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Nothing is stored before the layout manager exists. When no row is fully visible the
     * position reads -1 and 0 is stored instead.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs == null) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }

            editor.putInt("listIndex", listIndex);
            if (playlist != null) {
                editor.putString("playerState", this.playlist.playerState.name());
                editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, adds a remote item's uri after
     * a space, and wraps the result in the listening_to text. For example, title "Song", album
     * "A", no artist and year "1999" give "Song (A, 1999)". An item with no title uses its uri
     * alone, and a null item gives an empty inner text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String extra = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    extra = title + " (";

                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }

                    extra += ")";
                } else {
                    extra = title;
                }

                if (audioItem.isRemote()) {
                    if (extra.length() > 0) {
                        extra += " ";
                    }
                    extra += audioItem.uri;
                }
            } else {
                String link = audioItem.uri;
                if ((link != null) && (link.length() > 0)) {
                    extra = audioItem.uri;
                }
            }
        }
        String nowPlaying = this.getString(R.string.listening_to, extra);
        return nowPlaying;
    }

    private void applyThemeColors(int toolbarSwatchColor) {
        // With -1 the primary color comes from the toolbar theme's text color; if that theme
        // attribute does not resolve, primaryColor keeps its earlier value.
        if (toolbarSwatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = toolbarSwatchColor;
            }
        } else {
            this.primaryColor = toolbarSwatchColor;
        }

        // The secondary color starts equal to the primary one and is replaced by the theme's
        // secondary color when the toolbar theme resolves.
        this.secondaryColor = this.primaryColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        ImageView playPlaylist = (ImageView) findViewById(R.id.play);
        if (playPlaylist != null) {
            playPlaylist.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pausePlaylist = (ImageView) findViewById(R.id.pause);
        if (pausePlaylist != null) {
            pausePlaylist.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Attaches a PlaylistAdapter the first time and later only swaps its playlist, then scrolls to
     * the row saved by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this, this, this,
                    this.playlist,
                    R.layout.audio_list_row_audio610628);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs here only when the service is already there; otherwise onServiceConnected
        // handles it. The request row is played only when the service is stopped, or paused on
        // another playlist, and it is cleared either way so it runs at most once.
        if ((playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean playbackSynced = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if ((this.audioService.isStopped()) ||
                        ((this.audioService.isPaused()) && (!playbackSynced))) {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean playbackSynced = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if ((this.audioService.isStopped()) ||
                        ((this.audioService.isPaused()) && (!playbackSynced))) {
                    playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist handed over here is built without reading the resource arrays; their resource
     * ids go to the manager in the intent instead, and the manager saves after expanding. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610628.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio610628_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio610628/playlist_1051575_841869_610628";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playbackOrder = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Playlist newPlaylist = builder.build();
        Audio610628_PlaylistManager.setLoadedPlaylist(newPlaylist);

        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610628_track_files);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610628_track_titles);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610628_track_descriptions);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610628_track_types);

        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610628_playlist.json");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.showRefreshItem();
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise progressWhenReady asks
     * onCreateOptionsMenu to do it once the item exists.
     */
    private void showRefreshItem() {
        final boolean progress;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progress = false;
        } else {
            progress = true;
        }
        this.progressWhenReady = progress;
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The current index is set even when playback cannot start. The item is read through the
     * adapter, and without an item or a bound service nothing is sent to the service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", index);
            startService(playerIntent);

            this.trackTitleView = null;

            // When the service is not bound yet, binding starts here with the play intent, and
            // onServiceConnected later updates the controls; otherwise they are updated at once.
            if (!this.serviceBound) {
                this.bindingStarted = true;

                this.bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * On connect the controls are refreshed and blinking starts if the service is paused on this
     * playlist. A service holding a non-empty playlist that matches this one gives its own object
     * to the activity and adapter, so both work on one instance; an empty or missing one receives
     * the activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();

            boolean isPaused = (audioService != null) && isPlaybackActive() &&
                    ((audioService.getState() == AudioService.PlaybackState.Paused));
            if (isPaused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (Audio610628.this.playlist != null) {
                if (Audio610628.this.audioService != null) {
                    Playlist playerPlaylist = Audio610628.this.audioService.getPlaylist();

                    if ((playerPlaylist != null) && (playerPlaylist.size() != 0)) {
                        boolean playbackSynced = Audio610628.this.playlist.isSamePlaylist(playerPlaylist);
                        if (playbackSynced) {
                            Audio610628.this.playlist = playerPlaylist;
                            Audio610628.this.audioService.startIndex = 0;
                            Audio610628.this.audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playerPlaylist);
                            }
                        }
                    } else {
                        Audio610628.this.audioService.setPlaylist(Audio610628.this.playlist);
                        Audio610628.this.audioService.startIndex = 0;
                        Audio610628.this.audioService.setAutoStart(false);
                    }

                    // A pending autoplay from the launch intent runs once the service is
                    // available, and is then cleared. It starts only when the service is stopped,
                    // or paused on another playlist.
                    if (Audio610628.this.autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            Audio610628.this.playTrack(autoPlayTrack);
                        }
                        Audio610628.this.autoPlayTrack = -1;
                        Audio610628.this.autoPlayPending = false;
                    } else if (Audio610628.this.autoPlayPending) {
                        // Unlike the AutoPlayTrack case, the pending request plays row 0 without
                        // checking the service state.
                        Audio610628.this.playTrack(0);
                        Audio610628.this.autoPlayPending = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(typeNameResId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone for the ringtone type. Each failure shows a toast and returns. SetRingtoneService then
     * does the work and reports through RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!this.isCellularOrNoPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * True when there is no telephony service or the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean isCellularOrNoPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes; any order other than SEQUENTIAL
        // checks the on entry.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaybackOrder shuffleMode = this.getShuffleMode();
                MenuItem shuffleItem = shuffleMenu.findItem(
                        (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Null before the menu is created and whenever the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either shown as an always-visible action with its icon or removed from
        // the menu.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and deferred progress from
        // showRefreshItem is shown now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackOrder shuffleMode;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            // Repeat entries act only with a playlist; without one they stay unhandled and go to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle entries leave handled false, so after the change the item is also
            // offered to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.share:
                String nowPlaying = "";
                // The service's current track comes first, whichever playlist it plays, with a
                // remote track's uri added. Without a track, the playlist's current row is
                // described; failing both, the app name is used.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String title = this.audioService.getTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentTrack.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        nowPlaying = buildListeningText(currentItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to,
                            AppInfo.getAppName(this, this.defaultSourceId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                this.startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshList returns to the same row afterwards.
                this.savePlaybackState();
                this.expandPlaylist();

                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the current track; only without one does the toast show.
                if ((this.playlist != null) && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

// Track Info

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingTrackItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            public void run() {
                Audio610628.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                String shoutcastInfo = "";
                if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                    String sep = System.getProperty("line.separator");
                    // With a song title in the metadata, the item title and song title are joined
                    // by two line breaks; otherwise the item title is used alone.
                    Audio610628.this.trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                            audioItem.title + sep + sep + metadata.getSongTitle() : audioItem.title;

                    // One line each: online or offline (a non-zero status means online),
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    shoutcastInfo =
                            Audio610628.this.getString(
                                    (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                    Audio610628.this.getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) + sep +
                                    Audio610628.this.getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) + sep +
                                    Audio610628.this.getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) + sep +
                                    Audio610628.this.getString(R.string.metadata_bitrate,
                                            metadata.bitrate);
                } else {
                    Audio610628.this.trackInfoTitle = audioItem.title;
                }

                Audio610628.this.trackInfoShoutcast = shoutcastInfo;

                // Artist, album and year are blanked here, so their sections stay hidden unless
                // something else fills them before the dialog is prepared.
                Audio610628.this.trackInfoArtist = "";
                Audio610628.this.trackInfoAlbum = "";
                Audio610628.this.trackInfoYear = "";

                Audio610628.this.trackInfoDescription = audioItem.description;
                // A new dialog starts scrolled to the top; only a restored dialog reuses a saved
                // offset.
                Audio610628.this.trackInfoScrollY = 0;
                Audio610628.this.showingTrackInfo = true;

                Audio610628.this.showDialog(DIALOG_SHOWING_TRACK_INFO);
            }
        });
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections shows its heading, divider and text only when its text is
        // non-empty, and is hidden otherwise. A missing title shows the track_has_no_title text.
        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is posted to the scroll view's queue rather than
                        // applied at once, after the description text has been set.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch: live streams query stream metadata,
            // asset files read their tags from the packaged file, and other files are read from
            // their uri.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    // Audio item is a stream
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        MetadataTaskListener listener = new MetadataTaskListener() {
                            @Override
                            public void onMetadata(TrackMetadata trackMetadata) {
                                // A failed query is remembered, so this stream is not queried again.
                                if (trackMetadata == null) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, trackMetadata);
                            }
                        };

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        this.infoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // A stream whose last query failed skips the network and shows the dialog
                        // with empty metadata.
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // Audio item is a file
                    this.pendingTrackItem = audioItem;

                    // The file's tags reach the dialog through the screen's tag listener, since
                    // showTrackInfo blanks artist, album and year.
                    TagCallbacks listener = new Audio610628_TrackDetailsListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.infoTask = task;
                        try {
                            String trackFile = audioItem.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "f" and uri "a.mp3" open "f/a.mp3". A dialog restored before the
                            // playlist has loaded uses the folder this screen's playlist always has.
                            String folder = (this.playlist != null) ? this.playlist.folder : "Audio610628/playlist_1051575_841869_610628";
                            if ((folder != null) && (!"".equals(folder))) {
                                trackFile = folder + "/" + trackFile;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then shows the dialog with empty metadata.
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(trackFile);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.infoTask = null;
                            this.pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Audio610628.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        this.infoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // A restored dialog with no pending item has nothing to fetch, so removing the
                // dialog is posted instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            Audio610628.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The info dialog's view is inflated when the dialog is created and kept in trackInfoView for
     * onPrepareDialog to fill. OK or cancel clears showingTrackInfo so a recreated activity does
     * not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(this.trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                Audio610628.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio610628.this.showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog;
                // with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingTrackItem = null;

                            Audio610628.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Returns false for a null uri and for the stream whose last query failed; with no failure
     * recorded, any non-null uri counts as new.
     */
    private boolean isNewHtml(String streamUrl) {
        return (streamUrl != null) && (!streamUrl.equals(this.lastBadHtml));
    }

    /* Cache */

    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {
        Audio610628 activity;

        CacheSyncTask(Audio610628 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Nothing can be checked without a playlist or a bound cache service.
            if ((this.activity.playlist == null) || (this.activity.audioCacheService == null)) {
                return new Boolean(false);
            }

            // With the cache unavailable, every fileExists check below is false, so entries
            // flagged as cached lose the flag and DOWNLOADED entries go back to NONE.
            boolean cacheEnabled = CachePolicy.isCacheAvailable();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

            if (this.activity.audioService != null) {
                AudioItem targetItem;

                // When the service plays another playlist, an empty item is used as the target, so
                // no row is treated as the active one.
                boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                if (playingThisPlaylist) {
                    targetItem = this.activity.audioService.getCurrentItem();
                } else {
                    targetItem = AudioItem.empty();
                }

                int playlistSize = this.activity.playlist.size();
                for (int i = 0; i < playlistSize; i++) {
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    boolean activeItem = audioItem.isSameAs(targetItem);
                    if (this.activity.audioCacheService.hasEntry(fromUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                        // An entry flagged as cached whose file is gone loses the flag. An
                        // unflagged entry in DOWNLOADED gets the flag if its file exists and goes
                        // back to NONE if not; either way it counts as a change.
                        if (cacheItem.cached) {
                            boolean fileExists = (cacheEnabled) &&
                                    (this.activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!fileExists) {
                                this.activity.audioCacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (cacheEnabled) &&
                                        (this.activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    this.activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        CacheItem.CacheState cacheStatus = cacheItem.state;
                        // With auto download on, queued remote non-live items are downloaded.
                        // Items in PLAYING or STREAMING that are not the service's active item are
                        // set to STOPPED.
                        if ((autoDownload) && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.streamType.isLive()) {
                                    this.activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                        } else if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                (cacheStatus == CacheItem.CacheState.STREAMING)) {
                            if ((!playingThisPlaylist) || (!activeItem)) {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The active row takes the player's state: STREAMING or PLAYING while playing,
                    // PAUSED while paused. Other player states leave it as it is.
                    if ((playingThisPlaylist) && (activeItem)) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; playback states are left untouched.
                int playlistSize = this.activity.playlist.size();
                for (int i = 0; i < playlistSize; i++) {
                    if (this.isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    if (this.activity.audioCacheService.hasEntry(fromUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.cached) {
                            boolean fileExists = (cacheEnabled) &&
                                    (this.activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                            if (!fileExists) {
                                this.activity.audioCacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (cacheEnabled) &&
                                        (this.activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    this.activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            if ((!this.isCancelled()) && (result.booleanValue())) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
