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

public class Audio495278 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Request code passed to startActivityForResult when the system write-settings screen is
     * opened; onActivityResult matches on it. It differs from the codes 1 to 3 that
     * handleStorageAndSet passes with the storage permission request, which
     * onRequestPermissionsResult reads back as ringtone types.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Set as the folder of the playlists this screen builds in onCreate and expandPlaylist, and
     * used as the asset folder in onPrepareDialog while no playlist is loaded, so an asset track's
     * path is this folder, a slash and the track uri.
     */
    private static final String PLAYLIST_ID = "Audio495278/playlist_929944_495624_495278";
    /**
     * Name of the saved playlist file handed to the playlist manager for loading, saving and
     * expanding, and inside the load intent attached to a download-and-play request; these uses
     * must agree for a saved list to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio495278_playlist.json";
    /**
     * Cache record file that the cache service merges in through loadAndMerge as soon as it
     * connects, after selectFile has chosen its main file.
     */
    private static final String CACHE_PLAYLIST_FILENAME = "Audio495278_cache.dat";
    /**
     * getEventName lowercases this and appends "_event", giving "audio_event".
     */
    private static final String PLAYER_TYPE = "Audio";

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour last reported by onToolbarSwatchReady and painted onto the music controls
     * bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved and restored across recreation, and refreshPlayerUi and the service receiver compare
     * it with the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in playbackConnection. It stays set after
     * onServiceDisconnected and is only cleared in onDestroy, so most callers test it for null and
     * several also test isPlayingThisPlaylist before sending commands.
     */
    private AudioService audioService;

    /**
     * Receiver for playback broadcasts; non-null from its registration in onStart until its
     * removal in onStop, which keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart binds the
     * cache service again only while this is false.
     */
    private boolean cacheServiceBound;

    /**
     * Bound cache service used for downloads, cached paths and per-item cache state; null until
     * cacheConnection connects. CacheSyncTask reads it from a background thread through its
     * activity reference.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receiver for the ringtone service's result broadcasts, registered in onStart and removed in
     * onStop like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for playlist manager broadcasts; it replaces playlist with the manager's current
     * playlist when a load or expand finishes.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager obtained in onCreate; all three receivers are registered with it, so
     * they hear only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache reconciliation task; syncCache starts a new one only when this is null or finished,
     * and onStop cancels it before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills its fields and onSaveInstanceState reads its scroll position, so both skip that work
     * while it is null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text. It is captured in onSaveInstanceState while the
     * dialog shows, restored in onCreate with a default of 0 and reapplied after the dialog is
     * prepared; freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * This field and the five below hold the text the track info dialog shows. Each is saved and
     * restored under its own key across recreation, and an empty or null value hides that section
     * in onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. It is parcelled
     * into the saved state, and onCreate treats its presence as a restore in progress so the saved
     * playlist is loaded with no age limit. It is cleared when the info arrives, the fetch fails
     * or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info task, stopped with cancel(true) by the progress dialog's cancel listener and by
     * onDestroy; it is cleared once a result or a failure is handled.
     */
    MetadataTask trackInfoTask;

    /**
     * Url compared by isNewBadHtml: a live stream whose url equals this value gets no server query
     * and its dialog is built from an empty status. It is saved and restored under the key
     * "LastBad7Html" and declared volatile.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand
     * rather than one built directly. It decides whether onStop saves the list and whether
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;

    /**
     * Request to start the first track once both the service and a playlist exist; autoPlayTrack
     * takes precedence over it wherever both are checked.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu, or null while the menu is not yet created or when
     * refreshNeeded is false and the item was removed. startRefreshAnimation and
     * stopRefreshAnimation act on it directly.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts the animation then. It is saved across recreation so a running expand keeps its
     * indicator on the new screen.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it. onCreate reads the saved value so the playlist loads with no age limit while the dialog
     * comes back.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the playlist manager's current playlist after a load or
     * expand.
     */
    private Playlist playlist;

    private ConnectionTask serviceHolder;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Resource id of the app name, looked up once in onCreate and -1 until then; share texts use
     * the app name when nothing else can be described.
     */
    int appTitleId = -1;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or -1
     * when none waits. The same numbers are the context menu groups and the storage permission
     * request codes.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist row that goes with pendingRingtoneType; the two are set together and cleared
     * together when a request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Playback mode read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Single toast reused by showToast, so consecutive messages go through the same Toast object
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and text. applyToolbarColors in onCreate replaces this starting
     * value when the toolbar theme supplies a colour, and onToolbarSwatchReady can replace it
     * again.
     */
    private int activeIconColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from activeIconColor and the toolbar theme.
     */
    private int inactiveIconColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * True from a bindService call for playback until onStop. Together with serviceBound it keeps
     * onStart from binding twice, and tells onStop that unbindService is needed even if the
     * connection never arrived.
     */
    private boolean bindPending = false;

    /**
     * Switches for the track context menu; together with the three below, each one adds and
     * handles one of the ringtone, notification, alarm and share entries.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareItem = true;

    /**
     * Visibility phase of the blinking current-time view, flipped on every blinker tick.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a first start, or -1. It is
     * consumed and reset by onServiceConnected or refreshPlaylistView, whichever first finds both
     * a service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service once bound. On connect it redraws the controls, reconciles the
     * service's playlist with this screen's, and only then starts any pending autoplay, so the
     * autoplay runs on the playlist the service now holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through a reference read with get(); if that yields
            // null, the playlist steps below are skipped and only the controls and icons are
            // redrawn.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                // A paused track of this playlist restarts the blinking time display when the
                // screen comes back to it.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        // if audio is paused, start the blinker
                        startBlinking();
                    }
                }
            }
            // A null or empty service playlist is replaced by this screen's. A non-empty service
            // playlist that is a different playlist is left alone, so the service keeps playing
            // its own list.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's playlist
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off, so handing over the playlist starts
                        // nothing by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the same instance, so the list's selection and
                        // playback marks follow the playlist the service is working on.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // put the current playlist into the service.  don't play yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: opened with AutoPlayTrack 3, the service starts row 3 here and both
                // autoplay requests are cleared; with no track index, a pending autoPlayPending
                // starts row 0 instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes once the service is
            // known.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. The calls run in order: select the cache file, merge in
     * CACHE_PLAYLIST_FILENAME, then reconcile through syncCache, which needs audioCacheService to
     * be set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_PLAYLIST_FILENAME);
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops serviceHolder.
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Flashes the current time while playback is paused. blinkOn starts false, so the first tick
     * hides the text and sets blinkOn, the second shows it again, and so on; stopBlinking leaves
     * the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      if (currentTimeView != null) {
                                                          currentTimeView.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
                                                          blinkOn = !blinkOn;
                                                      }
                                                  }
                                              });

    /**
     * Moves the seek bar and time text once a second while playing: each run reschedules itself on
     * the seek bar after 1000 ms only if the service still reports playing, so a pause or stop
     * ends the loop. refreshPlayerUi starts it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1 and the
                    // time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Taps with a negative index are ignored; any other row is played through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index and its group
     * id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
     * onContextItemSelected decodes. Nothing is added for an invalid index or a missing playlist.
     */
    @Override
    public void onCreateItemMenu(final ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise a generic header
                // is shown.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs both the switch and a phone radio, so a device whose phone type is
            // none gets no ringtone entry.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Return from the system write-settings screen. Whether access was granted is read from
     * canWriteSettings rather than resultCode; on success the saved type and row go on to the
     * storage permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    handleStorageAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
     * Handles the control bar buttons. Play, pause and stop are sent as intents to the bound
     * service's class; previous and next move the service when it holds this playlist and
     * otherwise only move the list selection.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // set up track playlist and start streams service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    // The track index is the playlist's current row, or 0 with no playlist; player
                    // type 0 is the same value the bind intent in onStart carries.
                    intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // pause streams service
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // stop streams service
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without this playlist in the service, previous only moves the local current row
                // and redraws the list; nothing is played.
                if (isPlayingThisPlaylist()) {
                    // go to previous track
                    startService(new Intent(audioService.getPrevAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    // go to next track
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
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
                // Shuffle toggles between the two modes; anything other than SEQUENTIAL counts as
                // on and is switched off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffle off to on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // shuffle on to off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // repeat off to repeat one track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // repeat one to repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // repeat all to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a context menu choice: item id is the row index, group id the action. Groups 1 to 4
     * and 6 come from onCreateItemMenu; groups 11 to 19 download, play, pause, stop, rewind,
     * cancel or delete for the same row. A known group that ends up doing nothing still reaches
     * the final return true, while an unknown group or an index of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                switch (groupId) {
                // Setting a sound needs write-settings access first, which counts as granted
                // before API 23; without it the user is sent to the system screen and
                // onActivityResult continues. Groups 2 and 3 repeat this for notification and
                // alarm sounds.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // we can write system settings, so handle storage and set the sound
                            handleStorageAndSet(1, index);
                            return true;
                        }
                        requestWriteSettingsAndSet(1, index);
                        return true;
                    }
                }
                break;

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAndSet(2, index);
                            return true;
                        }
                        requestWriteSettingsAndSet(2, index);
                        return true;
                    }
                }
                break;

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAndSet(3, index);
                            return true;
                        }
                        requestWriteSettingsAndSet(3, index);
                        return true;
                    }
                }
                break;

                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // describeTrack wraps its text in the listening_to string; the
                                // app-name text is used if that result is empty.
                                String sharedText = describeTrack(track);
                                if (sharedText.length() == 0) {
                                    // nothing playing
                                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
                }
                break;

                // Download then play: the play intent is wrapped in a PendingIntent handed to the
                // cache service, carrying the row index, playlist id, manager prefix, title when
                // present, and a PendingIntent for the manager's load of PLAYLIST_FILENAME. Only
                // cacheable tracks that are not live streams qualify; anything else falls through
                // to return true with nothing done.
                case 11: {
                    // download the track and play it when done
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isCacheable() && !track.source.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep these
                            // PendingIntents distinct, since PendingIntents whose intents differ
                            // only in extras and share a request code are treated as one.
                            final int requestCode = RequestCodes.next();
                            final Intent playIntent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.PLAY",
                                                                 null,
                                                                 this,
                                                                 AudioService.class);
                            playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio495278_PlaylistManager.getPrefix());
                            if ((track.title != null) && !track.title.isEmpty()) {
                                playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TITLE", track.title);
                            }
                            final Intent loadIntent = Audio495278_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service,
                                // with AUTOPLAY true and the pending play attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pendingPlay);
                                } else {
                                    final Intent downloadIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD",
                                                                             null,
                                                                             getApplicationContext(),
                                                                             AudioCacheService.class);
                                    downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // PendingIntent.getService returned null, so no download is started
                            // and only the error toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

                // Download without playing, through the bound cache service or, when it is not
                // bound, a DOWNLOAD intent with AUTOPLAY false; the same cacheable, non-live test
                // applies.
                case 12: {
                    // download the track only
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isCacheable() && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(track.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD",
                                                                     null,
                                                                     getApplicationContext(),
                                                                     AudioCacheService.class);
                            downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; without it the choice falls through to
                // return true with nothing done.
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the row, as a tap on it would.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause (16) and stop (17) act only on the row the service is currently on in this
                // playlist; autoplay is switched off and startIndex reset first.
                case 16: {
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

                case 17: {
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

                case 18: {
                    // rewind the track to its start
                    if ((audioService != null) && (playlist != null)) {
                        // For the current row of this playlist the player seeks to 0 and the
                        // stored progress is reset; for any other row only the stored progress in
                        // the cache service is reset. The list is redrawn when anything changed.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                case 19: {
                    // delete the cached file
                    if (playlist != null) {
                        // Deletion goes to the bound cache service or, when it is not bound, a
                        // DELETE intent carrying the track uri.
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DELETE",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                            deleteIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                final AudioItem track = playlist.getItem(index);
                if (track != null) {
                    track.source.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved state, then gets a playlist in one of three
     * ways: loading a saved expandable list, building one from resource arrays, or showing the
     * manager's list while another instance is busy with it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up a broadcast manager instance so we can send and receive local intents
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio495278_activity_title);

        // install the music control panel
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // one taken from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get buttons bar references
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility; the other buttons are only wired to onClick.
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
        // prev and next
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // shuffle and repeat
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up the playlist view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that the changes in content do not change the child layout size
        // in the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The recycler is taken from the layout without a null check, and later code calls
        // recyclerView.getAdapter() without one too, so the layout must contain R.id.recycler.
        recyclerView.setLayoutManager(layoutManager);

        // Checked against -1 so the name id is looked up only once.
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppNameId(this);
        }

        // True when the saved state shows the info dialog open or an info fetch in progress; it
        // makes the playlist load below accept any age.
        boolean restoringTrackInfo;
        if (null != savedInstanceState) {
            // Keys read here must match those written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // the track to start is read on a first start only: after a rotation it has been started
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create; nothing in this method asks for a first-track autoplay.
        autoPlayPending = false;

        if (!Audio495278_PlaylistManager.isLoadingOrExpanding(this)) {
            // no other instance of this activity is either loading or expanding its playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio495278_track_types, R.array.Audio495278_track_files);
            // Expandable lists keep the refresh item. The manager answers the load with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; 86400000 ms is one day, 24 × 60 × 60 × 1000.
            if (playlistExpandable) {
                refreshNeeded = true;
                // load the saved playlist; accept any age while restoring track info
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo)? 86400000L: 0L);
            } else {
                // set a brand new playlist
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = PLAYLIST_ID;
                // addTracks reads four parallel arrays of files, titles, descriptions and types;
                // the stored shuffle and repeat modes and the class name as id are set before
                // build.
                final Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio495278_track_files,
                                                                                 R.array.Audio495278_track_titles,
                                                                                 R.array.Audio495278_track_descriptions,
                                                                                 R.array.Audio495278_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Another instance is loading or expanding: on a first start the expandable flag is
            // computed here, while after recreation the restored value is kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio495278_track_types,
                                                                           R.array.Audio495278_track_files);
            }
            // Until its broadcast comes, the list shows the playlist that the manager holds.
            playlist = Audio495278_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();
            // An expand in progress keeps its refresh indicator on this new screen.
            if (Audio495278_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // hardware volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get the display rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the rotation is recorded; the display itself is not kept.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in trackInfoView, 3 is an indeterminate
     * progress dialog while info is fetched. Their contents are filled in onPrepareDialog, which
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both closing paths clear showingTrackInfo, so a later recreation does not reopen the
            // dialog.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        break;

        case 3: {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch, forgets the item and removes the
            // dialog so the managed copy is not kept; with no task running nothing happens.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress;
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The share item is pinned as an action; the refresh item stays only for playlists that need
     * refreshing, and a refresh animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown after onStop: the info fetch is cancelled and its item dropped, blinking stops and
     * the service reference is released.
     */
    @Override
    protected void onDestroy() {
        // cancel info task, if any
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // The blinking of a paused track ends with the screen.
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Each handled item sets handled; unhandled items, and the two shuffle items, which leave
     * handled false, are passed on to super after any work here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(Audio495278.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        break;

        // The list position and playback state are saved before the manager rebuilds the list, so
        // refreshPlaylistView can scroll back to the same row.
        case R.id.refresh: {
            // save the list position and playback state
            savePlaybackState();
            // refresh playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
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

        // Share text comes from the service when it has a track: the listening_to string around
        // its now-playing title, then a space and the uri when the track allows sharing it.
        // Without a service track the current playlist row is described, and an empty result falls
        // back to the app name.
        case R.id.share: {
            String sharedText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    sharedText = getString(R.string.listening_to, title);
                }
                final AudioItem track = audioService.getCurrentItem();
                if ((track != null) && track.shouldShareUri()) {
                    if (sharedText.length() > 0) {
                        sharedText += " ";
                    }
                    sharedText += track.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                sharedText = describeTrack(playlist.getCurrentItem());
            }
            if (sharedText.length() == 0) {
                // nothing playing
                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);

            handled = true;
        }
        break;

        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        break;

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        break;

        // Stop goes to the service when there is one; the item counts as handled either way.
        case R.id.stop: {
            if (audioService != null) {
                // stop streams service
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            handled = true;
        }
        break;

        default:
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
     * The list position and playback state are written on every pause, so a recreated screen
     * returns to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills a dialog before each showing. For id 2 each section (artist, album, year, stream
     * status, description) is shown only when its text is non-empty; for id 3 the fetch for
     * pendingTrackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                View sub;
                TextView subText;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() <= 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                sub = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                subText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (sub != null) {
                        sub.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (subText != null) {
                        subText.setText(trackInfoArtist);
                        subText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub != null) {
                        sub.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (subText != null) {
                        subText.setVisibility(View.GONE);
                    }
                }

                sub = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                subText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (sub != null) {
                        sub.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (subText != null) {
                        subText.setText(trackInfoAlbum);
                        subText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub != null) {
                        sub.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (subText != null) {
                        subText.setVisibility(View.GONE);
                    }
                }

                sub = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                subText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (sub != null) {
                        sub.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (subText != null) {
                        subText.setText(trackInfoYear);
                        subText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub != null) {
                        sub.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (subText != null) {
                        subText.setVisibility(View.GONE);
                    }
                }

                sub = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                subText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (sub != null) {
                        sub.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (subText != null) {
                        subText.setText(trackInfoShoutcast);
                        subText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub != null) {
                        sub.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (subText != null) {
                        subText.setVisibility(View.GONE);
                    }
                }

                sub = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                subText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (sub != null) {
                        sub.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (subText != null) {
                        subText.setText(trackInfoDescription);
                        subText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after this pass, once the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sub != null) {
                        sub.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (subText != null) {
                        subText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream is queried only when its url differs from the one held in lastBadHtml;
            // a known unreadable url goes straight to the dialog built from an empty status.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // start a task to get the stream info from the server
                        pendingTrackInfoItem = item;
                        final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastStatus(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // ShoutcastStatus.empty() follows through onShoutcastStatus.
                            }
                        };
                        // Audio495278ShoutcastCallback also keeps an unreadable url in lastBadHtml.
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio495278ShoutcastCallback(this, item));
                        // The task is kept so the progress dialog's cancel and onDestroy can stop
                        // it.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        if (info == null) {
                            onTrackInfoLoaded(null, null, null, null);
                        } else {
                            onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
                        }
                    }

                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                  final String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = ((title != null) && (title.length() > 0))? title: item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are read through an asset file descriptor; other tracks go to
                // FileInfoTask by uri.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
                    trackInfoTask = task;
                    try {
                        // The asset path is folder/uri, or the bare uri when the playlist folder
                        // is null or empty. For example, folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        // A dialog restored before the playlist is loaded again takes the folder
                        // that this screen gives its playlist.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
                        String fullAssetPath;
                        if ((folder != null) && !"".equals(folder)) {
                            fullAssetPath = folder + "/" + item.uri;
                        } else {
                            fullAssetPath = item.uri;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetPath)});
                        return;
                    } catch (IOException e) {
                        // On failure the task and pending item are cleared before posting, so a
                        // later save of instance state does not carry this fetch over.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            final Runnable basicInfo = new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastStatus.empty());
                                }
                            };
                            mainHandler.post(new TrackInfoDialogTask(this, item));
                        }
                        return;
                    }
                }
                // Non-asset tracks are read by FileInfoTask from the uri string.
                final FileInfoTask task = new FileInfoTask(new TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // something went wrong
            if (mainHandler != null) {
                final Runnable dismiss = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                };
                // With no item to fetch, TrackInfoErrorTask is posted to the main thread.
                mainHandler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by handleStorageAndSet. A granted
     * permission sets the sound for pendingTrackIndex; the pending pair is cleared after any
     * result, including an empty one from a cancelled request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // if this was an expandable playlist, refresh it now
        if (playlistExpandable) {
            AdManager.resume();

            // An expandable list is refreshed from the manager's state: EXPANDED expands again,
            // SAVED reloads the file with a one-day limit (24 × 60 × 60 × 1000 = 86,400,000 ms),
            // and any other status changes nothing.
            final PlaylistStatus status = Audio495278_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * Marks that an instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back. The info scroll is saved only while the dialog shows;
     * otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a progress dialog restored with the activity can start the fetch again for the
        // same track.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step, and
     * the player UI is redrawn at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // bind to service
        if (!serviceBound && !bindPending) {
            // bindPending stops a second bind while the first connection is still on its way.
            bindPending = true;
            final Intent intent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.START",
                                             null,
                                             this,
                                             AudioService.class);
            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is guarded only by cacheServiceBound, which is set when the connection
        // arrives.
        if (!cacheServiceBound) {
            final Intent intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once; onStop unregisters and nulls it so the
        // next onStart registers a fresh one.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls with whatever service is known now; onServiceConnected redraws them
        // once the binding completes.
        refreshPlayerUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding it. The playback
     * connection is unbound once a bind was asked for, whether or not it connected. The seek bar
     * and title view are dropped so refreshPlayerUi looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the expandable playlist unless the playlist manager is already busy with it
        if (playlistExpandable && !Audio495278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads audioCacheService in the background, so it is cancelled before that
        // service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are removed so the stopped screen no longer reacts to playback, ringtone or
        // playlist broadcasts.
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

        trackTitleView = null;

        seekBar = null;

        // The refresh indicator is stopped and progressPending cleared with it.
        stopRefreshAnimation();
    }

    /**
     * Applies colours from the toolbar swatch: a background other than -1 paints the controls bar,
     * and the text colour goes to applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that onCreate's lookups rely on, including R.id.recycler and the
     * music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands a new playlist to the service while keeping playback in place. If the service holds a
     * playlist that is neither this screen's instance nor the same playlist as the candidate,
     * nothing changes. Otherwise, unless the service holds this screen's own instance, the
     * candidate's current row is aligned with the service's track; the service's player state is
     * copied and the candidate becomes the service's playlist.
     */
    private void applyPlaylist(Playlist playlistCandidate) {
        if ((audioService != null) && (playlistCandidate != null)) {
            // get the service's playlist
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // only adjust the selection if this playlist differs from the one in the service
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlistCandidate)) {
                        return;
                    }
                    // resolve the candidate's selected row against the track the service is playing
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on row 4 and its row 4 is the track it reports as
                    // current, so row 4 is used. If they differ, the current item is looked up in
                    // the candidate, first as an item and then by uri, where -1 means no match.
                    if ((servicePlaylistIndex == -1) ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // go through candidate playlist and select row with this item
                            servicePlaylistIndex = playlistCandidate.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = playlistCandidate.indexOf(item.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // adjust the candidate playlist's row selection
                    if (playlistCandidate.isValidIndex(servicePlaylistIndex)) {
                        // An index of -1 or one out of range leaves the candidate's selection as
                        // it was.
                        playlistCandidate.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                playlistCandidate.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlistCandidate);
            // startIndex is reset to 0 each time this class hands a playlist to the service.
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the dialog fields for a live stream. With a status other than empty(), compared by
     * reference, the title is the item title, two line separators and the song title, such as
     * "Radio", a blank line, "Tune", or the item title alone when the song title is empty. The
     * status text lists online or offline (serverStatus non-zero is online), current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are cleared.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcastText;
        if ((status != null) && (status != ShoutcastStatus.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (status.getSongTitle().length() > 0)
                    ? item.title + separator + separator + status.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString((status.serverStatus != 0)
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                                      status.currentListeners, status.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                                      status.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                                      status.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                                      status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds share text. Example: title "Song", album "A", artist "B", year "Y" gives "Song (A, B,
     * Y)"; without album, "Song (B, Y)"; year alone, "Song (Y)". When shouldShareUri is true a
     * space and the uri follow; with no title the uri alone is used. The result is always passed
     * through listening_to, so a null item gives that string with an empty argument.
     */
    private String describeTrack(final AudioItem item) {
        // attempt to create a description of what we're listening to
        String desc = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean haveAlbum = (item.album != null) && (item.album.length() > 0);
                boolean haveArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean haveYear = (item.year != null) && (item.year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += item.album;
                        if (haveArtist) {
                            title += ", " + item.artist;
                        }
                        if (haveYear) {
                            title += ", " + item.year;
                        }
                    } else {
                        if (haveArtist) {
                            title += item.artist;
                            if (haveYear) {
                                title += ", " + item.year;
                            }
                        } else {
                            if (haveYear) {
                                title += item.year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.shouldShareUri()) {
                    desc = ((title.length() > 0)? title + " ": title) + item.uri;
                } else {
                    desc = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. The manager's
     * current playlist is first set to a list built without tracks but with this screen's folder,
     * modes and id, and the manager is told to save after expanding; the answer comes back as
     * PLAYLIST_EXPANDED and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        // expand the previously set up saved playlist
        Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio495278_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio495278_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495278_track_files);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495278_track_titles);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495278_track_descriptions);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495278_track_types);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shuffle and repeat modes live here under a fixed file name, apart from getPreferences, which
     * holds list position and playback state for this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.valvotia.seventeentopsongskpop.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        return Audio495278.PLAYER_TYPE.toLowerCase() + "_event";
    }

    /**
     * The stored name must be a RepeatMode constant, or valueOf throws IllegalArgumentException;
     * OFF is the default. The playlist, then the service, then OFF are consulted only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns false only for PHONE_TYPE_NONE; a missing TelephonyManager counts as telephony
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Second step of setting a sound: records the request, then needs WRITE_EXTERNAL_STORAGE.
     * Without it the permission is requested with the ringtone type as request code, after a
     * rationale dialog when the system asks for one, and onRequestPermissionsResult finishes. With
     * it, type 1 maps to ringtone, 2 to notification and 3 to alarm, and the pending pair is
     * cleared.
     */
    private void handleStorageAndSet(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // permission is denied.  is a rationale needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user where permission is requested.
                // after the user sees the explanation, request the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Audio495278.this,
                                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingRingtoneType);
                                              break;

                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingRingtoneType = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                // just request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
        } else {
            // permission was already granted & we can just go ahead with the ringtone setting
            switch (ringtoneType) {
            case 1:
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True when the cache service resolves the given uri or file name to a path that exists on
     * disk; false with no cache service or an empty argument.
     */
    private boolean isCachedFile(String audioUri) {
        if (audioCacheService != null) {
            if ((audioUri != null) && (audioUri.length() > 0)) {
                if (new File(audioCacheService.getCachedPath(audioUri)).exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: with lastBadHtml "u1", "u2" is new and "u1" is not; with lastBadHtml null any
     * non-null url is new, and a null url is never new.
     */
    private boolean isNewBadHtml(String url) {
        if ((url != null) && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * True when the service holds the same playlist (isSamePlaylist), whether it is playing, paused
     * or stopped. False when there is no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // same playlist, playing or paused ?
        return (audioService != null) && (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts a LOAD on the manager for PLAYLIST_FILENAME with MAX_AGE_MILLISECS set to the given
     * age; PlaylistManagerReceiver adopts the loaded list, or expands on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheExpirationMillis) {
        // load an already saved playlist
        Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio495278_PlaylistManager.class);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationMillis);
        startService(intent);
    }

    /**
     * Plays a row: the local current index moves first, the track is read through the adapter, and
     * only with both a track and a service does the service get this playlist and a PLAY intent
     * for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem track = (adapter != null)? adapter.getItem(index): null;
        if ((track != null) && (audioService != null)) {
            // set new playlist in the service just before issuing play command
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                                             null,
                                             this,
                                             audioService.getClass());
            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes refreshPlayerUi look it up again and set the
            // now-playing title.
            trackTitleView = null;
            // The play intent is also used to bind when the connection is gone; onServiceConnected
            // then redraws the controls.
            if (!serviceBound) {
                // make sure service is started and bound
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // just refresh UI
            refreshPlayerUi();
        }
    }

    /**
     * Shows playlist in the list. The adapter is created once and later given the new playlist;
     * the cache is reconciled and the list scrolls to the saved row before any pending autoplay is
     * tried.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // map the playlist to the recyclerview
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio495278));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        // scroll recyclerview to the saved list position
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // start the requested track now if we intentionally switched playlists
        if ((playlist != null) && (audioService != null)) {
            // A pending autoplay starts only when the service is stopped, or is paused on
            // another playlist; in any other state the request is dropped. autoPlayTrack takes
            // precedence over autoPlayPending, and both are cleared once a service and a playlist
            // exist.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Redraws the control bar. With the service holding this playlist and a track, it sets the
     * maximum, title, position and total, and starts the once-a-second ticker while playing;
     * otherwise the bar is disabled and zeroed, titled no_track and blinking stops. Nothing
     * happens without a seek bar in the layout.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                // set the display to represent playing
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view was dropped, no text is
                    // known, or it shows no_track, so text set by a broadcast in the meantime is
                    // kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timestamp;
                    int time;
                    time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timestamp = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        timestamp = "0:00";
                    }
                    setCurrentTime(timestamp);

                    time = audioService.getDuration();
                    timestamp = (time != -1)? TimeFormatter.format(time): "0:00";
                    setTotalTime(timestamp);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags move the time text at once but seek the service only while it holds
                // this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // also update the list view in case the selection has changed
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * First step of setting a sound on API 23 and above: remembers the request and, after the user
     * confirms, opens the system write-settings page for this app's package with
     * WRITE_SETTINGS_PERMISSION; declining or cancelling clears the request.
     */
    private void requestWriteSettingsAndSet(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.valvotia.seventeentopsongskpop"));
                                      startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                      break;

                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingRingtoneType = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Reconciles the cache registry with the files on disk once the cache service is bound, unless
     * a reconciliation is still running.
     */
    private void syncCache() {
        if ((audioCacheService != null) && ((cacheSyncTask == null) || (cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))) {
            cacheSyncTask = new CacheSyncTask();
            // The activity reference is set before execute because doInBackground reads the
            // playlist and services through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, for
     * refreshPlaylistView to scroll back to, plus the player state name and current row. commit
     * writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * The SAVE intent names only the file; the list itself reaches the manager through
     * setCurrentPlaylist just before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio495278_PlaylistManager.class);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio495278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the track to SetRingtoneService. External storage must be mounted and the index valid.
     * Live streams are refused, and so is a ringtone on a device without telephony. type must be
     * a RingtoneManager TYPE_ value, because getTypeLabel throws for anything else whenever a
     * toast text is built.
     */
    private void setAudioAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // we can read the External storage...
            if (playlist != null) {
                // isValidIndex keeps getItem from a pending row that no longer exists in the
                // playlist.
                final AudioItem track = playlist.isValidIndex(index)?playlist.getItem(index):null;
                if (track != null) {
                    if (track.source.isLiveStream()) {
                        // can't set a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // can only set ringtone on telephony enabled device
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // can set to ringtone, notification or alarm
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The track, playlist folder and RingtoneManager type go to
                            // SetRingtoneService; its result broadcasts reach SetRingtoneReceiver.
                            intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon and stores the
     * mode name under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            // update the audio service playlist
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            // update the playlist
            playlist.repeatMode = mode;
        }

        // update the icon
        updateRepeatIcon(mode);

        // save this in the preference table
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a shuffle mode. SHUFFLE reshuffles the local playlist; SEQUENTIAL only changes its
     * mode field. The service's playlist gets the same mode, and the mode name is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            // update the playlist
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
            // set the mode
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service's playlist unless it is the one just shuffled
                final boolean alreadyShuffled = (playlist != null) && servicePlaylist.hasSameTracks(playlist);
                // hasSameTracks decides whether the service's list still needs its own shuffle
                // after the local one was shuffled.
                if (!alreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the icon
        updateShuffleIcon(mode);

        // save this in the preference table
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; back or an outside touch
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored; the toast is created once with empty text and reused.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Called from info task callbacks: clears the fetch state at once and posts the dialog swap to
     * the main thread, where the progress dialog is removed and dialog 2 is shown with the stream
     * info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // dismiss the progress dialog
                    applyTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // description and info dialog
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Of the two buttons, pause is shown and play hidden only when playing is true and the service
     * holds this playlist; in any other case play shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean targetPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (targetPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (targetPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * OFF uses the plain icon in the inactive tint; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the plain icon, both ending in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int indicatorColor;
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorColor = inactiveIconColor;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorColor = activeIconColor;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                indicatorColor = activeIconColor;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the drawable
     * and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int indicatorColor;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorColor = inactiveIconColor;
                break;

            case SHUFFLE:
                indicatorColor = activeIconColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view as the busy indicator, or records progressPending
     * when the menu has no item yet.
     */
    void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // start once the refresh item exists
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time view is left visible after stopping, so a pause that ended mid-blink does not leave
     * it hidden.
     */
    void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: with textColor -1 and a toolbar theme, the theme's primary colour becomes the
     * active tint and getInactiveColor derives the inactive one from it; with -1 and no theme, the
     * previous active tint is kept. Play, pause, previous, next, title and both times get the
     * active tint, shuffle and repeat the inactive one.
     */
    private void applyToolbarColors(int textColor) {
        // -1 means the text color comes from the toolbar theme
        if (textColor == -1) {
            final int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resId));
                activeIconColor = textColor;
            }
        } else {
            activeIconColor = textColor;
        }

        inactiveIconColor = activeIconColor;
        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, id), activeIconColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button is normally invisible
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // and this is the song title
        final TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeIconColor);
        }

        // this is current track time
        final TextView currentTextView = (TextView)findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(activeIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat and shuffle indicators when inactive
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        // this is total time
        final TextView totalTextView = (TextView)findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(activeIconColor);
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        default:
            break;
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded first, so the text survives even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread, reading the activity's
     * playlist and both services through activity. It returns a Boolean telling whether any record
     * changed, and onPostExecute redraws the list in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio495278 activity;

        @Override
        protected Object doInBackground(Object... params) {
            final Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            // Nothing is checked without both a playlist and a cache service. autoDelete below is
            // read from isCacheEnabled and autoDownload from isAutoDownloadEnabled.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // synchronize the cache to the playlist
                final boolean autoDelete = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Outside this playlist the current item is AudioItem.empty(), and the
                    // promotion step needs isSamePlaylist anyway. The loop over rows stops early
                    // once the task is cancelled.
                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // get the currently playing item
                    AudioItem currentItem = isSamePlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();

                    // scan thru each item in the playlist
                    for (int index = 0, limit = activity.playlist.size(); (index < limit) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean itemIsCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // A pinned item stays pinned only while caching is on and its
                                // cached file exists; otherwise setItemFlag(false) is applied.
                                if (cacheItem.pinned) {
                                    if (!(autoDelete && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // A QUEUED item is downloaded when auto-download is on and it is a
                                // cacheable non-live track; an item marked PLAYING or STREAMING
                                // that is not the service's current track in this playlist is set
                                // to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                           && (!isSamePlaylist || !itemIsCurrent)) {
                                    // this item is marked playing but isn't
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left unchanged in any other state.
                            if (isSamePlaylist && itemIsCurrent) {
                                // if this item is the currently playing item, promote its status
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(audioUri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // scan thru each item in the playlist
                    for (int index = 0, limit = activity.playlist.size(); (index < limit) && !isCancelled(); ++index) {
                        // Without a playback service only pinning is checked: pinned items whose
                        // file is missing or whose caching is off are unpinned, DOWNLOADED items
                        // are pinned or reset to NONE, and any of these counts as a change.
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.pinned) {
                                    if (autoDelete && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoDelete && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            Boolean dataChanged = (Boolean)result;

            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces playlist and is
     * synced with the service, a missing file triggers an expand, and an expand error stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // servicePlaying is computed before playlist is replaced: true when the service holds
            // no playlist or the same playlist as the one about to be swapped out.
            if ("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist manager has loaded or updated the current playlist
                final boolean servicePlaying = (audioService != null) &&
                                               ((audioService.getPlaylist() == null) ||
                                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio495278_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // make sure playlist retains desired modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list, now carrying the stored modes, is saved back through the
                    // manager.
                    savePlaylist();

                    // this playlist is in sync with the service
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        // if audio is paused, start the blinker
                        startBlinking();
                    }
                }
            } else if ("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no playlist file was found.  expand it
                expandPlaylist();
            } else if ("com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist has just been expanded.  update playlist
                final boolean servicePlaying = (audioService != null) &&
                                               ((audioService.getPlaylist() == null) ||
                                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as a load except that no save is sent, since expandPlaylist asked the
                // manager to save after expanding; the refresh indicator stops at the end.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio495278_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // make sure playlist retains desired modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // this playlist is in sync with the service
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                       && "com.valvotia.seventeentopsongskpop.Audio495278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus or valueOf throws; only
                // ERROR_EXPANDING stops the indicator.
                String status = intent.getStringExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring them while the service holds another
     * playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlayerState; a missing or unknown
                // value makes valueOf throw.
                String stateText = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.STATE");
                intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateText)) {
                // Preparing shows the now-playing text and the pause button and zeroes the
                // position before audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped zeroes progress, shows play and blanks the title unless it already reads
                // no_track.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing redraws the whole bar, which also restarts the ticker.
                case Playing: {
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                }
                break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // if audio is paused, start the blinker
                    startBlinking();
                    break;

                default:
                    break;
                }
                // also update the list view in case the selection has changed
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track; text that arrives while the service is
                // stopped and the title shows something other than no_track blanks the title
                // instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() == AudioService.PlayerState.Stopped) &&
                           (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED".equals(action)
                       && "com.valvotia.seventeentopsongskpop.broadcast.ERROR".equals(action)) {
                // A non-null error message is shown as the title.
                String text = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
