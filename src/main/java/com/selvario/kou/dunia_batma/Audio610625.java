/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and a per-track context menu for track info,
 * sharing, system sounds and downloads. The activity binds AudioService in onStart and unbinds it
 * in onStop. When the service connects, onServiceConnected reconciles the service's playlist with
 * the activity's and consumes any pending auto-play request; after that, playback commands go to
 * the service as intents. The playlist is either built from resource arrays in onCreate or loaded,
 * expanded and saved by Audio610625_PlaylistManager, which hands lists over through its static
 * shared slot and reports back through local broadcasts caught by PlaylistManagerReceiver. Player
 * state arrives through AudioServiceReceiver, and shuffle and repeat modes persist in a shared
 * preferences file read by getShuffleMode and getRepeatMode.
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
import android.graphics.Color;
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
 * The activity is its own listener for the control buttons, for row clicks from PlaylistAdapter
 * and for building each row's context menu, so the whole control flow is routed back into the
 * methods of this one class.
 */
public class Audio610625 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * first connection, so every use below checks it first.
	 */
	private AudioService audioService;
	/**
	 * A value of -1 means not yet resolved. onCreate fills it once from AppInfo, and the share
	 * actions use it for the fallback text.
	 */
	int appNameResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Position to start once the service is available, or -1 for none. It is read from the launch
	 * intent only on a fresh start, and onServiceConnected or refreshAdapter reset it to -1 after
	 * use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the next service connection or refreshAdapter plays track 0 and clears it.
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh progress should be showing but the options menu did not yet exist to
	 * show it. onCreateOptionsMenu reapplies it, and it survives recreation through the saved
	 * instance state.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It selects
	 * the load path in onCreate and the save step in onStop and onRestart.
	 */
	private boolean playlistExpandable;
	private ServiceConnection playerConnection;
	private Blinker blinkTimer;
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	private Runnable progressUpdater;
	private boolean serviceBound = false;
	private ImageButton buttonPlay;
	private ImageButton buttonPause;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Holds the visibility the next blink tick will apply, so successive ticks alternate between
	 * visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Constructed with the activity, so it posts to the looper of the thread that created the
	 * activity. Metadata callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Rotation of the default display recorded in onCreate; it stays -1 if no display was found.
	 */
	private int displayRotation = -1;

	/**
	 * The callbacks are built here, before any view exists. The views they touch are filled in
	 * later by onCreate or by lazy lookups, which is why each callback checks its views for null.
	 */
	public Audio610625(){
		playerConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder carries a reference to the service instance. The result of get() can
				// still be null, and the checks below allow for that.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;

				// Runs before the playlist reconciliation, so the seek bar, times and title show
				// the service's state even when this activity has no playlist yet.
				updateSeekbar();

				if (audioService != null && isPlayingCurrentPlaylist()) {
					// Blink the current time while paused.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

				if (playlist != null){
					if (audioService != null) {
						Playlist p = audioService.getPlaylist();
						// An empty service takes this activity's list without starting playback.
						// setAutoStart(false) keeps the handover silent.
						if (p == null || p.size() == 0) {
							// If the service has no playlist, set this one.
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
						} else if (playlist.isSamePlaylist(p)) {
							// If they match, adopt the service's playlist.
							playlist = p;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							// The adapter is pointed at the service's instance, so the rows show
							// the index and state the service is actually using.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(p);
							}
						}
						// A track requested through the "AutoPlayTrack" intent extra wins over a
						// pending refresh. Both requests are consumed here so a later reconnect
						// doesn't replay them. The track starts only when the service is stopped,
						// or paused on another playlist, as in refreshAdapter.
						if (autoPlayTrack >= 0) {
							if (audioService.isStopped()
									|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
								playTrackAt(autoPlayTrack);
							}
							autoPlayTrack = -1;
							pendingRefresh = false;
						} else if (pendingRefresh) {
							playTrackAt(0);
							pendingRefresh = false;
						}
					}
				}

				// The icons reflect the stored preferences, because the service's modes may differ
				// from what this screen last drew.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared. audioService keeps its last value until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Same binder pattern as the player connection: the service reference is taken
				// from ServiceBinder.
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheBound = true;
				// Selects the current cache file and then loads this screen's own cache file by
				// name, in that order, as soon as the service is reachable.
				cacheService.changeCurrent("audio_cache.dat");
				cacheService.loadCache("Audio610625_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// Dropping the controller together with the flag leaves no listener pointing at a
				// service that is gone.
				cacheController = null;
			}
		};

		// Each tick flips the current-time text between visible and invisible. timeVisible holds
		// the state for the next tick, and stopBlinking makes the text visible again.
		blinkTimer = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (timeCurrent != null) {
					timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});

		// Polls the service once a second while it plays. The runnable posts itself again through
		// the seek bar, so the loop ends by itself when playback stops or when the service or seek
		// bar becomes null.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService == null) {
					return;
				}

				if (seekBar == null) {
					return;
				}

				// A position of -1 means the service has none, and the time text then falls back
				// to "0:00".
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Rescheduling only while playing keeps a paused or stopped player from being
				// polled.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		};

	}

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * Icon tint for the controls, replaced by applyThemeColors once theme or swatch colors are
	 * known. The initial value has an alpha byte below full opacity.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int activeIconColor = 0xdfffffff;
	/**
	 * The pending system-sound request, kept across the confirm dialog, the permission prompt and
	 * the write-settings screen, because none of those callbacks carry the track. A value of -1
	 * means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Builds the share text for one item. The title is followed by whichever of album, artist and
	 * year are present, in that order, inside parentheses. For example, title "Song", album "A"
	 * and year "Y" give "Song (A, Y)", and artist "B" alone gives "Song (B)". Remote items get a
	 * space and their URI appended. An item without a title contributes only its URI, and a null
	 * item contributes nothing. The text is then wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder builder;
		String text = "";

		// The single-pass loop exists only so that a null item can break straight to the final
		// formatting.
		do {
			if (item == null) {
				break;
			}

			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;

				String album = item.album;
				hasAlbum = album != null && album.length() > 0;

				String artist = item.artist;
				hasArtist = artist != null && artist.length() > 0;

				String year = item.year;
				hasYear = year != null && year.length() > 0;

				text = title;
				// No parentheses are added when album, artist and year are all empty, leaving just
				// the title.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							builder = new StringBuilder();
							builder.append(text);
							text = ", ";
							text = builder.append(text).append(year).toString();
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							builder = new StringBuilder();
							builder.append(text);
							text = ", ";
							text = builder.append(text).append(year).toString();
						}
					} else if (hasYear) {
						builder = new StringBuilder();
						text = builder.append(text).append(year).toString();
					}
					text += ")";
				}

				// For remote items the address is shared along with the title, so the recipient
				// can find the stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title the URI stands in. If the URI is empty too, the text stays
				// empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		} while (false);

		// getString substitutes the built text into the R.string.listening_to format.
		return getString(R.string.listening_to, text);
	}
    /**
     * Ids 1, 2 and 3 stand for ringtone, notification and alarm sound, matching the context menu
     * groups. If storage access is already granted, the sound is set at once and the pending state
     * is cleared. Otherwise the system prompt is shown, with a rationale dialog first when the
     * platform asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int id, final int trackIndex) {
        permissionRequestCode = id;
        permissionTrackIndex = trackIndex;

        // The check and the request use WRITE_EXTERNAL_STORAGE, and setSystemSound then also
        // requires external storage to be mounted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons of showConfirmDialog reach this listener. Only the
                                // positive button continues to the permission prompt; any other
                                // button drops the pending request.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio610625.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                    }
                                }
                );
            } else {
                ActivityCompat.requestPermissions(Audio610625.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
            // Returns with the pending fields still set, because the permission callback reads the
            // track index from them.
            return;
        } else {
            // Any id other than 1, 2 or 3 sets nothing, and the pending state is cleared all the
            // same.
            switch (id) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
	/**
	 * OFF is drawn in activeIconColor, while ONE_TRACK and ALL_TRACKS are drawn in
	 * defaultIconColor. ONE_TRACK is the only mode with its own drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int c;

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    c = activeIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    c = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    c = defaultIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
	}
    /**
     * One listener serves the positive and the negative button, so callers must tell the two apart
     * by the which argument. Dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
	/**
	 * Read by onCreateOptionsMenu to keep the share item in the toolbar or to remove it.
	 */
	private boolean showShareMenu = true;
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ids used by requestStoragePermission. The position comes
        // from permissionTrackIndex because the callback doesn't carry it. A denied or empty result
        // sets nothing.
        switch (requestCode) {
            case 1:
                {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
                {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
                {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, including ones handed to the superclass, so no stale
        // track index survives a permission round trip.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
	/**
	 * Before Android M, apps did not need to ask to write system settings, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     * On a device without a phone radio the ringtone entry is left out of the context menu and
     * setSystemSound refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private TextView trackTitleView;
    /**
     * Exactly one of the two buttons is shown. The pause button appears only when the service is
     * playing this screen's playlist, so playback of another list leaves the play button visible
     * here. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (buttonPlay == null) {
			buttonPlay = (ImageButton) findViewById(R.id.play);
		}
		if (buttonPlay != null) {
			if (playing) {
				buttonPlay.setVisibility(View.GONE);
			} else {
				buttonPlay.setVisibility(View.VISIBLE);
			}
		}
		if (buttonPause == null) {
			buttonPause = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonPause != null) {
			if (playing) {
				buttonPause.setVisibility(View.VISIBLE);
			} else {
				buttonPause.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * False for a null URL and for the stream whose last metadata query failed, which is recorded
	 * in onPrepareDialog. For that stream the dialog shows empty metadata without asking the
	 * server again.
	 */
	private boolean hasNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Needs the cache service to turn the cache file name into a path, and then checks that the
	 * file exists on disk. It is called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package. Request code 50 brings the user back to onActivityResult, which continues with the
     * storage step.
     */
    private void requestSettingsPermission(int id, final int trackIndex) {
        permissionRequestCode = id;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selvario.kou.dunia_batma"));
                                startActivityForResult(intent, 50);
                            }
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }
	/**
	 * A single Toast is kept and its text replaced, so repeated shuffle or repeat taps reuse one
	 * toast object rather than creating a new one each time.
	 */
	private Toast toast = null;
    private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message == null || message.length() <= 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
    }

    /**
     * With Color.WHITE, the icon color comes from the text color of the toolbar theme, so the
     * controls stay readable on a light bar. Any other color is used as is. The theme's secondary
     * color becomes activeIconColor, which tints only the shuffle and repeat indicators;
     * everything else gets defaultIconColor. onCreate calls this with white and
     * onToolbarSwatchReady calls it again with the swatch.
     */
    private void applyThemeColors(int toolbarColor) {
		// If the toolbar theme cannot be resolved, the white case keeps the previous default
		// color.
		switch (toolbarColor) {
			case Color.WHITE:
				int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
				if (resId != 0) {
					defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				}
				break;
			default:
                defaultIconColor = toolbarColor;
				break;
		}

		// activeIconColor starts equal to the default, so it still has a value when the theme
		// lookup below finds nothing.
		activeIconColor = defaultIconColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), defaultIconColor);
        }

        // The views may be missing from the inflated layout, and each tint is skipped when its
        // view is absent.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null){
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null){
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null){
            text.setTextColor(defaultIconColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null){
            text.setTextColor(defaultIconColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null){
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null){
            button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null){
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null){
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null){
            text.setTextColor(defaultIconColor);
        }
    }
    /**
     * The checks run in order: external storage mounted, a playlist present, a valid position, not
     * a live stream, and telephony available for ringtones. Each failure shows a long toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and does the work off this screen.
     */
    private void setSystemSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// A live stream has no fixed file that could serve as a sound, so it is
					// refused with a message naming the sound type.
					if (item.streamType.isLive()) {
						Toast.makeText(Audio610625.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(Audio610625.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
					}

					// The folder goes along with the item, because asset paths in this playlist
					// are relative to it.
					Intent intent = new Intent(Audio610625.this, SetRingtoneService.class);
					intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio610625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio610625.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
    }
    /**
     * The view is looked up once and cached in timeTotal; later calls reuse it.
     */
    private void setTotalTimeText(String text) {
		TextView t = this.timeTotal;
		if (t == null) {
			this.timeTotal = (TextView) findViewById(R.id.time_total);
			t = this.timeTotal;
		}
		if (t != null) t.setText(text);
    }
    /**
     * Moves this screen's cursor to the index and then hands the whole playlist to the service
     * with a PLAY intent carrying the index. The item is read from the adapter, so recyclerView
     * must already exist. A position the adapter cannot resolve plays nothing, and so does a
     * missing service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

		// Taking the item from the adapter, not from the playlist, means that a row not yet shown
		// by the adapter does not start playback.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
        if (item != null) {
            if (audioService != null) {
				// The whole list goes to the service, and the PLAY intent selects the track by
				// index. setAutoStart(false) leaves the start to that intent.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				// The intent targets the running service's own class with its play action.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view makes the next updateSeekbar fetch the title from
				// the service again.
				trackTitleView = null;

				// Binding here covers a click made before the connection exists. Marking the bind
				// as requested makes onStop unbind it.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekbar();
				}
			}
        }
    }
	private void setCurrentTimeText(String text) {
		TextView t = this.timeCurrent;
		if (t == null) {
			this.timeCurrent = (TextView) findViewById(R.id.time_current);
			t = this.timeCurrent;
		}
		if (t != null) t.setText(text);
	}

	/**
	 * Throws IllegalArgumentException for types other than ringtone, notification and alarm. The
	 * callers pass only those three.
	 */
	private String getSoundTypeLabel(int type) {
		int resId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}
	private String statusText;
	/**
	 * statusText remembers the last text even when the view is missing. updateSeekbar and the
	 * receivers compare it with R.string.no_track to decide whether to overwrite it, and it is
	 * saved across recreation.
	 */
	private void setTrackTitleText(String str) {
		statusText = str;
		TextView t = this.trackTitleView;
		if (t == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
			t = this.trackTitleView;
		}
		if (t != null) t.setText(str);
	}
	/**
	 * Local broadcasts stay inside this app. The three receivers are registered in onStart and
	 * removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The skeleton playlist is published through the static shared slot before the service starts,
	 * because the manager reads it from there. The folder must match the one in onCreate so both
	 * builds describe the same playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio610625_PlaylistManager.class);
		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
		b.folder = "Audio610625/playlist_1051575_841869_610625";
		b.type = Playlist.PlaylistType.AUTOMATIC;
		b.playbackOrder = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClassName = getClass().getName();
		Audio610625_PlaylistManager.setSharedPlaylist(b.build());
		// Only the ids of the resource arrays travel in the intent; the manager reads the arrays
		// itself. It saves the result under the JSON file name and announces it with
		// PLAYLIST_EXPANDED, or with ERROR on failure.
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610625_track_files);
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610625_track_titles);
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610625_track_descriptions);
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610625_track_types);
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610625_playlist.json");
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PlaylistManagerReceiver sees the expanded or error broadcast, or
		// until onStop hides it.
		showRefreshButton();
	}
	/**
	 * A white toolbar color leaves the control bar's background unchanged. The icons are recolored
	 * from the swatch in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		if (toolbarColor != Color.WHITE) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

        applyThemeColors(swatchColor);
	}

    /**
     * Checks the submenu entry that matches the stored modes. Any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu sub;
		MenuItem item;
		int resId;

		if (menuItem != null) {
			sub = menuItem.getSubMenu();
			if (sub != null) {
				resId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}
				item = sub.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			sub = menuItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				resId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				item = sub.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Creates the adapter on the first call and swaps the playlist in later. It then restores the
     * scroll position saved by savePlaylistState and runs any pending auto-play or refresh once a
     * service is connected. Without a recycler view it does nothing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610625));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

		// The scroll position lives in the activity's own preferences, not in the getPrefs file
		// that holds the modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

        // Without a service, the pending requests are kept for onServiceConnected.
        if (playlist != null){
            if (audioService != null) {
				boolean same;
				// A pending auto-play or refresh starts playback only when the service is stopped,
				// or paused on another playlist, so a track paused in this list isn't restarted.
				// The auto-play request is consumed either way.
				if (autoPlayTrack >= 0) {
					same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (pendingRefresh) {
					same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same)) {
						playTrackAt(0);
					}
				} else {
					// With nothing pending, the method returns without touching pendingRefresh.
					return;
				}
				pendingRefresh = false;
            }
        }
    }
	/**
	 * A named file, so shuffle and repeat modes are read and written in one place by
	 * getShuffleMode, getRepeatMode and the two setters.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.selvario.kou.dunia_batma.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The stored name is read back with valueOf, and OFF is the default when nothing is stored.
	 * The fallbacks to the playlist or the service apply only if getPrefs returns null. A stored
	 * name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	private Playlist.PlaybackOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaybackOrder order = null;

		if (prefs != null) {
			order = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.playbackOrder;
			} else if (audioService != null) {
				order = audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return order;
	}
	String trackInfoShoutcast;
	/**
	 * Records the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current track. commit writes synchronously, so the values are on
	 * disk before refresh expands the list or the activity pauses. Nothing is written without a
	 * layout manager.
	 */
	private void savePlaylistState() {
		int position = 0;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
     * True only when both sides exist and isSamePlaylist matches the service's playlist with this
     * screen's playlist. Controls, receivers and seeking use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.reset();
				// When the service's list is not identical to the new one but is the same
				// playlist, the track the service is playing is located in the new list. The old
				// index is kept if it still points at that item; otherwise the item is searched
				// for, then its URI. A playlist that is not the same one returns early and leaves
				// the service alone.
				if (!p.isIdenticalTo(playlist)) {
					if (!p.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, if the service was at index 4 but the new list moved that track
					// to 2, indexOf finds it at 2 and the new list's cursor is set there.
					int currentIndex = p.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(p.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentIndex = newPlaylist.indexOf(nowPlaying);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the player state, so its rows show playing or paused
				// right away.
				newPlaylist.playerState = audioService.getState();
			}
			// A service that has no playlist yet receives the new one directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestSettingsPermission. If the settings permission was
		// granted, the stored sound request moves on to the storage step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Play and pause, stop, previous and next, shuffle and repeat each have their own branch.
	 * Previous and next go to the service only while it plays this list; otherwise they just move
	 * this screen's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this screen's list to the service first, so pressing play
				// after another list was playing switches to this one at its current index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", index);
				intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When another list is playing, the service is not told, and only the highlighted row
			// moves.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK,
			// then ALL_TRACKS, then back to OFF.
			if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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
    /**
     * Applies the order to this screen's list, shuffling it when SHUFFLE is chosen, and then to
     * the service's list. That list is reshuffled only when this screen has no list or when
     * hasSameOrderAs finds a different order. The icon, the stored preference and the optional
     * toast follow.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toast) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service may be holding another playlist. Its order is changed all the same, because
		// the preference is shared by the whole screen.
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				if (playlist == null || !p.hasSameOrderAs(playlist)) {
					p.shuffle();
				}
			}
		}

        updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Storing the name lets getShuffleMode return it on the next read and when the
				// next playlist is built.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
    }
    /**
     * SEQUENTIAL uses activeIconColor and SHUFFLE uses defaultIconColor, mirroring the repeat
     * indicator. SHUFFLE keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        int c;

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    c = activeIconColor;
					break;
				case SHUFFLE:
					c = defaultIconColor;
					break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The service's repeat mode is set directly, and this screen's list and the stored preference
     * follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

        updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * The keys written here are the ones onCreate reads back. The scroll offset of the info dialog
	 * is captured only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// trackInfoScrollY is updated too, so onPrepareDialog restores the same offset when the
		// dialog is rebuilt.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
    /**
     * Builds the controls and the list, restores the dialog and refresh state from a saved
     * instance, and then gets a playlist. Unless the manager is already loading, an expandable
     * playlist is requested from the manager and anything else is built at once from the resource
     * arrays. The service binding itself waits for onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio610625_activity_title);
        // The control bar is a ViewStub inflated with the music_controls layout. NO_ID keeps the
        // inflated view under the stub's own id, so later lookups of R.id.music_controls find the
        // bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null){
                stub.setVisibility(View.GONE);
            }
        }
		if (buttonPlay == null) {
			buttonPlay = (ImageButton) findViewById(R.id.play);
		}
		if (buttonPlay != null) {
			buttonPlay.setOnClickListener(this);
		}
		if (buttonPause == null) {
			buttonPause = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonPause != null) {
			buttonPause.setOnClickListener(this);
		}
		ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}
		ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			buttonShuffle.setOnClickListener(this);
		}
		ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			buttonRepeat.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// which saves a layout pass on each notify.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean showingTrackInfo = false;

		// Only a recreated activity restores state; a fresh start keeps the field defaults.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a metadata query was still running, so the screen counts
			// as showing track info and the playlist is loaded with a maximum age of 0 below.
			if (pendingItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// The launch track is read on a fresh start only, so a recreated screen does not play it
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingRefresh = false;

		// If the manager is already loading, the result will arrive as a broadcast and nothing is
		// started twice.
		if (!Audio610625_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio610625_track_types, R.array.Audio610625_track_files);
			// A preloaded list is loaded from the saved JSON file. Otherwise the playlist is built
			// straight from the resource arrays, with the same folder that expandPlaylist uses.
			if (playlistExpandable) {
				needRefreshAction = true;

				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It becomes 0 when the
				// track info dialog was open or loading.
				long maxAge = 24 * 60 * 60 * 1000;
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0;
				}
                startPlaylistLoad(maxAge);
            } else {
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				b.folder = "Audio610625/playlist_1051575_841869_610625";
				b = b.fromResources(this, R.array.Audio610625_track_files, R.array.Audio610625_track_titles, R.array.Audio610625_track_descriptions, R.array.Audio610625_track_types);
				b.type = Playlist.PlaylistType.AUTOMATIC;
				b.playbackOrder = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.ownerClassName = getClass().getName();
				playlist = b.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the expandable flag is still worked out, so the refresh item
			// appears while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio610625_track_types, R.array.Audio610625_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio610625_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// getRotation returns a Surface rotation constant.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // This first pass uses the toolbar theme. onToolbarSwatchReady recolors the controls
        // later.
        applyThemeColors(Color.WHITE);
	}

	private boolean serviceBindRequested = false;
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Cancelling the metadata task keeps its callback from showing a dialog on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}
    @Override
    protected void onUserLeaveHint() {
    }
	/**
	 * Set while the framework retains a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }
    AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * Written from the metadata callback and read when the dialog is prepared. volatile makes the
	 * write visible to the reading thread.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
    /**
     * Builds the two managed dialogs. The info dialog's content view is kept in trackInfoView so
     * onPrepareDialog can fill it, and both of its close paths clear showingTrackInfo. Cancelling
     * the progress dialog cancels the running query and removes the dialog, so the next request
     * builds it anew.
     */
    @Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new content view is inflated each time the dialog is created, replacing the
				// one onPrepareDialog fills.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// The cancel work runs only if a task is still in progress, so a task that has
				// just finished is not disturbed.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							Audio610625.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				break;
		}

		return super.onCreateDialog(id);
    }
	/**
	 * Returns true for the items handled here. The shuffle items, and the repeat items when there
	 * is no playlist, leave shouldReturnTrue false and go on to the superclass, whose answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean shouldReturnTrue = false;
		switch (itemId) {
			// The scroll position is saved before expanding, so refreshAdapter can restore it when
			// the expanded list arrives.
			case R.id.refresh:
				savePlaylistState();

				expandPlaylist();

				shouldReturnTrue = true;
				break;
			case R.id.goto_current_track:
				// Scrolls the list to the current track; only without one does the toast show.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				shouldReturnTrue = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					shouldReturnTrue = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					shouldReturnTrue = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					shouldReturnTrue = true;
				}
				break;
			case R.id.share:
                // The service's own title is preferred when it has a track, and its URI is
                // appended for remote items. Without a service track, the text is built from this
                // screen's current item. An empty result falls back to the app name.
                String nowListening = "";
				if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowListening = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowListening.length() > 0) {
                            nowListening += " ";
                        }
                        nowListening += playingItem.uri;
                    }
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but this screen still has a selected row.
                    nowListening = buildNowPlayingText(playlist.getCurrentItem());
                }
                // For example, with nothing playing and no current row, the shared text is
                // R.string.listening_to filled with the app name.
                if (nowListening.length() == 0) {
					nowListening = getString(R.string.listening_to, AppInfo.getAppName(Audio610625.this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
				startActivity(shareIntent);
				shouldReturnTrue = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				shouldReturnTrue = true;
				break;
		}
		// The superclass is consulted only for items not handled above.
		if (!shouldReturnTrue) {
			if (!super.onOptionsItemSelected(item)) return false;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position and the group id is the action, as set in
		// onCreateItemContextMenu. An id of -1 carries no position and goes to the superclass.
		int id = item.getItemId();
        // An id of -1 is passed on, because no playlist position can be derived from it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 first need the settings permission and then storage access, with the same
        // id serving as the sound type for both steps. For example, group 2 at position 5 calls
        // requestStoragePermission(2, 5) when settings are writable and
        // requestSettingsPermission(2, 5) otherwise. A case that breaks out still reaches the
        // final return true, so the item counts as handled.
        switch (item.getGroupId()) {
            case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// With ringtones disabled, nothing happens, but the item is still consumed by the
			// final return.
			case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:

                if (shareEnabled) {
                    String nowListening = "";
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							nowListening = buildNowPlayingText(selectedItem);
							if (nowListening.length() == 0) {
								nowListening = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
			// Downloads a remote, non-live track and starts it when the download completes. The
			// play intent is wrapped in a PendingIntent that the cache service fires later; it
			// carries the track index, the playlist id, the manager's action prefix, the title,
			// and a second PendingIntent that reloads the saved playlist file.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
						// PendingIntents with equal intents and the same request code are merged
						// by the platform, so fresh ids from IdGenerator keep successive downloads
						// from sharing one.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = selectedItem.title;
						Intent serviceIntent = new Intent("com.selvario.kou.dunia_batma.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.selvario.kou.dunia_batma.extra.TRACK_INDEX", id);
						serviceIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
						if (p != null) {
							serviceIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_ID", p.id);
						}
						serviceIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_MANAGER_PREFIX", Audio610625_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.selvario.kou.dunia_batma.extra.TITLE", title);
						}
						// The load intent lets the player rebuild this playlist from its JSON file
						// when the activity is gone.
						Intent loadIntent = Audio610625_PlaylistManager.createLoadIntent(Audio610625.this, "Audio610625_playlist.json");
						serviceIntent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio610625.this, IdGenerator.next(), loadIntent, 0));
						// With flags 0, getService returns an existing matching PendingIntent or
						// creates a new one.
						PendingIntent pendingIntent = PendingIntent.getService(Audio610625.this, requestCode, serviceIntent, 0);
						if (pendingIntent != null) {
							// Without a connected cache service, the download is requested through
							// an intent instead, with autoplay on.
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.dunia_batma.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", true);
								intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							return true;
						}
						Toast.makeText(Audio610625.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri);
							return true;
						}
						Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.dunia_batma.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.example.dunia_batma.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
            // Both groups simply play the selected position.
            case 14:
            case 15:
                playTrackAt(id);
                return true;
            // Pause and stop act only when the position is the current track of the list the
            // service is playing.
            case 16:
            	if (audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            		audioService.startIndex = 0;
            		audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio610625.this, audioService.getClass());
                    startService(pauseIntent);
					return true;
                }
                break;
            case 17:
            	if (audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            		audioService.startIndex = 0;
            		audioService.setAutoStart(false);
            		Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio610625.this, audioService.getClass());
					startService(stopIntent);
					return true;
                }
                break;
            // Restarts the track from the beginning. If it is the current track of the playing
            // list, the player seeks to 0 and the cached progress is reset. Otherwise only the
            // cached progress is reset, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
			// Deletes the downloaded copy through the cache service, or through a DELETE intent
			// when it is not connected.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(selectedItem.uri);
							return true;
						}
						Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.example.dunia_batma.extra.FROM_URI", selectedItem.uri);
						startService(intent);
						return true;
					}
				}
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group that breaks out of the switch also ends here as handled.
        return true;
    }
    private View trackInfoView;
	/**
	 * For the info dialog, each optional section (artist, album, year, server details,
	 * description) is shown when its text is non-empty and hidden otherwise, so an empty field
	 * leaves no empty heading behind. For the progress dialog, it starts the query that fits the
	 * pending item: server metadata for live streams, tag reading from assets for asset files, and
	 * remote tag reading for the rest.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				String s = trackInfoTitle;
				if (titleTextView != null) {
					// A missing or empty title shows the R.string.track_has_no_title text.
					s = s != null && s.length() > 0 ? s : getString(R.string.track_has_no_title);
					titleTextView.setText(s);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling earlier would have no content height to use.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is copied to a final local because the callbacks clear pendingItem before
			// they use it.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is queried for server metadata unless it is the stream that failed
				// last time. That stream goes straight to an empty result.
				if (item.streamType.isLive()) {
					String url = item.uri;
					if (hasNewTrackInfo(url)) {
						pendingItem = item;
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new MetadataTaskListener() {
							@Override
							public void onMetadata(final TrackMetadata aTrackMetadata) {
								// A failed query is remembered, so this stream is not queried again.
								if (aTrackMetadata == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, aTrackMetadata);
							}
						});
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{url});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				// Tag results may come back off the main thread, so the dialog swap is posted to
				// the handler. An empty tag title falls back to the item's own title.
				TagCallbacks listener = new TagCallbacks() {
					@Override
					public void onTagsAvailable(final String title, final String album, final String artist, final String year) {
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// Asset items are opened as file descriptors from the APK's assets. Any other item
				// is read by RemoteMetadataTask from its URI.
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					metadataTask = task;
					try {
						String url = item.uri;
						// Asset paths are prefixed with the playlist's folder when one is set, also
						// before a restored screen's playlist has loaded. A failed open shows empty
						// metadata instead of aborting the dialog.
						String f = playlist != null ? playlist.folder : "Audio610625/playlist_1051575_841869_610625";
						if (f != null && !"".equals(f)) {
							url = f + "/" + url;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						return;
					} catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
				}
				// Reached by items that are neither live nor assets.
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to query, and the progress dialog is removed
			// by a posted task.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
    }
	/**
	 * Saving in onPause stores the scroll position and current track before the activity can be
	 * stopped or killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	/**
	 * Clears the task and pending item at once, then posts the dialog swap: remove the progress
	 * dialog, fill the fields, reset the scroll and show the info dialog. Posting keeps the dialog
	 * work on the handler's thread, whichever thread calls in.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
	/**
	 * Fills the info fields for a live stream. Artist, album and year are cleared, because server
	 * metadata has none of them.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		// The shared empty instance is compared by identity, so it counts as no metadata, just
		// like null.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// A non-zero status reads as online. Each statistic goes on its own line through the
			// format strings.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	String trackInfoAlbum;
	String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;

	/**
	 * Ids for the managed dialogs in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	String trackInfoTitle;
	int trackInfoScrollY;
	/**
	 * Only expandable playlists are refreshed. A list that the manager reports as expanded is
	 * expanded again, and a saved list is reloaded if it is no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();

			// The status is read from the manager and reflects its last stored result.
			PlaylistStatus status = Audio610625_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			}
		}
	}
	/**
	 * Binds the player and registers the three local receivers. Each receiver is created only when
	 * its field is null, so a second onStart without an onStop registers nothing twice. onStop
	 * undoes all of this.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start so changes made in the preferences apply when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind is requested at most once until onStop resets both flags. BIND_AUTO_CREATE
		// creates the service if needed; playback itself starts only through later PLAY intents.
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent;
				intent = new Intent(ACTION_START, null, this, AudioService.class);
				intent.putExtra("com.selvario.kou.dunia_batma.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}

		// The filters list the service broadcasts that AudioServiceReceiver handles.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED");
			filter.addAction("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED");
			filter.addAction("com.selvario.kou.dunia_batma.broadcast.TRACK_CHANGED");
			filter.addAction("com.selvario.kou.dunia_batma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.dunia_batma.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekbar();
    }
    /**
     * Saves the playlist unless the manager is already saving it, cancels the cache sync, unbinds
     * the player, stops blinking and unregisters the receivers. The cached views are dropped so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
		super.onStop();

		// The playlist is handed over through the manager's shared slot, as in savePlaylist.
		if (playlistExpandable) {
			if (!Audio610625_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBindRequested is checked as well, so a bind whose connection has not arrived yet
		// is also undone.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The next connection starts the blinking again while paused.
		stopBlinking();
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
		if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these views makes updateSeekbar and setTrackTitleText look them up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection;
	private AudioCacheListener cacheController;

	private CacheSyncTask cacheTask;

	/**
	 * Reconciles the cache entries of every track with the files on disk and the player's state,
	 * in the background. It reads everything through its activity field and returns whether any
	 * entry changed, so onPostExecute can redraw the rows once. Cancelling it stops the loop at
	 * the next track.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio610625 activity;
        @Override
		protected final Object doInBackground(Object[] params) {

			boolean shouldNotify = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null){
				// If the cache is unavailable, every pinned or downloaded entry is treated as
				// missing its file.
				boolean cacheAvailable = CachePolicy.isCacheAvailable();
				boolean autoCache = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null){
					boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another list playing, an empty item stands in for the current one; the
					// checks below that use currentItem are also guarded by same.
					AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++){
                        if (isCancelled()){
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(current);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Pinned entries are unpinned when the cache is unavailable or the cached
                                // file is missing. Downloaded entries are reset to NONE in that
                                // same case and pinned otherwise.
                                if (cacheItem.cached) {
                                    if (!cacheAvailable || !activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, false);
										shouldNotify = true;
									}
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheAvailable || !activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
									shouldNotify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-cache on, queued items that are remote and not live
                                // start downloading.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
										if (!item.streamType.isLive()) {
											activity.cacheService.download(item.uri);
										}
									}
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(same && currentItem)) {
                                    // A track still marked as playing or streaming that is no
                                    // longer the current track of this list is marked STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									shouldNotify = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // entry unchanged.
                            if (same && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
									shouldNotify = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									shouldNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and the playback states are left
                    // unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++){
                        if (isCancelled()){
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null){
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)){
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached){
                                    if (!cacheAvailable || !activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        shouldNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheAvailable || !activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
									shouldNotify = true;
                                }
                            }
                        }
                    }
                }
            }
            return shouldNotify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn only if the task ran to completion and changed an entry.
         */
        @Override
        protected final void onPostExecute(final Object result) {
        	boolean doRefresh = (Boolean)result;
            if (!isCancelled()) {
                if (doRefresh && activity.recyclerView != null){
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;

		playTrackAt(position);
	}
	/**
	 * Each entry is added with the action as its group id and the row position as its item id,
	 * which onContextItemSelected decodes. An invalid position adds no entries, and the ringtone
	 * entry also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The share entry, like the sound entries, depends on its flag, which starts out true.
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Intent actions sent to AudioCacheService and AudioService.
     */
    private static final String ACTION_DOWNLOAD = "com.example.dunia_batma.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.example.dunia_batma.AudioCache.action.DELETE";
    private static final String ACTION_START = "com.selvario.kou.dunia_batma.audio.action.START";

	/**
	 * The seek bar is looked up on every call. When this screen's playlist is not the one playing,
	 * the controls are reset to "0:00" and R.string.no_track and the rows are redrawn. Otherwise
	 * the range, position, times and title come from the service and the progress poll starts
	 * while it plays.
	 */
	private void updateSeekbar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
        // A service playing another list counts here as no playback.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// A service without a track enables the bar but leaves it at 0.
			seekBar.setEnabled(true);
			if (!audioService.hasTrack()) {
				seekBar.setProgress(0);
			} else {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when no title view is cached yet or the
				// current text is the placeholder, so an error message set by the receiver is not
				// overwritten.
				if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
					String text = audioService.getTitle();
					setTrackTitleText(text);
				}
                int position = audioService.getPosition();
				String timeText;
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				int duration = audioService.getDuration();
				timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(timeText);
                if (audioService.isPlaying()){
					seekBar.postDelayed(progressUpdater, 1000);
                }
            }
			// The listener is set again on each call. A user drag seeks only while this screen's
			// list is playing, but the time text follows the thumb in every case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Does nothing before the time view has been looked up; once it has, the blinking stops and
	 * the text is left visible.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.timeCurrent != null) {
			this.blinkTimer.stop();
			this.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver
     * turns the latter into expandPlaylist, and a maximum age of 0 is passed when track info was
     * showing.
     */
    private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio610625_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610625_playlist.json");
		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list must be in the shared slot before the service starts, because the manager takes it
	 * from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio610625_PlaylistManager.class);

		intent.putExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.FILENAME", "Audio610625_playlist.json");
		Audio610625_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Before the options menu exists, progressRunning records the request so onCreateOptionsMenu
	 * can show the progress later.
	 */
	private void showRefreshButton() {
		boolean hasMenuItem = refreshMenuItem != null;
		if (hasMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
		progressRunning = !hasMenuItem;
	}
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		progressRunning = false;
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio610625_activity_title);
	}

	/**
	 * Applies the player's state, position, title and error broadcasts to the controls. Broadcasts
	 * are ignored while the service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Checked before the action, so no broadcast of another list's playback moves this
			// screen's controls.
			if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.selvario.kou.dunia_batma.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				// Paused starts the time blinking, and every other state stops it. The rows are
				// redrawn after any state change.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						updateSeekbar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The seek bar may have been dropped in onStop, so it is looked up again here.
					case Stopped:
                        if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked, while the placeholder text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        	setTrackTitleText("");
                        }
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null){
                   adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
					int position = intent.getIntExtra("com.selvario.kou.dunia_batma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selvario.kou.dunia_batma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder. While the player is stopped, a new text
                // blanks the title unless the placeholder is already showing.
                String text = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                		text = "";
                	}
                }
				setTrackTitleText(text);
			} else if ("com.selvario.kou.dunia_batma.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it was.
				String text = intent.getStringExtra("com.selvario.kou.dunia_batma.extra.ERROR_MESSAGE");
				if (text == null) return;
				setTrackTitleText(text);
			}
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	/**
	 * Reacts to the manager's broadcasts. A loaded or expanded list is taken from the shared slot,
	 * given the stored modes, synced to the service and drawn. A list that was not loaded is
	 * expanded instead, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced: false without a service, true when the
				// service has no list or the same one, false when it holds another list.
				boolean wasPlayingCurrentPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playlistOrder = getShuffleMode();
				Playlist newPlaylist = Audio610625_PlaylistManager.getSharedPlaylist();
				// A null shared list leaves the screen unchanged.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistOrder;

					syncServicePlaylist(playlist);
                    refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back to the file through the manager.
					savePlaylist();

					// Hands the new list to a service that was playing this screen's list, so it
					// keeps playing the refreshed copy.
					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekbar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to building the list from the resource arrays through the manager.
                expandPlaylist();
            } else if ("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as in the loaded branch, made before the expanded list replaces the
				// current one.
				boolean wasPlayingCurrentPlaylist = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playlistOrder = getShuffleMode();
				Playlist newPlaylist = Audio610625_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistOrder;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the shared list is null, so the spinner cannot stay on.
				hideRefreshButton();
            } else if ("com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner; other statuses
                // are ignored, as is an error without a status.
                String statusStr = intent.getStringExtra("com.selvario.kou.dunia_batma.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
							hideRefreshButton();
                            break;
                        default:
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
	 * Manager actions for expanding, loading and saving this screen's playlist.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD_PLAYLIST = "com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.selvario.kou.dunia_batma.Audio610625.PlaylistManager.action.SAVE";
    /**
     * Keeps the share item in the toolbar with its icon, or removes it. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// showShareMenu starts out true.
		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
        } else {
			menu.removeItem(R.id.share);
        }

		// Keeping a reference lets showRefreshButton and hideRefreshButton expand and collapse the
		// item's action view later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshButton();
			}
        } else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
}
