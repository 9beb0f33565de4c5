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

import com.valvotia.seventeentopsongskpop.Playlist.AdvanceReason;
import com.valvotia.seventeentopsongskpop.Playlist.PlaylistOrigin;
import com.valvotia.seventeentopsongskpop.Playlist.RepeatMode;
import com.valvotia.seventeentopsongskpop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows and plays a list of audio tracks.
 */
public class Audio495283 extends AndromoActivity
     implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /** Menu group id for the Set as Ringtone entry. */
    private final static int RC_MENU_GROUP_RINGTONE = 1;

    /** Menu group id for the Set as Notification Sound entry. */
    private final static int RC_MENU_GROUP_NOTIFICATION = 2;

    /** Menu group id for the Set as Alarm Sound entry. */
    private final static int RC_MENU_GROUP_ALARM = 3;

    /** Menu group id for the Share entry. */
    private final static int RC_MENU_GROUP_SHARE = 4;

    /** Menu group id for the Track Info entry. */
    private final static int RC_MENU_GROUP_TRACK_INFO = 6;

    /** Menu group id for downloading an item and playing it afterwards. */
    private final static int RC_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY_ITEM = 11;

    /** Menu group id for downloading an item. */
    private final static int RC_MENU_GROUP_CACHE_DOWNLOAD_ITEM = 12;

    /** Menu group id for stopping a download. */
    private final static int RC_MENU_GROUP_CACHE_STOP_DOWNLOAD_ITEM = 13;

    /** Menu group id for playing an item. */
    private final static int RC_MENU_GROUP_PLAY = 14;

    /** Menu group id for force-playing an item. */
    private final static int RC_MENU_GROUP_FORCEPLAY = 15;

    /** Menu group id for pausing an item. */
    private final static int RC_MENU_GROUP_PAUSE = 16;

    /** Menu group id for stopping an item. */
    private final static int RC_MENU_GROUP_STOP = 17;

    /** Menu group id for going to the beginning of an item. */
    private final static int RC_MENU_GROUP_SEEK_TO_BEGINNING = 18;

    /** Menu group id for removing an item from the cache. */
    private final static int RC_MENU_GROUP_CACHE_REMOVE_ITEM = 19;

    /** Permission request code for setting a ringtone. */
    private final static int RINGTONE_PERMISSION_REQUEST = 1;

    /** Permission request code for setting a notification sound. */
    private final static int NOTIFICATION_PERMISSION_REQUEST = 2;

    /** Permission request code for setting an alarm sound. */
    private final static int ALARM_PERMISSION_REQUEST = 3;

    /** Activity request code for the write settings screen. */
    private final static int PERMISSION_REQUEST_CODE = 50;

    /** Dialog id for the track info dialog. */
    final static int DIALOG_SHOW_TRACK_INFO = 2;

    /** Dialog id for the progress dialog shown while getting track info. */
    final static int DIALOG_GET_TRACK_INFO = 3;

    /** Player type passed to the audio service. */
    private final static int PLAY_ALL = 0;

    /** Startup flag. */
    private static boolean ready = true;

    /** Checks whether the parent activity is reachable. */
    private static ParentChecker parentChecker = new ParentChecker();

    /** The toolbar background color. */
    private int toolbarColor;

    /** The text currently shown in the track title view. */
    private String statusText;

    /** The audio service interface. */
    private AudioService audioService;

    /** The audio service broadcast receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The audio cache service interface. */
    private AudioCacheService cacheService;

    /** The set ringtone service broadcast receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** The playlist manager broadcast receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The asynchronous cache sync task. */
    private CacheSyncTask cacheSyncTask;

    /** True if the audio cache service is bound. */
    private boolean cacheBound;

    /** The view for the track info dialog. */
    private View trackInfoView;

    /** Scroll position for the track info dialog. */
    int trackInfoScrollY;

    /** Title used in the track info dialog. */
    String trackInfoTitle;

    /** Album used in the track info dialog. */
    String trackInfoAlbum;

    /** Artist used in the track info dialog. */
    String trackInfoArtist;

    /** Year used in the track info dialog. */
    String trackInfoYear;

    /** Shoutcast data used in the track info dialog. */
    String trackInfoShoutcast;

    /** Description used in the track info dialog. */
    String trackInfoDescription;

    /** The item whose track info is being collected, or null if there is none. */
    AudioItem pendingTrack;

    /** The current async info collector, if there is one. */
    MetadataTask trackInfoTask;

    /** The most recent html that produced no results. */
    volatile String lastBadHtml;

    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /** True if a track is to be auto-played. */
    private boolean autoPlayPending;

    /** True if state was retained for a configuration change. */
    private boolean retainingInstance;

    /** List view for playlist. */
    protected RecyclerView recyclerView;

    /** Layout Manager for playlist. */
    protected LinearLayoutManager layoutManager;

    /** Menu item with the refresh action view. */
    private MenuItem refreshItem;

    /** True if the refresh progress should be shown once the menu item is ready. */
    private boolean refreshProgress;

    /** True if the refresh menu item needs to appear. */
    private boolean needRefresh;

    /** True if the track info dialog is currently displayed (or should be shown on rotation). */
    boolean showingTrackInfo;

    /** The current playlist. */
    private Playlist playlist;

    /** The async connection task. */
    private ConnectionTask cacheItemTask;

    /** Seekbar showing playing track progress. */
    private SeekBar seekBar;

    /** The TextView showing the current time. */
    private TextView timeCurrentView;

    /** The TextView showing the total time. */
    private TextView timeTotalView;

    /** The TextView showing the title of the currently playing track. */
    private TextView trackTitleView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The default color value (-1 if not set). */
    int appTitleId = -1;

    /** Code for a pending Ringtone permission request. */
    private int pendingPermissionCode = -1;

    /** Playlist position of the track for a pending Ringtone permission request (-1 if none). */
    private int pendingPermissionTrack = -1;

    /**
     * Current playback mode.
     * @see PlaybackMode
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /** Display object for Toast messages. */
    private Toast toast = null;

    /** Tint color for control icons. */
    private int defaultIconColor = 0xDFFFFFFF;

    /** Tint color for inactive shuffle and repeat icons. */
    private int inactiveIconColor = 0xDFFFFFFF;

    /** True if service is bound. */
    private boolean serviceBound = false;

    /** True is service binding has been requested but has not completed. */
    private boolean bindRequested = false;

    /** True if the Set as Ringtone menu entry is enabled. */
    private boolean ringtoneMenuEnabled = true;

    /** True if the Set as Notification Sound menu entry is enabled. */
    private boolean notificationMenuEnabled = true;

    /** True if the Set as Alarm Sound menu entry is enabled. */
    private boolean alarmMenuEnabled = true;

    /** True if the Share menu entry is enabled. */
    private boolean shareMenuEnabled = true;

    /** True if the toolbar share button is enabled. */
    private boolean shareActionEnabled = true;

    /** Blinking switch. */
    private boolean blinkState = false;

    /** Handler used to post work to the UI thread. */
    private final Handler handler = new Handler();

    /** Last recorded display rotation. */
    private int displayRotation = -1;

    /** The track to autoplay when first playing, or -1 if there is none. */
    private int autoPlayTrack = -1;

    /**
     * Returns a description of an audio item.
     * @param item the item to describe.
     * @return the description.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)". Missing
        // parts are skipped with no empty separators.
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                // We have a title.  See if there is additional info to tack on.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // A parenthesis is added only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    name = name + " (";

                    if (hasAlbum) {
                        name = name + album;
                        if (hasArtist) {
                            name = name + ", " + artist;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasArtist) {
                        name = name + artist;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }

                    name = name + ")";
                }

                description = name;
                // Radio items get their URL appended after a space.
                if (item.shouldShareUri()) {
                    // For streamed items, append the URL to the description.
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Track is untitled.  Show the url instead.
                String url = item.uri;
                // An untitled item with no URL leaves the description empty.
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Requests the permission needed to set the ringtone or sound.
     * @param code the permission request code (for an alarm, notification, or ringtone).
     * @param position the playlist position of the track.
     */
    private void requestRingtonePermission(int code, int position) {
        // The code and position are stored before any dialog or system prompt, because the result
        // arrives later in onRequestPermissionsResult or in the dialog callbacks.
        pendingPermissionCode = code;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Additional rationale should be displayed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        (DialogInterface dialog, int which) -> {
                            // showConfirmDialog passes one listener to both buttons, so the button
                            // is identified by which. Cancel lands in default and clears the
                            // pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK. Request the permission.
                                    ActivityCompat.requestPermissions(Audio495283.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                default:
                                    // Cancel or another selection.
                                    pendingPermissionCode = -1;
                                    pendingPermissionTrack = -1;
                            }
                        },
                        (DialogInterface dialog) -> {
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                        });
            } else {
                // The request code is the sound kind (1 to 3). onRequestPermissionsResult uses it
                // to choose the RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
            // While storage permission is missing, nothing is set here. The sound is set from
            // onRequestPermissionsResult once permission is granted.
            return;
        }
        // This path runs only when storage permission is already held. A code other than 1 to 3
        // sets nothing but still clears the pending state.
        switch (code) {
            case RINGTONE_PERMISSION_REQUEST:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /** Loads the playlist. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.action.LOAD", null,
                this, Audio495283_PlaylistManager.class);
        loadIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", "Audio495283_playlist.json");
        loadIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The max age goes with the request as MAX_AGE_MILLISECS, and the file name as FILENAME.
        startService(loadIntent);
    }

    /**
     * Shows information concerning the current track.
     * @param item the track to query.
     * @param shoutcast shoutcast status, or null if the source is not a shoutcast stream.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus shoutcast) {
        // The task and pending track are cleared first, so a later cancel of the progress dialog
        // finds nothing to cancel.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The handler is created with the activity, so the dialog work runs on the thread that
            // created it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastText = "";
                    // The empty status object means no stream info. The title and listener lines
                    // are added only for a real status.
                    if (shoutcast != null && shoutcast != ShoutcastStatus.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            // Example: a description "Live" gives the title "Song", a blank line,
                            // then "Live".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText = getString((shoutcast.serverStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // removeDialog above drops the progress dialog before the info dialog replaces
                    // it.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode in the playlist and the service, updates the icon state in
     * the title bar, and saves the mode in the shared preferences.
     * @param shuffleMode the shuffle mode.
     * @param message optional toast message (null if none).
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when it does not hold the same tracks as the
                // activity list, or when there is no activity list.
                if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is persisted under PLAYLIST_MODE. getShuffleMode reads that key, so the toolbar
        // toggle and the menu check follow the stored value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the icons in the music_controls view to tint colors for the shuffle mode.
     * @param shuffleMode the current shuffle mode.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            // SEQUENTIAL and unknown values get the inactive color. SHUFFLE gets the default
            // color.
            switch (shuffleMode) {
                case SEQUENTIAL:    // shuffle is off
                    // Show the icon with the disabled look.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:   // shuffle is on
                    // Show the icon with the normal look.
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Enable, but don't highlight, any invalid value.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the icons in the music_controls view to tint colors for the repeat mode.
     * @param repeatMode the current repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF and unknown values show the plain repeat icon in the inactive color. ONE_TRACK
            // switches to the repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    // Show the icon with the disabled look.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Change the icon to Repeat One and show it with the normal look.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(
                            this, R.attr.colorPrimary));
                    view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Enable, but don't highlight, any invalid value.
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode in the audio service, updates the icon state in
     * the title bar, and saves the mode in the shared preferences.
     * @param repeatMode the repeat mode.
     * @param message optional toast message (null if none).
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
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
                // This is the key getRepeatMode reads. The indicator tap cycles from the stored
                // value, not from the list.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a confirmation dialog.
     * @param message the confirmation message.
     * @param listener button press listener.
     * @param cancelListener cancel listener.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the play/pause button states.
     * @param playing true if a track is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service is playing this activity's
        // list. Exactly one of the two buttons is visible.
        boolean showPauseIcon = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cached file with the given name exists.
     * @param fileName the cached file name.
     * @return true if the file is stored in the cache.
     */
    private boolean hasCachedFile(String fileName) {
        // False when the cache service is unbound or the name is empty. Only then is the cached
        // path checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Decides whether a given html string that produced no track title or stream info is new, or if
     * it has already failed.
     * @param html the html text to check.
     * @return true if the text has not been failed before.
     */
    private boolean isNewBadHtml(String html) {
        // null counts as already failed, so it never triggers a new fetch.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the user for the permission to write settings.
     * @param code the permission request code (for an alarm, notification, or ringtone).
     * @param position the playlist position of the track.
     */
    private void requestWriteSettingsPermission(int code, int position) {
        pendingPermissionCode = code;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                (DialogInterface dialog, int which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK. Request the permission.
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.valvotia.seventeentopsongskpop"));
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                            break;
                        default:
                            // Cancel or another selection.
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                    }
                },
                (DialogInterface dialog) -> {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
        );
    }

    /**
     * Hands a loaded playlist to the audio service, carrying over the current track and player state.
     * @param loadedPlaylist the loaded playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded list to playlist before calling, so the isSameInstance test below
        // compares the service's list with the loaded list itself. When neither isSameInstance nor
        // isSamePlaylist holds, the method returns here and the service keeps its own list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null) {
                if (!tempPlaylist.isSameInstance(playlist)) {
                    if (!tempPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the loaded list.
                    int index = tempPlaylist.getCurrentIndex();
                    // The service list's current index is reused only when it still points at the
                    // service's current item. Otherwise the loaded list is searched for that item,
                    // first by item and then by URL. With no current item the index is -1.
                    if (index == -1 || !AudioItem.isSameTrack(tempPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Ensure the player state in this list matches the one tracked by the service.
                loadedPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 wherever the activity hands a list to the service, here and
            // in playTrack, onClick and the receivers.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a toast message.
     * @param message the message text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the previous one instead
            // of queuing behind it.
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
     * Applies a set of colors to play controls throughout the UI.
     * @param themeColor -1 to get the theme's color, or a specific color to apply.
     */
    private void applyThemeColors(int themeColor) {
        // -1 means use the toolbar theme. When the theme reference resolves to 0, defaultIconColor
        // keeps its previous value.
        if (themeColor == -1) {
            // No specific color was supplied.  Get the theme's default.
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeResId));
                defaultIconColor = themeColor;
            }
        } else {
            // Use the supplied color.
            defaultIconColor = themeColor;
        }

        // The inactive icon color matches the icon color by default, but can be otherwise
        // specified in the theme.
        inactiveIconColor = defaultIconColor;
        // The shuffle and repeat icons get the theme's tint of the icon color. They keep the plain
        // icon color when the theme reference is 0.
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getTheme(this, themeResId), defaultIconColor);
        }

        // Apply the chosen color to the play/pause buttons.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the title and time text.
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        // Color the direction buttons.
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the shuffle and repeat status icons.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Color the time text.
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Sets the selected item as a ringtone or sound.
     * @param position the index of the item to select.
     * @param ringtoneType a RingtoneManager type constant.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // The checks run in order: storage mounted, list present, valid position, not a live
        // stream, and telephony for ringtones only.
        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {
            AudioItem item = null;

            if (playlist != null) {
                // Get the AudioItem selected by the user.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch the intent that will asynchronously save the ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the list's folder and the type, and saves the
                    // sound asynchronously.
                    intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the displayed total time.
     * @param value the text to display.
     */
    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Plays the specified track.
     * @param trackIndex the track index.
     */
    private void playTrack(int trackIndex) {
        // The current index is set before the item is checked, so an index without an item still
        // moves the list's cursor.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Abort if the item is not valid.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        // Starts the audio service.
        if (audioService != null) {
            // The service always receives the activity's list before the start intent, so the
            // track index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-start is turned off, so only the explicit play intent below starts playback.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next bindPlayerControls rewrite the title
            // from the service.
            trackTitleView = null;

            // The first play before binding also binds. Once bound, the controls are rebound at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerControls();
            }
        }
    }

    /**
     * Sets the displayed current time.
     * @param value the text to display.
     */
    private void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * Gets the analytics event name.
     * @return the event name.
     */
    private static String getAnalyticsEvent() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets a displayable form of the specified ringtone type.
     * @param ringtoneType a RingtoneManager type constant.
     * @return a corresponding descriptive label.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                // The shown callers pass only the three RingtoneManager types handled above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Sets the text in the track title view.
     * @param title the text to display.
     */
    private void setTrackTitle(String title) {
        // statusText tracks the shown title. It is saved with the instance state and compared
        // against the no-track placeholder elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Fetches the playlist asynchronously. */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio495283_PlaylistManager.class);

        // Save info needed for asynchronous creation of the playlist.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio495283/playlist_929944_495624_495283";
        builder.origin = PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The builder's list goes through the manager's static slot, not through the intent.
        Audio495283_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio495283_track_files);
        expandIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio495283_track_titles);
        expandIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio495283_track_descriptions);
        expandIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio495283_track_types);
        expandIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME",
                "Audio495283_playlist.json");
        // Save-after-expanding makes the expanded list persist without a separate save.
        expandIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The progress is shown after the service is started. It is hidden on the expanded or
        // expand-error broadcast.
        startService(expandIntent);

        // Show the refresh progress.
        showRefreshProgress();
    }

    /** Refreshes the recycler view adapter. */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter. Later calls swap the list into the existing adapter,
        // so the scroll position is kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio495283));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The value comes from savePlaylistState. Position 0 is used when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If a track is supposed to automatically play, do so.
        if (playlist != null && audioService != null) {
            // An explicit track wins over a pending first-track play. Each request is cleared
            // after one attempt, whether or not it interrupted playback.
            if (autoPlayTrack >= 0) {
                // Start the specified track.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback is interrupted only when the service is active, or paused on a
                // different list. A pause on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // Interrupt playback.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Start the first track.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // Interrupt playback.
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gets the preferences provider for this activity.
     * @return the preferences.
     */
    private SharedPreferences getPrefs() {
        // Modes live in this named file. The scroll index and track state go to getPreferences(MODE_PRIVATE),
        // a separate file for this activity.
        return getSharedPreferences("com.valvotia.seventeentopsongskpop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the saved repeat mode.
     * @return the mode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Because a default is supplied, repeatMode is null afterwards only when getPrefs
            // returns null. Enum.valueOf throws IllegalArgumentException for a stored name that
            // matches no constant.
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the saved shuffle mode.
     * @return the mode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // As in getRepeatMode, the fallbacks below apply only when getPrefs returns null.
            playlistMode = ShuffleMode.valueOf(value);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /** Saves the playlist state and the first visible list index for when the activity is restored. */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list, so 0 is stored instead.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The player state and current track are written next to the scroll index
                        // in the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks if the playlist is the active one.
     * @return true if it is, false otherwise.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks for ability to write to settings (required for setting ringtone, notification sound, or
     * alarm).
     * @return true if the application can write settings, false otherwise.
     */
    private boolean canWriteSettings() {
        // From API 23 on, the permission must be checked with canWrite.
        boolean result = true;
        // Below API 23 the write-settings permission is granted at install time, so true is
        // returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Tests if the current device has telephony capability.
     * @return true if telephony is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports its
        // absence.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Shows the refresh progress on the refresh action item, or remembers to do so later. */
    void showRefreshProgress() {
        // Without the menu item, the request is remembered in refreshProgress and applied in
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Reconciles the cache registry with the files on disk once the cache service is bound, unless
     * a reconciliation is still running.
     */
    private void syncCache() {
        if (cacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /** Hides the refresh progress on the refresh action item. */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even without a menu item, so a remembered request is dropped.
        refreshProgress = false;
    }

    /** Binds the player controls. */
    private void bindPlayerControls() {

        // The seek bar is looked up again on each call, because onStop clears the cached
        // reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing this activity's list. Otherwise
            // they are reset to the no-track placeholder.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached or the placeholder
                    // is shown. playTrack and onStop null the view to force a rewrite.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String text;
                    // A position of -1 from the service shows as 0:00 with the bar at 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    pos = audioService.getDuration();
                    text = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
                    setTotalTime(text);
                    // The progress updater is started only while playing, and reschedules itself
                    // every 1000 ms until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this list. The time text follows the
                        // drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Saves the track list. */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.action.SAVE", null,
                this, Audio495283_PlaylistManager.class);
        saveIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME",
                "Audio495283_playlist.json");

        // Save info needed for asynchronous saving of the playlist.
        Audio495283_PlaylistManager.setCurrentPlaylist(playlist);
        // setCurrentPlaylist must run before startService, because the service picks the list up
        // from the manager's static slot.
        startService(saveIntent);
    }

    /** Progress updater. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // The service returns -1 while it has no valid position. The time then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // The service is temporarily returning an invalid value.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The next tick is scheduled only while playing. After onStop, seekBar is null
                    // and the chain ends at the next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Cancels the time view blinking. */
    void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                // The time view is made visible again, so a blink stopped mid-cycle cannot leave
                // it hidden.
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Flashes the current time text. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick flips the time view between visible and invisible.
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /** Handles the click event on the list item. */
    @Override
    public void onItemClick(int position) {
        // Ignore invalid positions.
        if (position < 0) {
            // RecyclerView reports -1 (NO_POSITION) for rows without a position.
            return;
        }

        // Play the track.
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles long-tap event on the list item.
     * @param contextMenu the context menu.
     * @param position the int corresponding to the menu position.
     */
    @Override
    public void onCreateItemMenu(ContextMenu contextMenu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The playlist position is used as the item id, so onContextItemSelected can read
                // it back.
                contextMenu.add(RC_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(RC_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);

            }
            if (notificationMenuEnabled) {
                contextMenu.add(RC_MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(RC_MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(RC_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Activity overrides.
     */

    /** Gets the activity title for analytics. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495283_activity_title);
    }

    /** Gets the type string for analytics purposes. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the array of parent class names.
     * @return the class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this activity is a detail activity.
     * @return true if this activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks whether the parent activity can be reached.
     * @return true if the parent activity can be safely started.
     */
    @Override
    protected boolean isParentReachable() {
        // The parent check is made with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns whether this activity uses the standard toolbar.
     * @return true if this activity uses the standard toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen.
     * @param requestCode the request code.
     * @param resultCode the result code.
     * @param data the result intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    // The pending pair survives the trip to the system write-settings screen. Once
                    // writing is allowed, the storage-permission step runs next.
                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionCode, pendingPermissionTrack);
                    }
                } else {
                    // Write permission was not provided.
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // super still runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Catches the Back button. */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Catch clicks on the player controls.
     * @param v the clicked view.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over the activity's list and resumes at its current index,
                    // or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", PLAY_ALL);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves. Otherwise only the list's own cursor
                // moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any other stored mode counts as
                // on and switches to SEQUENTIAL.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles Context Menu actions on a particular item.
     * @param item the menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemMenu stores the playlist position as the menu item id, so the id is read
        // back as the position here.
        final int position = item.getItemId();
        // An id of -1 cannot be a position, so it goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == RC_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    // The fetch does not start here. Showing the progress dialog runs
                    // onPrepareDialog, which starts the info task for pendingTrack.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent;

        switch (groupId) {
            case RC_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // The order is write-settings permission first, then storage permission.
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;

            case RC_MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;

            case RC_MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                    return true;
                }
                break;

            case RC_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    intent = null;
                    String text = "";

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = describeTrack(audioItem);
                            // Share falls back to the color name only when describeTrack returns
                            // an empty string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case RC_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code. With flags 0, an existing
                        // PendingIntent with an equal intent and code would be reused with its old
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Build the intent that plays the item once it is downloaded.
                        Intent playIntent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", PLAY_ALL);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio495283_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TITLE", title);
                        }
                        // The play intent carries a way to reload the saved list, so playback can
                        // start even if this activity's list is gone by then.
                        Intent loadIntent = Audio495283_PlaylistManager.createLoadIntent(this,
                                "Audio495283_playlist.json");
                        playIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // getService returns null here only when no PendingIntent can be produced.
                        // The user then sees an error toast instead of a download that could never
                        // auto-play.
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // If the cache service is bound, it is called directly. Otherwise the same
                        // request goes to it as a started-service intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", true);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case RC_MENU_GROUP_CACHE_DOWNLOAD_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(audioItem.uri);
                            return true;
                        } else {
                            intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case RC_MENU_GROUP_CACHE_STOP_DOWNLOAD_ITEM:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case RC_MENU_GROUP_PLAY:
            case RC_MENU_GROUP_FORCEPLAY:
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case RC_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause, stop and seek only act on the row that is the current track of the
                    // list the service is playing. Other rows fall through to break.
                    boolean matchItem = sameList && playlist.isCurrentIndex(position);
                    if (matchItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case RC_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean matchItem = sameList && playlist.isCurrentIndex(position);
                    if (matchItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case RC_MENU_GROUP_SEEK_TO_BEGINNING:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean matchItem = sameList && playlist.isCurrentIndex(position);
                    if (matchItem) {
                        // The track is playing or paused, set progress to the beginning.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // The stored resume position is reset as well, so a cached or partially
                        // played copy restarts at 0.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // The track is not playing or paused, clear the stored progress.
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    // The menu event is consumed only after a redraw. Otherwise it falls through
                    // to the trailing return true.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case RC_MENU_GROUP_CACHE_REMOVE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        } else {
                            intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break without acting still return true, so the menu event is consumed.
        return true;
    }

    /**
     * Called when the activity is first created.
     * @param savedInstanceState the instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio495283_activity_title);

        // Show content controls.
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls live in the stub's layout, so the stub must be inflated before the button
        // lookups below.
        if (stub != null) {
            // Set the layout that the stub will inflate.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);

            View replacedView = stub.inflate();
            if (replacedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign the click handlers.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Set up the recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appTitleId is looked up only if it is unset (-1).
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppNameId(this);
        }

        // Restore the track info state.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending track means an info fetch was under way, so the list is loaded
            // with a max age of 0.
            if (pendingTrack != null) {
                restored = true;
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
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent that launched this activity and examine any extras.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is -1 when absent, meaning no track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Fetch the playlist.
        if (!Audio495283_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is still loading, no second load is started. The broadcast from
            // the running load delivers the list.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio495283_track_types, R.array.Audio495283_track_files);
            // A max age of 0 is used when the info dialog or a pending fetch is being restored.
            if (playlistExpandable) {
                // Show a refresh item.
                needRefresh = true;

                // Load the saved list, allowing a day-old list unless restoring the track info dialog.
                loadPlaylist((!showingTrackInfo && !restored) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Open a new list using the tracks provided in the resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio495283/playlist_929944_495624_495283";
                builder = builder.addTracks(this,
                        R.array.Audio495283_track_files,
                        R.array.Audio495283_track_titles,
                        R.array.Audio495283_track_descriptions,
                        R.array.Audio495283_track_types);
                builder.origin = PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // A list that cannot be expanded is built directly from the resource arrays, with
                // the saved modes applied.
                playlist = builder.build();

                // Initialize the adapter.
                refreshAdapter();
            }
        } else {
            // On recreation the expandable flags come from the saved state, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio495283_track_types, R.array.Audio495283_track_files);
                needRefresh = playlistExpandable;
            }

            // Until its broadcast comes, the list shows the playlist that the manager holds.
            playlist = Audio495283_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();

            // The refresh progress is shown again for an expand that is still running. It is
            // hidden once the expanded or error broadcast arrives.
            if (Audio495283_PlaylistManager.isExpanding(this)) {
                // Show that an expand is still running.
                showRefreshProgress();
            }
        }

        // Set the default media controller streaming type.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad view.
        // The ad is loaded here. onDelayedAdLoad loads it into the same layout again.
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        // Remember the initial display orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the default theme color.
        applyThemeColors(-1);
    }

    /**
     * Create dialog.
     * @param id the dialog id.
     * @return appropriate dialog or null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // A new content view is inflated each time the dialog is created, and
                // onPrepareDialog fills it.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        // Clearing the flag stops onSaveInstanceState from
                                        // reopening the dialog after a restart.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task. removeDialog makes the next
                        // showDialog build a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Creates the title bar menu.
     * @param menu the options menu to populate.
     * @return true if menu creation was successful.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is removed when disabled. Otherwise it is pinned to the toolbar with its
        // icon.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshProgress();
            }
        } else {
            // Clearing refreshItem makes showRefreshProgress record the request in refreshProgress
            // instead.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and false as extra arguments.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Load an ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cleanup.
     */
    @Override
    protected void onDestroy() {
        // Cancelling the info task stops its work from completing after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // The blinking of a paused track ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The service reference is dropped only here. onStop leaves it, so onStart can show the
        // last known state until the service reconnects.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu selection.
     * @param item the selected item.
     * @return true if the action was taken.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save information for the existing list.
                savePlaylistState();

                // Expand the list.
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The shuffle items leave handled false, so the superclass also receives the selection
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a list exists. Otherwise they go to the
                // superclass without setting the mode.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String text = "";

                // The share text comes from the service's track first. Otherwise the list's
                // current track is used, and with neither, a fallback built from the default
                // color's name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Radio items get their URL appended. Example: "Listening to X" becomes
                    // "Listening to X" followed by a space and the URL.
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            default:
                handled = false;
        }
        // A false handled value passes the item to the superclass, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list state when pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and track state are saved on every pause, so refreshAdapter can
        // restore them.
        savePlaylistState();
        // The flag is cleared on every pause and set again only by
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Prepares dialog.
     * @param id the dialog id.
     * @param dialog the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The info rows are filled only for a dialog that is meant to be shown and has a
                // view. Otherwise the stale content stays.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the no-title string.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together. Empty
                // fields hide all three.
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
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied in a post, after the description text has been
                            // laid out.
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
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // This runs whenever the progress dialog is shown, so each showing starts a fresh
                // fetch for pendingTrack.
                AudioItem tempTrack = pendingTrack;
                if (tempTrack != null) {
                    if (tempTrack.source.isLiveStream()) {
                        // Only the last URL that gave no result is remembered. Requesting that URL
                        // again skips straight to the basic info.
                        if (isNewBadHtml(tempTrack.uri)) {
                            pendingTrack = tempTrack;
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio495283ShoutcastCallback(this, tempTrack));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{tempTrack.uri});
                        } else {
                            // This stream URL has already failed.  Show only the basic track info.
                            showTrackInfo(tempTrack, ShoutcastStatus.empty());
                        }
                    } else {
                        pendingTrack = tempTrack;
                        Audio495283TrackInfoCallback listener = new Audio495283TrackInfoCallback(this, tempTrack);
                        if (tempTrack.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = tempTrack.uri;
                                // Assets sit under the list's folder when one is set. Example:
                                // folder "music" and url "a.mp3" open "music/a.mp3".
                                // A dialog restored before the playlist is loaded again takes
                                // the folder that this screen gives its playlist.
                                String path = playlist != null ? playlist.folder : "Audio495283/playlist_929944_495624_495283";
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the task is dropped and the
                                // basic info dialog is posted instead.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio495283TrackInfoDialogTask(this, tempTrack));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{tempTrack.uri});
                        }
                    }
                } else {
                    // With no pending track, an error task is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Audio495283TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Called prior to displaying the options menu.
     * @param menu the options menu.
     * @return true if the menu was prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the saved modes. An unknown repeat mode checks OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode playlistMode = getShuffleMode();
                int id = (playlistMode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the response to a sound permission request.
     * @param requestCode the request code.
     * @param permissions the permissions sought.
     * @param grantResults the results of the permission request.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, grantResults is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack holds the playlist position that was long-pressed, not
                    // a RingtoneManager type.
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, grantResults is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, grantResults is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, including denials, empty results from a
        // cancelled request, and codes passed to super.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Refreshes the ad and reloads or expands the playlist if needed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react. A finished expand is run again, and a saved list is
        // reloaded with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio495283_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load the saved list, allowing a day-old list.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Restores the saved instance state.
     * @param savedInstanceState the saved instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity state is retained for a configuration change.
     * @return the object to retain.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the current instance state.
     * @param savedInstanceState the instance state to save.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the currently pending track, if there is one.
        if (pendingTrack != null) {
            // The pending track is saved only while a fetch runs. onCreate uses its presence to
            // load the list with a max age of 0.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Save the last bad html.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Record if the track info dialog was showing, and if so, save its scroll position.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so it is current only when the dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // These keys must match the ones read in onCreate exactly, including LastBad7Html.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the title, album, artist, year, shoutcast data, and description.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Record whether a refresh was in progress.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);

        // Record whether the refresh item should be shown.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects with the audio service.
     */
    @Override
    protected void onStart() {
        // The playback mode is read on every start, so a change made while stopped takes effect.
        super.onStart();

        // Get the current playback mode.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Launch the audio service.
        if (!serviceBound && !bindRequested) {
            // bindRequested stops a second bind while the first is pending. onStop clears both
            // flags so the next start binds again.
            bindRequested = true;
            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", PLAY_ALL);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null. onStop unregisters and nulls them, so each
        // start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.seventeentopsongskpop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Bind to any available playback controls.
        bindPlayerControls();
    }

    /** Releases the audio service. */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio495283_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before the service references it reads go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            // bindRequested is cleared with serviceBound, so onStart can bind again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so lookups and the title are refreshed on the next bind.
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshProgress, so a progress request does not carry over to the next
        // start.
        hideRefreshProgress();
    }

    /**
     * Executes when the toolbar color has been determined.
     * @param argb the ARGB value.
     * @param theme the theme value.
     */
    @Override
    protected void onToolbarSwatchReady(int argb, int theme) {
        // -1 means no swatch color, so the controls' background is left unchanged.
        if (argb != -1) {
            toolbarColor = argb;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        // The theme value goes to applyThemeColors, where -1 triggers the theme lookup.
        applyThemeColors(theme);
    }

    /**
     * Handles "home" events.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Sets the main content view. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** The connection to the audio service. */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference. get may return null, which is
            // why each use below is guarded.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            bindPlayerControls();

            // Start the blinking animation if paused.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Synchronize the service playlist with the collected list.
            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the activity's copy,
                // so both point at one object. An empty or missing service list receives the
                // activity's list instead.
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        // Use the service's copy of the list.
                        playlist = tempPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet.  Provide it now.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshAdapter, this starts the requested track whatever the service is
                // doing. The request is then cleared, so it runs only once.
                if (autoPlayTrack >= 0) {
                    // Interrupt the already-playing track so the requested one can play.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Interrupt the already-playing track so the first one can play.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed from the saved preferences, not from the adopted list's
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** The connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // The file is selected before the merge, so the activity's cache file is merged into
            // the selected one.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio495283_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. cacheService keeps its last reference.
            cacheBound = false;
            cacheItemTask = null;
        }
    };

    /**
     * Asynchronously syncs the cached status of audio items found in the cache, flagging/unflagging
     * pinned items as needed. */
    final class CacheSyncTask extends AsyncTask {
        Audio495283 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // This runs on a background thread and reads the activity's fields directly. activity
            // must be assigned before execute, because it is dereferenced without a check.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServiceList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When this list is not the service's list, every item is compared with an
                    // empty item, so sameTrack only matters inside the isServiceList branch.
                    AudioItem comparisonItem = isServiceList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is tested on every pass, so a cancel from onStop ends the scan
                    // after the current item.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameTrack(comparisonItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned item stays pinned only while the cache is enabled and
                                // its file exists. Otherwise the pin is cleared.
                                if (cacheItem.pinned) {
                                    boolean fileStored = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!fileStored) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned item is pinned when its file is
                                    // present, and reset to NONE when it is not. Either way,
                                    // changed is set.
                                    boolean fileStored = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileStored) {
                                        // There is a matching cached file.  Pin the item.
                                        activity.cacheService.setItemFlag(
                                                url, true);
                                    } else {
                                        // There is no matching cached file.  Clear the status.
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheItem was fetched before the flag and status updates above,
                                // so this reads the state from before those updates.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started only when downloads are enabled, and
                                // never for live streams or items that are not cacheable.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the queued item if it is cacheable
                                    // and not a live stream.
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Mark items that are no longer playing as stopped.
                                    if (!isServiceList || !sameTrack) {
                                        // A PLAYING or STREAMING mark is kept only on the
                                        // service's current track of this same list. Every other
                                        // such item becomes STOPPED.
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Stamp the service track with the appropriate label.
                            if (isServiceList && sameTrack) {
                                // The service's current track is re-stamped on every run. changed
                                // is then true on each run while it plays or is paused, so the
                                // list redraws each time.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and DOWNLOADED checks run. Playing
                    // marks are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileStored = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (!fileStored) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileStored = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileStored) {
                                        // There is a matching cached file.  Pin the item.
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // There is no matching cached file.  Clear the status.
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Return whether a change in the displayed list is warranted.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean. A cancelled task leaves the list as it is, even
            // if the result reports changes.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // Update the adapter to the new state of the list if it changed.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the Playlist Manager Service.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded are handled the same way, except that loaded also saves the list
            // and rebinds the controls.
            String action = intent.getAction();
            if ("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Record whether the loaded list should be handed to the audio service.
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Cache the current/default shuffle and repeat modes.
                RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences, so the saved user choice overrides the
                // modes stored in the loaded file.
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through its static slot, not through the broadcast
                // intent.
                Playlist loadedPlaylist = Audio495283_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Ensure that the proper modes apply.
                    playlist.repeatMode = repeatMode;
                    // playlist already points at the loaded list here, so syncServicePlaylist
                    // receives the same object.
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the adapter.
                    refreshAdapter();

                    // Update the shuffle and repeat state icons.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded list.
                    savePlaylist();

                    // autoPlay was computed against the previous list, before it was replaced
                    // above.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Reflect the loaded list in the player controls.
                    bindPlayerControls();

                    // Start the blinking animation if paused.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Since no playlist was loaded, get one now.
                expandPlaylist();
            } else if ("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Record whether the expanded list should be handed to the audio service.
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Cache the current/default shuffle and repeat modes.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Expanding already saves the list (SAVE_AFTER_EXPANDING), so no save is triggered
                // here.
                Playlist loadedPlaylist = Audio495283_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Ensure that the proper modes apply.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the adapter.
                    refreshAdapter();

                    // Update the shuffle and repeat state icons.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh progress.
                hideRefreshProgress();
            } else if ("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String response = intent.getStringExtra(
                        "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.STATUS");
                if (response != null) {
                    // Enum.valueOf throws for a status name that matches no constant. Only an
                    // expand error hides the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the Set Ringtone Service.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcasts from the Audio Cache Service.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from the Audio Service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one being played.
            if (!isPlayingPlaylist()) {
                // Every broadcast is ignored unless the service is playing this activity's list.
                return;
            }

            if ("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.STATE");
                intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", PLAY_ALL);
                // valueOf throws for a missing or unknown state string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and resets the time before any position
                    // arrives.
                    case Preparing:
                        // Display the known track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the indicators.
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar and display time to the beginning.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Update the indicators.
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is blanked on stop. The no-track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Update the player controls.
                        bindPlayerControls();
                        // bindPlayerControls already sets the buttons. This call repeats it with
                        // playing true.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Update the indicators.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list redraws after each state change so row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek bar must be non-null in order to update the position indicator.
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the new now playing message.
                String message = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.NOW_PLAYING_TEXT");
                // An empty message becomes the placeholder. A real message is blanked when the
                // service is stopped and a real title is already shown.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    // If the service is stopped, clear the message if the current title represents
                    // a valid track.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when a message is present.
                String message = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
