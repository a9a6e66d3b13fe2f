/*
 * Audio player screen that lists a playlist in a RecyclerView under a control bar, and drives a
 * bound AudioService by sending it start-service intents for play, pause, stop, previous and next.
 * onStart binds the service and registers three local broadcast receivers. Service broadcasts keep
 * the seek bar, time labels and title current. Playlist manager broadcasts deliver a loaded or
 * expanded playlist, which syncServicePlaylist hands to the service and refreshList shows. Row
 * context menus set a track as a system sound after a write-settings and storage permission chain,
 * share text, manage cache downloads, or fetch metadata for a progress-then-info dialog pair;
 * shuffle and repeat choices persist in shared preferences and are reapplied to each playlist
 * received by broadcast, and onStop undoes every binding and registration that onStart made.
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
 * Acts as the click listener for the control bar buttons and as the row-click and row-context-menu
 * listener passed to PlaylistAdapter in refreshList, so every user action on this screen is routed
 * through the methods of this class.
 */
public class Audio610626 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * whether the parent screen can be reached, passing the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();
  /**
   * Stays -1 until onCreate resolves the app name resource id through AppInfo; it is only read to
   * build the fallback share text naming the app.
   */
  int appId = -1;

  /**
   * Request codes 1 to 3 double as the values stashed in permissionRequest, so the same number
   * identifies the sound type in requestStorageThenSet, the system permission callback and
   * onRequestPermissionsResult; 50 tags only the return from the write-settings screen.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * The pending "set as sound" request and the track it targets are stashed here while the user is
   * away on the settings screen or in a permission dialog; -1 in either means nothing is pending,
   * and each outcome path resets both to -1.
   */
  private int permissionRequest = -1;
  private int permissionTrack = -1;

  private int toolbarColor;
  private String statusText;
  /**
   * Replaced in onStart with the value read from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint colours for the control bar icons and text; updateControlColors replaces both from
   * onCreate and from onToolbarSwatchReady, and the shuffle and repeat icon updates read them to
   * mark active (primary) versus inactive (secondary) modes.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  private Playlist playlist;
  private AudioService audioService;
  // Indicates that we're bound to the service
  private boolean serviceBound = false;
  // Indicates that we've asked to bind to the service
  private boolean bindRequested = false;

  /**
   * Cancelled and dropped in onStop so a background cache check cannot keep running after the
   * screen stops.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * True when the track resources must be expanded by the playlist manager service instead of
   * being built inline; it decides whether onStop saves the playlist and whether onRestart reloads
   * it, and it survives recreation through the saved bundle.
   */
  private boolean playlistIsExpandable;
  /**
   * Set just before a configuration-change retain and cleared on every pause.
   */
  private boolean retainingInstance;
  /**
   * Holds the display rotation captured at the end of onCreate; it stays -1 when no default
   * display is returned.
   */
  private int displayRotation = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner was asked for before the refresh menu item existed, so
   * onCreateOptionsMenu can start it once the item is found; it is saved across recreation.
   */
  private boolean startProgressPending;
  /**
   * Decides in onCreateOptionsMenu whether the refresh action is kept; it is set whenever the
   * playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up; it is saved in the bundle and cleared by that dialog's
   * OK button or cancel.
   */
  boolean showingTrackInfo;

  /**
   * Binds this screen to AudioService and reconciles the service's playlist with the one shown
   * here as soon as the binder arrives.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The service is reached through a reference held by the binder; the null checks below cover
      // the case where it yields nothing.
      audioService =
          (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      // Controls are refreshed first so the bar reflects the service's state even when no playlist
      // has loaded yet.
      refreshControls();
      // Blinking normally starts only from a Paused state broadcast, so a list that is already
      // paused when the binding completes is handled here instead.
      if (audioService != null && isPlayingThisList())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinker != null)
            blinker.start();
        }
      }
      // Make sure we have a playlist
      if (playlist != null && audioService != null)
      {
        Playlist pl = audioService.getPlaylist();
        // A service with no list, or an empty one, takes this screen's list but is told not to
        // start on its own.
        if (pl == null || pl.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else
        {
          // Check if we're already playing the current list
          boolean match = playlist.isSamePlaylist(pl);
          // When the service already plays this same list, its instance replaces the local one, so
          // the current index and shuffle order shown match what is actually playing, and the
          // adapter is switched to that instance too.
          if (match)
          {
            playlist = pl;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Update the recycler view list with the service's list
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(pl);
          }
        }
        // If the user asked to play a track before the service was bound,
        // pendingPosition will be >= 0
        if (pendingPosition >= 0)
        {
          // Started only when the service is stopped, or paused on another list, as in
          // refreshList.
          if (audioService.isStopped()
              || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
            playTrack(pendingPosition);
          // Cleared whether or not the track was started; for example, a track requested while the
          // service plays another list that is not paused is dropped rather than retried later.
          pendingPosition = -1; // Clear this, after we've used it
          startPlaying = false;
        }
        else if (startPlaying)
        {
          // startPlaying begins the first track when no specific track was requested; it is
          // cleared after use so a later reconnection does not restart playback.
          playTrack(0);
          startPlaying = false;
        }
      }
      // Icons are set from the saved preferences rather than from the service, so they show the
      // last user choice.
      updateShuffleIcon(getSavedOrder());
      updateRepeatIcon(getSavedRepeat());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared; audioService keeps its value, and other methods test
      // audioService for null rather than this flag.
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  /**
   * Connection for the audio cache service; on connect it records the service and switches it to
   * this screen's cache data.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      cacheService =
          (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      // changeCurrent is called before loadCache, so the general cache file is selected first and
      // this screen's own cache file is loaded after it.
      cacheService.changeCurrent("audio_cache.dat");
      cacheService.loadCache("Audio610626_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // The cache listener is dropped together with the binding.
      cacheListener = null;
    }
  };

  private AudioCacheService cacheService;
  private AudioCacheListener cacheListener;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * These switches gate which entries the row context menu and the toolbar offer;
   * onContextItemSelected checks them again before acting, so turning one off disables both the
   * entry and its handling.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareAction = true;

  /**
   * Each run flips the current-time label's visibility while paused; stopBlink stops the blinking
   * and forces the label visible.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    // Each call flips the current-time label between visible and invisible; with blinkVisible
    // starting false, the first run hides the label, the second shows it, and so on.
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        // Toggled only when the label view exists, so runs before the view is looked up leave the
        // phase unchanged.
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Used in the current time edit text view
  private boolean blinkVisible = false;

  /**
   * A no-argument Handler binds to the looper of the thread that creates the activity, so
   * runnables posted here from background metadata callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Polls the service once a second to move the seek bar and current-time label; it reposts itself
   * only while the service reports playing, so polling stops by itself on pause or stop.
   */
  private Runnable progressRunnable = new Runnable()
  {
    public void run()
    {
      if (audioService == null)
        return;
      if (seekBar != null)
      {
        int position = audioService.getPosition();
        // A position of -1 means the service has none yet; the label shows "0:00" in that case.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        // Rescheduling depends on the seek bar still existing, since this branch is only reached
        // when seekBar is non-null.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Rebuilds the whole control bar from the service's current state; it is called on start, on
   * binding, on the Playing broadcast and after a playlist load.
   */
  private void refreshControls()
  {
    // Looked up again every time because onStop clears the cached seek bar.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null)
      return;

    // When the service is missing or plays a different list, the bar is reset to an idle look and
    // rows are redrawn so none shows as playing.
    if (audioService == null || !isPlayingThisList())
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      // Update the list so it can show the correct status for each item
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      return;
    }
    // Past this point the service is known to be playing this screen's list.
    seekBar.setEnabled(true);
    if (audioService.hasTrack())
    {
      seekBar.setMax(audioService.getDuration());
      // The title is only taken from the service when nothing meaningful is shown, so stream text
      // or an error message set by a broadcast is not overwritten.
      if (trackTitleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track)))
      {
        setTrackTitle(audioService.getTitle());
      }
      // Example: a position of 65000 ms moves the bar to 65000 and TimeFormatter renders the
      // label; -1 resets both to zero.
      int position = audioService.getPosition();
      if (position != -1)
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      // The maximum was set from the same duration above; -1 shows "0:00" as the total.
      int duration = audioService.getDuration();
      if (duration == -1)
        setTotalTime("0:00");
      else
        setTotalTime(TimeFormatter.format(duration));

      // Restarts the once-a-second progress polling for a track that is already playing.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressRunnable, 1000);
    }
    else
      seekBar.setProgress(0);

    // A new listener is attached on each refresh; it reacts only to user drags, so setProgress
    // calls made by this class do not trigger seeks.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser)
      {
        // While another list plays, dragging only moves the label and never seeks the service.
        if (fromUser && audioService != null)
        {
          if (isPlayingThisList())
            audioService.seekTo(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
        // Deliberately left blank ...
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        // Deliberately left blank ...
      }
    });

    // Final play/pause state comes from the service after all other controls are set.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Shows exactly one of the play and pause buttons; pause is shown only when playing is true and
   * the service plays this list, so playing=true with another list still shows play.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Buttons are looked up lazily and cached, so calls made before the control bar is inflated do
    // nothing.
    boolean enable = playing && isPlayingThisList();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (enable)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (enable)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isPlayingThisList()
  {
    // Check if we're already playing the current list
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // Start/stop the action bar refresh progress
  private void startRefreshProgress()
  {
    // Before the options menu is created, refreshItem is null, so the request is deferred through
    // startProgressPending.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressPending = false;
    }
    else
      startProgressPending = true;
  }

  /**
   * Clears any deferred start too, so a spinner requested earlier is not shown later.
   */
  private void stopRefreshProgress()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    startProgressPending = false;
  }

  // Audio service broadcast receiver, see onStart()
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Receives state, position, now-playing text and error broadcasts sent over the local
      // broadcast manager; everything is ignored unless the service plays this screen's list.
      String action = intent.getAction();
      // Ignore broadcasts for other lists
      if (!isPlayingThisList())
        return;
      // The state name is parsed with PlaybackState.valueOf, so a missing or unknown name throws
      // rather than being skipped.
      if ("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString =
            intent.getStringExtra("com.selvario.kou.dunia_batma.extra.STATE");
        AudioService.PlaybackState st =
            AudioService.PlaybackState.valueOf(stateString);
        switch (st)
        {
        // Playing triggers a full refresh, which restarts polling and resets the bar's maximum for
        // the new track.
        case Playing:
          refreshControls();
          updatePlayPauseButtons(true);
          stopBlink();
          break;

        // Preparing shows the new title and the pause button at once and rewinds the bar before
        // the track reports any position.
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getTitle());
          updatePlayPauseButtons(true);
          stopBlink();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;

        // Paused shows the play button and makes the current time blink until playback resumes or
        // stops.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinker != null)
            blinker.start();
          break;

        // The seek bar may have been cleared by onStop, so it is looked up again before resetting.
        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          stopBlink();
          // After a stop a real title is blanked, while the "no track" text is kept as is.
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle("");
          }
          break;

        default:
          break;
        } // switch (st)
        // Rows are redrawn after every state change so each row's status indicator follows the
        // player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED".equals(action))
      {
        // The new position comes from the broadcast extra, defaulting to 0 when absent.
        if (seekBar != null)
        {
          int pos = intent.getIntExtra(
              "com.selvario.kou.dunia_batma.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      else if ("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED".
          equals(action))
      {
        String txt = intent.getStringExtra(
            "com.selvario.kou.dunia_batma.extra.NOW_PLAYING_TEXT");
        // Empty now-playing text falls back to the "no track" string; non-empty text received
        // after the service has stopped is blanked unless "no track" is already shown.
        if (txt == null || txt.length() == 0)
          txt = getString(R.string.no_track);
        else
        {
          if (audioService != null)
          {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              txt = "";
            }
          }
        }
        setTrackTitle(txt);
      }
      else if ("com.selvario.kou.dunia_batma.broadcast.ERROR".equals(action))
      {
        // An error message replaces the title; a broadcast without a message changes nothing.
        String errorMessage = intent.getStringExtra(
            "com.selvario.kou.dunia_batma.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }


  /**
   * statusText is stored even when the view is missing, so the text can be saved in the bundle and
   * restored in onCreate.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Each label setter looks its view up once and caches it; calls before the control bar exists
   * are silently dropped.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * Does nothing until the current-time view has been cached, so it relies on setCurrentTime
   * having run at least once.
   */
  private void stopBlink()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * One Toast instance is reused, so a new message replaces the text of the previous one instead
   * of queueing another toast; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Apply the toolbar colors to the player controls
  private void updateControlColors(int color)
  {
    // -1 asks for the toolbar theme's text colour; if the theme attribute cannot be resolved,
    // primaryColor keeps its previous value.
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(
            ThemeUtils.getThemedContext(this, toolbarTheme));
        primaryColor = color;
      }
    }
    else
      primaryColor = color;
    // The secondary colour starts equal to the primary one and is then derived from it through the
    // toolbar theme, giving the dimmer tint used for inactive shuffle and repeat icons.
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }
    // Main controls and both time labels take the primary colour; shuffle and repeat take the
    // secondary colour here, and updateShuffleIcon and updateRepeatIcon switch them to primary
    // when active.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(primaryColor);
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(primaryColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(primaryColor);
  }

  // The service may not be bound yet: bind it if needed, otherwise refresh
  // the controls.
  private void playTrack(int pos)
  {
    // The index is set on the local list first so the service receives the list with the requested
    // track as current.
    if (playlist != null)
      playlist.setCurrentIndex(pos);
    // The adapter item is used to check that pos is a real row before anything is sent to the
    // service.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem)adapter.getItem(pos);
    // Without a row at pos or a service reference, only the current index has changed and nothing
    // is played.
    if (item == null || audioService == null)
      return;

    // The service is switched to this list, told to start from index 0 with autostart off, and the
    // track index travels in the play intent instead.
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoStart(false);
    // Built from the service's own play action and class, so the intent reaches whichever service
    // implementation is bound.
    Intent playIntent = new Intent(audioService.getPlayAction(),
        null, Audio610626.this,
        audioService.getClass());
    playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", pos);
    startService(playIntent);
    // Forces the title view to be looked up again on the next title update.
    trackTitleView = null;
    // When the binding is not yet up, binding is requested with the same intent; otherwise the
    // controls are refreshed at once.
    if (!serviceBound)
    {
      bindRequested = true;
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    else
      refreshControls();
  }


  // Which item should we start playing when the play service is bound?
  private int pendingPosition = -1;
  /**
   * When true, the first track is started after binding or after the list is shown; onCreate sets
   * it false and each use clears it.
   */
  private boolean startPlaying;


  // Return the configured string for the specified sound type,
  // e.g. ringtone, notification, or alarm
  private String getTypeLabel(int type)
  {
    int resId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;

    // Reached only if a caller passes a type other than ringtone, notification or alarm.
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }


  /**
   * Validates in this order (external storage mounted, playlist present, valid index, not a live
   * stream, phone radio for ringtones) and shows a toast at the first failure; otherwise
   * SetRingtoneService receives the item, its folder and the type.
   */
  private void setAsSound(int track, int type)
  {
    // Check for external storage
    boolean extStorageAvailable;
    // Only MEDIA_MOUNTED counts as available; read-only or removed storage stops the request.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
      extStorageAvailable = true;
    else
      extStorageAvailable = false;
    if (!extStorageAvailable)
    {
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage,
          getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null)
    {
      AudioItem track_item = null;
      // An invalid index leaves track_item null, which leads to the "could not get selected item"
      // toast.
      if (playlist.isValidIndex(track))
        track_item = playlist.getItem(track);
      if (track_item != null)
      {
        // Live streams have no file to copy, so they cannot become a system sound.
        if (track_item.streamType.isLive())
        {
          Toast.makeText(this, getString(
              R.string.unable_to_set_live_stream,
              getTypeLabel(type)), Toast.LENGTH_LONG).show();
          return;
        }
        // On a device without a phone radio only the ringtone type is refused; notification and
        // alarm sounds still proceed.
        if (!hasCellularRadio())
        {
          if (RingtoneManager.TYPE_RINGTONE == type)
          {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
        }
        // The service answers with RINGTONE_SET or ERROR broadcasts, which onStart registers
        // SetRingtoneReceiver for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_ITEM",
            track_item);
        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_TYPE",
            type);
        startService(intent);
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  // Request for the WRITE_SETTINGS permission, required in Marshmallow
  // to change audio settings
  private void requestSettingsThenSet(int requestCode, int track)
  {
    // In case we need to request storage permission later:
    permissionRequest = requestCode;
    // The stashed values let onActivityResult continue with the storage step after the user
    // returns from the settings screen.
    permissionTrack = track;

    String rationale = getString(R.string.write_settings_permission_request);

    // OK opens the system write-settings page; Cancel or dismissing the dialog drops the stashed
    // request.
    showPermissionDialog(rationale, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch(which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings page open directly on this app's entry.
            intent.setData(Uri.parse("package:com.selvario.kou.dunia_batma"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          }
          break;

        // Any button other than OK is treated as a refusal.
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          permissionRequest = -1;
          permissionTrack = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequest = -1;
        permissionTrack = -1;
      }
    });
  }

  // For Marshmallow Settings write permission, it's necessary to check
  // with Settings since it's only a user permission not a context permission
  private boolean canWriteSettings()
  {
    // On releases before M the permission is granted at install, so true is returned without a
    // check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    else
      return true;
  }

  // Request for the storage permission
  private void requestStorageThenSet(int requestCode, int track)
  {
    // Three outcomes: already granted runs setAsSound now, a rationale case shows a dialog before
    // asking, and otherwise the system request is made at once; the request code carries the sound
    // type into onRequestPermissionsResult.
    permissionRequest = requestCode;
    permissionTrack = track;
    // Storage permission is needed in addition to the write-settings permission checked by the
    // caller.
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog is shown only when the system reports that the user has refused
      // before.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String rationale = getString(R.string.file_save_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch(which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // permissionRequest holds the same value as requestCode here, since it was stashed
              // at the top of this method.
              ActivityCompat.requestPermissions(Audio610626.this,
                      new String[]
                      { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      permissionRequest);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequest = -1;
              permissionTrack = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequest = -1;
            permissionTrack = -1;
          }
        });
      }
      else
      {
        // Request the permission, see
        // onRequestPermissionsResult callback method.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else
    {
      // Permission is already granted, perform the task
      switch (requestCode)
      {
      // Example: a ringtone request on track 4 calls setAsSound(4, TYPE_RINGTONE) directly and
      // then clears the stash.
      case REQUEST_PERMISSION_RINGTONE:
        setAsSound(track, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_PERMISSION_NOTIFICATION_SOUND:
        setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_PERMISSION_ALARM_SOUND:
        setAsSound(track, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
      }
      // Reset the permission request and track
      permissionRequest = -1;
      permissionTrack = -1;
    }
  }


  // Ask for permission via an alert dialog
  private void showPermissionDialog(String rationale,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener)
  {
    // Both buttons share one click listener, which tells them apart by the which argument;
    // dismissal goes to the separate cancel listener.
    android.support.v7.app.AlertDialog.Builder dialog =
        new android.support.v7.app.AlertDialog.Builder(this);
    dialog.setMessage(rationale)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  /**
   * The title and type strings are what the base activity reports for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio610626_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent screens are listed in an array resource and passed to the base activity.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Only forwards to the base class, so back navigation behaves as the superclass defines.
   */
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // resultCode is not read; the write-settings permission is rechecked with canWriteSettings,
    // since the settings page is the source of truth.
    switch (requestCode)
    {
    case REQUEST_WRITE_SETTINGS:
      // Once the Write Settings permission is granted, go on with the
      // storage permission for the stashed request.
      if (canWriteSettings())
      {
        // Both stashed values are required; for example, a notification request on track 2
        // continues as requestStorageThenSet(2, 2).
        if (permissionRequest != -1 && permissionTrack != -1)
          requestStorageThenSet(permissionRequest, permissionTrack);
      }
      else
      {
        // Didn't get the write settings permission, reset the request
        permissionRequest = -1;
        permissionTrack = -1;
      }
      break;

    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
  {
    // The three sound request codes share one handler; any other code is passed to the superclass.
    switch (requestCode)
    {
    case REQUEST_PERMISSION_RINGTONE:
    case REQUEST_PERMISSION_NOTIFICATION_SOUND:
    case REQUEST_PERMISSION_ALARM_SOUND:
          {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
              // The request code picks the sound type, while the track comes from the stash made
              // before the system dialog was shown.
              switch (requestCode)
              {
              case REQUEST_PERMISSION_RINGTONE:
                setAsSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

              case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                setAsSound(permissionTrack,
                    RingtoneManager.TYPE_NOTIFICATION);
                break;

              case REQUEST_PERMISSION_ALARM_SOUND:
                setAsSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                break;

              default:
                break;
              }
            }
          }
          break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Reset the stashed permission request when we're all done
    permissionRequest = -1;
    permissionTrack = -1;
  }


  /**
   * Negative positions, such as -1 for a row no longer bound, are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; that result
   * hides the ringtone menu entry and refuses ringtone requests.
   */
  private boolean hasCellularRadio()
  {
    TelephonyManager tm =
        (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager is counted as having a radio.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }


  /**
   * Each added item uses the row position as its item id and the action as its group id;
   * onContextItemSelected decodes both from the selected item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Invalid positions get no menu items at all, not even a header.
    if (playlist == null || !playlist.isValidIndex(position))
      return;
    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // The track info entry is only offered when the row resolves to an item.
      menu.add(Audio610626.TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    // The ringtone entry needs both the switch and a phone radio.
    if (showRingtoneItem && hasCellularRadio())
      menu.add(Audio610626.RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    if (showNotificationItem)
      menu.add(Audio610626.NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    if (showAlarmItem)
      menu.add(Audio610626.ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    if (showShareItem)
      menu.add(Audio610626.SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
  }

  /**
   * Group ids select the action in onContextItemSelected; they must stay distinct from each other.
   */
  private static final int TRACK_INFO_GROUP = 6;
  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_GROUP = 2;
  private static final int ALARM_GROUP = 3;
  private static final int SHARE_GROUP = 4;

  /**
   * Cache action groups handled by onContextItemSelected alongside the groups added above.
   */
  private static final int CACHE_FILE_GROUP = 11;
  private static final int DOWNLOAD_FILE_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_GROUP = 13;
  private static final int PLAY_AND_CACHE_GROUP = 14;
  private static final int PLAY_FROM_CACHE_GROUP = 15;
  private static final int PAUSE_CACHE_GROUP = 16;
  private static final int STOP_CACHE_GROUP = 17;
  private static final int RESTART_CACHE_GROUP = 18;
  private static final int DELETE_FILE_GROUP = 19;


  /**
   * Dispatches the control bar buttons by view id; play, pause and stop go straight to the
   * service, prev and next either drive the service or move the local list's current index, and
   * the shuffle and repeat indicators change the persisted modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    // Play switches the service to this list and starts the list's current index, or index 0 when
    // there is no list.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Setting the list first means pressing play on this screen takes over a service that was
        // playing another list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(),
            null, Audio610626.this,
            audioService.getClass());
        playIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        // Player type 0 is always sent from this screen.
        playIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
        startService(playIntent);
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // While this list plays, previous is the service's job; otherwise only the highlighted row
      // moves.
      if (isPlayingThisList())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass()));
        return;
      }
      // With a list but no playback, stepping back changes the current index and redraws the rows.
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      // Next mirrors previous, sending the service's next action while this list plays.
      if (isPlayingThisList())
      {
        startService(new Intent(audioService.getNextAction(), null, this,
            audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        // MANUAL is passed as the reason, as a user pressed next.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between sequential and shuffle based on the saved order, not on the list's own
      // field.
      if (getSavedOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
      switch (getSavedRepeat())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
        break;

      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
        break;

      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
        break;

      default:
        break;
      }
    }
  }


  // Context menu was selected
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Which track was selected
    int pos = item.getItemId();
    AudioItem track_item;
    // An id of -1 carries no track position, so the item is left to the superclass.
    if (pos == -1)
      return super.onContextItemSelected(item);
    // The group id picks the action; entries whose switch is off are ignored but still reported as
    // handled.
    int groupId = item.getGroupId();
    switch (groupId)
    {
    case RINGTONE_GROUP:
      if (showRingtoneItem)
      {
        // Each sound type first needs the write-settings permission; without it the settings
        // dialog runs first and the storage step follows from onActivityResult.
        if (canWriteSettings())
        {
          requestStorageThenSet(REQUEST_PERMISSION_RINGTONE, pos);
        }
        else
        {
          requestSettingsThenSet(REQUEST_PERMISSION_RINGTONE, pos);
        }
      }
      break;

    case NOTIFICATION_GROUP:
      if (showNotificationItem)
      {
        if (canWriteSettings())
        {
          requestStorageThenSet(REQUEST_PERMISSION_NOTIFICATION_SOUND, pos);
        }
        else
        {
          requestSettingsThenSet(REQUEST_PERMISSION_NOTIFICATION_SOUND, pos);
        }
      }
      break;

    case ALARM_GROUP:
      if (showAlarmItem)
      {
        if (canWriteSettings())
        {
          requestStorageThenSet(REQUEST_PERMISSION_ALARM_SOUND, pos);
        }
        else
        {
          requestSettingsThenSet(REQUEST_PERMISSION_ALARM_SOUND, pos);
        }
      }
      break;

    case SHARE_GROUP:
      if (showShareItem)
      {
        // Share text is built from the selected row; a missing list or item shows a toast and no
        // share sheet opens.
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem share_item = playlist.getItem(pos);
          if (share_item != null)
          {
            String shareText = listeningText(share_item);
            // Empty text falls back to the "listening to" string with the app name.
            if (shareText.length() == 0)
              shareText = getString(R.string.listening_to,
                  AppInfo.getAppName(this, appId));
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        if (shareIntent != null)
          startActivity(shareIntent);
      }
      break;

    case TRACK_INFO_GROUP:
      if (playlist != null)
      {
        track_item = playlist.getItem(pos);
        if (track_item != null)
        {
          // The item is parked in pendingItem so onPrepareDialog can start the metadata lookup
          // when the progress dialog appears, and so a recreated screen can resume it from the
          // bundle.
          pendingItem = track_item;
          showDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
        }
      }
      break;

    // Both play-related cache entries simply start the track as a normal row click would.
    case PLAY_AND_CACHE_GROUP:
    case PLAY_FROM_CACHE_GROUP:
      playTrack(pos);
      break;

    // Caches a remote, non-live track and arranges for playback to start once the download
    // completes.
    case CACHE_FILE_GROUP:
      {
        if (playlist == null)
          break;
        track_item = playlist.getItem(pos);
        if (track_item == null)
          break;
        // Local items and live streams have nothing to download, so they are skipped.
        if (!track_item.isRemote() || track_item.streamType.isLive())
          break;

        // A fresh id per download serves as the PendingIntent request code, so each download keeps
        // its own playback intent instead of replacing another's.
        int notifyId = IdGenerator.next();
        Playlist pl = playlist;
        String title = track_item.title;
        // The intent the cache service uses to start playback once the
        // download is done
        Intent notificationIntent = new Intent(
            "com.selvario.kou.dunia_batma.audio.action.PLAY", null, this,
            AudioService.class);
        notificationIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX",
            pos);
        notificationIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE",
            0);
        if (pl != null)
          notificationIntent.putExtra(
              "com.selvario.kou.dunia_batma.extra.PLAYLIST_ID", pl.id);
        // The manager prefix and a load PendingIntent let the audio service rebuild this screen's
        // playlist from its saved file when it starts playback without this screen running.
        notificationIntent.putExtra(
            "com.selvario.kou.dunia_batma.extra.PLAYLIST_MANAGER_PREFIX",
            Audio610626_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
          notificationIntent.putExtra("com.selvario.kou.dunia_batma.extra.TITLE",
              title);
        // The load intent names the same playlist file that loadPlaylist and savePlaylist use.
        Intent loadIntent = Audio610626_PlaylistManager.createLoadIntent(this,
            "Audio610626_playlist.json");
        // Another fresh id keeps this load PendingIntent distinct from those of earlier downloads.
        notificationIntent.putExtra(
            "com.selvario.kou.dunia_batma.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        // The PendingIntent wraps the play intent so the cache service can fire it when the file
        // is ready.
        PendingIntent playbackIntent = PendingIntent.getService(
            Audio610626.this, notifyId, notificationIntent, 0);
        if (playbackIntent != null)
        {
          // A bound cache service is called directly; otherwise the request goes as a
          // start-service intent with autoplay on.
          if (cacheService != null)
            cacheService.startDownload(track_item.uri, false, true,
                playbackIntent);
          else
          {
            Intent intent = new Intent(
                "com.example.dunia_batma.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.example.dunia_batma.extra.FROM_URI",
                track_item.uri);
            intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", true);
            intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT",
                    playbackIntent);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service,
              Toast.LENGTH_LONG).show();
          // A failed PendingIntent shows a toast and the item still counts as handled.
          return true;
        }
      }
      break;

    // Same item checks as caching, but the download is started without autoplay.
    case DOWNLOAD_FILE_GROUP:
      {
        if (playlist == null)
          break;
        track_item = playlist.getItem(pos);
        if (track_item == null)
          break;
        if (!track_item.isRemote() || track_item.streamType.isLive())
          break;

        if (cacheService != null)
          cacheService.download(track_item.uri);
        else
        {
          Intent intent = new Intent(
              "com.example.dunia_batma.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.example.dunia_batma.extra.FROM_URI",
              track_item.uri);
          intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", false);
          startService(intent);
        }
        // Returns handled even for the intent path, where the outcome is not known here.
        return true;
      }

    // Cancelling needs a bound cache service; without one the item just falls through as handled.
    case CANCEL_DOWNLOAD_GROUP:
      {
        if (playlist == null || cacheService == null)
          break;
        track_item = playlist.getItem(pos);
        if (track_item == null)
          break;
        cacheService.cancelDownload(track_item.uri);
        return true;
      }

    case PAUSE_CACHE_GROUP:
      {
        // Pause and stop act only on the row that is current in the service's copy of this list.
        if (audioService == null || playlist == null)
          break;
        // Pause and stop act only on the current index of the list the service is playing. Anything
        // else falls through untouched.
        boolean current =
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(pos);
        if (current)
        {
          // Autostart is turned off before pausing so the service does not resume on its own.
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, Audio610626.this,
              audioService.getClass());
          startService(pauseIntent);
          return true;
        }
        // Not current
        break;
      }

    case STOP_CACHE_GROUP:
      {
        if (audioService == null || playlist == null)
          break;
        // Same current-row test as pause; a non-current row is left untouched.
        boolean current =
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(pos);
        if (current)
        {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, Audio610626.this,
              audioService.getClass());
          startService(stopIntent);
          return true;
        }
        // Not current
        break;
      }

    // Restart rewinds the current track in the service and resets the stored cache progress for
    // the row; for a non-current row only the cache progress is reset, which needs a bound cache
    // service.
    case RESTART_CACHE_GROUP:
      {
        if (audioService == null || playlist == null)
          break;
        boolean changed = false;
        boolean current =
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(pos);
        // Both the playback position and the cache progress are set back to 0 for the current row.
        if (current)
        {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (cacheService != null)
            cacheService.setItemProgress(playlist.getUri(pos), 0);
          changed = true;
        }
        else if (cacheService != null)
        {
          cacheService.setItemProgress(playlist.getUri(pos), 0);
          changed = true;
        }
        // Rows are redrawn only if something was reset.
        if (changed)
        {
          // Update the list so it can show the correct status for each item
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        break;
      }

    case DELETE_FILE_GROUP:
      {
        if (playlist == null)
          break;
        track_item = playlist.getItem(pos);
        if (track_item == null)
          break;
        // A bound cache service deletes directly; otherwise a DELETE intent is started for the
        // same URI.
        if (cacheService != null)
        {
          cacheService.deleteDownload(track_item.uri);
          return true;
        }

        Intent intent = new Intent(
            "com.example.dunia_batma.AudioCache.action.DELETE",
            null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.example.dunia_batma.extra.FROM_URI",
            track_item.uri);
        startService(intent);
        return true;
      }

    default:
      return super.onContextItemSelected(item);
    } // switch (groupId)
    // Groups that break out of the switch count as handled.
    return true;
  } // onContextItemSelected

  @Override
  public void onCreate(Bundle bundle)
  {
    // The base class is expected to set the content view, since the views looked up below come
    // from it.
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio610626_activity_title);
    // The control bar is inflated from the stub before any control lookup; if inflation gives
    // nothing, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated layout's own root id in place instead of replacing it with the
      // stub's inflated id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // Buttons are cached here and shared with updatePlayPauseButtons; all control clicks go to
    // onClick.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that item changes do not alter its own size, which lets it
    // skip relayouts.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The app name id is resolved once per instance.
    if (appId == -1)
      appId = AppInfo.getAppNameResId(this);
    boolean restoringTrackInfo;
    // Bundle keys mirror onSaveInstanceState; the restored values pick up the track info dialog
    // and the status text where the previous instance left them.
    if (bundle != null)
    {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      // A parked metadata request also counts as restoring track info, which later keeps the
      // cached playlist from being reused.
      if (pendingItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      // The restored status text is shown at once, before any service broadcast arrives.
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
      restoringTrackInfo = false;
    Intent intent = getIntent();
    if (intent != null && bundle == null)
    {
      // The default of -1 means there is no track to start. A value of 0 or more is played once
      // the service is bound or the list is shown. It is read on a fresh start only, so a
      // recreated screen does not play it again.
      pendingPosition = intent.getIntExtra("AutoPlayTrack", -1);
    }
    // startPlaying is never carried across instances.
    startPlaying = false;
    // When the playlist manager is idle, this screen decides how to get its list; otherwise the
    // list arrives later through PlaylistManagerReceiver.
    if (!Audio610626_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable lists are loaded from the cached JSON file, and the result arrives as a
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
      playlistIsExpandable = Playlist.isExpandable(this,
          R.array.Audio610626_track_types, R.array.Audio610626_track_files);
      if (playlistIsExpandable)
      {
        // An expandable list always shows the refresh action.
        needRefreshAction = true;
        // Accept a day old cached playlist, unless we're restoring track info
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable list is built synchronously from the resource arrays, with saved order
        // and repeat mode, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The folder is the asset directory prefixed to each track path, as onPrepareDialog does
        // for asset metadata.
        builder.folder = "Audio610626/playlist_1051575_841869_610626";
        Playlist.PlaylistExpander filled = builder.fromResources(this,
            R.array.Audio610626_track_files,
            R.array.Audio610626_track_titles,
            R.array.Audio610626_track_descriptions,
            R.array.Audio610626_track_types);
        // The owner class name records which screen built this playlist.
        filled.type = Playlist.PlaylistType.AUTOMATIC;
        filled.playbackOrder = getSavedOrder();
        filled.repeatMode = getSavedRepeat();
        filled.ownerClassName = getClass().getName();
        playlist = filled.build();
        // Shows the list and starts any pending or auto-start track if the service is already
        // bound.
        refreshList();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, only the expandable flag is computed; a
      // restored instance already read it from the bundle.
      if (bundle == null)
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Audio610626_track_types, R.array.Audio610626_track_files);
      // An expansion in progress shows the spinner until the expanded or error broadcast stops it.
      if (Audio610626_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }
    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The ad is loaded again by onDelayedAdLoad.
    AdHelper.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
    // Rotation is captured once per creation.
    Display defaultDisplay =
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      displayRotation = defaultDisplay.getRotation();
    // -1 makes the control colours come from the toolbar theme until a toolbar swatch arrives.
    updateControlColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Set up the actions
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced onto the toolbar with its icon, or removed when the share action is
    // off.
    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists; a spinner deferred by
    // startRefreshProgress is started here once the item exists.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending)
        startRefreshProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The superclass finishes the menu with the inflater this method used.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Marks the checked entry of the shuffle and repeat submenus from the saved preferences each
   * time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        // Sequential checks the "off" entry; any other order checks "on".
        MenuItem checkedItem = subMenu.findItem(
            getSavedOrder() == Playlist.PlaybackOrder.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        // Repeat OFF, and any mode without its own case, checks the "off" entry.
        int checkedId = R.id.repeat_mode_off;
        switch (getSavedRepeat())
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;

        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles share, stop, shuffle, repeat, go-to-current and refresh; anything left unhandled is
   * offered to the superclass, whose true result is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch (item.getItemId())
    {
    case R.id.share:
      String shareText = "";
      // With a track in the service, the share text is "listening to" its title plus its URI for
      // remote items; the "no track" title is skipped.
      if (audioService != null && audioService.hasTrack())
      {
        String title = audioService.getTitle();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track)))
        {
          shareText = getString(R.string.listening_to, title);
        }
        AudioItem current_item = audioService.getCurrentItem();
        // For a remote track the URI is appended after a space, or alone when no title text was
        // added.
        if (current_item != null && current_item.isRemote())
        {
          if (shareText.length() > 0)
            shareText += " ";
          shareText += current_item.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        // Without a service track, the local list's current item is described through
        // listeningText.
        AudioItem current_item = playlist.getCurrentItem();
        shareText = listeningText(current_item);
      }
      // Empty text falls back to naming the app.
      if (shareText.length() == 0)
        shareText = getString(R.string.listening_to,
            AppInfo.getAppName(this, appId));
      Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      break;

    case R.id.stop:
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(),
            null, Audio610626.this,
            audioService.getClass());
        startService(stopIntent);
      }
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
      // handled stays false, so the shuffle items are also passed to super.onOptionsItemSelected.
      handled = false;
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
      handled = false;
      break;

    // Repeat entries only apply when a list exists; otherwise they go to the superclass.
    case R.id.repeat_mode_off:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        handled = false;
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        handled = false;
      break;

    case R.id.repeat_mode_all:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        handled = false;
      break;

    case R.id.goto_current_track:
      // Scrolls the list to the current track; only without one does the toast show.
      if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
        layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
      else
      Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      break;

    // The scroll position and player state are saved before the list is rebuilt, so refreshList
    // can restore the scroll afterwards.
    case R.id.refresh:
      savePosition();
      startPlaylistExpand();
      break;

    default:
      handled = false;
      break;
    }
    if (!handled)
    {
      boolean superHandled = super.onOptionsItemSelected(item);
      if (superHandled)
        return true;
    }
    return handled;
  }

  /**
   * Applies the order to the local list and to the service's list, updates the icon, persists it
   * and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.PlaybackOrder order, String message)
  {
    // Switching to shuffle reshuffles the local list right away.
    if (playlist != null)
    {
      playlist.playbackOrder = order;
      if (order == Playlist.PlaybackOrder.SHUFFLE)
        playlist.shuffle();
    }
    // The service's list gets the same order; when it is the very same instance as the local list,
    // it was just shuffled and already has the same order, so it is not shuffled a second time.
    Playlist pl = null;
    if (audioService != null)
      pl = audioService.getPlaylist();
    if (pl != null)
    {
      pl.playbackOrder = order;
      if (order == Playlist.PlaybackOrder.SHUFFLE)
      {
        // Any list that already matches the local order is left as is, keeping both lists in the
        // same sequence.
        boolean skip = playlist != null && pl.hasSameOrderAs(playlist);
        if (!skip)
          pl.shuffle();
      }
    }
    updateShuffleIcon(order);
    // The order is stored by enum name under PLAYLIST_MODE, which getSavedOrder parses back.
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", order.name());
        // commit writes synchronously, so a read right after this call sees the new mode.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Applies the repeat mode to the service and the local list, updates the icon and persists it
   * under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The service takes the mode through its own setter rather than through the list field.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Shuffle keeps the current drawable and takes the primary tint; sequential, or any other value,
   * loads the shuffle icon with the secondary tint.
   */
  private void updateShuffleIcon(Playlist.PlaybackOrder order)
  {
    // Change the icons to show their state
    ImageButton shuffleIcon =
        (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      // The default label is placed with SEQUENTIAL so unexpected values render as off.
      switch (order)
      {
      case SHUFFLE:
        shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
      case SEQUENTIAL:
        shuffleIcon.setImageDrawable(
            getResources().getDrawable(
                R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * A per-app preferences file shared across activities, unlike getPreferences in savePosition,
   * which is private to this activity.
   */
  private SharedPreferences getAppPrefs()
  {
    return getSharedPreferences("com.selvario.kou.dunia_batma.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Reads the saved repeat mode by enum name with OFF as the default; only when no preferences
   * object exists does it fall back to the list, then the service, then OFF.
   */
  private Playlist.RepeatMode getSavedRepeat()
  {
    SharedPreferences prefs = getAppPrefs();
    Playlist.RepeatMode repeatMode;
    // Enum valueOf throws on a stored name that no longer matches a constant.
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    else
      repeatMode = null;
    // The fallback order is the local list first, then the service's own mode.
    if (repeatMode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same pattern as getSavedRepeat, defaulting to SEQUENTIAL and falling back to the list, then
   * the service.
   */
  private Playlist.PlaybackOrder getSavedOrder()
  {
    SharedPreferences prefs = getAppPrefs();
    Playlist.PlaybackOrder order;
    if (prefs != null)
      order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
          Playlist.PlaybackOrder.SEQUENTIAL.name()));
    else
      order = null;
    // The local list's order wins over the service's when preferences are missing.
    if (order == null)
    {
      if (playlist != null)
        return playlist.playbackOrder;
      if (audioService != null)
        return audioService.getPlaybackOrder();
      order = Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return order;
  }

  // Remember the list position and the player state
  private void savePosition()
  {
    if (layoutManager == null)
      return;
    // -1, returned when no row is fully visible, is stored as 0 so refreshList scrolls to the top.
    int first = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (first == -1)
      first = 0;
    // Activity-private preferences hold the scroll index together with the list's player state and
    // current track.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", first);
        if (playlist != null)
        {
          // The player state is stored by enum name.
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, accepting a cached copy no
   * older than maxAge milliseconds.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent(
        "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.action.LOAD",
        null, this, Audio610626_PlaylistManager.class);
    // The same file name is used by save, expand and the cache load intent.
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME",
        "Audio610626_playlist.json");
    // 0 is passed while track info is being shown or restored.
    intent.putExtra(
        "com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  /**
   * Starts a full rebuild of the playlist from the resource arrays in the playlist manager
   * service, with saving afterwards, and shows the refresh spinner until the result broadcast.
   */
  private void startPlaylistExpand()
  {
    Intent intent = new Intent(
        "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio610626_PlaylistManager.class);
    // A template list carrying folder, type, saved order, repeat mode and owner is handed to the
    // manager through its static setter, since only resource ids travel in the intent.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Audio610626/playlist_1051575_841869_610626";
    builder.type = Playlist.PlaylistType.AUTOMATIC;
    builder.playbackOrder = getSavedOrder();
    builder.repeatMode = getSavedRepeat();
    builder.ownerClassName = getClass().getName();
    // The template must be set before the service starts, as the service takes the list from this
    // static slot.
    Audio610626_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio610626_track_files);
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio610626_track_titles);
    intent.putExtra(
        "com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio610626_track_descriptions);
    intent.putExtra(
        "com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio610626_track_types);
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME",
        "Audio610626_playlist.json");
    // Saving after expansion writes the new list to the JSON file that later loads read.
    intent.putExtra(
        "com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    // The spinner waits for PLAYLIST_EXPANDED or an ERROR_EXPANDING status, both of which stop it.
    startRefreshProgress();
  }

  /**
   * Writes the current list to the JSON file; the list reaches the manager through its static
   * slot, as the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(
        "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.action.SAVE",
        null, this, Audio610626_PlaylistManager.class);
    intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME",
        "Audio610626_playlist.json");
    // Setting the slot before startService lets the service find the list when it handles SAVE.
    Audio610626_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Show the playlist in the recycler view, and start a pending track
  private void refreshList()
  {
    // Does nothing before onCreate has found the RecyclerView.
    if (recyclerView == null)
      return;
    // The adapter is created once; later lists are swapped into it so scroll state and listeners
    // survive.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio610626));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // Restores the scroll index saved by savePosition, defaulting to the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null)
    {
      // A pending track takes priority over auto-start and is cleared whether or not it played.
      if (pendingPosition >= 0)
      {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads "stopped, or paused on another list"; a service
        // paused on this same list or still playing is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !same)
          playTrack(pendingPosition);
        pendingPosition = -1;
      }
      else
      {
        // Without a pending track or auto-start request, nothing more is done and startPlaying
        // stays as it was.
        if (!startPlaying)
          return;
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same)
          playTrack(0);
      }
      // Auto-start is cleared after one attempt.
      startPlaying = false;
    }
  }

  // Hand a newly loaded or expanded playlist to the service, keeping its
  // current track where possible
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing to hand over without a service or a new list.
    if (audioService == null || newPlaylist == null)
      return;
    // A service without a list simply receives the new one below.
    Playlist pl = audioService.getPlaylist();
    if (pl != null)
    {
      Playlist.reset();
      // When the service already holds this activity's previous list itself, the current
      // track is left as the new list has it. Otherwise the current track is carried over only if
      // the service's list is the same playlist as the new one; a different playlist returns here
      // and the service keeps its own list.
      if (!pl.isIdenticalTo(playlist))
      {
        // A service playing an unrelated playlist keeps its own list untouched.
        if (!pl.isSamePlaylist(newPlaylist))
          return;
        // The service list's current index is trusted only if its item is the service's current
        // item.
        int current = pl.getCurrentIndex();
        // Example: index 3 points to item X but the service plays Y, so Y is searched in the new
        // list by item and then by URI; if Y sits at index 5 there, 5 becomes current.
        if (current == -1 ||
            !AudioItem.areSame(pl.getItem(current),
                audioService.getCurrentItem()))
        {
          AudioItem serviceCurrentItem = audioService.getCurrentItem();
          if (serviceCurrentItem != null)
          {
            // Lookup by item comes first; the URI search catches entries rebuilt as new objects
            // with the same source.
            current = newPlaylist.indexOf(serviceCurrentItem);
            if (current == -1)
              current = newPlaylist.indexOfUri(serviceCurrentItem.uri);
          }
          else
            current = -1;
        }
        // An index not found (-1) or out of range leaves the new list's own current index.
        if (newPlaylist.isValidIndex(current))
          newPlaylist.setCurrentIndex(current);
      }
      // The player state is copied so rows show playing or paused status right away.
      newPlaylist.playerState = audioService.getState();
    }
    // The service always ends with the new list, with startIndex set to 0.
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * True only with a bound cache service, a non-empty key and an existing file at the path the
   * service gives for it.
   */
  private boolean isCachedFilePresent(String fileKey)
  {
    return cacheService != null && fileKey != null && fileKey.length() > 0 &&
        new File(cacheService.getFilePath(fileKey)).exists();
  }

  /**
   * Formats an item as share text: the title, extras in parentheses, and the URI for remote items;
   * an item without a title shares its URI; the result is wrapped in the "listening to" string.
   */
  private String listeningText(AudioItem item)
  {
    String shareText = "";
    if (item != null && item.title != null && item.title.length() > 0)
    {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      // Extras appear in the order album, artist, year, joined by ", "; for example title "Song",
      // album "A", artist "B" gives "Song (A, B)".
      boolean hasMisc =
          (album != null && album.length() > 0) ||
          (artist != null && artist.length() > 0) ||
          (year != null && year.length() > 0);
      // With no extras the title stands alone, followed by the URI for remote items.
      shareText = item.title;
      if (hasMisc)
      {
        shareText += " (";
        if (album != null && album.length() > 0)
        {
          shareText += album;
          if (artist != null && artist.length() > 0)
            shareText += ", " + artist;
          if (year != null && year.length() > 0)
            shareText += ", " + year;
        }
        else if (artist != null && artist.length() > 0)
        {
          shareText += artist;
          if (year != null && year.length() > 0)
            shareText += ", " + year;
        }
        else if (year != null && year.length() > 0)
          shareText += year;
        shareText += ")";
      }
      // Remote URIs are appended after a space so the link can be opened from the shared text.
      if (item.isRemote())
      {
        if (shareText.length() > 0)
          shareText += " ";
        shareText += item.uri;
      }
    }
    else
    {
      // A null item, or one with neither title nor URI, produces the wrapper string around empty
      // text.
      if (item != null && item.uri != null && item.uri.length() > 0)
        shareText = item.uri;
    }
    // The formatted text is always passed through the "listening to" string resource.
    return getString(R.string.listening_to, shareText);
  }

  /**
   * ALL_TRACKS and ONE_TRACK use their own icons with the primary tint; OFF, and any other value,
   * shows the plain repeat icon with the secondary tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIcon =
        (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      // Both repeat-on modes share the primary tint, while only the drawable tells them apart.
      switch (repeatMode)
      {
      case ALL_TRACKS:
        repeatIcon.setImageDrawable(
            getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        repeatIcon.setImageDrawable(
            getResources().getDrawable(
                R.drawable.ic_repeat_one_black_24dp));
        repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
      case OFF:
        repeatIcon.setImageDrawable(
            getResources().getDrawable(
                R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Reloads the ad into the same layout as onCreate when the base class signals a delayed load.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata lookup and drops the parked item and service reference before the base
   * teardown.
   */
  @Override
  protected void onDestroy()
  {
    // Cancelling with interruption lets a running network or file read stop early.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Saves the list position on every pause so a recreated or returning screen can restore it.
   */
  @Override
  protected void onPause()
  {
    // retainingInstance is cleared here, after the position has been saved.
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  /**
   * On returning from a stop, an expandable list is brought up to date from the manager's last
   * recorded status.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // The ad helper resumes only on this expandable-list path.
    if (playlistIsExpandable)
    {
      AdHelper.resume();
      // EXPANDED restarts the expansion, SAVED reloads the saved file, and any other status does
      // nothing.
      PlaylistStatus status = Audio610626_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
        return;
      }
      // Reloading accepts the same maximum age as a fresh start.
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that this instance is being kept across a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, title and refresh state under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The parked metadata item is saved only when a lookup is pending.
    if (pendingItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view, so a reopened dialog returns to the
    // same place.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    // The deferred spinner request survives recreation so the new menu can start it.
    bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once, registers the three local receivers and refreshes the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type preference is read again on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Both flags guard against a second bind while one is already pending or active.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      // The START action with player type 0 is the intent used to bind; BIND_AUTO_CREATE creates
      // the service if it is not running.
      Intent intent = new Intent("com.selvario.kou.dunia_batma.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null, and onStop clears the fields, so
    // every start registers exactly once.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED");
      filter.addAction("com.selvario.kou.dunia_batma.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    // Ringtone service results are received through this filter.
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    // Playlist manager results, both success and failure, are delivered here.
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // The controls are refreshed even before the binding completes, showing the idle state until
    // onServiceConnected refreshes again.
    refreshControls();
  }

  /**
   * Saves the playlist, stops background work, unbinds and unregisters so nothing from this screen
   * runs while it is hidden.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding.
    if (playlistIsExpandable && !Audio610626_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    // The cache check is cancelled so its result is not applied to a stopped screen.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A requested but not yet completed bind is also released, since bindService was already
    // called.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Stops the blinking; the next connection starts it again while paused.
    stopBlink();
    // Each receiver is unregistered and its field nulled, which lets onStart register it again.
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    // The spinner is collapsed and any deferred start cancelled.
    stopRefreshProgress();
  }

  /**
   * A toolbar swatch recolours the control bar: its background when the colour is not -1, and the
   * control tint from the text colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // -1 leaves the background as it was.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    // A text colour of -1 makes updateControlColors fall back to the toolbar theme.
    updateControlColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * The activity layout is chosen here for the base class to install.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's result and error actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  // Cache service broadcast receiver
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  // Broadcast receiver for playlist manager
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Applies playlist manager results: loaded or expanded lists replace the local one and go to
     * the service, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Each branch returns, so only one action is handled per broadcast.
      String action = intent.getAction();
      boolean wasPlayingThisList;
      if ("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the list is replaced; a service holding no list counts as playing this
        // list.
        wasPlayingThisList = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));
        // Saved modes are read before the new list is installed and then applied to it.
        Playlist.RepeatMode repeatMode = getSavedRepeat();
        Playlist.PlaybackOrder playbackOrder = getSavedOrder();
        // The loaded list arrives through the manager's static slot, not in the intent.
        Playlist loaded = Audio610626_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          // Set the new playlist and restore the repeat mode and order
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          // The service is synced before the rows are shown, so the current track it reports is
          // already in the new list.
          syncServicePlaylist(playlist);
          // Showing the new list also starts any pending or auto-start track.
          refreshList();
          updateShuffleIcon(getSavedOrder());
          updateRepeatIcon(getSavedRepeat());
          // Resave the playlist
          savePlaylist();
          if (wasPlayingThisList)
          {
            // Change the playlist in the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // Controls are rebuilt against the new list, and blinking restarts if this list is
          // paused.
          refreshControls();
          // Blinking is restarted here because replacing the list sends no new state broadcast.
          if (audioService != null && isPlayingThisList())
          {
            if (audioService.getState() ==
              AudioService.PlaybackState.Paused)
            {
              if (blinker != null)
                blinker.start();
            }
          }
        }
        // A null loaded list is ignored without any change.
        return;
      }
      // If we couldn't load the cached playlist, expand it
      else if ("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A cache miss or expired cache triggers a fresh expansion.
        startPlaylistExpand();
        return;
      }
      // Successful playlist expansion
      else if ("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as a load but without resaving, since expansion already saves the list.
        wasPlayingThisList = audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeat();
        Playlist.PlaybackOrder playbackOrder = getSavedOrder();
        // The expanded list also arrives through the manager's static slot.
        Playlist expanded = Audio610626_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getSavedOrder());
          updateRepeatIcon(getSavedRepeat());
          if (wasPlayingThisList)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops even when no list came back.
        stopRefreshProgress();
        return;
      }
      else if ("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Saving needs no reaction from this screen.
        return;
      }
      else if ("com.selvario.kou.dunia_batma.Audio610626.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The failure kind is sent as a PlaylistStatus name; a missing extra is ignored.
        String statusName = intent.getStringExtra(
            "com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS");
        if (statusName == null)
          return;
        // Enum valueOf throws on a name that is not a PlaylistStatus.
        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
        switch (status)
        {
        // Only an expansion failure changes the UI, by stopping the spinner.
        case ERROR_EXPANDING:
          stopRefreshProgress();
          return;

        // Load and save failures are ignored here.
        case ERROR_LOADING:
        case ERROR_SAVING:
        default:
          return;
        }
      }
    }
  }

  /**
   * Reconciles cache entries of the current list with files on disk and with the player's state
   * off the UI thread, returning whether any entry changed so onPostExecute can redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask
  {
  /**
   * Every field read in the background goes through this activity reference.
   */
  Audio610626 activity;

  /**
   * With a service, entries are checked against files and current playback; without one, only
   * files are checked.
   */
  @Override
  protected Object doInBackground(Object[] params)
  {
    // A null list or an unbound cache service means nothing is checked and false is returned.
    Playlist playlist = this.activity.playlist;
    boolean changed = false;
    if (playlist != null && this.activity.cacheService != null)
    {
      // A cache that is unavailable makes every cached flag look stale, so flags are cleared.
      boolean checkCache = CachePolicy.isCacheAvailable();
      // Queued downloads are started only when auto download is enabled.
      boolean checkQueue = CachePolicy.isAutoDownloadEnabled();
      if (this.activity.audioService != null)
      {
        // match is true only when the service plays this same list.
        boolean match = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
        AudioItem current;
        // For another list, a placeholder empty item stands in as the current item.
        if (match)
          current = this.activity.audioService.getCurrentItem();
        else
          current = AudioItem.empty();
        // The loop checks cancellation on each step so onStop can end it early.
        int count = this.activity.playlist.size();
        for (int index = 0; index < count && !isCancelled(); index++)
        {
          AudioItem item = this.activity.playlist.getItem(index);
          if (item == null)
            continue;
          String path = item.uri;
          // isMatch marks the row the service is currently playing.
          boolean isMatch = item.isSameAs(current);
          // Only rows with a cache entry are reconciled; others can still get a playback status
          // below.
          if (this.activity.cacheService.hasEntry(path))
          {
            CacheItem cached = this.activity.cacheService.getCacheItem(path);
            // A flagged entry whose file is gone, or whose cache is unavailable, loses its flag.
            if (cached.cached)
            {
              if (!(checkCache && this.activity.isCachedFilePresent(cached.fileName)))
              {
                this.activity.cacheService.setItemFlag(path, false);
                changed = true;
              }
            }
            else if (cached.state == CacheItem.CacheState.DOWNLOADED)
            {
              // A DOWNLOADED entry without the flag gains it when the file exists, or is reset to
              // NONE when it does not.
              if (checkCache && this.activity.isCachedFilePresent(cached.fileName))
                this.activity.cacheService.setItemFlag(path, true);
              else
                this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
              changed = true;
            }
            // The state is read from the cache item fetched before the updates above.
            CacheItem.CacheState state = cached.state;
            // Start queued downloads when allowed
            if (checkQueue && state == CacheItem.CacheState.QUEUED)
            {
              // Queued local files and live streams are never downloaded.
              if (item.isRemote() && !item.streamType.isLive())
                this.activity.cacheService.download(item.uri);
            }
            else if ((state == CacheItem.CacheState.PLAYING ||
                state == CacheItem.CacheState.STREAMING) && (!match || !isMatch))
            {
              this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
              changed = true;
            }
          }
          // The current row's status follows the player: streaming or playing while it plays,
          // paused while paused.
          if (match && isMatch)
          {
            CacheItem.CacheState status;
            if (this.activity.audioService.isPlaying())
            {
              if (this.activity.audioService.isStreaming())
                status = CacheItem.CacheState.STREAMING;
              else
                status = CacheItem.CacheState.PLAYING;
            }
            else
            {
              // A current row that is neither playing nor paused keeps its status.
              if (!this.activity.audioService.isPaused())
                continue;
              status = CacheItem.CacheState.PAUSED;
            }
            // Any status write counts as a change, triggering a redraw.
            this.activity.cacheService.setItemStatus(path, status);
            changed = true;
          }
        }
      }
      else
      {
        // Without a service, only the flag and DOWNLOADED checks run and playback states are left
        // alone.
        int count = this.activity.playlist.size();
        for (int index = 0; index < count && !isCancelled(); index++)
        {
          AudioItem item = this.activity.playlist.getItem(index);
          if (item != null)
          {
            String path = item.uri;
            if (this.activity.cacheService.hasEntry(path))
            {
              CacheItem cached = this.activity.cacheService.getCacheItem(path);
              // A flagged entry with its file still present is skipped; otherwise its flag is
              // cleared.
              if (cached.cached)
              {
                if (checkCache && this.activity.isCachedFilePresent(cached.fileName))
                  continue;
                this.activity.cacheService.setItemFlag(path, false);
              }
              else
              {
                // Unflagged entries are only touched when in DOWNLOADED state.
                if (cached.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (checkCache && this.activity.isCachedFilePresent(cached.fileName))
                  this.activity.cacheService.setItemFlag(path, true);
                else
                  this.activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
    }
    // Returned boxed as the task result for onPostExecute.
    return changed;
  }

  @Override
  protected void onCancelled()
  {
  }

  @Override
  protected void onPostExecute(Object result)
  {
    // The result is the boxed boolean from doInBackground.
    boolean changed = (Boolean)result;
    // A cancelled run or one with no changes leaves the rows alone.
    if (isCancelled() || !changed) return;
    if (this.activity.recyclerView == null) return;
    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
    if (adapter == null) return;
    adapter.notifyDataSetChanged();
  }
  } // final class CacheSyncTask extends AsyncTask

  // Dialogs
  private View trackInfoView;
  /**
   * Dialog state saved and restored through the bundle: scroll offset, section texts, the item
   * awaiting metadata and the running lookup.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * A non-null pendingItem means a metadata lookup should be, or is being, run for it.
   */
  AudioItem pendingItem;
  /**
   * Held so the progress dialog's cancel and onDestroy can stop the lookup.
   */
  MetadataTask metadataTask;

  /**
   * Legacy managed dialog ids passed to showDialog and removeDialog.
   */
  private static final int AUDIO_DIALOG_TRACK_INFO = 2;
  private static final int AUDIO_DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Runs every time a managed dialog is shown: it fills the info dialog from the saved strings, or
   * starts the metadata lookup behind the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case AUDIO_DIALOG_TRACK_INFO:
      // The info view exists only after onCreateDialog inflated it, and the dialog is filled only
      // while flagged as showing.
      if (!showingTrackInfo || trackInfoView == null)
        break;
      TextView textView;
      View headingView, lineView;
      TextView infoText;

      textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null)
      {
        // An empty title shows the "track has no title" text.
        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          textView.setText(trackInfoTitle);
        else
          textView.setText(getString(R.string.track_has_no_title));
      }

      headingView = trackInfoView.findViewById(R.id.artist_heading);
      lineView = trackInfoView.findViewById(R.id.artist_line);
      infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
      // Each section's heading, divider and text are shown together when its value is non-empty
      // and hidden together otherwise; the same rule repeats for album, year, stream status and
      // description.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0)
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (infoText != null)
        {
          infoText.setText(trackInfoArtist);
          infoText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (infoText != null)
          infoText.setVisibility(View.GONE);
      }

      headingView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (infoText != null)
        {
          infoText.setText(trackInfoAlbum);
          infoText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (infoText != null)
          infoText.setVisibility(View.GONE);
      }

      headingView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0)
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (infoText != null)
        {
          infoText.setText(trackInfoYear);
          infoText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (infoText != null)
          infoText.setVisibility(View.GONE);
      }

      headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (infoText != null)
        {
          infoText.setText(trackInfoShoutcast);
          infoText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (infoText != null)
          infoText.setVisibility(View.GONE);
      }

      headingView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0)
      {
        if (headingView != null)
          headingView.setVisibility(View.VISIBLE);
        if (lineView != null)
          lineView.setVisibility(View.VISIBLE);
        if (infoText != null)
        {
          infoText.setText(trackInfoDescription);
          infoText.setVisibility(View.VISIBLE);

          // Restore the saved scroll position
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
              R.id.scrollview);
          // The description is the last section, so the saved scroll offset is restored after it
          // is filled.
          if (scrollView != null)
          {
            // Posting delays the scroll until after layout, when the content height is known.
            scrollView.post(new Runnable()
            {
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (headingView != null)
          headingView.setVisibility(View.GONE);
        if (lineView != null)
          lineView.setVisibility(View.GONE);
        if (infoText != null)
          infoText.setVisibility(View.GONE);
      }
      break;

    case AUDIO_DIALOG_TRACK_INFO_PROGRESS:
      {
        // Captured as final for the callbacks below.
        final AudioItem item = pendingItem;
        // Without a parked item the progress dialog is removed; the removal is posted so it runs
        // after onPrepareDialog returns.
        if (item == null)
        {
          if (handler != null)
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
              }
            });
          return;
        }
        // Live streams are described by stream metadata; other items by their file tags.
        if (item.streamType.isLive())
        {
          // A source whose last lookup failed goes straight to an info dialog without a network
          // request.
          if (isNewSource(item.uri))
          {
            // Look up the stream's metadata
            ShoutcastMetadataTask task = new ShoutcastMetadataTask(
                new MetadataTaskListener()
            {
              @Override
              public void onMetadata(TrackMetadata metadata)
              {
                // A non-null result fills the dialog with stream details.
                if (metadata != null)
                {
                  showTrackInfo(item, metadata);
                  return;
                }
                // Remember the failed source so it isn't looked up again
                lastBadHtml = item.uri;
                showTrackInfo(item, TrackMetadata.empty());
              }
            });
            // Stored so cancelling the progress dialog can stop the lookup.
            metadataTask = task;
            task.execute(item.uri);
            return;
          }
          // The last lookup for this source failed, show what we have
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        // The file's tags reach the dialog through the screen's tag listener, since showTrackInfo
        // blanks artist, album and year.
        TagCallbacks listener = new Audio610626_TrackDetailsListener(this, item);
        // Asset items are read from the app's assets, and other items are fetched from their URI.
        if (item.isAsset())
        {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          metadataTask = task;
          try
          {
            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3" from the assets.
            String trackName = item.uri;
            String folder = playlist != null ? playlist.folder : "Audio610626/playlist_1051575_841869_610626";
            // The folder is prefixed when set. For example, folder "audio" and path "a.mp3" open
            // "audio/a.mp3". A dialog restored before the playlist has loaded uses the folder this
            // screen's playlist always has.
            if (folder != null && !"".equals(folder))
              trackName = folder + "/" + trackName;
            // openFd throws IOException for a missing asset, and compressed asset files also fail
            // to open this way.
            AssetFileDescriptor afd =
                    getAssets().openFd(trackName);
            task.execute(afd);
          }
          catch(IOException ex)
          {
            // On failure the lookup and parked item are dropped and the progress dialog removed,
            // so no info dialog follows.
            ex.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null)
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
                }
              });
          }
          return;
        }
        // Remote items are read from their URI in the background, and the tags reach the dialog
        // through the listener.
        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        metadataTask = task;
        task.execute(item.uri);
        return;
      }

    default:
      break;
    }
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
   * them on each show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case AUDIO_DIALOG_TRACK_INFO:
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its fields.
      trackInfoView = LayoutInflater.from(this).
              inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).
                      setTitle(R.string.track_info_dialog_title).
                      setView(trackInfoView).
                      setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Closing by OK or cancel clears the flag, so a recreated screen does
                          // not reopen the dialog.
                          showingTrackInfo = false;
                        }
                      }).
                      setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                        }
                      }).
                      create();

    case AUDIO_DIALOG_TRACK_INFO_PROGRESS:
      // The progress dialog is indeterminate, as the lookup gives no progress.
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling stops the lookup and drops the parked item so nothing reopens on
          // recreation.
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingItem = null;
            removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);
          }
        }
      });
      return dialog;

    default:
      return super.onCreateDialog(id);
    }
  }

  // The last source whose lookup failed
  volatile String lastBadHtml;
  /**
   * A null path counts as not new, so a live item without a URI shows empty info.
   */
  private boolean isNewSource(String path)
  {
    return path != null && !path.equals(lastBadHtml);
  }

  // Fill in the track info and show its dialog
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    // Clearing the task and item first means later recreations do not restart the lookup.
    metadataTask = null;
    pendingItem = null;
    // The handler is set when the field is initialized, so this guard does not stop the normal
    // path.
    if (handler == null)
      return;
    // May be called from a background callback, so all dialog work is posted to the UI thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(AUDIO_DIALOG_TRACK_INFO_PROGRESS);

        String fullTitle;
        String shoutcast;
        // Compared by identity with the instance TrackMetadata.empty() returns; only a real result
        // adds stream details.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
          // The stream's song title is appended after a blank line; an empty song title leaves the
          // item title alone.
          String NS = System.getProperty("line.separator");
          String streamTitle = metadata.getSongTitle();
          if (streamTitle.length() > 0)
            fullTitle = item.title +
                    NS + NS + streamTitle;
          else
            fullTitle = item.title;
          // The status text lists online or offline (by status != 0), current and unique
          // listeners, peak, maximum and bitrate on separate lines.
          shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NS +
                  getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NS +
                  getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NS +
                  getString(R.string.metadata_max_listeners, metadata.maxListeners) + NS +
                  getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
          fullTitle = item.title;
          shoutcast = "";
        }

        // Artist, album and year are blanked here; the description always comes from the item.
        trackInfoTitle = fullTitle;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        // The flag is set before showDialog, since onPrepareDialog fills the dialog only while it
        // is true.
        showingTrackInfo = true;
        showDialog(AUDIO_DIALOG_TRACK_INFO);
      }
    });
  }
}
