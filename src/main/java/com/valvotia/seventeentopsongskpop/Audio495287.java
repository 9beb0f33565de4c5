/*
 * Drives one audio playlist screen: a list of tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls, backed by AudioService for playback and AudioCacheService for
 * downloaded copies. The playlist is either built at once from resource arrays or, when those
 * arrays need expanding, requested from Audio495287_PlaylistManager through intents; the manager
 * answers with local broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver mirrors
 * player state into the controls, and CacheSyncTask reconciles cache records in the background.
 * The fields playlist, audioService and audioCacheService are shared by all these paths, and
 * nearly every path checks them for null because binding and loading finish at unpredictable
 * times. onCreate builds or requests the playlist, onStart binds both services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
 * Acts as click listener for the control buttons and as the adapter's row-tap and row-menu
 * listener, so every user action on the screen ends in one of this class's handlers. State lives
 * in instance fields; some are saved to the instance bundle, some to shared preferences, and much
 * of it is rebuilt whenever the activity is recreated.
 */
public class Audio495287 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. updateControls
     * and AudioServiceReceiver compare it with the no_track string to decide whether to replace or
     * blank the title. It is saved under "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. Until the bind
     * completes it is null, so each control path checks it before use, and several fall back to
     * acting on this activity's playlist alone.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * The bound cache service, or null before binding. While it is null, the cache actions of the
     * context menu send intents to AudioCacheService instead of calling it, and syncCache does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running reconciliation, if any. syncCache starts a new one only when this is null or
     * finished, so at most one runs at a time from this activity; onStop cancels it and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is first created and filled in
     * again on each onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. The lookup callbacks write these values and
     * onSaveInstanceState saves them, so a recreated activity can show the same dialog content
     * without repeating the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo". A non-null value after recreation makes onCreate request the playlist
     * with a maximum age of 0, and onPrepareDialog reads it as the track to look up.
     */
    AudioItem pendingTrack;
    /**
     * The running info task for dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and each result path clears it.
     */
    MetadataTask trackInfoTaskRef;
    /**
     * Address of the last stream whose info lookup failed, saved as "LastBad7Html". isNewHtml
     * rejects it, so asking again for that stream shows the dialog with an empty status instead of
     * starting a new lookup. Declared volatile so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold entries the playlist manager must expand. In that case
     * the list comes from the manager's broadcasts, onRestart reloads it, and onStop saves it to
     * the playlist file.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the options menu exists and when the menu has no refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is wanted but cannot yet be shown because the menu item does
     * not exist. It is saved as "StartProgressWhenActionReady" so onCreateOptionsMenu can start
     * the animation later.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it; saved so
     * the dialog content can be prepared again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It may be replaced by the service's own object on connect, by
     * the manager's list on load or expand broadcasts, or built in onCreate. Methods that change
     * modes or the cursor act on whatever object it holds at that moment.
     */
    private Playlist playlist;
    private ConnectionTask pendingConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused for every message, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. Like inactiveColor, it starts from a fixed value and is replaced
     * by applyToolbarColor at the end of onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true once connected; serviceBinding is true from the bindService call on.
     * onStart binds only when both are false, and onStop unbinds when either is true. A bind still
     * in flight is therefore also released, and a second bind is not made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the row menu entries. Each entry is added in onCreateItemMenu, and acted on in
     * onContextItemSelected, only when its switch is true. These four start true and are not
     * changed anywhere in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is kept in the options menu as an always-shown action; when false,
     * the item is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking time label, flipped on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so Runnables posted from lookup callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * String resource id of the app name, looked up once in onCreate; -1 means not looked up yet.
     * It supplies the share text when no track text is available.
     */
    int appTitleId = -1;
    /**
     * A ringtone request carried across permission dialogs and the settings screen. The code is 1
     * for ringtone, 2 for notification sound and 3 for alarm sound, and the index is the playlist
     * row. -1 in both means nothing is pending, and every end of the chain resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private int lastRotation = -1;
    /**
     * Row to start playing, read from the launching intent's "AutoPlayTrack" extra on first
     * creation only; -1 means none. Whichever of onServiceConnected and updateList first has both
     * a playlist and a service plays it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService. On connect it aligns the playlists of activity and
     * service, applies any pending auto-play and refreshes the controls and mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's service field holds the service, and get() can return null. That is
            // why every use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            // serviceBound and audioService are set before updateControls, so the controls are
            // drawn from the service's current state.
            serviceBound = true;
            updateControls();

            // When the service holds this playlist in the Paused state, the time label starts
            // blinking, just as it does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this same playlist, the
                // service's object is adopted so both share one current index and state. Otherwise
                // the service gets this activity's list. In both cases startIndex is reset and
                // auto-play is turned off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit row from the launching intent takes priority over autoPlayPending.
                // Both are cleared after the call so that updateList does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved modes, which getShuffleMode and getRepeatMode read
            // from preferences first.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService; the cache sync can only run once this callback has
     * stored the service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // The cache file is selected first, then this screen's own file is loaded and merged.
            // syncCache runs only after both, so it reconciles the merged records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio495287_cache.dat");
            syncCache();
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingConnection = null;
        }
    };
    /**
     * Each tick alternates the current-time label between visible and invisible, which makes the
     * time of a paused track blink. stopBlink stops the timer and leaves the label visible, so the
     * label is not left hidden when stopBlink runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service once a second while it plays. It moves the seek bar and time label to the
     * current position and posts itself again 1000 ms later only if the service still reports
     * playing, so polling ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track. With a title, any known album, year and artist follow
     * in parentheses, in that order, separated by commas; a stream's address is appended when
     * shouldShareUri says so. Without a title, the address alone is used. For example, title "T",
     * album "A", no year and artist "R" give "T (A, R)", or "T (A, R) u" when address "u" is
     * shared. The result is wrapped in the listening_to string; a null item gives an empty
     * description inside it.
     */
    private String describeTrack(AudioItem item) {
        String description;
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.uri;
                }
            } else {
                title = item.title;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasYear || hasArtist) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    } else if (hasYear) {
                        title = title + year;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                    }
                    title = title + ")";
                }
                if (item.shouldShareUri()) {
                    String prefix;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    } else {
                        prefix = title;
                    }
                    title = prefix + item.uri;
                }
                description = title;
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Step two of setting a sound. The request is stored first because the permission answer
     * arrives later, in onRequestPermissionsResult, which reads pendingTrackIndex. When storage
     * access is already granted, the sound is set at once and the pending request is cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When access is already granted, the work is done at once below.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after an earlier denial. OK asks again with the
            // stored code. Cancel and any other result clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio495287.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dlgInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // The request code is the sound code 1 to 3, so onRequestPermissionsResult can
                // tell which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets nothing
        // but still clears the pending request.
        switch (requestCode) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's playlist file. The result arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and in the second case
     * PlaylistManagerReceiver expands the playlist. onCreate and onRestart pass 86400000
     * milliseconds, which is 24 hours; onCreate passes 0 when a track-info dialog is being
     * restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.action.LOAD", null, this, Audio495287_PlaylistManager.class);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", "Audio495287_playlist.json");
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result path of a stream info lookup. The task and pending track are cleared at once, and the
     * rest runs on the handler's thread: the progress dialog is removed, the dialog fields are
     * filled and dialog 2 is shown, where onPrepareDialog puts them on screen.
     */
    void showTrackInfo(AudioItem metadataItem, ShoutcastStatus scStatus) {
        trackInfoTaskRef = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    String newline = System.getProperty("line.separator");
                    // scStatus is compared by reference with ShoutcastStatus.empty(). Either case
                    // leaves the stream section empty, which onPrepareDialog hides, and the title
                    // is the item's own.
                    if (scStatus == null || scStatus == ShoutcastStatus.empty()) {
                        trackInfoTitle = metadataItem.title;
                        shoutcastText = "";
                    } else {
                        // A current song title is placed under the item title after a blank line.
                        // An item "Radio" with song "S" shows "Radio", an empty line, then "S".
                        if (scStatus.getSongTitle().length() > 0) {
                            trackInfoTitle = metadataItem.title + newline + newline + scStatus.getSongTitle();
                        } else {
                            trackInfoTitle = metadataItem.title;
                        }
                        // A serverStatus of 0 reads as offline; any other value reads as online.
                        String listeners = scStatus.serverStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // The stream section is five lines, status first, joined with the platform
                        // line separator.
                        shoutcastText = listeners + newline + getString(R.string.metadata_current_listeners, scStatus.currentListeners, scStatus.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, scStatus.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, scStatus.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, scStatus.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Album, artist and year are emptied so their rows are hidden for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = metadataItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(metadataItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, shuffling each when the mode
     * is SHUFFLE. It then updates the indicator, stores the mode name under "PLAYLIST_MODE", and
     * shows statusMessage when it is non-empty. The menu items pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when this list is null or hasSameTracks does
                // not match it against this list. When both fields hold one shared object, that
                // object was already shuffled above.
                if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences to storage before returning.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE tints the button with activeColor and keeps its current drawable. SEQUENTIAL, and
     * any other mode, set the plain shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor; the final setColorFilter applies
     * the tint for these three.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        int tint;
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat: the service and this list get the mode, the
     * indicator is redrawn, and the name is stored under "REPEAT_MODE", where getRepeatMode reads
     * it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which: BUTTON_POSITIVE for OK and
     * BUTTON_NEGATIVE for cancel. Dismissing with back or an outside touch calls the cancel
     * listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when canStop is true and the service
     * holds this playlist. Each button is looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean canStop) {
        boolean enablePause = false;
        if (canStop && isPlayingThisPlaylist()) {
            enablePause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks a cache record against disk. It is true only with a bound cache service, a non-empty
     * file name, and an existing file at the service's path for that name. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null address or for the address recorded as failed in lastBadHtml; dialog 3 uses
     * it to decide whether to start a stream lookup.
     */
    private boolean isNewHtml(String uri) {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's place. If the
     * service's list is another object and not the same playlist, the service is left alone. If it
     * is the same playlist in another object, the current row is carried over: the service's index
     * when its item still matches the service's current item, otherwise the position of that item,
     * or of its address, in the loaded list. With no service list, the loaded one is set without
     * an index.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this activity's object, no index is carried over;
                // only the player state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays "b" at a stale index, and the loaded list
                            // is a, b, c. indexOf finds 1, so row 1 becomes current. An index of
                            // -1 fails isValidIndex and leaves the loaded list's index unchanged.
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's current player state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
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
     * Step one of setting a sound on API 23 and later. The request is stored, and OK opens the
     * system screen that lets this app change system settings, with request code 50.
     * onActivityResult continues with requestStoragePermission when the permission was granted.
     * Cancel, dismiss or any other button clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlgInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings screen for this app alone.
                        intent.setData(Uri.parse("package:com.valvotia.seventeentopsongskpop"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTime(String txt) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }

    /**
     * A backgroundColor of -1 takes activeColor from the primary color of the toolbar theme
     * attribute; a theme id of 0 leaves activeColor as it was. inactiveColor is derived from the
     * theme and activeColor, or equals activeColor when there is no theme. Buttons, title and
     * times get activeColor; the shuffle and repeat indicators get inactiveColor until their
     * update methods tint them by mode.
     */
    private void applyToolbarColor(int backgroundColor) {
        if (backgroundColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            activeColor = backgroundColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totTime = (TextView) findViewById(R.id.time_total);
        if (totTime != null) {
            totTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for a ringtone, a phone. Each failure shows a long toast naming the cause. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
     * and its answer comes back as a broadcast.
     */
    private void setRingtoneOrSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String prompt = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device whose phone type is PHONE_TYPE_NONE cannot take a ringtone;
                    // notification and alarm sounds are still allowed there.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the sound type for messages. Anything other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
     * statusText is stored before the view lookup, so the saved state keeps the title even when
     * the view is missing.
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

    /**
     * Starts a fresh expansion. The manager gets a list built without tracks, carrying this
     * screen's folder, origin, saved modes and id, as its current playlist. Then an EXPAND intent
     * goes out with the resource array ids, the file name and SAVE_AFTER_EXPANDING set to true.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio495287_PlaylistManager.class);

        String str = "Audio495287/playlist_929944_495624_495287";
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.folder = str;
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        // Both builders in this class use the class name as id, so a list built from the arrays
        // and one built for expansion carry the same id.
        playlistBuilder.id = getClass().getName();
        Audio495287_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495287_track_files);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495287_track_titles);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495287_track_descriptions);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495287_track_types);

        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", "Audio495287_playlist.json");
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Puts the playlist on screen. The adapter is created once and afterwards only given the new
     * list; the cache is reconciled; and the list scrolls to the row savePlaylistState stored
     * under "listIndex". It then handles auto-play if the service is bound.
     */
    void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio495287);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // paused track of this playlist is not restarted. autoPlayTrack is spent either way.
        // Without a service, the work waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !samePlaylistPlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves this playlist's cursor to track before anything else, so the cursor changes even
     * when a later check returns early. Nothing plays when the adapter has no item at track or
     * the service is not bound.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem curItem;
        curItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (curItem == null || audioService == null) {
            return;
        }

        // Before the play intent is sent, the service gets this list with startIndex 0 and
        // auto-play off; the intent's TRACK_INDEX selects the row.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", track);

        startService(intent);
        // Dropping the cached title view makes updateControls take the title from the service
        // again.
        trackTitleView = null;
        // When the service is not yet bound, the same intent is used to bind, and the connection
        // callback refreshes the controls; otherwise they are refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state go to
     * getPreferences(MODE_PRIVATE), which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valvotia.seventeentopsongskpop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first, defaulting to OFF; the other sources are used only when getPrefs
     * returns null. valueOf throws IllegalArgumentException when the stored name matches no
     * constant. Example: a stored "ONE_TRACK" returns ONE_TRACK.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode, with "PLAYLIST_MODE" defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row under "listIndex", storing -1 (no row fully visible) as
     * 0. It also records the playlist's player state name and current index. Nothing is written
     * when the layout manager is missing. updateList scrolls back to "listIndex".
     */
    private void savePlaylistState() {
        SharedPreferences prefs;
        int firstVisible;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        AudioService.PlayerState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard for most service-driven updates: true only when both objects are present and
     * isSamePlaylist accepts the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission has no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as having one.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm != null) {
            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
                default:
                    return true;
            }
        }
        return true;
    }

    // Starts the refresh animation now, or remembers to start it once the menu item exists.
    void updateRefreshMenu() {
        boolean needDelayedStart = false;
        if (refreshMenuItem == null) {
            needDelayedStart = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = needDelayedStart;
    }

    /**
     * Collapsing the action view ends the animation. The flag is cleared even without a menu item,
     * so onCreateOptionsMenu does not start the animation again.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the controls from the service. When the service holds this playlist, the seek bar is
     * enabled with the track duration as its maximum, position and times are shown, polling starts
     * if the track plays, a seek listener is installed, and play or pause is chosen. Otherwise
     * everything resets to "0:00", the no_track title, no blinking, and redrawn rows. Nothing
     * happens when the seek bar is not found.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is taken from the service only when no title is known yet or it
                    // reads no_track, so a title set by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    totalTime = audioService.getDuration();
                    String totalTimeText;
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);

                    // Polling starts only for a playing track; from here progressRunnable keeps
                    // itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks only when the service holds this playlist, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }


                    @Override
                    public final void onStartTrackingTouch(SeekBar view) {
                    }


                    @Override
                    public final void onStopTrackingTouch(SeekBar view) {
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
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The file name is the only playlist data in the intent, so the list is handed to the manager
     * as its current playlist before the SAVE intent starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.action.SAVE", null, this, Audio495287_PlaylistManager.class);
        intent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", "Audio495287_playlist.json");
        Audio495287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache records with the files on disk once the cache service is bound, unless
     * a reconciliation is still running.
     */
    private void syncCache() {
        if (audioCacheService != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            // Through this reference, the task reads fields of this activity on a background
            // thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Acts only once the time label has been found; it then stops the timer and leaves the label
     * visible.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * viewId is a playlist row. Each entry's group id tells onContextItemSelected which action to
     * take: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. Its item id carries the row.
     * Without a playlist and a valid row, no entries are added.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int viewId) {
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device has a phone, matching the check in
            // setRingtoneOrSound.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495287_activity_title);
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
        // Activity class names that count as parents, read from an array resource.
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
     * Request 50 comes back from the write-settings screen. Its result code is not used;
     * canWriteSettings is asked again instead. Only a granted permission with a complete pending
     * request goes on to the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control buttons. Play hands this list to the service and starts its current row; stop and
     * pause send the service's actions. Previous and next go through the service only when it
     * holds this playlist; otherwise only this list's cursor moves and the rows are redrawn, with
     * no playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, row 0 is requested.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id != R.id.pause) {
            if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String string = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, string);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String string2 = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, string2);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        } else {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * The item id is a track index. Groups 1 to 4 and 6 come from onCreateItemMenu, and groups
     * 11 to 19 are cache and playback actions on that track. Any other group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Info: the row is kept in pendingTrack and progress dialog 3 is shown; onPrepareDialog
        // then starts the lookup for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    pendingTrack = item;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set a sound. The write-settings permission is asked for first when
        // missing, then storage access, and each step passes its code and row on.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share sends describeTrack's text as plain text through ACTION_SEND. An empty
                // text falls back to listening to the app name.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String trackText = describeTrack(item);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                AudioItem item;
                switch (groupId) {
                    // Download and play. A PLAY intent for AudioService, carrying the row,
                    // playlist id, manager prefix and title, is wrapped in a PendingIntent, with a
                    // second PendingIntent inside that reloads the playlist file. The cache
                    // service receives it with the download request: by a direct call when bound,
                    // or in a DOWNLOAD intent with AUTOPLAY true. Live streams and items that are
                    // not cacheable are skipped.
                    case 11:
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                                // Each PendingIntent gets its own request code from RequestCodes.
                                // PendingIntents with the same code and a matching intent would be
                                // shared.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent serviceIntent;
                                serviceIntent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", itemId);
                                serviceIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                serviceIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_MANAGER_PREFIX", Audio495287_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio495287_PlaylistManager.createLoadIntent(this, "Audio495287_playlist.json");
                                serviceIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (pi != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, pi);
                                    } else {
                                        Intent cacheIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT", pi);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                        break;
                    // Download only, with the same live-stream and cacheable checks and with
                    // autoplay off.
                    case 12:
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadIfNeeded(item.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    // Unlike download and delete, cancel works only with a bound cache service.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when the row is the service's current row of this
                    // playlist. Otherwise they fall out of the switch, and the event still counts
                    // as handled.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    // Restart: for the playing row, playback seeks to 0 and its cached progress is
                    // reset. For any other row only the cached progress is reset, which needs the
                    // cache service. Rows are redrawn when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean controlsUpdated = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                }
                                controlsUpdated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                controlsUpdated = true;
                            }
                            if (controlsUpdated) {
                                RecyclerView.Adapter adapter;
                                adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, either directly or through a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(item.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", item.uri);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                // Falling out here returns true, so a request whose conditions failed is still
                // reported as handled.
                break;
        }
        return true;
    }

    /**
     * Setup order: the controls stub is inflated and its buttons wired, the list is prepared,
     * saved state is restored, the auto-play row is read, and then the playlist is built or
     * requested before colors are applied. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio495287_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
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
        // The RecyclerView's own size does not depend on its content, which lets adapter changes
        // skip a full layout of it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoLoading = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoLoading = pendingTrack != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play row is read only on first creation, so recreation does not start playback
        // again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable list is requested from the file and arrives later
        // by broadcast. A plain list is built from the resource arrays right here and shown at
        // once.
        if (!Audio495287_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio495287_track_types,
                    R.array.Audio495287_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // A restored track-info dialog or lookup makes the load use a maximum age of 0
                // instead of 24 hours.
                if (!showingTrackInfo && !trackInfoLoading) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                String str = "Audio495287/playlist_929944_495624_495287";
                Playlist.Builder playlistBuilder;
                playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.folder = str;
                playlistBuilder = playlistBuilder.addTracks(
                        this,
                        R.array.Audio495287_track_files,
                        R.array.Audio495287_track_titles,
                        R.array.Audio495287_track_descriptions,
                        R.array.Audio495287_track_types);

                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                updateList();
            }
        } else {
            // On recreation the flags keep their restored values; only a first creation computes
            // them.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio495287_track_types,
                        R.array.Audio495287_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Until its broadcast comes, the list shows the playlist that the manager holds.
            playlist = Audio495287_PlaylistManager.getCurrentPlaylist();
            updateList();

            // An expansion already running restarts the refresh animation.
            if (Audio495287_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel, so it is not restored
     * later. Dialog 3 is an indeterminate progress dialog; cancelling it stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrack = null;
                            // removeDialog drops the managed dialog, so it is not restored with
                            // the activity.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * When enabled, the share item is forced into the toolbar with its icon; otherwise it is
     * removed. The refresh item is kept only for expandable lists, and an animation requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshMenu();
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

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled, and the references to it and to its track are dropped.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrack = null;
        // The blinking of a paused track ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // audioService is cleared here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows no_current_track. The repeat items need a playlist, and stop
     * counts as handled even without a service. The shuffle items leave itemHandled false, so the
     * superclass also gets them and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean itemHandled = false;
        String shareMsg;
        String serviceTitle;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.share:
                shareMsg = "";
                // The share text prefers the service's now-playing text, unless it is empty or
                // reads no_track, and adds the stream address when shouldShareUri says so: now
                // playing "T" with address "u" gives listening_to("T"), a space and "u". Without a
                // service track, the current row's describeTrack text is used, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null) {
                        boolean useTitle = serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track));
                        if (useTitle) {
                            shareMsg = getString(R.string.listening_to, serviceTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean audioItemIsNotNull = audioItem != null;
                    boolean audioItemIsLive = audioItemIsNotNull && audioItem.shouldShareUri();
                    if (audioItemIsLive) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                            shareMsg += audioItem.uri;
                        } else {
                            shareMsg = audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = describeTrack(playlist.getCurrentItem());
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMsg);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so updateList can scroll back once
                // the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
        }
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialogView) {
        super.onPrepareDialog(id, dialogView);
        // Each info section is a heading, a separator line and a text view, shown or hidden
        // together depending on whether the value is non-empty. The title falls back to
        // track_has_no_title.
        if (id == 2) {
            TextView textView;
            String titleStr;
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleStr = trackInfoTitle;
                    } else {
                        titleStr = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleStr);
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current pass, once the new
                            // text is in place; it restores the position saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrack. Streams go through ShoutcastInfoTask
            // unless their address is recorded as failed, assets through AssetInfoTask on a file
            // descriptor, and anything else through FileInfoTask on the address. With no pending
            // track, the error runnable is posted.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {

                            @Override
                            public final void onShoutcastStatus(ShoutcastStatus shoutcastStatus) {
                                showTrackInfo(item, shoutcastStatus);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                lastBadHtml = url;
                                trackInfoTaskRef = null;
                                pendingTrack = null;
                                // ShoutcastStatus.empty() follows through onShoutcastStatus.
                            }
                        };
                        // MetadataCallback keeps the url only for the codes that mark it unreadable.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new MetadataCallback(this, item));
                        trackInfoTaskRef = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream known to fail shows the dialog at once with an empty status.
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }
                pendingTrack = item;
                TrackInfoListener callback2 = new TrackInfoListener() {

                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        if (info == null) {
                            onMetadataError(item, getString(R.string.unable_to_get_track_info));
                        } else {
                            onMetadataReady(item, info.title, info.album, info.artist, info.year);
                        }
                    }

                    public final void onMetadataReady(final AudioItem audioItem, final String title, final String album,
                            final String artist, final String year) {
                        trackInfoTaskRef = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    public final void onMetadataError(AudioItem audioItem, final String errorDescription) {
                        trackInfoTaskRef = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showToast(errorDescription);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio495287TrackInfoCallback(this, item));
                    trackInfoTaskRef = task;
                    try {
                        String shortName = item.uri;
                        // The asset path is folder + "/" + uri, or the uri alone when there is no
                        // folder. Folder "f" and uri "t.mp3" give "f/t.mp3".
                        // A dialog restored before the playlist is loaded again takes the folder
                        // that this screen gives its playlist.
                        String dir = playlist != null ? playlist.folder : "Audio495287/playlist_929944_495624_495287";
                        String fullPath;
                        if (dir != null && !"".equals(dir)) {
                            fullPath = dir + "/" + shortName;
                        } else {
                            fullPath = shortName;
                        }
                        AssetFileDescriptor descriptor;
                        descriptor = getAssets().openFd(fullPath);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // When the asset cannot be opened, no task runs: the references are
                        // cleared and ShowTrackInfoRunnable is posted for the item.
                        trackInfoTaskRef = null;
                        pendingTrack = null;
                        if (handler != null) {
                            Runnable dismiss = new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            };
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                FileInfoTask task = new FileInfoTask(new Audio495287TrackInfoCallback(this, item));
                trackInfoTaskRef = task;
                task.execute(new String[]{item.uri});
            } else if (handler != null) {
                Runnable dismiss = new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                };
                handler.post(new Audio495287TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem smodeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (smodeMenuItem != null) {
            SubMenu sm = smodeMenuItem.getSubMenu();
            if (sm != null) {
                int shuffleModeId = R.id.shuffle_mode_on;
                if (sm != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleModeId = R.id.shuffle_mode_off;
                    }
                    MenuItem item = sm.findItem(shuffleModeId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        smodeMenuItem = menu.findItem(R.id.repeat_mode);
        if (smodeMenuItem != null) {
            SubMenu sm = smodeMenuItem.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                MenuItem item;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                item = sm.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For codes 1 to 3, the sound for pendingTrackIndex is set when the first result is a
        // grant; a denial does nothing. Other codes go to the superclass. The pending request is
        // cleared after every result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's last status decides: after an expansion it expands
        // again, after a save it reloads the file with a 24-hour limit, and otherwise nothing is
        // requested.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus lastStatus = Audio495287_PlaylistManager.getStatus(this);

            if (lastStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read in onCreate, including the spelling "LastBad7Html"; changing
        // one side alone loses that value on recreation. The dialog's scroll position is read from
        // its view at this point.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // AudioService is bound with a START intent and player type 0, unless a bind already
        // exists or is in progress. The cache service is bound unless it is already connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, Service.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null. onStop unregisters them and sets them to null, so each start registers one fresh
        // set. The DEFAULT category is added to each filter.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are drawn now from whatever service is already known; the connection callback
        // draws them again once bound.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio495287_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Cancelling here makes the cache task's loop end early through isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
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
        // Cached views are dropped so that the next updateControls and setTrackTitle look them up
        // again, and the title is taken from the service anew.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int toolbarColor) {
        // A mainColor of -1 leaves the controls background unchanged; a toolbarColor of -1 makes
        // applyToolbarColor use the theme.
        if (mainColor != -1) {
            this.toolbarColor = mainColor;
            LinearLayout mainView = (LinearLayout) findViewById(R.id.music_controls);
            if (mainView != null) {
                mainView.setBackgroundColor(mainColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the manager's results. LOADED and EXPANDED replace this list with the manager's
     * current list, give it the saved modes, sync it with the service and redraw. LOADED also
     * saves the file, updates the controls and resumes blinking; EXPANDED ends the refresh
     * animation. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR ends the animation
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true unless there is no
                // service or the service holds a different playlist. A service with no playlist
                // counts as playing this one.
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio495287_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override those stored with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    // When the service was playing this playlist, it is given the new object.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedlist = Audio495287_PlaylistManager.getCurrentPlaylist();

                if (expandedlist != null) {
                    playlist = expandedlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAnimation();
            } else if (!"com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusAsString = intent.getStringExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.STATUS");
                    if (statusAsString != null) {
                        // valueOf throws IllegalArgumentException for a status name that matches
                        // no constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service holds this playlist;
     * broadcasts about another playlist are ignored. TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.STATE");
                intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name. valueOf throws
                // IllegalArgumentException for any other name and NullPointerException for null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateId);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and the play button, stops blinking, and blanks
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text received while the service is
                // stopped becomes empty unless the title reads no_track, so the stopped screen
                // keeps the blank title the Stopped case left.
                if (!(text == null || text.length() == 0)) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvotia.seventeentopsongskpop.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every row with the files on disk and the player state, off
     * the main thread, then redraws the rows on the main thread when anything changed. It reads
     * the activity's fields through activity, which syncCache sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio495287 activity;

        @Override
        protected final Object doInBackground(Object[] paramsObj) {
            boolean isCacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared instead
                    // of the service's current item.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(current);
                        // For a downloaded item: a pinned record whose file is gone, or whose
                        // cache is off, gets setItemFlag false. An unpinned DOWNLOADED record gets
                        // setItemFlag true when its file exists and the cache is on, and state
                        // NONE otherwise.
                        if (activity.audioCacheService.isDownloaded(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                    isCacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                isCacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records are downloaded when auto-download is on and the item
                            // is cacheable and not a live stream. A PLAYING or STREAMING record
                            // that is not the service's current track of this playlist becomes
                            // STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.downloadIfNeeded(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                isCacheChanged = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service's state, whether or not it is downloaded.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                }
                                isCacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                isCacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and DOWNLOADED checks run, and any
                    // downloaded row that reaches the last step marks a change.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioUri = item.uri;
                        if (activity.audioCacheService.isDownloaded(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(audioUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                            }
                            isCacheChanged = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(isCacheChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the rows as
            // they are.
            boolean isCacheChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && isCacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

    }
}
