/*
 * Shows a list of audio tracks with a bar of playback controls. Playback goes through AudioService
 * and caching through AudioCacheService, and this screen starts and binds both. The list is built
 * at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio495276_PlaylistManager, whose results arrive as local broadcasts. onStart binds the
 * services and registers the receivers, onStop saves the list and undoes both, and the connection
 * callbacks reconcile this screen's playlist with the service's. Shuffle and repeat modes persist
 * in shared preferences, and row menus set system sounds, show track details and manage downloads.
 */
package com.valvotia.seventeentopsongskpop;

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
 * Every control button, row tap and row context menu calls back into this one activity, so all
 * state changes go through its fields and not through the adapter.
 */
public class Audio495276 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemMenuListener
{

  /**
   * Request code for the system write-settings screen. onActivityResult matches it, and it differs
   * from the codes 1 to 3 that the permission requests use.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The progress dialog,
   * id 3, shows while metadata loads and is then replaced by the details dialog, id 2.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Name of the stored playlist file. Load, save and expand requests all pass it, so the manager
   * reads and writes the same file.
   */
  private static final String TRACK_LIST_FILENAME = "Audio495276_playlist.json";
  /**
   * Static, so one checker serves every instance. isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean debugEnabled = true;
  /**
   * Last toolbar swatch colour, applied to the background of the control bar.
   */
  private int toolbarColor;
  /**
   * -1 means not resolved yet; onCreate fills it from AppInfo.
   */
  private int appTitleId = -1;
  /**
   * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same
   * value is the request code given to requestPermissions, which is how onRequestPermissionsResult
   * maps a reply back to a type. pendingPermissionTrack holds the row index beside it, and both
   * return to -1 once the flow ends, is refused or is cancelled.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * instance state and compared with the no_track string to decide whether the title needs
   * refilling from the service.
   */
  private String statusText;
  private int pendingPermissionTrack = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * Set only in onServiceConnected from the binder and cleared in onDestroy. Nearly every use
   * checks it for null, because it stays null until the first binding completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Playlist shown in the list. When the service already holds an equal playlist, this field
   * switches to the service's instance, so both sides share one current index and one player
   * state.
   */
  private Playlist playlist;
  /**
   * One toast is reused for every message, so a new message replaces the text on screen and does
   * not queue another toast.
   */
  private Toast toast = null;
  /**
   * Control tints. applyThemeColors overwrites both from the theme or the toolbar swatch: active
   * for buttons and time labels, inactive for shuffle and repeat while they are off.
   */
  private int activeColor = -536870913, inactiveColor = -536870913;
  /**
   * Metadata task that is running, or null. It is cancelled when the progress dialog is cancelled
   * and in onDestroy.
   */
  private MetadataTask trackInfoTask;
  /**
   * Track whose details are being fetched. It is saved under GettingTrackInfo and restored in
   * onCreate, where it also sets the playlist load age limit to 0.
   */
  private AudioItem pendingTrackItem;
  private View trackInfoView;
  /**
   * Written by the stream status callback, which may run off the main thread, so it is volatile.
   * It is saved and restored across recreation so that a failed stream stays marked.
   */
  volatile String lastBadHtml;
  /**
   * At most one sync runs at a time. syncCache starts a new task only when this is null or
   * finished, and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested marks
   * a bindService call whose connection may not have arrived yet, so onStart does not bind twice
   * and onStop still unbinds.
   */
  private boolean serviceBound = false;
  private boolean cacheBound = false;
  private boolean bindRequested = false;
  /**
   * True when the resource track types call for expansion by the manager. It makes onCreate load
   * instead of build, and it enables the refresh action, the save in onStop and the reload in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true and no autoPlayTrack is set, track 0 starts as soon as both a playlist and a service
   * are available. Every path that reads it resets it to false.
   */
  private boolean playFirstOnConnect;
  private boolean retainingConfig;
  private ConnectionTask playlistRequest;
  /**
   * View references found lazily by their setters. onStop clears titleView and seekBar, and
   * playTrack clears titleView, which makes the next updateProgress rewrite the title from the
   * service.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  /**
   * Switches that decide which row menu entries are added and whether the share action stays in
   * the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the paused-time blink, flipped on every tick of blinkTimer.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from background task
   * callbacks run where dialogs and views may be touched.
   */
  private final Handler mainHandler = new Handler();
  private int rotation = -1;
  /**
   * Row to start on arrival, read once from the AutoPlayTrack extra of the launching intent, or
   * -1. Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
   * service consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService. On connect it redraws the controls, then reconciles the playlists:
   * an empty service receives this screen's list, and an equal service list replaces this screen's
   * list so both share one instance.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder binder) {
      // The binder exposes the service through its service field. The casts hold because the
      // service runs in this process.
      ServiceBinder sbinder = (ServiceBinder) binder;
      audioService = (AudioService) sbinder.service.get();
      serviceBound = true;
      // The controls are drawn before the reconciliation below, using the playlist field as it
      // stands at this point.
      updateProgress();
      if (audioService != null) {
        // Reconnecting to paused playback of this same playlist resumes the blinking time label
        // that marks a pause.
        if (isPlaylistPlaying()) {
          if (audioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      }
      if (playlist != null) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // The service has no tracks, so it gets this list without autoplay; binding alone never
          // starts sound.
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          } else if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          // An explicit launch track wins over playFirstOnConnect. Both flags are cleared, so only
          // one track starts.
          if (autoPlayTrack >= 0) {
            Audio495276.this.playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            playFirstOnConnect = false;
          } else if (playFirstOnConnect) {
            Audio495276.this.playTrack(0);
            playFirstOnConnect = false;
          }
        }
      }
      // The mode buttons are redrawn once the service is known, because getRepeatMode and
      // getPlaylistMode can fall back on the playlist or the service.
      updateModeButtons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService. cacheBound and the service reference are set only here.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder binder) {
      ServiceBinder sbinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) sbinder.service.get();
      cacheBound = true;
      // selectFile picks audio_cache.dat and loadAndMerge then adds this screen's own cache file.
      // syncCache follows only now, because it does nothing while the service is null.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio495276_cache.dat");
      syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      playlistRequest = null;
    }
  };
  // Toggles the current time label to make it blink while paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The label is found lazily, so ticks that come before the first setCurrentTime lookup do
      // nothing.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refreshes the position once per second. Each run reposts itself only while the service reports
   * playing, so a pause or stop ends the chain, and updateProgress starts it again.
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the label then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTicker, 1000);
          }
        }
      }
    }
  };
  /**
   * Content of the track details dialog. It is prepared before showDialog and read back by
   * onPrepareDialog, and all of it is saved and restored with the instance, text and scroll offset
   * alike.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from the moment the details dialog is shown until its OK or cancel handler runs.
   */
  boolean showingTrackInfo;
  /**
   * Set when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
   * then calls showRefreshSpinner again, and the flag is saved so the request survives recreation.
   */
  private boolean progressStarted;
  /**
   * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Builds the share text for one track. The title comes first, then a parenthesised list of the
   * non-empty album, artist and year, then the uri when the item wants it shared. For title Song,
   * no album, artist Band and year 1999, the text is Song (Band, 1999); with only the album Tape,
   * it is Song (Tape). An item without a title uses its uri. The result always goes through the
   * listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String title;
    String combo;
    String description = "";
    boolean hasAlbum;
    boolean hasArtist;
    boolean hasYear;
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        hasAlbum = album != null && album.length() > 0;
        hasArtist = artist != null && artist.length() > 0;
        hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          combo = title + " (";
          if (hasAlbum) {
            combo += album;
            if( hasArtist) {
              combo += ", " + artist;
            }
            if (hasYear) {
              combo += ", " + year;
            }
          } else {
            if (hasArtist) {
              combo += artist;
              if (hasYear) {
                combo += ", " + year;
              }
            } else {
              if (hasYear) {
                combo += year;
              }
            }
          }
          combo += ")";
          title = combo;
        }
        // The title is non-empty at this point, so the space before the uri is always added.
        if (item.shouldShareUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          description = title + item.uri;
        } else {
          description = title;
        }
      } else {
        // With no title, the uri alone becomes the text. A null or empty uri leaves the
        // description empty.
        title = item.uri;
        if (title != null && title.length() > 0) {
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }

  /**
   * Sets a row as ringtone (1), notification (2) or alarm (3) sound once storage write access is
   * granted. It records the request, then either explains through a dialog, asks directly with the
   * type as request code, or calls setRingtone at once if access is already granted. A permission
   * reply resumes in onRequestPermissionsResult.
   */
  private void setSoundWithPermission(final int type, final int index) {
    pendingPermissionRequest = type;
    pendingPermissionTrack = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The system says an explanation should be shown, so the request is made only from the OK
        // button of the dialog.
        showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int clicked) {
                    switch (clicked) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat
                                .requestPermissions(Audio495276.this,
                                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingPermissionRequest);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      // Cancel, or any other button, drops the pending request so that a later
                      // reply cannot act on it.
                      default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                  }
                });
      } else {
        // The type doubles as the request code, so onRequestPermissionsResult can pick the sound
        // type from the code alone.
        ActivityCompat
                .requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    type);
      }
    } else {
      // Types outside 1 to 3 set nothing, but the pending state below is still cleared.
      switch (type) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the stored playlist file, passing an age limit in
   * milliseconds. Callers pass 86400000, which is one day, or 0. The outcome arrives later as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.action.LOAD", null, this, Audio495276_PlaylistManager.class);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", TRACK_LIST_FILENAME);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the details fields for a track. Without a usable stream status, only the title is kept.
   * With one, a non-empty song title is added after two line separators, and the online flag,
   * listeners, peak, maximum and bitrate are formatted into five lines. Artist, album and year are
   * cleared, so callers that know them set them afterwards.
   */
  private void prepareTrackInfo(AudioItem item, ShoutcastStatus status) {
    String shoutcast = "";
    if (status == null || status == ShoutcastStatus.empty()) {
      trackInfoTitle = item.title;
    } else {
      String EOL = System.getProperty("line.separator");
      trackInfoTitle = status.getSongTitle().length() > 0 ? (item.title + EOL + EOL + status.getSongTitle()) : item.title;
      shoutcast = getString(status.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
              EOL +
              getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) +
              EOL +
              getString(R.string.metadata_peak_listeners, status.peakListeners) +
              EOL +
              getString(R.string.metadata_max_listeners, status.maxListeners) +
              EOL +
              getString(R.string.metadata_bitrate, status.bitrate);
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Drops the finished task and item at once, then posts the dialog swap to the main thread: the
   * progress dialog is removed and fresh details are shown. Posting keeps the dialog work on the
   * main thread, whichever thread calls this.
   */
  void describeAndPrepare(final AudioItem item, final ShoutcastStatus status) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          prepareTrackInfo(item, status);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isHtmlChanged(item.uri);
        }
      });
    }
  }

  /**
   * Shuffle keeps the current icon and only takes the active tint. Sequential, and any other mode,
   * restores the plain icon with the inactive tint.
   */
  private void updateShuffleButton(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color = inactiveColor;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this screen's playlist and to the service's, persists it, and
   * optionally shows a toast. The service playlist is shuffled only when there is no local
   * playlist or it holds different tracks, so a shared set of tracks is not shuffled twice.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleButton(mode);
    // Saved under PLAYLIST_MODE with a synchronous commit, so getPlaylistMode reads the new value
    // at once.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Off shows the repeat icon in the inactive tint, one track shows the repeat-one icon in the
   * active tint, and all tracks shows the repeat icon in the active tint. The SRC_IN tint after
   * the switch sets the final colour.
   */
  private void updateRepeatButton(Playlist.RepeatMode mode) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      int color = inactiveColor;
      switch (mode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
          button.setColorFilter(color);
          color = activeColor;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the repeat mode to the service and to the local playlist, redraws the button, and
   * persists the mode under REPEAT_MODE with a synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatButton(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant it
   * receives. Dismissing the dialog with back or an outside tap goes to the cancel listener
   * instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clicked, DialogInterface.OnCancelListener canceled) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clicked)
            .setNegativeButton(android.R.string.cancel, clicked)
            .setOnCancelListener(canceled)
            .create()
            .show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when isEnabled is true and the
   * service holds this screen's playlist; play shows otherwise.
   */
  private void updatePlayControls(boolean isEnabled) {
    boolean isVisible = isEnabled && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isVisible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isVisible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty, and the path the service
   * maps it to exists on disk.
   */
  private boolean isFileCached(String path) {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
  }

  /**
   * False for a null uri and for the uri last recorded in lastBadHtml, so a stream that failed
   * before is not queried again.
   */
  private boolean isHtmlChanged(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * Used when the system denies writing settings. It records the pending sound request, and on OK
   * opens the system screen for this package; onActivityResult picks up the pending request when
   * the user comes back.
   */
  private void requestWriteSettings(final int type, final int index) {
    pendingPermissionRequest = type;
    pendingPermissionTrack = index;
    showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int clicked) {
                switch (clicked) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingsIntent.setData(Uri.parse("package:com.valvotia.seventeentopsongskpop"));
                    startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                  }
                  break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            });
  }

  /**
   * Hands a newly loaded playlist to the service without losing its place. If the service holds no
   * playlist, or holds this screen's current instance, the new playlist simply replaces it. If it
   * holds a different but equal playlist, the playing track is first located in the new list. If
   * the service's playlist is unrelated, the service is left alone. The service's player state is
   * copied before the swap.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null) {
      if (newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
          boolean serMatchesMine = servicePlaylist.isSameInstance(playlist);
          if (!serMatchesMine) {
            boolean serMatchesNew = servicePlaylist.isSamePlaylist(newPlaylist);
            if (serMatchesNew) {
              int currentIndex = servicePlaylist.getCurrentIndex();
              // The service's own index is reused while it still points at the item being played.
              // Otherwise the item is looked up in the new list, first by item, then by uri. For
              // example, if the service's index is -1 and the playing track is at position 4 of
              // the new list, 4 becomes current.
              if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                AudioItem item = audioService.getCurrentItem();
                currentIndex = -1;
                if (item != null) {
                  currentIndex = newPlaylist.indexOf(item);
                  if (currentIndex == -1) {
                    currentIndex = newPlaylist.indexOf(item.uri);
                  }
                }
              }
              // An index not found in the new list leaves the new list's current index as it was.
              if (newPlaylist.isValidIndex(currentIndex)) {
                newPlaylist.setCurrentIndex(currentIndex);
              }
            } else {
              return;
            }
          }
          newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
      }
    }
  }

  private void showToast(String message) {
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
   * Derives tints from a colour: -1 asks for the primary colour of the toolbar theme, and any
   * other value is used as given. The inactive tint is computed from the toolbar theme and the
   * active tint, or equals the active tint when no toolbar theme is set. Transport buttons, title
   * and times get the active tint; shuffle and repeat get the inactive one until updateModeButtons
   * recolours them.
   */
  private void applyThemeColors(int themeColor) {
    int toolbarThemeId;
    // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
    if (themeColor == -1) {
      toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
        activeColor = themeColor;
      }
    } else {
      activeColor = themeColor;
    }
    inactiveColor = activeColor;
    toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeId), activeColor);
    }
    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks a set-sound request and sends it to SetRingtoneService with the item, its folder and
   * the RingtoneManager type. External storage must be mounted, the row must exist, live streams
   * are refused, and a ringtone needs a telephony device. Each failure shows its own long toast.
   */
  private void setRingtone(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          Intent intent;
          if (item.source.isLiveStream()) {
            Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG)
                    .show();
          } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm sounds are allowed on any device; only the ringtone type
            // needs telephony.
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast
              .makeText(this,
                      getString(R.string.unable_to_set_no_external_storage,
                              getSoundTypeLabel(type)),
                      Toast.LENGTH_LONG)
              .show();
    }
  }

  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Starts a row through the service. The local current index is set first; then the service
   * receives this playlist without autoplay, along with a play intent that carries the row index.
   * Nothing starts when the adapter has no item at that row or the service is not yet connected.
   */
  private void playTrack(int track) {
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(track);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", track);
      startService(intent);
      // Clearing the view reference makes updateProgress treat the title as stale and refill it
      // from the service.
      titleView = null;
      // The play intent is also used to bind when no connection exists yet; otherwise the controls
      // are refreshed at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateProgress();
      }
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Always returns audio_event.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
   * other value. setRingtone passes only these three types.
   */
  private String getSoundTypeLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so later comparisons still see the
   * latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A playlist with no tracks
   * added, carrying the folder, the stored modes and this class name as id, is published through
   * setCurrentPlaylist first, because the intent carries only resource ids and the file name.
   * SAVE_AFTER_EXPANDING makes the manager store the result, which arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio495276_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.folder = "Audio495276/playlist_929944_495624_495276";
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio495276_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495276_track_files);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495276_track_titles);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495276_track_descriptions);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495276_track_types);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", TRACK_LIST_FILENAME);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until the expanded broadcast or an expansion error hides it.
    showRefreshSpinner();
  }

  /**
   * Shows the current playlist in the list and restores the scroll position. The adapter is
   * created on first use, with this activity as each of its first three arguments, and is
   * otherwise only pointed at the playlist; then the cache is synced and the saved scroll row
   * applied. A requested auto-start runs last, but only when the service is stopped or paused on
   * another playlist, so running playback and a track paused from this list are left alone.
   */
  void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
              new PlaylistAdapter(
                      this,
                      this,
                      this,
                      playlist,
                      R.layout.audio_list_row_audio495276));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    syncCache();
    // The scroll position comes from the activity's own preferences, a file separate from the
    // shared one getPrefs uses for the modes.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() ||
                  (audioService.isPaused() && !isSame)) {
            Audio495276.this.playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (playFirstOnConnect) {
          boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() ||
                  (audioService.isPaused() && !isSame)) {
            Audio495276.this.playTrack(0);
          }
        } else {
          // Neither flag is set, so the method returns early and leaves playFirstOnConnect
          // untouched.
          return;
        }
        // playFirstOnConnect is cleared whether or not a track started; autoPlayTrack was already
        // cleared above.
        playFirstOnConnect = false;
      }
    }
  }

  /**
   * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.valvotia.seventeentopsongskpop.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the persisted repeat mode, or OFF when none is stored. Playlist.RepeatMode.valueOf
   * throws when the stored name matches no constant. The fallbacks to the playlist, the service
   * and OFF apply only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Reads the persisted shuffle mode, or SEQUENTIAL when none is stored. valueOf throws on an
   * unknown name, and the fallbacks to the playlist, the service and SEQUENTIAL apply only when
   * the preferences object is null.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
   * preferences, together with the playlist's player state name and current index.
   * refreshPlaylistView reads listIndex back.
   */
  private void savePlaylistScroll() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * True when the service is bound and holds a playlist equal to this screen's, whether or not
   * sound is playing. Most control paths use it to decide whether the service's state belongs to
   * this list.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a phone type of NONE makes this
   * false, which hides the ringtone entry and makes setRingtone refuse the ringtone type.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the action view of the refresh item as a spinner. If the options menu does not exist
   * yet, progressStarted stays true so onCreateOptionsMenu calls this again; otherwise it is reset
   * to false.
   */
  void showRefreshSpinner() {
    boolean needDelayedStart = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      needDelayedStart = true;
    }
    progressStarted = needDelayedStart;
  }

  /**
   * Reconciles the cache registry with the files on disk once the cache service is bound, unless
   * a reconciliation is still running.
   */
  private void syncCache() {
    // An AsyncTask can execute only once, so each sync needs a new instance. The task reads the
    // playlist and the services through its activity field on its worker thread.
    if (audioCacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Puts the seek bar and the time label back to zero; used when the service reports Stopped.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Collapses the spinner and clears the pending request, so a later menu creation does not reopen
   * it.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStarted = false;
  }

  /**
   * Redraws the whole control bar from the service. If the service holds this playlist and has a
   * track, the seek bar takes the duration as maximum and the position as progress, the times are
   * formatted, a stale title is refilled, and the ticker starts while playing; user drags then
   * seek. Otherwise everything resets to no track, blinking stops and the rows redraw.
   */
  private void updateProgress() {
    // Looked up on every call, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is refilled only when the view reference was cleared or the status text is
          // missing or shows no_track, so newer stream or error text is not overwritten.
          if ((titleView == null) ||
            (statusText == null) ||
            statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String timestamp = "0:00";
          // -1 means no known position, so the bar shows 0 and the label 0:00. A duration of -1
          // likewise shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            timestamp = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(timestamp);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // The ticker starts only while playing, so a paused bar stays still.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTicker, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(
            SeekBar view, int progress, boolean fromUser) {
            // Only user drags seek. Calls to setProgress from the ticker and from broadcasts reach
            // this listener with fromUser false. The seek also needs the service to still hold
            // this playlist, but the label follows the drag either way.
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter
                  .format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar view) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar view) {
          }
        });
        updatePlayControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The playlist travels through the manager's static setCurrentPlaylist, because the SAVE intent
   * carries only the file name; it must be set before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.action.SAVE", null, this, Audio495276_PlaylistManager.class);
    intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", TRACK_LIST_FILENAME);
    Audio495276_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stops only once the label has been found, and forces the label visible so a blink cannot leave
   * it hidden.
   */
  void stopBlinking() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Redraws both mode buttons from the stored modes.
   */
  private void updateModeButtons() {
    updateShuffleButton(getPlaylistMode());
    updateRepeatButton(getRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView's NO_POSITION, are ignored. Any other row starts
   * playing through playTrack.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  // Context menu groups: 1-3 set as sound, 4 share, 6 track info, 11-19 cache and playback actions.
  @Override
  public final void onCreateItemMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          // Each item id is the row position, which onContextItemSelected reads back with
          // getItemId to find the track.
          menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry follows the same telephony check that setRingtone applies.
        if (ringtoneEnabled && hasTelephony()) {
          menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio495276_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the static checker, with the name material, whether an up-navigation target exists.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Candidate parent screens come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Back from the write-settings screen. If the grant is now present and a request is pending,
   * setSoundWithPermission runs again and goes on to the storage permission; otherwise the pending
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingPermissionRequest != -1) &&
                (pendingPermissionTrack != -1)) {
          setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control bar buttons. Play hands this playlist to the service and plays its current
   * index; pause and stop send the service's own actions. Prev and next go through the service
   * only when it holds this playlist; otherwise they just move the local current row without
   * sound. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist, the index sent is 0.
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", index);
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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
   * Handles row menu entries. The item id is the row position, and the group picks the action.
   * Handled entries return true, and groups whose preconditions fail break out and still return
   * true. Unknown groups, and an id of -1, go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != -1) {
      switch (item.getGroupId()) {
        // Sound groups: with the write-settings grant, the storage permission flow runs next;
        // without it, the settings screen is requested first. Either way the group number 1, 2 or
        // 3 travels along as the sound type.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(1, id);
              return true;
            } else {
              requestWriteSettings(1, id);
              return true;
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, id);
              return true;
            } else {
              requestWriteSettings(2, id);
              return true;
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, id);
              return true;
            } else {
              requestWriteSettings(3, id);
              return true;
            }
          }
          break;
        case Menu.FIRST + 3: {
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);
              if (selectedItem != null) {
                String description = describeTrack(selectedItem);
                if (description.length() == 0) {
                  description = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
        }
        break;
        // Track info: the item is parked in pendingTrackItem and the progress dialog is shown.
        // onPrepareDialog for that dialog starts the actual fetch.
        case Menu.FIRST + 5:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
              selectedItem.source.isLiveStream();
              pendingTrackItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // Download then play: a PendingIntent that plays this row through AudioService goes to the
        // cache service with the download request. The play intent carries the playlist id, the
        // manager prefix, the title when present, and a second PendingIntent that asks the manager
        // to load the stored playlist.
        case 11: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
              // The system treats PendingIntents that differ only in extras as the same one, so
              // each gets a fresh code from RequestCodes.next to keep them apart.
              int requestCode = RequestCodes.next();
              String title = selectedItem.title;
              Intent playIntent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio495276_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TITLE", title);
              }
              Intent loadIntent = Audio495276_PlaylistManager.createLoadIntent(this, TRACK_LIST_FILENAME);
              playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null) {
                // A bound cache service is called directly. Otherwise the same request goes out as
                // a DOWNLOAD intent with the autoplay extras, which starts the cache service.
                if (audioCacheService != null) {
                  audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", selectedItem.uri);
                  downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
              }
              // Reached only when PendingIntent.getService returned null.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        break;
        // Download only. It uses the same cacheable and non-stream checks, and goes either
        // straight to the service or through a DOWNLOAD intent with AUTOPLAY false.
        case 12: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadIfNeeded(selectedItem.uri);
                return true;
              }
              Intent downloadIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
        }
        break;
        // Cancelling needs the bound cache service; without it the group breaks out and the
        // selection still counts as handled.
        case 13: {
          if (playlist != null && audioCacheService != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
              return true;
            }
          }
        }
        break;
        // Groups 14 and 15 both just play the row.
        case 14:
        case 15: {
          playTrack(id);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
        return true;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds. startIndex and autoplay are reset before the action is sent.
        case 16: {
          boolean current = false;
          if (audioService != null) {
            if (playlist != null) {
              current = playlist.isSamePlaylist(audioService.getPlaylist());
              current = current && playlist.isCurrentIndex(id);
              if (current) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
              }
            }
          }
        }
        break;
        case 17: {
          boolean current = false;
          if (audioService != null) {
            if (playlist != null) {
              current = playlist.isSamePlaylist(audioService.getPlaylist());
              current = current && playlist.isCurrentIndex(id);
              if (current) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
              }
            }
          }
        }
        break;
        // Rewind: the playing row seeks to 0 in the service, and for any row the stored progress
        // in the cache is reset to 0. The rows redraw only when something was reset.
        case 18: {
          boolean rewound = false;
          if (audioService != null) {
            if (playlist != null) {
              boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
              current = current && playlist.isCurrentIndex(id);
              if (current) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                }
                rewound = true;
              } else {
                // For a row that is not playing, nothing changes unless the cache service is
                // bound.
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                  rewound = true;
                }
              }
              if (rewound) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
          }
        }
        break;
        // Deletes the cached file, either directly or through a DELETE intent that starts the
        // cache service.
        case 19: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(selectedItem.uri);
                return true;
              }
              Intent deleteIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
              return true;
            }
          }
        }
        break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the screen and decides where the playlist comes from. The controls are inflated from a
   * ViewStub and wired up, the list is set up, saved state is restored and the launch track is
   * read. Then the playlist is built from resources, requested from the manager, or taken from the
   * manager when it is already busy. Theme colours come last, once every view exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio495276_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id that the inflated layout declares on its root, instead of giving it the
      // stub's id.
      stub.setInflatedId(ViewStub.NO_ID);
      View widget = stub.inflate();
      if (widget == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }
    imgButton = (ImageButton) findViewById(R.id.next);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }
    imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }
    imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imgButton != null) {
      imgButton.setOnClickListener(this);
    }
    // The list must exist before any call to refreshPlaylistView below, which returns early
    // without it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appTitleId == -1) {
      appTitleId = AppInfo.getAppNameId(this);
    }
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved item means a fetch was running. It also sets the load age limit to 0 below.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved status text is shown at once, so the title is not blank before the service
      // connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // The launch track is read only on first creation, so a recreation after rotation does not
    // start it again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnConnect = false;
    // When the manager is idle, the playlist is requested or built here. When it is busy, its
    // results will arrive by broadcast.
    if (!Audio495276_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio495276_track_types, R.array.Audio495276_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // With a details dialog on screen or pending, the load uses an age limit of 0 instead of
        // one day.
        long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
        requestPlaylistLoad(maxAgeMillis);
      } else {
        // Not expandable: the whole list is built from the four parallel resource arrays, with the
        // stored modes and this class name as id.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio495276/playlist_929944_495624_495276";
        builder = builder.addTracks(this,
                R.array.Audio495276_track_files,
                R.array.Audio495276_track_titles,
                R.array.Audio495276_track_descriptions,
                R.array.Audio495276_track_types);
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // A restored instance already carries both flags, so they are recomputed only on first
      // creation.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio495276_track_types, R.array.Audio495276_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Until its broadcast comes, the list shows the playlist that the manager holds.
      playlist = Audio495276_PlaylistManager.getCurrentPlaylist();
      refreshPlaylistView();
      if (Audio495276_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = window.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 makes applyThemeColors take its colours from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyThemeColors(-1);
  }

  /**
   * Creates the two managed dialogs. The details dialog keeps its content view in trackInfoView
   * for onPrepareDialog and onSaveInstanceState, and both its OK button and a cancel clear
   * showingTrackInfo. Cancelling the progress dialog cancels a running fetch and removes the
   * dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(DialogInterface dialog,
                                                    int which) {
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
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // With no task running, nothing is cancelled and the dialog just closes.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu. When sharing is enabled, share becomes an always-shown action with
   * its icon. Refresh stays only when needRefreshAction is set, and a spinner requested before the
   * menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStarted) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running fetch and drops the pending item. audioService is cleared, so later null
   * checks on this instance skip the service.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    // The blinking of a paused track ends with the screen.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. Refresh saves the scroll position and expands again. Share prefers
   * the service's now-playing text and uri, then the local current row, then the app name.
   * Refresh, current track, share and stop are always consumed; the shuffle entries, the repeat
   * entries when there is no playlist, and unknown items also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean shouldSuperCall = true;
    switch (item.getItemId()) {
      case R.id.refresh: {
        savePlaylistScroll();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
      shouldSuperCall = false;
      break;
      // The entry only shows the no_current_track toast.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      shouldSuperCall = false;
      break;
      case R.id.share: {
        String description = "";
        String url;
        StringBuilder builder;
        if (audioService != null && audioService.hasTrack()) {
          String track = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a track.
          if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, track);
          }
          AudioItem selectedItem = audioService.getCurrentItem();
          if (selectedItem != null) {
            if (selectedItem.shouldShareUri()) {
              if (description.length() > 0) {
                description += " ";
              }
              url = selectedItem.uri;
              builder = new StringBuilder();
              description = builder.append(description).append(url).toString();
            }
          }
        } else if (playlist != null) {
          // With no service track, the local current row is described, if there is one.
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            description = describeTrack(currentItem);
          }
        }
        // Neither source gave any text, so the app name is used.
        if (description.length() == 0) {
          description = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
      }
      shouldSuperCall = false;
      break;
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
      }
      break;
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
      }
      break;
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          shouldSuperCall = false;
        }
      }
      break;
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          shouldSuperCall = false;
        }
      }
      break;
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          shouldSuperCall = false;
        }
      }
      break;
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      shouldSuperCall = false;
      break;
    }
    if (shouldSuperCall) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Stores the scroll position and the playlist state whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistScroll();
    retainingConfig = false;
  }

  /**
   * Fills the dialogs just before they show. For the details dialog, artist, album, year, stream
   * status and description each have a heading, a divider and a text, shown only when the text is
   * non-empty. For the progress dialog it starts the fetch for the pending item: stream status for
   * live streams, or a metadata task for assets and files.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    final AudioItem item;
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
              // An empty title shows the track_has_no_title string.
              view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoArtist);
                view.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoAlbum);
                view.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoYear);
                view.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoShoutcast);
                view.setVisibility(View.VISIBLE);
              }
            } else {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (view != null) {
                view.setText(trackInfoDescription);
                view.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied by posting, after layout, when the height of
                // the description is known.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                  scroll.post(new Runnable() {
                    @Override
                    public final void run() {
                      scroll.scrollTo(0, trackInfoScrollY);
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
              if (view != null) {
                view.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // Captured as a final local, so the callbacks below still see the item after
        // pendingTrackItem is cleared.
        item = pendingTrackItem;
        if (item != null) {
          if (item.source.isLiveStream()) {
            // A stream already recorded as unreadable skips the network query and shows the empty
            // status at once.
            if (isHtmlChanged(item.uri)) {
              pendingTrackItem = item;
              ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                @Override
                public final void onShoutcastStatus(ShoutcastStatus status) {
                  describeAndPrepare(item, status);
                }

                @Override
                public final void onError(String url, int code) {
                  // ShoutcastStatus.empty() follows through onShoutcastStatus.
                }
              };
              // Audio495276ShoutcastCallback also keeps an unreadable url in lastBadHtml.
              ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new Audio495276ShoutcastCallback(this, item));
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{item.uri});
            } else {
              describeAndPrepare(item, ShoutcastStatus.empty());
            }
          } else {
            pendingTrackItem = item;
            TrackInfoListener listener =
                    new TrackInfoListener() {
                      @Override
                      public final void onTrackInfo(TrackInfo info) {
                        if (info == null) {
                          onTrackInfoFailed();
                        } else {
                          onTrackInfoReceived(info.album, info.artist, info.year);
                        }
                      }

                      public final void onTrackInfoReceived(final String album, final String artist, final String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                          mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              prepareTrackInfo(item, null);
                              trackInfoAlbum = album;
                              trackInfoArtist = artist;
                              trackInfoYear = year;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO);
                            }
                          });
                        }
                      }

                      public final void onTrackInfoFailed() {
                        describeAndPrepare(item, null);
                      }
                    };
            // Bundled assets are opened through AssetManager so that a file descriptor can go to
            // AssetInfoTask; other tracks go to FileInfoTask by uri.
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(new Audio495276TrackInfoCallback(this, item));
              trackInfoTask = assetTask;
              try {
                String path = item.uri;
                // A dialog restored before the playlist is loaded again takes the folder that
                // this screen gives its playlist.
                String folder = playlist != null ? playlist.folder : "Audio495276/playlist_929944_495624_495276";
                // A non-empty folder prefixes the uri: folder F and uri a.mp3 open F/a.mp3. An
                // empty folder leaves the uri itself as the asset path.
                if (folder != null && !"".equals(folder)) {
                  StringBuilder builder = new StringBuilder();
                  folder = builder.append(folder).append("/")
                          .append(path).toString();
                  path = folder;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                // If the asset cannot be opened, the task and the item are cleared and
                // Audio495276ShowTrackInfoRunnable is posted to the main thread.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (mainHandler != null) {
                  Runnable basicInfo = new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      describeAndPrepare(item, null);
                    }
                  };
                  mainHandler.post(new Audio495276ShowTrackInfoRunnable(this, item));
                }
              }
            } else {
              FileInfoTask fileTask = new FileInfoTask(new Audio495276TrackInfoCallback(this, item));
              trackInfoTask = fileTask;
              fileTask.execute(new String[]{item.uri});
            }
          }
        } else if (mainHandler != null) {
          Runnable dismiss = new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          };
          mainHandler.post(new Audio495276TrackInfoErrorRunnable(this));
        }
        break;
    }
  }

  /**
   * Ticks the shuffle and repeat submenu entries that match the stored modes. Any repeat mode
   * other than ONE_TRACK and ALL_TRACKS ticks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        shuffleMode = getPlaylistMode();
        int id;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        MenuItem item = shuffleMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Resumes the set-sound flow. Request codes 1, 2 and 3 are the sound types given to
   * requestPermissions, and only the first result is checked, since one permission was asked for.
   * The pending request is cleared afterwards in every case, including codes passed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * On a return from the background, an expandable playlist is refreshed and ads resume. EXPANDED
   * status expands again, SAVED reloads from the file with a one-day age limit, and any other
   * status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio495276_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything onCreate reads back, under the same keys. The details scroll offset is read
   * from the dialog and written only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scroll = trackInfoView.findViewById(R.id.scrollview);
        if (scroll != null) {
          trackInfoScrollY = scroll.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service once per start, with bindRequested preventing a second call while the
   * first is pending. It binds the cache service unless that is connected, and registers the three
   * receivers with the local broadcast manager, so only in-process broadcasts reach them. onStop
   * undoes each step.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlaybackMode(this);
    Intent intent;
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        intent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED");
      filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED");
      filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED");
      filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The controls are drawn from whatever service reference is held now, and onServiceConnected
    // redraws them once the connection arrives.
    updateProgress();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, forgets
   * cached views and collapses the spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio495276_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind that is still pending is unbound too, so each bindService from onStart or playTrack
    // has a matching unbind.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The cache connection is unbound only after it has connected.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * Colours the control bar with the toolbar swatch when one is given, -1 meaning none, and
   * re-tints the controls from the overflow colour.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int overflowColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (bottomLayout != null) {
        bottomLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(overflowColor);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the manager's results. LOADED and EXPANDED install the manager's current playlist
   * with the stored modes, push it to the service and redraw. NOT_LOADED falls back to expanding
   * from the resources, ERROR hides the spinner only for expansion failures, and SAVED is ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean serviceMatches = false;
      String action = intent.getAction();
      if ("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // Evaluated before the playlist field changes. It is true when the service has no
          // playlist or one equal to the old local playlist, and then the service also gets the
          // new instance directly, after syncServicePlaylist.
          if (!(servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))) {
            serviceMatches = true;
          }
        }
        // The stored modes override whatever the loaded file carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist nextPlaylist = Audio495276_PlaylistManager.getCurrentPlaylist();
        if (nextPlaylist != null) {
          playlist = nextPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeButtons();
          // Saving right after a load writes the list back with the modes just applied.
          savePlaylist();
          if (serviceMatches) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateProgress();
          if (audioService != null) {
            if (isPlaylistPlaying()) {
              if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
              }
            }
          }
        }
      } else if ("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No stored file could be loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (!(servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))) {
            serviceMatches = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist lastPlaylist = Audio495276_PlaylistManager.getCurrentPlaylist();
        if (lastPlaylist != null) {
          playlist = lastPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeButtons();
          if (serviceMatches) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager had no playlist to offer.
        hideRefreshSpinner();
      } else if (!"com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // PlaylistStatus.valueOf throws on a status name that matches no constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING: {
              hideRefreshSpinner();
              break;
            }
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
   * Shows service broadcasts on the controls, but only while the service holds this screen's
   * playlist, so playback started from another list does not change this screen. Preparing and
   * playing show pause, paused makes the time blink, and stopped resets the bar and blanks the
   * title. Position, now-playing text and error messages update their labels.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.STATE");
        intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or names no constant.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
          case Preparing: {
            if (audioService != null) {
              Audio495276.this.setTrackTitle(
                      audioService.getNowPlayingText());
            }
            Audio495276.this.updatePlayControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
          }
          break;
          // updateProgress also restarts the once-per-second ticker.
          case Playing: {
            Audio495276.this.updateProgress();
            Audio495276.this.updatePlayControls(true);
            stopBlinking();
          }
          break;
          case Paused: {
            Audio495276.this.updatePlayControls(false);
            startBlinking();
          }
          break;
          case Stopped: {
            resetProgress();
            updatePlayControls(false);
            stopBlinking();
            // A title that already shows no_track is left as it is; any other title is blanked.
            if (statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
            } else {
              setTrackTitle("");
            }
          }
          break;
        }
        // The rows redraw after every state change, so they follow the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED"
              .equals(action)) {
        String title = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          // While the service is stopped, incoming text blanks the title unless it already shows
          // no_track, matching the Stopped handling.
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlayerState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  title = "";
                }
              }
            }
          }
        }
        setTrackTitle(title);
      } else if (!"com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED".equals(action)
              && "com.valvotia.seventeentopsongskpop.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Brings the cache entry of each playlist row in line with the disk and the player, on a
   * background thread. Pinned downloaded entries whose file is gone, or whose caching is off, lose
   * their flag. Unpinned DOWNLOADED entries gain the flag if the file exists, or else drop to
   * NONE. With a service, queued items may start downloading, stale playing states become STOPPED,
   * and the current track is marked playing, streaming or paused.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; the task reads the activity's fields through it on its worker thread.
     */
    Audio495276 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Boolean isCacheChanged = false;

      if (activity.playlist != null) {
        if (activity.audioCacheService != null) {
          // The two settings are read once per pass.
          boolean cacheEnabled = CacheSettings.isCacheEnabled();
          boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
          boolean isCurrentTrack = false;
          boolean isCurrentPlaylist = false;
          if (activity.audioService != null) {
            isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // When the service plays another playlist, isCurrentTrack is never acted on, because
            // every use also needs isCurrentPlaylist.
            AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();
            isCacheChanged = false;
            // Checking isCancelled on every row lets the cancel in onStop end the pass early.
            for (int i = 0; i < count && !isCancelled(); i++) {
              AudioItem item = activity.playlist.getItem(i);
              if (item != null) {
                String uri = item.uri;
                isCurrentTrack = item.isSameTrack(current);
                if (activity.audioCacheService.isDownloaded(uri)) {
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                  // A pinned entry loses its item flag unless caching is on and the file is still
                  // on disk.
                  if (cacheItem.pinned) {
                    boolean exists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                    if (!exists) {
                      activity.audioCacheService.setItemFlag(uri, false);
                      isCacheChanged = true;
                    }
                  } else {
                    // Any unpinned DOWNLOADED entry counts as a change, whichever way it resolves.
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      isCacheChanged = true;
                      boolean exists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                      if (exists) {
                        activity.audioCacheService.setItemFlag(uri, true);
                      } else {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                      }
                    }
                  }
                  CacheItem.CacheState state = cacheItem.state;
                  if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                    if (item.isCacheable()) {
                      if (!item.source.isLiveStream()) {
                        activity.audioCacheService.downloadIfNeeded(item.uri);
                      }
                    }
                  } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                          (!isCurrentPlaylist || !isCurrentTrack)) {
                    // A playing or streaming mark left on a row that is no longer the current
                    // track becomes STOPPED.
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    isCacheChanged = true;
                  }
                }
                // The current track is marked whether or not it was downloaded: streaming or
                // playing while sound runs, paused while paused, and left alone otherwise.
                if (isCurrentPlaylist && isCurrentTrack) {
                  if (activity.audioService.isPlaying()) {
                    isCacheChanged = true;
                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  } else {
                    if (activity.audioService.isPaused()) {
                      isCacheChanged = true;
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                    }
                  }
                }
              }
            }
          } else {
            // With no service, only the disk checks run, and no player-state marks are set.
            isCacheChanged = false;
            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
              AudioItem item = activity.playlist.getItem(i);
              if (item != null) {
                String uri = item.uri;
                if (activity.audioCacheService.isDownloaded(uri)) {
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                  boolean exists = false;
                  if (cacheItem.pinned) {
                    exists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                    if (!exists) {
                      activity.audioCacheService.setItemFlag(uri, false);
                      isCacheChanged = true;
                    }
                  } else {
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                      isCacheChanged = true;
                      exists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                      if (exists) {
                        activity.audioCacheService.setItemFlag(uri, true);
                      } else {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // The result tells onPostExecute whether the rows need redrawing.
      return new Boolean(isCacheChanged);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean isCacheChanged = (Boolean) result;
      // The rows redraw only after a pass that was not cancelled and changed something.
      if (!isCancelled()) {
        if (isCacheChanged) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }
}
