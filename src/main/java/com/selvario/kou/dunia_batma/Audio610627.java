/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat actions to a bound AudioService by starting it
 * with action intents. State comes back through local broadcasts: AudioServiceReceiver updates the
 * title, seek bar and play/pause buttons, and PlaylistManagerReceiver swaps in lists that the
 * playlist manager service has loaded or expanded in the background. Shuffle and repeat modes are
 * kept in shared preferences and copied into both the screen's list and the service's list.
 * Long-press menu entries set a track as a system sound once permissions are granted, share it,
 * show its metadata in a dialog, or control cache downloads; binding and receiver registration
 * happen in onStart and are undone in onStop.
 */
package com.selvario.kou.dunia_batma;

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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for the control buttons and is also the adapter's item-click
 * and context-menu listener, so list taps come back into onItemClick and long presses come back
 * into onCreateItemContextMenu.
 */
public class Audio610627 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{
  /**
   * Request code for the system write-settings screen. onActivityResult acts only on this code;
   * the storage codes 1 to 3 go to onRequestPermissionsResult instead.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Each storage request code also names the sound to set: setSoundWithPermission and
   * onRequestPermissionsResult map 1 to ringtone, 2 to notification and 3 to alarm. Keeping the
   * code in permissionRequestCode is therefore enough to resume the action later.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
  /**
   * Reread from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The screen's own list. It is built from resources in onCreate, replaced by the manager's copy
   * when a load or expand broadcast arrives, and replaced by the service's instance when the bound
   * service holds the same list. It is null until one of these happens, so every caller checks it.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioCacheListener playerBinding;
  private CacheSyncTask cacheSyncTask;
  private boolean cacheServiceBound;
  /**
   * showToast reuses this one toast, so a new message replaces the text on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;
  private LocalBroadcastManager localBroadcastManager;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private int toolbarColor;
  /**
   * Both colors start as the same translucent white and are overwritten by applyThemeColors.
   * Buttons and texts use activeColor; the shuffle and repeat indicators use inactiveColor when
   * their mode is off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * bindRequested is set when bindService is called, and serviceBound is set when the connection
   * arrives. onStart binds only if both are false; onStop unbinds if either is true and then
   * clears both, so an unbind matches a bind that is still pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Switches for the long-press menu. Each one decides both whether its entry is added in
   * onCreateItemContextMenu and whether onContextItemSelected acts on it; the ringtone entry also
   * needs a phone radio.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInActionBar = true;
  /**
   * True when the track-type and file resource arrays describe a list that the playlist manager
   * service must expand. In that case the list arrives by broadcast, is saved in onStop and is
   * reloaded in onRestart.
   */
  private boolean playlistIsExpandable;
  private MenuItem refreshMenuItem;
  /**
   * needRefreshAction keeps the refresh entry in the options menu. startProgressWhenReady records
   * that the refresh spinner was requested before that menu item existed; onCreateOptionsMenu
   * expands the spinner once it finds the item.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * When true, track 0 is played as soon as both the list and the service are available. Each
   * place that reads it sets it back to false.
   */
  private boolean autoPlayFirst;
  private boolean retainingInstance;
  /**
   * True while the track-info dialog (id 2) should be visible. It is saved across recreation so
   * onPrepareDialog can refill the dialog, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Last text passed to setTrackTitle. It is saved in the instance state, and it is compared with
   * the no_track string to decide whether a title from the service or a stop may replace it.
   */
  private String statusText;
  private boolean blinkVisible = false;
  /**
   * Each run flips the elapsed-time view between visible and invisible, so the time flashes while
   * playback is paused. blinkVisible holds the next state, and stopBlinking leaves the view
   * visible.
   */
  private Blinker blinker = new Blinker(new Runnable(){
    @Override
    public void run(){
      if (currentTimeView != null){
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * The handler is created when the activity is constructed on the main thread, so posted
   * runnables, such as the dialog swaps requested from metadata callbacks, run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * -1 means not resolved yet; onCreate fills it from AppInfo, and it names the app in the
   * fallback share text.
   */
  int appNameResId = -1;
  private int displayRotation = -1;
  /**
   * Track index to start once both the playlist and the service are ready; -1 means none.
   */
  private int autoPlayTrack = -1;
  /**
   * The sound action and track index waiting on a permission. Both go back to -1 once the action
   * runs, the user declines, or a result arrives. onActivityResult resumes only when both are set.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  /**
   * Static, so every instance of this screen shares one checker for isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  int trackInfoScrollY;
  /**
   * The track-info dialog's contents are kept in fields so onPrepareDialog can rebuild the dialog
   * at any time and onSaveInstanceState can carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose metadata is being fetched. A non-null value means progress dialog 3 is active.
   * It is saved in the instance state so that a recreated screen knows a fetch was pending.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task, kept so that cancelling the progress dialog or destroying the
   * screen can cancel it.
   */
  MetadataTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata query returned null. It is volatile because the
   * metadata callback writes it. A stream with this uri skips the query and shows empty info.
   */
  volatile String lastBadHtml;
  private View trackInfoView;

  /**
   * Builds share text as the title followed by whichever of artist, album and year are present in
   * parentheses, adds the uri for remote items, and uses the bare uri when there is no title; the
   * result is wrapped in the listening_to string. Example: title "Song", no artist, album "LP",
   * year "1999" gives "Song (LP, 1999)".
   */
  private String describeTrack(AudioItem item){
    String description = "";
    if (item != null){
      String title = item.title;
      if (title != null && title.length() > 0){
        String byArtist = "";
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // The parentheses are added only if at least one part exists, so a title alone stays bare.
        if (hasArtist || hasAlbum || hasYear){
          byArtist = " (";
          if (hasArtist){
            // With an artist, album and year follow after commas: artist "A", year "1999" and no
            // album gives " (A, 1999)".
            byArtist += artist;
            if (hasAlbum){
              byArtist += ", " + album;
            }
            if (hasYear){
              byArtist += ", " + year;
            }
          } else if (!hasAlbum){
            // hasAlbum == false
            if (hasYear){
              // A year alone gives "Song (1999)", with no leading comma.
              byArtist += year;
            }
          } else {
            // hasAlbum == true
            byArtist += album;
            // Album and year: "Song (LP, 1999)".
            if (hasYear){
              byArtist += ", " + year;
            }
          }
          byArtist += ")";
        }
        String artistTitle = title + byArtist;
        // For remote items the uri follows the text after one space, so the shared text points to
        // the stream itself.
        if (item.isRemote()){
          if (artistTitle.length() > 0){
            artistTitle += " ";
          }
          artistTitle += item.uri;
        }
        description = artistTitle;
      } else {
        // Without a title the uri becomes the whole description; if the uri is also empty, the
        // listening_to string gets an empty argument.
        String link = item.uri;
        if (link != null && link.length() > 0){
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Stores the action and track first so the permission callbacks can resume them. Without the
   * storage permission it asks for it, first through an explanation dialog when the platform
   * suggests one, and returns; onRequestPermissionsResult then finishes the job. With the
   * permission, it maps the request code to a sound type and clears the pending state.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex){
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    int grantResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (grantResult != PackageManager.PERMISSION_GRANTED){
      final String permissionString = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
      // The explanation is shown only when the platform reports that the user has already declined
      // once; otherwise the system prompt appears directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionString)){
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener(){
          @Override
          public void onClick(DialogInterface dialog, int which){
            switch (which){
              case DialogInterface.BUTTON_POSITIVE:
                // The listener reads the field rather than the argument; it still holds the
                // requested code because nothing resets it until the dialog is answered.
                ActivityCompat.requestPermissions(Audio610627.this, new String[]{permissionString}, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog){
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{permissionString}, requestCode);
      }
      return;
    }
    // A code other than 1 to 3 sets nothing and only clears the pending state.
    switch (requestCode){
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON list, passing a maximum age in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
   * second one makes PlaylistManagerReceiver rebuild the list with expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis){
    Intent loadIntent = new Intent("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.action.LOAD", null, Audio610627.this, Audio610627_PlaylistManager.class);
    loadIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610627_playlist.json");
    loadIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    Audio610627.this.startService(loadIntent);
  }

  /**
   * Fills the track-info fields read by onPrepareDialog. A null result or TrackMetadata.empty() yields
   * the title only and an empty Shoutcast section, which is then hidden.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata result){
    // TrackMetadata.empty() is compared by reference. It is the marker passed in for a stream that
    // is skipped after an earlier failed query.
    if (result != null && result != TrackMetadata.empty()){
      String separator = System.getProperty("line.separator");
      // With a song title the dialog title becomes the item title, one blank line (two
      // separators), then the song: item "Radio" and song "Live set" show "Radio", an empty line,
      // "Live set".
      trackInfoTitle = (result.getSongTitle().length() > 0 ? (item.title + separator + separator + result.getSongTitle()) : item.title);
      // A nonzero status reads as online. The listener, peak, maximum and bitrate lines follow,
      // each on its own line.
      trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                           separator +
                           getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                           separator +
                           getString(R.string.metadata_peak_listeners, result.peakListeners) +
                           separator +
                           getString(R.string.metadata_max_listeners, result.maxListeners) +
                           separator +
                           getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always cleared here so values from an earlier track never appear
    // in the dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the pending fetch at once. Then, on the main thread, it swaps progress dialog 3 for
   * info dialog 2. removeDialog discards dialog 3 rather than hiding it, so the next request
   * builds it anew.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata result){
    trackInfoItem = null;
    trackInfoTask = null;
    if (mainHandler != null){
      mainHandler.post(new Runnable(){
        @Override
        public void run(){
          removeDialog(3);
          setTrackInfo(item, result);
          // The scroll position is reset so new info opens at the top; the saved scroll offset
          // only restores the same dialog after recreation.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * SEQUENTIAL resets the normal icon and the inactive tint. SHUFFLE keeps the current drawable
   * and tints it active. Any other value also resets the icon and returns early after applying the
   * inactive tint.
   */
  private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode){
    ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null){
      int shuffleColor = 0;
      switch (shuffleMode){
        case SEQUENTIAL:
          shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleColor = inactiveColor;
          break;
        case SHUFFLE:
          shuffleColor = activeColor;
          break;
        default:
          shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the order to the screen's list and to the service's list. The service list is
   * reshuffled unless hasSameOrderAs reports that it already matches the freshly shuffled screen
   * list, as happens when the screen adopted the service's instance in onServiceConnected. With no
   * screen list, the service list is always shuffled.
   */
  private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message){
    if (playlist != null){
      playlist.playbackOrder = shuffleMode;
      if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE){
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null){
      servicePlaylist.playbackOrder = shuffleMode;
      if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE){
        if (playlist != null ? (servicePlaylist.hasSameOrderAs(playlist) == false) : true){
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // commit writes synchronously, and getShuffleMode reads the mode back from these preferences,
    // so the preference is what later screens and menus show.
    SharedPreferences prefs = getPrefs();
    if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0){
      showToast(message);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
   * differ only in tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode){
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null){
      int repeatColor = 0;
      switch (repeatMode){
        case OFF:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatColor = inactiveColor;
          break;
        case ONE_TRACK:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatColor = activeColor;
          break;
        case ALL_TRACKS:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatColor = activeColor;
          break;
        default:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service first, then on the screen's list, then updates the indicator and
   * the stored preference. Either object may be missing; the preference and the indicator are
   * updated regardless.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
    if (audioService != null){
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null){
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null){
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0){
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener that switches on the button id, while back or outside
   * taps go to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
           .setPositiveButton(android.R.string.ok, dialogClickListener)
           .setNegativeButton(android.R.string.cancel, dialogClickListener)
           .setOnCancelListener(cancelListener)
           .create()
           .show();
  }

  /**
   * The pause button shows only when the service is playing this screen's list; in every other
   * case the play button shows. The views are looked up once and then cached in fields.
   */
  private void updatePlayPauseButtons(boolean isPlaying){
    isPlaying = isPlaying && isCurrentPlaylistActive();
    if (playButton == null){
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null){
      if (isPlaying){
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null){
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null){
      if (isPlaying){
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Resolves a cache file name to a path through audioCacheService. Returns false when the cache
   * service is not bound or the name is empty.
   */
  private boolean isCachedFilePresent(String path){
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * A null uri counts as equal, so no metadata query is made for it.
   */
  private boolean differsFromLastBadHtml(String uri){
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Stores the pending action, then offers the system write-settings page for this package. When
   * the user returns, onActivityResult checks canWriteSettings again and resumes through
   * setSoundWithPermission, which still asks for storage access.
   */
  private void requestWriteSettingsPermission(int requestId, int trackIndex){
    permissionRequestCode = requestId;
    permissionTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which){
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The uri must name this app's package so that the settings page opens on its own
            // toggle.
            intent.setData(Uri.parse("package:com.selvario.kou.dunia_batma"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog){
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  /**
   * Hands newPlaylist to the service while keeping the playing track current in it. Callers assign
   * newPlaylist to the playlist field first, so the identity test compares the service list with
   * the new one. If the service list is a different playlist altogether, the method returns
   * without touching the service. Otherwise the service state is copied into the new list before
   * setPlaylist. A null service list skips the index work but is still replaced.
   */
  private void syncServicePlaylist(Playlist newPlaylist){
    if (audioService != null && newPlaylist != null){
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null){
        Playlist.reset();
        if (!servicePlaylist.isIdenticalTo(playlist)){
          if (!servicePlaylist.isSamePlaylist(newPlaylist)){
            return;
          }
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          // The index is recomputed when the service list has no current index, or when its
          // current item is not what the service is actually playing. Example: the service list
          // points at 4 while the service plays an item found at 2 in the new list; 2 becomes
          // current.
          if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())){
            AudioItem playingTrack = audioService.getCurrentItem();
            if (playingTrack != null){
              currentTrackIndex = newPlaylist.indexOf(playingTrack);
              if (currentTrackIndex == -1){
                // When matching by item fails, the track is looked up by uri, which finds tracks
                // whose other fields changed on reload.
                currentTrackIndex = newPlaylist.indexOfUri(playingTrack.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // -1, or an index past the end of the new list, leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentTrackIndex)){
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      // startIndex is reset to 0 every time the service receives a list in this class.
      audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null text is ignored, so callers can pass an optional message directly.
   */
  private void showToast(String text){
    if (text != null && text.length() > 0){
      if (toast == null){
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null){
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * A value of -1 means no explicit color: the toolbar theme's text color is used, and if that
   * attribute is missing activeColor keeps its previous value. The transport controls and times
   * take activeColor; the two indicators take inactiveColor until updateShuffleIndicator and
   * updateRepeatIndicator set their real state.
   */
  private void applyThemeColors(int toolbarColor){
    if (toolbarColor == -1){
      int toolbarTheme = ThemeUtils.resolveResourceId(Audio610627.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0){
        Context themedContext = ThemeUtils.getThemedContext(Audio610627.this, toolbarTheme);
        int rgb = ThemeUtils.getTextColor(themedContext);
        activeColor = rgb;
      }
    } else {
      activeColor = toolbarColor;
    }
    // inactiveColor defaults to activeColor and must be computed after it, since getSecondaryColor
    // takes activeColor.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(Audio610627.this, R.attr.toolbar_theme);
    if (toolbarTheme != 0){
      Context themedContext = ThemeUtils.getThemedContext(Audio610627.this, toolbarTheme);
      inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null){
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null){
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null){
      titleText.setTextColor(activeColor);
    }
    TextView timeText = (TextView)findViewById(R.id.time_current);
    if (timeText != null){
      timeText.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null){
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null){
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null){
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null){
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null){
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in this order, that external storage is mounted, that a list exists, that the index is
   * valid, that the track is not a live stream, and that a ringtone is only set on a phone. Each
   * failure shows a long toast and stops. On success it starts SetRingtoneService with the item,
   * the list's folder and the sound type.
   */
  private void setRingtone(int trackIndex, int ringtoneType){
    String state = Environment.getExternalStorageState();
    boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(state);
    if (isExternalStorageMounted){
      if (playlist != null){
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item != null){
          // Live streams are refused, and the toast names the sound type through getSoundTypeName.
          if (item.streamType.isLive()){
            Toast toast = Toast.makeText(Audio610627.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
            return;
          }
          // Devices without a phone radio are refused only for the ringtone; notification and
          // alarm sounds are still allowed.
          if (hasCellularPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE){
            Toast toast = Toast.makeText(Audio610627.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
          }
          Intent intent = new Intent(Audio610627.this, SetRingtoneService.class);
          intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast toast = Toast.makeText(Audio610627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          toast.show();
          return;
        }
      } else {
        Toast toast = Toast.makeText(Audio610627.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        toast.show();
        return;
      }
    } else {
      Toast toast = Toast.makeText(Audio610627.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Looks up the view lazily and caches it; does nothing if the layout has no total-time view.
   */
  private void setTotalTime(String totalTime){
    if (totalTimeView == null){
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null){
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Makes trackIndex current in the screen's list, gives the whole list to the service and starts
   * the service's play action with that index. The item is taken from the adapter, so an index the
   * adapter cannot resolve plays nothing, and nothing plays when no service is connected.
   * trackTitleView is cleared so the next setTrackTitle looks the view up again.
   */
  private void playTrackAt(int trackIndex){
    if (playlist != null){
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
    if (item != null){
      if (audioService != null){
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio610627.this, audioService.getClass());
        intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        trackTitleView = null;
        // If the connection was dropped, the play intent is bound again and the UI refreshes in
        // onServiceConnected; if it is still bound, the UI is refreshed right away.
        if (!serviceBound){
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  private void setCurrentTime(String currentTime){
    if (currentTimeView == null){
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null){
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Precondition: only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType){
    int typeNameResId;
    switch (ringtoneType){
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(typeNameResId);
  }

  /**
   * statusText is recorded even when the view is missing, so the text survives recreation through
   * onSaveInstanceState.
   */
  private void setTrackTitle(String trackTitle){
    statusText = trackTitle;
    if (trackTitleView == null){
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null){
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position){
    if (position < 0){
      return;
    }
    playTrackAt(position);
  }

  /**
   * The group id encodes the action (Menu.FIRST for ringtone, +1 notification, +2 alarm, +3 share,
   * +5 track info), and the item id carries the list position that onContextItemSelected reads
   * back. No menu is built for an invalid position.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position){
    if (playlist != null && playlist.isValidIndex(position)){
      AudioItem item = playlist.getItem(position);
      if (item != null){
        menu.setHeaderTitle(item.title);
        int trackInfoId = Menu.FIRST + 5;
        // The track-info entry is added only when the item exists; otherwise the header falls back
        // to a generic title.
        menu.add(trackInfoId, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled){
        // The ringtone entry also requires a phone radio, matching the refusal in setRingtone.
        if (hasCellularPhone()){
          int ringtoneId = Menu.FIRST;
          menu.add(ringtoneId, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled){
        int notificationId = Menu.FIRST + 1;
        menu.add(notificationId, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled){
        int alarmId = Menu.FIRST + 2;
        menu.add(alarmId, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled){
        int shareId = Menu.FIRST + 3;
        menu.add(shareId, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics(){
    return getString(R.string.Audio610627_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics(){
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor(){
    return false;
  }

  @Override
  public String[] getParentClassNamesArray(){
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity(){
    return false;
  }

  @Override
  protected boolean isParentReachable(){
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled(){
    return true;
  }

  /**
   * Only the write-settings result is handled here. If the permission is now granted and an action
   * is pending, it resumes through setSoundWithPermission, which still checks storage access;
   * otherwise the pending state is dropped. super always receives the result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    if (requestCode == REQUEST_WRITE_SETTINGS){
      if (canWriteSettings() == false){
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      } else {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1){
          setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed(){
    super.onBackPressed();
  }

  /**
   * Play gives the service this screen's list and starts it at the list's current index, or at 0
   * without a list. Pause and stop only forward the action. Each of them does nothing while no
   * service is connected.
   */
  @Override
  public void onClick(View view){
    if (view != null){
      int id = view.getId();
      if (id == R.id.play){
        if (audioService != null){
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, Audio610627.this, audioService.getClass());
          intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
          startService(intent);
          return;
        }
      } else if (id == R.id.pause){
        if (audioService != null){
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio610627.this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (id == R.id.stop){
        if (audioService != null){
          Intent intent = new Intent(audioService.getStopAction(), null, Audio610627.this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (id == R.id.prev){
        // When the service plays this list, previous is forwarded to it. Otherwise only the local
        // current index moves, and the adapter is redrawn so the highlight follows without
        // starting playback. isCurrentPlaylistActive guarantees audioService is non-null inside
        // the first branch.
        if (isCurrentPlaylistActive()){
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio610627.this, audioService.getClass());
          startService(intent);
          return;
        } else if (playlist != null){
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null){
            adapter.notifyDataSetChanged();
          }
          return;
        } else {
          Toast toast = Toast.makeText(Audio610627.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
          return;
        }
      } else if (id == R.id.next){
        // Same split as previous: forward to the service, or advance only the local list with the
        // MANUAL reason.
        if (isCurrentPlaylistActive()){
          Intent intent = new Intent(audioService.getNextAction(), null, Audio610627.this, audioService.getClass());
          startService(intent);
          return;
        } else if (playlist != null){
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null){
            adapter.notifyDataSetChanged();
          }
          return;
        } else {
          Toast toast = Toast.makeText(Audio610627.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
          return;
        }
      } else
      if (id == R.id.indicator_shuffle){
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast; the mode is read back from
        // preferences, not from the list.
        Playlist.PlaybackOrder mode = getShuffleMode();
        if (mode == Playlist.PlaybackOrder.SEQUENTIAL){
          setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat){
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode){
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The group id encodes the action and the item id encodes the track position (see
   * onCreateItemContextMenu). Groups Menu.FIRST to Menu.FIRST + 5 come from this activity's menu. Groups
   * 11 to 19 are handled in the default branch. Any recognised group ends in return true, so the
   * event is consumed even when the option is disabled or nothing could be done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item){
    int menuItemId = item.getItemId();
    // An item id of -1 carries no track position, so the event goes to super.
    if (menuItemId != -1){
      int groupId = item.getGroupId();
      final int ringtoneId = Menu.FIRST;
      final int notificationId = Menu.FIRST + 1;
      final int alarmId = Menu.FIRST + 2;
      final int shareId = Menu.FIRST + 3;
      final int trackInfoId = Menu.FIRST + 5;
      switch(groupId){
        case shareId:{
          if (shareEnabled){
            String shareText = "";
            Intent intent = null;
            if (playlist != null){
              // The position comes from the item id that onCreateItemContextMenu set.
              AudioItem audioItem = playlist.getItem(menuItemId);
              if (audioItem != null){
                shareText = describeTrack(audioItem);
                if (shareText.length() == 0){
                  // Used when the track description is empty.
                  shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast toast = Toast.makeText(Audio610627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
              }
            } else {
              Toast toast = Toast.makeText(Audio610627.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
              toast.show();
            }
            if (intent != null){
              startActivity(intent);
              return true;
            }
          }
        }
        break;
        case alarmId:{
          if (alarmEnabled){
            // The write-settings permission is checked first. If it is granted, the storage check
            // and the sound change run now; if not, the user is sent to the settings page, and
            // onActivityResult resumes the same request code and track.
            if (canWriteSettings()){
              setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemId);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemId);
            }
            return true;
          }
        }
        break;
        case notificationId:{
          if (notificationEnabled){
            if (canWriteSettings()){
              setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemId);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuItemId);
            }
            return true;
          }
        }
        break;
        case ringtoneId:{
          if (ringtoneEnabled){
            if (canWriteSettings()){
              setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemId);
            }
            return true;
          }
        }
        break;
        case trackInfoId:{
          // The fetch itself starts in onPrepareDialog for dialog 3, which reads trackInfoItem, so
          // the item must be set before showDialog.
          if (playlist != null){
            AudioItem audioItem = playlist.getItem(menuItemId);
            if (audioItem != null){
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
        }
        break;
        // Groups 11 to 19 are numeric actions that onCreateItemContextMenu never adds here;
        // unknown groups go to super.
        default:{
          switch (groupId){
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
              playTrackAt(menuItemId);
              return true;
            // Group 12 downloads a remote, non-live item without playing it, either through the
            // bound cache service or through a DOWNLOAD intent when no cache service is connected.
            case 12:
              if (playlist != null){
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()){
                  if (audioCacheService != null){
                    audioCacheService.download(audioItem.uri);
                    return true;
                  } else {
                    Intent intent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.dunia_batma.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                  }
                }
              }
              break;
            // Group 11 downloads a remote, non-live item and then plays it. A play intent naming
            // the track, list id, manager prefix and title is wrapped in a PendingIntent, along
            // with a pending load intent for this screen's list, and both are passed to the cache
            // service so it can fire them after the download.
            case 11:
              if (playlist != null){
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()){
                  int requestId = IdGenerator.next();
                  Playlist filePlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.selvario.kou.dunia_batma.audio.action.PLAY", null, Audio610627.this, AudioService.class);
                  playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", menuItemId);
                  playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
                  if (filePlaylist != null){
                    playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_ID", filePlaylist.id);
                  }
                  String prefix = Audio610627_PlaylistManager.getActionPrefix();
                  playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                  if (title != null && !title.isEmpty()){
                    playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TITLE", title);
                  }
                  Intent playlistIntent = Audio610627_PlaylistManager.buildLoadIntent(Audio610627.this, "Audio610627_playlist.json");
                  // Each PendingIntent gets its own request code from IdGenerator; PendingIntents
                  // with the same intent and code would otherwise be merged by the platform.
                  playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio610627.this, IdGenerator.next(), playlistIntent, 0));
                  PendingIntent playPending = PendingIntent.getService(Audio610627.this, requestId, playIntent, 0);
                  if (playPending != null){
                    if (audioCacheService != null){
                      audioCacheService.startDownload(audioItem.uri, false, true, playPending);
                    } else {
                      Intent intent = new Intent("com.example.dunia_batma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.example.dunia_batma.extra.FROM_URI", audioItem.uri);
                      intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", true);
                      intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT", playPending);
                      startService(intent);
                    }
                  } else {
                    Toast toast = Toast.makeText(Audio610627.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                    toast.show();
                    return true;
                  }
                  return true;
                }
              }
              break;
            // Cancelling a download needs the bound cache service; without it the event is still
            // consumed.
            case 13:
              if ((playlist != null) && (audioCacheService != null)){
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null){
                  audioCacheService.cancelDownload(audioItem.uri);
                  return true;
                }
              }
              break;
            // Pause applies only when the chosen row is the current track of the list the service
            // is playing.
            case 16:
              if (audioService != null && playlist != null){
                boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));
                if (isCurrentTrack){
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, Audio610627.this, audioService.getClass());
                  startService(intent);
                  return true;
                }
              }
              break;
            // Stop follows the same current-track rule as pause.
            case 17:
              if (audioService != null && playlist != null){
                boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));
                if (isCurrentTrack){
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, Audio610627.this, audioService.getClass());
                  startService(intent);
                  return true;
                }
              }
              break;
            // For the playing track, group 18 seeks to 0 and clears its saved progress; for other
            // tracks it only clears the saved progress. In both cases the list is redrawn so the
            // progress shown per row updates.
            case 18:
              if (audioService != null && playlist != null){
                boolean refreshList = false;
                boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));
                if (isCurrentTrack){
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null){
                    audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                  }
                  refreshList = true;
                } else if (audioCacheService != null){
                  audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                  refreshList = true;
                }
                if (refreshList){
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null){
                    adapter.notifyDataSetChanged();
                    return true;
                  }
                }
              }
              break;
            // Group 19 deletes the cached file, either directly through the bound cache service or
            // through a DELETE intent.
            case 19:
              if (playlist != null){
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null){
                  if (audioCacheService != null){
                    audioCacheService.deleteDownload(audioItem.uri);
                    return true;
                  } else {
                    Intent intent = new Intent("com.example.dunia_batma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.dunia_batma.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                  }
                }
              }
              break;
            default:
              return super.onContextItemSelected(item);
          }
        }
        break;
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up views and listeners, restores saved fields, then takes one of three paths to a
   * playlist. If the manager is already loading, the screen waits for its broadcast. If the list
   * is expandable, the saved list is loaded. Otherwise the list is built from resources on the
   * spot.
   */
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(Audio610627.this);
    setToolbarTitle(R.string.Audio610627_activity_title);

    // The controls live in a ViewStub, which must be inflated before the button lookups below can
    // find anything.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null){
      musicControls.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated view keeps the id from its own layout.
      musicControls.setInflatedId(View.NO_ID);
      View containerView = musicControls.inflate();
      if (containerView == null){
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null){
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null){
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null){
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null){
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null){
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null){
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null){
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null){
      repeatIndicator.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler; later code uses recyclerView without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1){
      appNameResId = AppInfo.getAppNameResId(this);
    }
    boolean gettingTrackInfo = false;
    // The keys must match those written in onSaveInstanceState, including the spelling of
    // "LastBad7Html".
    if (savedInstanceState != null){
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A non-null saved item means a metadata fetch was in progress when the screen was
      // destroyed.
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (trackInfoItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null){
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // AutoPlayTrack holds a track index to start once both the playlist and the service are ready;
    // -1 means none. It is read on a fresh start only, so a recreated screen does not play it
    // again.
    Intent intent = this.getIntent();
    if (intent != null && savedInstanceState == null){
      final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
    }
    autoPlayFirst = false;
    boolean playlistLoading = Audio610627_PlaylistManager.isLoading(this);
    // Path two or three: the manager is idle, so the list is either loaded in the background or
    // built on the spot.
    if (!playlistLoading){
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio610627_track_types, R.array.Audio610627_track_files);
      if (playlistIsExpandable){
        needRefreshAction = true;
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
        long maxAgeMillis = 1000 * 60 * 60 * 24;
        // The maximum age drops to 0 while the track-info dialog is showing or its fetch is
        // pending.
        if (showingTrackInfo || gettingTrackInfo){
          maxAgeMillis = 0;
        }
        loadPlaylistWithMaxAge(maxAgeMillis);
      } else {
        // Path three: a non-expandable list is built synchronously from the resource arrays, with
        // modes from preferences, and shown at once.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Audio610627.this);
        playlistBuilder.folder = "Audio610627/playlist_1051575_841869_610627";
        playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio610627_track_files, R.array.Audio610627_track_titles, R.array.Audio610627_track_descriptions, R.array.Audio610627_track_types);
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.playbackOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        playlist = playlistBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // Path one: on a fresh start expandability is computed now; after recreation the saved value
      // is kept. The list itself arrives by broadcast.
      if (savedInstanceState == null){
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio610627_track_types, R.array.Audio610627_track_files);
        needRefreshAction = playlistIsExpandable;
      }
      // The refresh spinner is shown, or deferred until the menu exists, while an expansion is
      // running.
      if (Audio610627_PlaylistManager.isExpanding(this)){
        updateRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adBannerHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adBannerHolder);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null){
      displayRotation = display.getRotation();
    }
    // Colors are derived from the theme here; onToolbarSwatchReady reapplies them later.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown during a
   * fetch. Both are managed dialogs, so onPrepareDialog fills them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id){
    switch (id){
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        AlertDialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
          @Override
          public void onClick(DialogInterface dialog, int which){
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog){
            showingTrackInfo = false;
          }
        }).create();
        return trackInfoDialog;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog){
            // Cancelling stops the running task and removes the dialog; with no task running, the
            // cancel does nothing extra.
            if (trackInfoTask != null){
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Places share as an always-visible action or removes it, and keeps the refresh item only when
   * needed. If a spinner was requested before the menu existed, it is started now that the item is
   * found.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu){
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInActionBar){
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null){
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction){
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady){
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad(){
    super.onDelayedAdLoad();
    LinearLayout adBannerHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adBannerHolder);
  }

  /**
   * Cancels any metadata fetch and drops the service reference, so late callbacks see no service.
   */
  @Override
  protected void onDestroy(){
    if (trackInfoTask != null){
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * The repeat, goto, refresh, stop and share entries count as handled. The shuffle entries leave
   * handled false, so super also receives them and its result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
    boolean handled = false;
    switch (item.getItemId()){
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat entries are only handled while a list exists.
        if (playlist != null){
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null){
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null){
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        // Scrolls the list to the current track; only without one does the toast show.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())){
          // The current track is scrolled to the top edge of the list.
          layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
        } else
        Toast.makeText(Audio610627.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll position and current track, then rebuilds the list through the manager.
        savePlaylistState();
        expandPlaylist();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null){
          Intent intent = new Intent(audioService.getStopAction(), null, Audio610627.this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
        String shareText = "";
        // Share prefers the service's title unless it is the no_track placeholder, adding the uri
        // for remote items. Without a track in the service, it describes the list's current item.
        // If both produce nothing, it falls back to the app name.
        if (audioService != null && audioService.hasTrack()){
          String trackTitle = audioService.getTitle();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))){
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null){
            if (audioItem.isRemote()){
              if (shareText.length() > 0){
                shareText += " ";
              }
              shareText += audioItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1){
          shareText = describeTrack(playlist.getCurrentItem());
        }
        if (shareText.length() == 0){
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      default:
        break;
    }
    if (!handled){
      if (super.onOptionsItemSelected(item)){
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Saves the scroll position and the current track each time the screen leaves the foreground.
   */
  @Override
  protected void onPause(){
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Dialog 2: the title shows a placeholder when empty, and each of the artist, album, year,
   * Shoutcast and description sections shows its heading, rule and text only when its text is
   * non-empty.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog){
    super.onPrepareDialog(id, dialog);
    switch (id){
      case 2:
        if (showingTrackInfo && trackInfoView != null){
          View heading;
          View line;
          TextView text;
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null){
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0){
            if (heading != null){
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null){
              line.setVisibility(View.VISIBLE);
            }
            if (text != null){
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null){
              heading.setVisibility(View.GONE);
            }
            if (line != null){
              line.setVisibility(View.GONE);
            }
            if (text != null){
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
            if (heading != null){
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null){
              line.setVisibility(View.VISIBLE);
            }
            if (text != null){
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null){
              heading.setVisibility(View.GONE);
            }
            if (line != null){
              line.setVisibility(View.GONE);
            }
            if (text != null){
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0){
            if (heading != null){
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null){
              line.setVisibility(View.VISIBLE);
            }
            if (text != null){
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null){
              heading.setVisibility(View.GONE);
            }
            if (line != null){
              line.setVisibility(View.GONE);
            }
            if (text != null){
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
            if (heading != null){
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null){
              line.setVisibility(View.VISIBLE);
            }
            if (text != null){
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null){
              heading.setVisibility(View.GONE);
            }
            if (line != null){
              line.setVisibility(View.GONE);
            }
            if (text != null){
              text.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0){
            if (heading != null){
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null){
              line.setVisibility(View.VISIBLE);
            }
            if (text != null){
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null){
                // The scroll is posted so it runs after the dialog is laid out; the saved offset
                // restores the description's position after recreation.
                scrollView.post(new Runnable(){
                  @Override
                  public void run(){
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null){
              heading.setVisibility(View.GONE);
            }
            if (line != null){
              line.setVisibility(View.GONE);
            }
            if (text != null){
              text.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Every time the progress dialog is prepared, a fetch starts: remote info for live streams,
      // asset metadata for asset items, a remote file's tags otherwise.
      case 3:
        if (trackInfoItem != null){
          final AudioItem item = trackInfoItem;
          if (item.streamType.isLive()){
            // A stream whose last query failed is not queried again; it gets empty info straight
            // away.
            if (differsFromLastBadHtml(item.uri)){
              MetadataTaskListener listener = new MetadataTaskListener(){
                @Override
                public void onMetadata(TrackMetadata result){
                  // A failed query is remembered, so this stream is not queried again.
                  if (result == null){
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, result);
                }
              };
              ShoutcastMetadataTask remoteInfoTask = new ShoutcastMetadataTask(listener);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{item.uri});
              break;
            }
            // The empty marker makes setTrackInfo show only the title.
            showTrackInfo(item, TrackMetadata.empty());
            break;
          }
          // The file's tags reach the dialog through the screen's tag listener, since
          // setTrackInfo blanks artist, album and year.
          TagCallbacks listener = new Audio610627_TrackDetailsListener(this, item);
          // The tags reach the dialog through the listener built above, whichever task reads them.
          boolean isAsset = item.isAsset();
          if (isAsset){
              AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
              trackInfoTask = assetInfoTask;
              try{
                String assetFile = item.uri;
                String assetsFolder = playlist != null ? playlist.folder : "Audio610627/playlist_1051575_841869_610627";
                // Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3". A dialog restored before the playlist has loaded uses the
                // folder this screen's playlist always has.
                if (assetsFolder != null && !"".equals(assetsFolder)){
                  assetFile = assetsFolder + "/" + assetFile;
                }
                AssetManager assetManager = getAssets();
                // openFd throws an IOException for a missing asset or one stored compressed in the
                // package, which lands in the catch below.
                AssetFileDescriptor afd = assetManager.openFd(assetFile);
                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e){
                // The pending state is cleared, and the dialog is removed through the handler
                // rather than directly, because this code is still preparing that dialog.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (mainHandler != null){
                  mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                      removeDialog(3);
                    }
                  });
                }
              }
          } else {
              RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(listener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
          }
        } else {
          // Without an item, no fetch starts, and a toast with the no-title message appears.
          if (mainHandler != null){
            mainHandler.post(new Runnable(){
              @Override
              public void run(){
                String errorMessage = getString(R.string.track_has_no_title);
                Toast.makeText(Audio610627.this, errorMessage, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Each time the menu opens, it checks the shuffle and repeat radio entries that match the modes
   * stored in preferences.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu){
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null){
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null){
        Playlist.PlaybackOrder mode = getShuffleMode();
        int id = (mode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem item = subMenu.findItem(id);
        if (item != null){
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null){
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null){
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode){
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = subMenu.findItem(id);
        if (item != null){
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Uses the track index stored before the request. The pending action runs only if the first
   * result is a grant, and the pending state is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    switch (requestCode){
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Only expandable lists are refreshed on restart: EXPANDED status expands again, SAVED status
   * reloads the saved file with a one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart(){
    super.onRestart();
    if (playlistIsExpandable){
      AdHelper.resume();

      PlaylistStatus playlistStatus = Audio610627_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED){
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED){
        long maxAgeMillis = 1000 * 60 * 60 * 24;
        loadPlaylistWithMaxAge(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState){
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume(){
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance(){
    // Marks that a configuration change is retaining the instance; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. The dialog's scroll position is read from the live
   * view only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState){
    super.onSaveInstanceState(savedInstanceState);
    if (trackInfoItem != null){
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null){
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null){
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds to AudioService with its START action unless a bind is already pending, and registers
   * the three local receivers. Each registration is guarded by a null check, so an instance is
   * never registered twice. The playback UI shows the disabled state until the connection arrives.
   */
  @Override
  protected void onStart(){
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested){
      bindRequested = true;
      Intent intent = new Intent("com.selvario.kou.dunia_batma.audio.action.START", null, Audio610627.this, AudioService.class);
      intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
      this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null){
      IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null){
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null){
      IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null){
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null){
      IntentFilter filter = new IntentFilter("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null){
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  protected void onStop(){
    super.onStop();

    // An expandable list is saved unless the manager is already saving.
    if (playlistIsExpandable && !Audio610627_PlaylistManager.isSaving(this)){
      savePlaylist();
    }
    if (cacheSyncTask != null){
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The unbind also runs when the bind was only requested, matching the rule kept with
    // serviceBound and bindRequested.
    if (serviceBound || bindRequested){
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The next connection starts the blinking again while paused.
    stopBlinking();
    if (audioServiceReceiver != null){
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null){
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null){
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next onStart looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * A real swatch color paints the control bar, and the colors are then recomputed from the value
   * passed in.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTheme){
    if (toolbarColor != -1){
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null){
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(toolbarTheme);

  }

  @Override
  protected void onUserLeaveHint(){
  }

  @Override
  protected void setContentView(){
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds an empty list that carries only the folder, type, modes and owner, and gives it to the
   * manager as a template. It then starts the manager with the resource ids of the track arrays,
   * asking it to save after expanding. PlaylistManagerReceiver handles the resulting
   * PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist(){
    Intent expandIntent = new Intent("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio610627_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Audio610627.this);
    playlistBuilder.folder = "Audio610627/playlist_1051575_841869_610627";
    playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
    playlistBuilder.playbackOrder = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClassName = getClass().getName();
    Playlist filePlaylist = playlistBuilder.build();
    Audio610627_PlaylistManager.setCurrentPlaylist(filePlaylist);
    expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610627_track_files);
    expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610627_track_titles);
    expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610627_track_descriptions);
    expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610627_track_types);
    expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610627_playlist.json");
    expandIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    Audio610627.this.startService(expandIntent);
    // The spinner runs until the expanded broadcast, or an expanding error, hides it.
    updateRefreshAction();
  }

  /**
   * Creates the adapter once and later only gives it the new list. It then restores the scroll
   * position that savePlaylistState stored and runs any pending auto-play once a service is
   * present.
   */
  private void refreshPlaylistView(){
    if (recyclerView == null){
      return;
    }
    if (recyclerView.getAdapter() == null){
      recyclerView.setAdapter(new PlaylistAdapter(Audio610627.this, this, this, playlist, R.layout.audio_list_row_audio610627));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null){
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null){
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null){
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null){
      // A pending track plays only when the service is stopped, or paused on another list;
      // example: autoPlayTrack 3 while the service is stopped plays track 3. In either case the
      // request is then cleared so it never repeats.
      if (autoPlayTrack >= 0){
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean sameFilePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && sameFilePlaylist == false)){
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!autoPlayFirst){
        // With no pending track and autoPlayFirst off, nothing more happens.
        return;
      } else {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean sameFilePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && sameFilePlaylist == false)){
          playTrackAt(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Modes go in this named preference file, while the scroll position and current track use the
   * activity's own getPreferences file.
   */
  private SharedPreferences getPrefs(){
    return getSharedPreferences("com.selvario.kou.dunia_batma.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The preference holds the enum's name, and OFF is the default when it is unset. Falling back to
   * the list or the service happens only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode(){
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null){
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null){
      repeatMode = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode()
                                                                                   : Playlist.RepeatMode.OFF));
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.PlaybackOrder getShuffleMode(){
    SharedPreferences prefs = getPrefs();
    Playlist.PlaybackOrder shuffleMode = null;
    if (prefs != null){
      String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
      shuffleMode = Playlist.PlaybackOrder.valueOf(name);
    }
    if (shuffleMode == null){
      shuffleMode = (playlist != null ? playlist.playbackOrder : (audioService != null ? audioService.getPlaybackOrder()
                                                                                     : Playlist.PlaybackOrder.SEQUENTIAL));
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, with NO_POSITION treated as 0, plus the list's player
   * state and current track.
   */
  private void savePlaylistState(){
    if (layoutManager != null){
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION){
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null){
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null){
          editor.putInt("listIndex", listIndex);
          if (playlist != null){
            editor.putString("playerState", playlist.playerState.name());
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when a service is connected and it holds the same playlist as this screen, as judged
   * by isSamePlaylist; most UI updates from the service are gated on this.
   */
  private boolean isCurrentPlaylistActive(){
    return audioService != null &&
           playlist != null &&
           playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 (API 23) there is no runtime write-settings permission, so it reports true.
   */
  private boolean canWriteSettings(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as a phone. A device reporting PHONE_TYPE_NONE, such as a
   * tablet with no radio, returns false.
   */
  private boolean hasCellularPhone(){
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise it records the request
   * so onCreateOptionsMenu can start the spinner later.
   */
  private void updateRefreshAction(){
    boolean startProgressLater = false;
    if (refreshMenuItem == null){
      startProgressLater = true;
    } else {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    startProgressWhenReady = startProgressLater;
  }

  private void hideRefreshAction(){
    if (refreshMenuItem != null){
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * When the service plays this list, it enables the seek bar, fills the title, times and
   * progress, starts the once-per-second updater if playback is running, and installs a seek
   * listener. Otherwise it resets everything to the idle no_track state and redraws the list.
   */
  private void refreshPlaybackUi(){
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null){
      if (audioService != null && isCurrentPlaylistActive()){
        seekBar.setEnabled(true);
        if (audioService.hasTrack()){
          int maxTime = audioService.getDuration();
          seekBar.setMax(maxTime);
          // The service title replaces the shown text only when no text has been recorded yet or
          // the no_track placeholder is showing; text from broadcasts is kept otherwise.
          if (trackTitleView == null || statusText == null){
            setTrackTitle(audioService.getTitle());
          } else if (statusText.equals(getString(R.string.no_track))){
            setTrackTitle(audioService.getTitle());
          }
          String currentTime = "0:00";
          int currentTimeMillis = audioService.getPosition();
          // -1 means the service has no position yet, shown as 0:00.
          if (currentTimeMillis != -1){
            seekBar.setProgress(currentTimeMillis);
            currentTime = TimeFormatter.format(currentTimeMillis);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          String totalTime = "0:00";
          int totalTimeMillis = audioService.getDuration();
          if (totalTimeMillis != -1){
            totalTime = TimeFormatter.format(totalTimeMillis);
          }
          setTotalTime(totalTime);
          if (audioService.isPlaying()){
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            // Only user drags seek, and only when the service plays this list; the time label
            // follows the drag either way.
            if (fromUser && audioService != null){
              if (isCurrentPlaylistActive()){
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar){
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar){
          }
        };
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null){
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Updates the progress and time once, then reposts itself after 1000 ms only while the service
   * is playing. The loop therefore stops by itself on pause or stop, and refreshPlaybackUi starts
   * it again.
   */
  private Runnable progressUpdater = new Runnable(){
    @Override
    public void run(){
      if (audioService != null){
        if (seekBar != null){
          int pos = audioService.getPosition();
          if (pos != -1){
            seekBar.setProgress(pos);
            String text = TimeFormatter.format(pos);
            setCurrentTime(text);
          } else {
            // -1 is passed to the seek bar as is, and the label shows 0:00.
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()){
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * The list to save is handed over as the manager's current list before the SAVE intent starts,
   * so the manager service picks up this screen's list.
   */
  private void savePlaylist(){
    Intent saveIntent = new Intent("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.action.SAVE", null, Audio610627.this, Audio610627_PlaylistManager.class);
    saveIntent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610627_playlist.json");
    Audio610627_PlaylistManager.setCurrentPlaylist(playlist);
    Audio610627.this.startService(saveIntent);
  }

  /**
   * The visibility is reset only when the time view has been found.
   */
  private void stopBlinking(){
    if (blinker != null){
      if (currentTimeView != null){
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * On connection it takes the service from the binder's reference and refreshes the UI. The
   * service's list is then either filled with this screen's list, when it has none, or adopted by
   * the screen, when it is the same playlist, so both share one current index and order. Any
   * pending auto-play runs, and the indicators are set from the stored modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection(){
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder){
      ServiceBinder b = (ServiceBinder)binder;
      audioService = (AudioService)b.serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isCurrentPlaylistActive()){
        if (audioService.getState() == AudioService.PlaybackState.Paused){
          if (blinker != null){
            blinker.start();
          }
        }
      }
      if (playlist != null && audioService != null){
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service list receives this screen's list without starting playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0){
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)){
            // The screen switches to the service's instance so both share one current index and
            // order.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null){
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Deferred auto-play runs here because playTrackAt does nothing until a service is bound.
        // As in refreshPlaylistView, it starts only when the service is stopped, or paused on a
        // different list.
        if (autoPlayTrack >= 0){
          if (audioService.isStopped()
              || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false)){
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst){
          // autoPlayFirst starts track 0 unconditionally, unlike autoPlayTrack.
          playTrackAt(0);
          autoPlayFirst = false;
        }
      }
      Playlist.PlaybackOrder shuffleMode = getShuffleMode();
      updateShuffleIndicator(shuffleMode);
      Playlist.RepeatMode repeatMode = getRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName name){
      serviceBound = false;
    }
  };

  /**
   * On connection it keeps the cache service and loads this screen's cache file by name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection(){
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder){
      ServiceBinder b = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)b.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.changeCurrent("audio_cache.dat");
      audioCacheService.loadCache("Audio610627_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name){
      cacheServiceBound = false;
      playerBinding = null;
    }
  };

  /**
   * Broadcasts are ignored unless the service plays this screen's list, so another list's playback
   * never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      String action = intent.getAction();
      if (!isCurrentPlaylistActive()){
        return;
      }
      if ("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED".equals(action)){
        String state = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.STATE");
        // valueOf throws on a missing or unknown state name, so the service must send a
        // PlaybackState name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState){
          case Preparing:
            if (audioService != null){
              setTrackTitle(audioService.getTitle());
            }
            // Preparing already shows pause, so a second tap pauses instead of starting again.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null){
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null){
              blinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null){
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null){
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stop clears a real title but leaves the no_track placeholder in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))){
              setTrackTitle("");
            }
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null){
          adapter.notifyDataSetChanged();
        }
      } else if ("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED".equals(action)){
        if (seekBar != null){
          int position = intent.getIntExtra("com.selvario.kou.dunia_batma.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String currentText = TimeFormatter.format(position);
          setCurrentTime(currentText);
        }
      } else if ("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
        String text = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.NOW_PLAYING_TEXT");
        String nowPlaying = null;
        if (text == null || text.length() == 0){
          nowPlaying = getString(R.string.no_track);
        } else {
          nowPlaying = text;

          // Text arriving while the service is stopped is shown as empty, unless the placeholder
          // is what is currently showing.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped){
            if (statusText != null && !statusText.equals(getString(R.string.no_track))){
              nowPlaying = "";
            }
          }
        }
        Audio610627.this.setTrackTitle(nowPlaying);
      } else if ("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED".equals(action)){
      } else if ("com.selvario.kou.dunia_batma.broadcast.ERROR".equals(action)){
        String message = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.ERROR_MESSAGE");
        if (message != null){
          Audio610627.this.setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      String action = intent.getAction();
      if ("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET".equals(action)){
      } else if ("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR".equals(action)){
      }
    }
  }

  /**
   * A loaded or expanded list replaces the screen's list, keeps the stored modes, is synced into
   * the service and shown. A missing saved list triggers an expansion, and an expanding error
   * hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      String action = intent.getAction();
      if ("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
        // Computed before the list is replaced: true when no service list exists, or when it is
        // the same playlist as the old screen list; false when there is no service or the service
        // plays another list.
        boolean updateServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Audio610627.this.getRepeatMode();
        Playlist.PlaybackOrder shuffleMode = Audio610627.this.getShuffleMode();
        Playlist loadedPlaylist = Audio610627_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null){
          playlist = loadedPlaylist;
          Audio610627.this.playlist.repeatMode = repeatMode;
          Audio610627.this.playlist.playbackOrder = shuffleMode;
          syncServicePlaylist(Audio610627.this.playlist);

          refreshPlaylistView();
          updateShuffleIndicator(Audio610627.this.getShuffleMode());
          updateRepeatIndicator(Audio610627.this.getRepeatMode());
          // The freshly loaded list is saved again right away.
          savePlaylist();

          if (updateServicePlaylist){
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isCurrentPlaylistActive()){
            if (audioService.getState() == AudioService.PlaybackState.Paused){
              if (blinker != null){
                blinker.start();
              }
            }
          }
        }
        return;
      }
      if ("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
        expandPlaylist();
      } else if ("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
        boolean updateServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Audio610627.this.getRepeatMode();
        Playlist.PlaybackOrder shuffleMode = Audio610627.this.getShuffleMode();
        Playlist loadedPlaylist = Audio610627_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null){
          playlist = loadedPlaylist;
          Audio610627.this.playlist.repeatMode = repeatMode;
          Audio610627.this.playlist.playbackOrder = shuffleMode;
          syncServicePlaylist(Audio610627.this.playlist);
          refreshPlaylistView();
          updateShuffleIndicator(Audio610627.this.getShuffleMode());
          updateRepeatIndicator(Audio610627.this.getRepeatMode());
          if (updateServicePlaylist){
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
        return;
      }
      if ("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
      } else if ("com.selvario.kou.dunia_batma.Audio610627.PlaylistManager.broadcast.ERROR".equals(action)){
        String status = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS");
        if (status != null){
          // valueOf throws on an unknown status name; only ERROR_EXPANDING changes the UI.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus){
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
    }
  }

  /**
   * Checks on a background thread that each track's cache entry matches the files on disk and the
   * service's state, returning whether anything changed so onPostExecute can redraw only then. Its
   * fields are read through owner.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio610627 owner;

    @Override
    protected final Object doInBackground(Object[] params){
      Playlist playlist = owner.playlist;
      boolean actionTaken = false;
      if (playlist != null && owner.audioCacheService != null){
        // keepCached allows cached files to count at all; resumeQueued restarts downloads that are
        // queued.
        boolean keepCached = CachePolicy.isCacheAvailable();
        boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
        if (owner.audioService != null){
          Playlist servicePlaylist = owner.audioService.getPlaylist();
          boolean activePlaylist = owner.playlist.isSamePlaylist(servicePlaylist);
          // When the service plays another list, AudioItem.empty() is used in place of the current
          // item, so no row is treated as the current track.
          AudioItem currentTrack = (activePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
          int len = owner.playlist.size();
          actionTaken = false;
          for (int i = 0; i < len && !isCancelled(); ++i){
            AudioItem item = owner.playlist.getItem(i);
            if (item != null){
              String uri = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentTrack);
              if (owner.audioCacheService.hasEntry(uri)){
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached){
                  // A cached flag is cleared when caching is unavailable or the file is gone.
                  if (!(keepCached && owner.isCachedFilePresent(cacheItem.fileName))){
                    owner.audioCacheService.setItemFlag(uri, false);
                    actionTaken = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                  if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)){
                    owner.audioCacheService.setItemFlag(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  actionTaken = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (resumeQueued && state == CacheItem.CacheState.QUEUED){
                  if (item.isRemote() && !item.streamType.isLive()){
                    owner.audioCacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING){
                  if (!activePlaylist || !isCurrentTrack){
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    actionTaken = true;
                  }
                }
              }
              // The current track takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. When stopped it is left unchanged by continue.
              if (activePlaylist && isCurrentTrack){
                CacheItem.CacheState state;
                if (owner.audioService.isPlaying()){
                  state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else if (owner.audioService.isPaused()){
                  state = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                owner.audioCacheService.setItemStatus(uri, state);
                actionTaken = true;
              }
            }
          }
        } else {
          // Without a service, only the cached-flag and downloaded checks run.
          int len = owner.playlist.size();
          actionTaken = false;
          for (int i = 0; i < len && !isCancelled(); ++i){
            AudioItem item = owner.playlist.getItem(i);
            if (item != null){
              String uri = item.uri;
              if (owner.audioCacheService.hasEntry(uri)){
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached){
                  if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)){
                    continue;
                  }
                  owner.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED){
                    continue;
                  }
                  if (keepCached && owner.isCachedFilePresent(cacheItem.fileName)){
                    owner.audioCacheService.setItemFlag(uri, true);
                  } else {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                actionTaken = true;
              }
            }
          }
        }
      }
      return new Boolean(actionTaken);
    }

    @Override
    protected final void onPostExecute(Object result){
      Boolean actionTaken = (Boolean)result;
      // A cancelled task or a pass with no changes skips the redraw.
      if (!isCancelled() && actionTaken){
        if (owner.recyclerView != null){
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null){
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled(){
    }

  }
}
