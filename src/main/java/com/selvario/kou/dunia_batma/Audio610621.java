/*
 * Drives an Android screen that lists one audio playlist. It shows play, pause, previous, next,
 * shuffle and repeat controls with a seek bar, and offers per-track menu actions for ringtone,
 * notification and alarm sounds, sharing, track info and cache downloads. Playback runs in
 * AudioService, which is bound in onStart and unbound in onStop. Playlist loading, expanding and
 * saving run in Audio610621_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver copies playback state into the controls. The
 * fields playlist and audioService are the shared state, and each connection, broadcast and click
 * reconciles the screen's playlist with the service's one, judged by isSamePlaylist. Shuffle and
 * repeat modes persist in shared preferences and are read back on each use, and the track info
 * dialog survives recreation through the saved instance bundle.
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
import android.text.format.DateUtils;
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
 * Serves as its own click listener for the control buttons and as both row callbacks of
 * PlaylistAdapter; refreshList passes this activity three times to the adapter constructor.
 */
public class Audio610621
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the value "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id for the share fallback text. -1 means not resolved yet, and onCreate fills it
     * from AppInfo.getAppNameResId only while it is still -1.
     */
    int fallbackTitle = -1;

    /**
     * Request type (1, 2 or 3) and track index kept while a permission dialog or the settings
     * screen is open. -1 in either means nothing is pending, which onActivityResult checks before
     * resuming the action.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced on each onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls and the dimmer tint for indicators that are off.
     * applyToolbarColors, called at the end of onCreate and again when the toolbar swatch is
     * ready, replaces both starting values.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set once onServiceConnected runs, and serviceBinding from the moment
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that has not connected yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected; all of them
     * start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the time blink: the next Blinker tick shows the time when this is true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread.
     * Metadata callbacks go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so each start and stop pair registers it once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Also used to record the first fully visible row in savePreferences and to scroll back to
     * that row in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It can be replaced by the service's own instance on connect, or
     * by a loaded or expanded list from the manager broadcasts; most methods treat null as no
     * playlist yet.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;

    /**
     * The bound playback service. It is set in onServiceConnected and cleared in onDestroy, not on
     * disconnect.
     */
    private AudioService audioService;
    /**
     * Set together with cacheBound by cacheConnection. Several menu actions fall back to starting
     * AudioCacheService by intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener boundTrack;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * View of the track info dialog, inflated once in onCreateDialog and filled again on each
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Dialog content and scroll offset. onSaveInstanceState writes them and onCreate reads them
     * back, so an open info dialog reappears with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It stays set from the menu choice until showTrackInfo or
     * a cancel clears it, and it is saved across recreation so that the fetch can run again.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that the loading dialog's cancel and onDestroy can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup returned nothing; hasNewHtml skips a new
     * lookup for that same URI. It is volatile because a metadata callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open. Its OK button and a cancel both clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Last text handed to setTrackTitle, kept even when no title view was found. Several places
     * compare it with no_track to decide whether to overwrite or clear the title.
     */
    private String statusText;
    /**
     * playlistExpandable means the list comes through the manager service rather than straight
     * from resources. progressWhenReady records a refresh animation requested before the menu
     * existed. needRefreshAction keeps the refresh entry in the menu.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Auto-play requests: autoPlayTrack is the row index from the launch intent, with -1 for none,
     * and autoPlayFirst asks for row 0. Whichever of onServiceConnected and refreshList first sees
     * both the service and the playlist consumes them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Set true when the activity is retained across a configuration change, and set false again in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Dominant toolbar color from the swatch, also used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Refresh menu entry. It is null until the menu is created, or when the entry was removed;
     * startRefreshAnimation and stopRefreshAnimation act on it only when it is set.
     */
    private MenuItem refreshItem;

    /**
     * Connection to AudioService. On connect it refreshes the controls and then reconciles
     * playlists: it adopts the service's list when that is the same playlist, hands ours over when
     * the service holds none, and leaves a different non-empty service list alone. Last it runs
     * any pending auto-play and retints the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist handling below, so the controls show the service's state
            // even when the two lists differ.
            refreshPlaybackUi();

            // While paused, blink the current time.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist(); // can return null.
                // An empty service list counts as no list, so the else branch hands ours over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use service's playlist so it has updated state.
                        playlist = servicePlaylist;
                        // startIndex goes back to 0 each time this screen gives the service a
                        // playlist, here and in the other handover paths.
                        audioService.startIndex = 0;
                        // isAutoPlayEnabled always returns false, so the service is told not to
                        // start playing by itself.
                        audioService.setAutoStart(isAutoPlayEnabled());
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Use our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isAutoPlayEnabled());
                }

                // An explicit track from the launch intent wins over auto-playing the first row.
                // Both are cleared after use, so a later reconnect does not start playback again.
                // As in refreshList, the track starts only when the service is stopped, or paused
                // on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are retinted from the stored modes on every connect, whichever
            // playlist was kept.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it records the instance, then has the service
     * switch to one fixed cache file and load another, in that order. On disconnect it clears the
     * bound flag and boundTrack.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCurrent("audio_cache.dat");
            audioCacheService.loadCache("Audio610621_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundTrack = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible. stopTimeBlink forces it
     * back to visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // blinkOn starts false, so the first tick hides the time and the next tick shows it
            // again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
     * only while isPlaying holds, so a pause or stop ends the loop, and refreshPlaybackUi
     * schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none. The label then shows 0:00,
                    // while the bar is handed -1 as it is.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Fixed at false, so every setAutoStart call fed from it turns the service's auto start off.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Builds a title like "T (A, B, Y)" from title, artist, album and year, leaving out empty
     * parts. For example, with no artist it gives "T (B, Y)", and with nothing extra just "T". The
     * URL is appended when isRemote is set. An item without a title uses its URL alone, and a null
     * item gives an empty title inside the listening_to text.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String title = "";
        if (item != null) {
            final String name = item.title;
            if (name != null && name.length() > 0) {
                title = name;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item with title "T" and artist "A" at URI "U", this yields "T (A)
                // U" before the listening_to wrapper.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm. It doubles as the permission request
     * code that onRequestPermissionsResult switches on. pendingRequestCode and pendingTrackIndex
     * carry the request across the permission round trip. Every
     * path through this method resets them to -1, except a permission request that is still open.
     */
    private void saveWithPermission(final int type, final int trackIndex) {
        // Recorded before the check, so that the dialog and permission callbacks below can read
        // which action and track to resume.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // With storage permission already granted, the sound is set at once. A type other than 1,
        // 2 or 3 matches no case and only clears the pending state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform says a rationale should be shown, the user first sees a confirm
            // dialog. Only its OK button sends the permission request, with pendingRequestCode as
            // request code; the other button or a cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio610621.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(Audio610621.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the largest accepted age
     * in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver. onCreate passes 0 after restoring dialog state and one day
     * otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.action.LOAD", null, Audio610621.this, Audio610621_PlaylistManager.class);
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610621_playlist.json");
        intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for item, with optional live metadata. The task and item fields are
     * cleared at once, so a later save no longer records a fetch in progress. The dialog work is
     * posted to handler, then removes the loading dialog, fills the trackInfo fields that
     * onPrepareDialog reads, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // empty() is compared by reference, so only the very object it returns counts
                    // as no metadata, just like null.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With title "Radio" and song "Tune", the title text becomes "Radio",
                            // two line separators, then "Tune".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The listener, peak, maximum and
                        // bitrate lines follow, joined by separators.
                        final String status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // These three are blanked here, so artist, album and year from an earlier
                    // dialog do not carry over.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog keeps a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Turning shuffle on only tints the button and keeps its drawable; turning it off also resets
     * the drawable before applying the dim tint.
     */
    private void updateShuffleIndicator(final Playlist.PlaybackOrder mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the order on the screen's playlist and on the service's, shuffling when turning shuffle
     * on. It then stores the choice under PLAYLIST_MODE, retints the button, and shows message if
     * it is non-empty. The menu entries pass null and so show no toast.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder mode, final String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from ours or we
                // have no list, so a service list already in our shuffled order is kept.
                if (playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the file before returning, and getPlaylistMode reads this key
                // back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ only in tint; ONE_TRACK swaps in the
     * repeat-one drawable.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the screen's playlist, stores it under REPEAT_MODE
     * for getRepeatMode, retints the indicator, and shows message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio610621.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing state shows the pause button only while the service holds this screen's playlist;
     * otherwise the play button shows. When both buttons are found, exactly one is visible, and
     * each is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            // Only run this code if we are playing a playlist item.
            isPlaying = isPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, url is non-empty, and the file at the path the
     * service derives from url exists. The callers pass a cache item's file name here.
     */
    private static boolean isCachedFile(final Audio610621 audio, final String url) {
        return audio.audioCacheService != null &&
                url != null && url.length() > 0 &&
                new File(audio.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * A null input counts as not new; any other value is new unless it equals the stream that last
     * failed.
     */
    private boolean hasNewHtml(final String currentHtml) {
        return currentHtml != null &&
                !currentHtml.equals(lastBadHtml);
    }

    /**
     * Records the pending action, then asks through a confirm dialog whether to open the system
     * write settings screen for this package under request code 50. onActivityResult resumes with
     * saveWithPermission when writing has become allowed; the negative button or a cancel clears
     * the pending state.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.selvario.kou.dunia_batma"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both callers assign the new playlist to playlist before calling, so the isIdenticalTo
        // check below compares the service's playlist with newPlaylist itself. When the service
        // holds an unrelated playlist (neither identical nor isSamePlaylist), the method returns early
        // and leaves the service's playlist alone. When the service has no playlist, newPlaylist
        // is handed over without copying an index or a state.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept while it still points at the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by item and then by URI; for example, a track at index 2 on the
                    // service that now sits at index 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or any out-of-range index leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a list, whether
                // identical or the same playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, and then newPlaylist is handed over
            // untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call; null or empty
     * messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the active tint from baseColor, or from the toolbar theme's text color when baseColor
     * is -1, and derives the inactive tint from the theme. It then applies them: playback buttons,
     * title and times get the active color, and shuffle and repeat get the inactive one.
     */
    private void applyToolbarColors(final int baseColor) {
        if (baseColor == -1) {
            // If no toolbar color, use theme color.
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, activeColor keeps the value it had.
            if (themeId != 0) {
                final int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio610621.this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = baseColor;
        }

        // Starts equal to the active tint, so without a toolbar theme both tints match.
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio610621.this, themeId), activeColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        // This local variable shadows the field of the same name; the field is left as it is.
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive tint here even when a mode is on; updateIndicators is
        // what tints them by mode.
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not live, and, for the ringtone type, that the device has phone
     * service. Each failure shows its own toast. On success, SetRingtoneService receives the item,
     * the playlist folder and the ringtone type.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the screen's playlist to index. Then, when the adapter has an item there and a service
     * is bound, it hands the list over with auto start off and sends the play action with the
     * index. trackTitleView is cleared, so refreshPlaybackUi takes the title from the service.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again;
            // onServiceConnected then refreshes the controls, which is why this call returns
            // early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the playback state,
     * off the main thread. activity must be set before execute, since doInBackground reads its
     * fields. The result is a Boolean that says whether any entry changed, and onPostExecute uses
     * it to decide whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio610621 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePolicy.isCacheAvailable();
                final boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and isCurrent is false, so no row receives a playing state below.
                    final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentUrl = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                final CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);
                                // If the flag is set but the file is gone or caching is off, the
                                // flag is cleared. An entry marked DOWNLOADED without the flag
                                // gets the flag when the file exists, and otherwise goes back to
                                // NONE. Both cases count as a change.
                                if (cachedItem.cached) {
                                    if (!(cacheEnabled && isCachedFile(activity, cachedItem.fileName))) {
                                        // The cached file is missing.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(activity, cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState itemState = cachedItem.state;
                                // Queued entries start downloading only when queueing is allowed
                                // and the item is remote and not live. An entry still marked
                                // PLAYING or STREAMING that is no longer the service's current
                                // item is set to STOPPED.
                                if (queueEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentUrl)) {
                                    // Not the current item anymore, mark it stopped.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; in any other state the row is skipped
                            // without a change.
                            if (isCurrent && isCurrentUrl) {
                                final CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                final CacheItem cachedItem = activity.audioCacheService.getCacheItem(url);
                                if (cachedItem.cached) {
                                    if (cacheEnabled && isCachedFile(activity, cachedItem.fileName)) {
                                        continue;
                                    }
                                    // The cached file is missing.
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFile(activity, cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so that the result fits AsyncTask's untyped result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled and some entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when a service is bound and its playlist isSamePlaylist with ours, whatever the
     * playback state is; false when there is no service or no playlist here.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Negative indexes are ignored; all others go to playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row index,
     * which onContextItemSelected reads back. Nothing is added for an invalid index, the info
     * entry needs a track, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null &&
                playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and an action is pending,
     * saveWithPermission runs next and handles the storage permission; otherwise the pending
     * action is dropped. Every result also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the screen's playlist to the service and plays its
     * current index, and pause and stop send service actions. Previous and next go through the
     * service while it holds this playlist; otherwise they only move the screen's own cursor and
     * redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles based on the stored mode, not on the playlist object.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF.
                final Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Writing settings needs a user grant only from API 23 on; older versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The item id carries the track index and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 is not a track action and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int type = item.getGroupId();
        // Ringtone, notification and alarm first need the write settings grant, then storage
        // permission through saveWithPermission. Each case consumes the menu item even when its
        // flag is off.
        switch (type) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            // Shares the row's now playing text; if that text is empty, a listening_to line with
            // the app name is used instead.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            final String text = buildNowPlayingText(shareItem);
                            final String title;
                            if (text.length() != 0) {
                                title = text;
                            } else {
                                final String appName = AppInfo.getAppName(Audio610621.this, fallbackTitle);
                                title = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Audio610621.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio610621.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Track info records the item and opens the loading dialog, whose onPrepareDialog
            // starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        trackInfoItem = info;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play, only for remote, non-live items. A play intent for AudioService
            // carries the index, playlist id, manager action prefix, title and a pending load
            // intent for this playlist. It travels as a PendingIntent handed to the cache
            // service's startDownload, or inside a DOWNLOAD intent when the cache service is not
            // bound.
            case 11:
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.streamType.isLive()) {
                        // A new request code for each PendingIntent keeps the play and load
                        // intents distinct from earlier ones.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = downloadItem.title;
                        final Intent playIntent = new Intent("com.selvario.kou.dunia_batma.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio610621_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio610621_PlaylistManager.createLoadIntent(this, "Audio610621_playlist.json");
                        playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, pendingPlay);
                            } else {
                                // The fallback DOWNLOAD intent uses its own action and extra names
                                // and carries the same pending play intent.
                                final Intent downloadIntent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queue download follows the same item rules as above, but without autoplay.
            case 12:
                if (playlist != null) {
                    final AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        } else {
                            final Intent queueIntent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", downloadItem.uri);
                            queueIntent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                return true;
            // Cancelling a download works only while the cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                return true;
            // Both ids play the row.
            case 14:
            case 15:
                playTrack(index);
                return true;
            case 16:
                // Pause, stop and rewind act only when the service plays this same playlist and
                // index is its current track.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Rewind: for the service's current track of this playlist, it seeks to 0 and resets
            // the stored progress. For any other row it only resets the stored progress, which
            // needs the cache service. The list redraws only if one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // The delete request goes to the bound cache service or, if there is none, by a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(deleteItem.uri);
                        } else {
                            final Intent removeIntent = new Intent("com.example.dunia_batma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.example.dunia_batma.extra.FROM_URI", deleteItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                return true;
        }
        // Unknown group ids fall through to super.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the screen up in this order: controls, list, restored state, launch auto-play, then the
     * playlist from the manager service or from resources, and finally the volume stream, ad,
     * rotation and colors.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610621_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
        // instead of assigning a new one.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            final View controlsInflated = controls.inflate();
            if (controlsInflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation, so the controls exist; all of them route
        // clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitle == -1) {
            fallbackTitle = AppInfo.getAppNameResId(this);
        }

        // haveRestoredState ends up true when the info dialog was open or a fetch was in progress,
        // and then the load below passes a maximum age of 0 instead of one day.
        boolean haveRestoredState = false;
        if (state != null) {
            haveRestoredState = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveRestoredState;

            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveRestoredState = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown right away, before the service reconnects.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // The launch track is read on a fresh start only, so a recreated screen does not play it
        // again.
        final Intent intent = getIntent();
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every create, so row 0 does not auto-play unless something sets it again.
        autoPlayFirst = false;

        // If the manager is idle, an expandable list is loaded from its file, and any other list
        // is built straight from the resource arrays. If the manager is busy, its result will
        // arrive by broadcast, so only the flags are set, and the spinner starts while it is
        // expanding.
        if (Audio610621_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio610621_track_types,
                    R.array.Audio610621_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAgeMillis = (showingTrackInfo || haveRestoredState) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // The non-expandable list uses the fixed asset folder, the four resource arrays,
                // the AUTOMATIC type and the stored modes, and is shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio610621/playlist_1051575_841869_610621";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                R.array.Audio610621_track_files,
                                R.array.Audio610621_track_titles,
                                R.array.Audio610621_track_descriptions,
                                R.array.Audio610621_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept instead of being recomputed.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio610621_track_types,
                        R.array.Audio610621_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio610621_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure hardware volume controls affect music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adAnchor = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adAnchor);

        // Save rotation at Create
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the theme text color until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView for onPrepareDialog,
     * and OK or a cancel clears showingTrackInfo. Dialog 3 is the indeterminate loading dialog.
     * Cancelling it while a task is recorded stops the task, clears the item and removes the
     * dialog, so the next open builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                final ProgressDialog dialogLoading = new ProgressDialog(this);
                dialogLoading.setMessage(getString(R.string.getting_track_info));
                dialogLoading.setIndeterminate(true);
                dialogLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialogLoading;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction is
     * set, and an animation requested before the menu existed starts now that refreshItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        final MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same layout again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Stops any metadata fetch and drops the item and service references; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Entries that set handled return true. The shuffle entries leave handled false, so after
     * switching the mode they are still passed to super, and the repeat entries count as handled
     * only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track; only without one does the toast show.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the scroll position, then rebuilds the list through the manager;
            // PLAYLIST_EXPANDED later replaces the playlist.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            // The share text prefers the service's title, unless it is no_track, with a remote
            // track's URI appended. Without a service track, it is built from the screen's current
            // item, and an empty result falls back to the app name.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String name = audioService.getTitle();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, name);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += current.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    final String appName = AppInfo.getAppName(Audio610621.this, fallbackTitle);
                    title = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index. These go to this activity's own preferences, separate from the
     * file getPrefs opens, and refreshList scrolls back to listIndex.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saving on every pause keeps the scroll position for the next refreshList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * For dialog 2, it fills each section from the trackInfo fields, hiding a section's heading,
     * divider and text together when its value is empty. For dialog 3, it starts the metadata
     * fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View headingForLive = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View lineForLive = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textForLive = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingForLive != null) {
                            headingForLive.setVisibility(View.VISIBLE);
                        }
                        if (lineForLive != null) {
                            lineForLive.setVisibility(View.VISIBLE);
                        }
                        if (textForLive != null) {
                            textForLive.setText(trackInfoShoutcast);
                            textForLive.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingForLive != null) {
                            headingForLive.setVisibility(View.GONE);
                        }
                        if (lineForLive != null) {
                            lineForLive.setVisibility(View.GONE);
                        }
                        if (textForLive != null) {
                            textForLive.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so that the scroll runs after this call has returned.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.streamType.isLive()) {
                        // This may be a shoutcast stream with metadata.
                        if (hasNewHtml(infoItem.uri)) {
                            // Set again so the item stays recorded, and is saved on recreation,
                            // until showTrackInfo clears it.
                            trackInfoItem = infoItem;
                            final MetadataTaskListener liveCallbacks = new MetadataTaskListener() {
                                @Override
                                public final void onMetadata(final TrackMetadata metadata) {
                                    if (metadata == null) {
                                        // Don't query this stream again until it changes.
                                        lastBadHtml = infoItem.uri;
                                    }
                                    showTrackInfo(infoItem, metadata);
                                }
                            };
                            final ShoutcastMetadataTask liveTask = new ShoutcastMetadataTask(liveCallbacks);
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        // The file's tags reach the dialog through the screen's tag listener, since
                        // showTrackInfo blanks artist, album and year.
                        final TagCallbacks localCallbacks = new Audio610621_TrackDetailsListener(Audio610621.this, infoItem);
                        // Asset tracks are opened from the playlist's folder inside the app
                        // assets, for example folder "F" and url "a.mp3" give "F/a.mp3". A dialog
                        // restored before the playlist has loaded uses the folder this screen's
                        // playlist always has.
                        if (infoItem.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(localCallbacks);
                            trackInfoTask = assetTask;
                            try {
                                String trackName = infoItem.uri;
                                String folder = playlist != null ? playlist.folder : "Audio610621/playlist_1051575_841869_610621";
                                if (folder != null && !"".equals(folder)) {
                                    trackName = folder + "/" + trackName;
                                }
                                // openFd throws IOException when the file cannot be opened, and
                                // the catch block then shows the item's own details.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(infoItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read through RemoteMetadataTask from their URI.
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(localCallbacks);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the loading dialog is removed on
                    // a later turn of the main thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; a repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem((getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types that saveWithPermission used as request codes, and on a
     * grant the sound is set for pendingTrackIndex. Other codes go to super, and the pending state
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time, and scrolls to the
     * saved row. It then handles a pending auto-play once both a playlist and a service are
     * present; if either is missing, the requests stay pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio610621);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. It never interrupts a track the service is already playing.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSame)) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed whether or not it started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                         !isSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, it returns without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE for this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selvario.kou.dunia_batma.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored. The playlist, then the
     * service, then OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, but for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Retints both indicators from the stored modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * For an expandable list on return to the screen, ads resume and the manager's last status
     * decides what follows. EXPANDED expands again, SAVED reloads with a one-day maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio610621_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetching item is saved only when it is set, so onCreate knows to reopen the fetch. The
     * dialog's scroll offset is read from its view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View viewScroll = trackInfoView.findViewById(R.id.scrollview);
            if (viewScroll != null) {
                trackInfoScrollY = viewScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each start reads the player type, binds to AudioService when no binding exists or is
     * pending, registers the three receivers, and redraws the controls from the service state
     * known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false &&
            serviceBinding == false) {
            serviceBinding = true;
            // The bind intent carries the START action with player type 0, and BIND_AUTO_CREATE
            // creates the service if needed.
            Intent service = new Intent("com.selvario.kou.dunia_batma.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.dunia_batma.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Looks the seek bar up again if the cached one was dropped, then zeroes it and the time
     * label.
     */
    private void resetSeekBar(final Audio610621 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Rebuilds the controls from the service. While the service holds this playlist, the bar is
     * enabled with the track's duration as maximum, the position and times are filled in, and the
     * once-a-second updater is scheduled when playing. Otherwise everything shows zero and
     * no_track, the blink stops, and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no title view is cached,
                    // or the status is unset or no_track, so other text already shown stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar skbar, int progress, boolean fromuser) {
                                // Only user drags seek, and only while the service holds this
                                // playlist; the label follows the drag either way.
                                if (fromuser && audioService != null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                        });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * setCurrentPlaylist must come before startService, so the service finds the playlist when it handles
     * SAVE.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.action.SAVE",
                null,
                Audio610621.this,
                Audio610621_PlaylistManager.class);
        saveIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610621_playlist.json");
        Audio610621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then releases
     * everything onStart acquired, namely the cache task, the service binding and the receivers,
     * and drops the cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio610621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The next connection starts the blinking again while paused.
        stopTimeBlink();

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * statusText is updated even when no title view exists, and the view is found once and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int id = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * A dominant color of -1 leaves the controls' background alone. The text color goes to
     * applyToolbarColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int dominantColor, final int textColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Once the menu is built, the refresh item's action view is expanded. Before that,
     * progressWhenReady records the request so that onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean startNow = true;
        if (refreshItem != null) {
            startNow = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = startNow;
    }

    /**
     * Collapses the action view if there is one and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the screen's playlist with
     * the stored modes applied, is synced to the service and is shown. A missing saved file
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Computed before the playlist is replaced: true when a service is bound and holds
            // either no list or the same playlist as ours.
            final boolean wantsPlayback = (audioService != null &&
                                    (audioService.getPlaylist() != null ?
                                    audioService.getPlaylist().isSamePlaylist(playlist) : true));
            if ("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                // getCurrentPlaylist hands over the list the manager service left behind. A null result
                // leaves the current playlist and UI untouched.
                final Playlist loaded = Audio610621_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // A loaded list is written back through SAVE. An expanded list is not written
                    // here, because the expand intent already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (wantsPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // While paused, blink the current time.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                final Playlist expanded = Audio610621_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (wantsPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded list was handed over.
                stopRefreshAnimation();
            } else if ("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved it.
            } else if ("com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant, and only
                    // ERROR_EXPANDING has an effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The expander is handed over through setCurrentPlaylist before the service starts, because the
     * service reads it from there. The resource array ids travel as extras.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.selvario.kou.dunia_batma.Audio610621.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio610621_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio610621/playlist_1051575_841869_610621";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio610621_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610621_track_files);
        expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610621_track_titles);
        expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610621_track_descriptions);
        expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610621_track_types);
        expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610621_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same file that LOAD
        // reads.
        expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies playback broadcasts into the controls, but only while the service holds this screen's
     * playlist; broadcasts for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlaylistPlaying() == false) {
                // Playlist is not loaded into activity.
                return;
            }

            if ("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.STATE");

                // The STATE extra must name a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and a zeroed bar with the service's title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar(Audio610621.this);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop blanks a real title, so "Song" becomes "", but it keeps the
                        // no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, which schedules the once-a-second updater again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0.
                    final int msec = intent.getIntExtra("com.selvario.kou.dunia_batma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the shown status is
                // not no_track, incoming text is replaced by an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.selvario.kou.dunia_batma.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String errorText = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
