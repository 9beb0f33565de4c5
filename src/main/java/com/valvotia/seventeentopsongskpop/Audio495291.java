package com.valvotia.seventeentopsongskpop;

import android.Manifest;
import android.app.Activity;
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
 * Material theme playlist activity
 */
public class Audio495291 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    //--------------------------------------------------------------------------------------------
    // Subclasses
    //--------------------------------------------------------------------------------------------

    /**
     * The CacheSyncTask class updates the caching status of tracks in the playlist.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by syncCache just before execute(); doInBackground reads the activity's playlist,
         * cacheService and audioService through this reference on the worker thread.
         */
        Audio495291 activity;



        /**
         * Walks every playlist item and brings its cache entry in line with the files on disk and,
         * when the player is bound, with the player's state. It returns Boolean true when any
         * entry changed, so that onPostExecute redraws the list only then.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true on any setItemFlag or setItemStatus call, so a scan that finds nothing
            // out of date leaves the list alone.
            boolean changed = false;
            // Either service may still be unbound, for example right after onStart. In that case
            // nothing is scanned and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, every file-existence test below is skipped: pinned
                // entries lose their flag and DOWNLOADED entries fall back to NONE.
                final boolean useAppExternalStorage = CacheSettings.isCacheEnabled();
                final boolean autoDownloadOn = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Synchronize cache status with player status
                    final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(). isCurrentTrack is also gated by isPlayingThisPlaylist
                    // below, so rows of a playlist that isn't playing never get a playing or
                    // paused state.
                    final AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    int trackIndex = 0;
                    // isCancelled() is checked on every item so that the cancel(true) from onStop
                    // ends a long scan between items, not only at the end.
                    while (trackIndex < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrentTrack = (item.isSameTrack(currentItem));
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry keeps its flag only while caching is on and a
                                // non-empty file name resolves to an existing file. For example,
                                // if caching is switched off, !useAppExternalStorage is true and
                                // the flag is cleared.
                                if (cacheItem.pinned) {
                                    // See if the downloaded file still exists
                                    if (!useAppExternalStorage || cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                        // The track is no longer downloaded
                                        activity.cacheService.setItemFlag(uri, false);
                                        // Flagging a pinned entry as not downloaded changes what
                                        // the row shows, so the list must be redrawn.
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if this track has been discarded
                                    if (useAppExternalStorage && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                        // The track was never discarded
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // The file is gone or caching is off, so the entry goes
                                        // back to NONE and the row no longer shows it as
                                        // downloaded.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Set in both branches: re-flagging an unpinned DOWNLOADED
                                    // entry as pinned also changes the row.
                                    changed = true;
                                }
                                // Taken from the CacheItem fetched at the top of this iteration.
                                // The queued and playing checks below branch on this value.
                                CacheItem.CacheState oldState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading here.
                                // Live streams and non-cacheable items are left queued.
                                if (autoDownloadOn && (oldState == CacheItem.CacheState.QUEUED)) {
                                    // Queue the download of a queued track
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING ||
                                           oldState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track, or belongs to a playlist the
                                    // service isn't playing, is marked STOPPED. This happens, for
                                    // example, after the player moves on to the next track.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        // Check to see if playing track should be stopped
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Check to see if paused or playing item has to be synchronized
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // The live player state wins for the current track: STREAMING or
                                // PLAYING while it plays, PAUSED while paused. A stopped or
                                // preparing player leaves the entry as set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++trackIndex;
                    }
                } else {
                    // Just synchronize to see if item has been discarded
                    final int count = activity.playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // See if the downloaded file still exists
                                    if (!(useAppExternalStorage &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()))) {
                                        // The track is no longer downloaded
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if this track has been discarded
                                    if (useAppExternalStorage && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists())) {
                                        // The track was never discarded
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // The track was discarded
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        ++trackIndex;
                    }
                }
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }



        /**
         * Runs on the UI thread. The list is redrawn only when the scan wasn't cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                // A null result counts as no change.
                if (result != null && ((Boolean)result).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }



        /**
         * Nothing to undo on cancel; a cancelled scan's result is simply dropped and the list is
         * not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the player's state, position, now-playing text, track and error
     * broadcasts, and unregistered in onStop. It keeps the controls, title and list rows in step
     * with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service broadcasts for whatever it plays; without this guard, a different
            // playlist's events would overwrite this screen's seek bar and title.
            if (!isPlayingThisPlaylist()) {
                // Ignore if event is from playlist that is not playing
                return;
            }
            String action = intent.getAction();
            if ("com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must be the name of an AudioService.PlayerState constant. valueOf
                // throws IllegalArgumentException on an unknown name and NullPointerException when
                // the extra is missing.
                String stateName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.STATE");
                intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // refreshControls re-reads duration and position and, while playing,
                    // reschedules progressUpdater; the paused-time blink is stopped.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Only the buttons change; blinkTimer toggles the current-time label until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // The pause button shows while the track loads, the position is reset to zero,
                    // and the title takes the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a broadcast that arrives after a restart has
                        // to look the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clear track title unless there is already an error displayed
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear track title
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so that the playing and paused marks on the
                // rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same value drives both the slider and the time label, so it is in the
                    // same unit as the duration that refreshControls sets as the slider maximum.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.valvotia.seventeentopsongskpop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. When the player is stopped and the
                // title holds something other than no_track, such as an error message, the title
                // is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.TRACK_CHANGED".equals(action)) {
                // No action required
            } else if ("com.valvotia.seventeentopsongskpop.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and also lands in statusText, so
                // refreshControls won't overwrite it with the now-playing text.
                String errorMessage = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests this activity sends to
     * Audio495291_PlaylistManager. The loaded or expanded playlist is read from the manager's
     * static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the current playlist with the loaded playlist
                boolean isCurrentlyPlaying = ((audioService != null) &&
                                              ((audioService.getPlaylist() == null) ||
                                               audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences and are copied onto the loaded playlist, so a
                // reload never resets the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio495291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and player state into the new playlist
                    // and installs it in the service; see mergePlaylistInline.
                    mergePlaylistInline(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (isCurrentlyPlaying) {
                        // Replace the service playlist without stopping the current audio
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist, for example a missing file or one older than the
                // allowed age, so the playlist is rebuilt from the track resources. expandPlaylist
                // also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentlyPlaying = ((audioService != null) &&
                                              ((audioService.getPlaylist() == null) ||
                                               audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio495291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistInline(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentlyPlaying) {
                        // Replace the service playlist without stopping the current audio
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over, so it
                // can't keep spinning after a finished expansion.
                stopRefreshSpin();
            } else if ("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the activity field of the same name; it holds a
                // PlaylistStatus constant name, not a title.
                String statusText = intent.getStringExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a name that isn't a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Ignore
                            break;
                        // Only a failed expansion changes the screen, by stopping the spinner that
                        // expandPlaylist started. Failed loads and saves leave the current list
                        // shown.
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Callers set the playlist field to newPlaylist before calling, so the instance check
         * compares the service's playlist with the new one. If the service holds an unrelated
         * playlist, the method returns without touching the service. Otherwise the service's track
         * is located in the new playlist. Example: the service is on index 4, but after a reload
         * that track sits at 7; the item at 4 no longer matches, so indexOf finds 7 and the new
         * playlist selects it.
         */
        private void mergePlaylistInline(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (!servicePlaylist.isSameInstance(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // Select the track the service is on in the new playlist
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when it is valid and still points at
                        // the track the service is on.
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    // Falls back to a URI match when the item itself isn't found,
                                    // for example when only its metadata changed.
                                    index = newPlaylist.indexOf(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 from a failed search leaves the new playlist's own
                        // current index as it is.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Copying the player state lets the list rows show playing or paused right
                    // away.
                    newPlaylist.playerState = audioService.getState();
                }
                // Reached whenever the service is bound and newPlaylist is non-null, including
                // when the service had no playlist before.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Receives the outcome broadcasts from SetRingtoneService; both actions are accepted and need
     * no response here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }



    //--------------------------------------------------------------------------------------------
    // User properties
    //--------------------------------------------------------------------------------------------

    // The main playlist
    private Playlist playlist;



    //--------------------------------------------------------------------------------------------
    // User methods
    //--------------------------------------------------------------------------------------------

    private String buildShareText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out the empty parts, and appends the URI
        // when the item allows sharing it. Example: title "Song", album "LP", artist "Band" and no
        // year give "Song (LP, Band)". An item without a title contributes its URI alone. The text
        // is always wrapped in the listening_to string, even when it is empty.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Without album, artist or year the parentheses are left out and only the title is
                // used.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // shouldShareUri decides whether the link goes out with the text; a single space
                // separates the two.
                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // With no title, the URI is used on its own whatever shouldShareUri says; if the
                // URI is empty too, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the context-menu
     * groups. The code and track index are kept in fields because the permission answer arrives
     * later in onRequestPermissionsResult. If the permission is already held, setAsSound runs at
     * once and the fields go back to -1.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before. A rationale dialog then asks first: OK
            // requests the permission with the stored code, while Cancel, any other button or
            // dismissing clears the stored request so no stale track index is used later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                            case Dialog.BUTTON_POSITIVE:
                                                                ActivityCompat.requestPermissions(Audio495291.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                                                break;
                                                            case Dialog.BUTTON_NEGATIVE:
                                                                permissionRequestCode = -1;
                                                                permissionTrackIndex = -1;
                                                                break;
                                                            default:
                                                                permissionRequestCode = -1;
                                                                permissionTrackIndex = -1;
                                                                break;
                                                        }
                                                    }
                                                },
                                                new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        permissionRequestCode = -1;
                                                        permissionTrackIndex = -1;
                                                    }
                                                });
            } else {
                // First request, or the user chose not to be asked again: the system answers
                // straight away through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // -1 in both fields means no request is pending; onActivityResult checks for exactly that.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the manager to read the saved playlist JSON if it is no older than ageTime
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 24 hours, or 0 while track info is being restored, and onRestart passes 24
     * hours.
     */
    private void loadPlaylistFromCache(long ageTime) {
        Intent loadIntent = new Intent("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio495291_PlaylistManager.class);
        loadIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", "Audio495291_playlist.json");
        loadIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.MAX_AGE_MILLISECS", ageTime);
        startService(loadIntent);
    }

    /**
     * Called from the metadata task callbacks once a fetch ends. The dialog work is posted to the
     * handler created with the activity, so it runs on the main thread. metadataTask and
     * pendingItem are cleared first so that a later onSaveInstanceState no longer saves the fetch
     * as in progress.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus shoutcastStatus) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the indeterminate progress dialog before the info dialog opens.
                    removeDialog(3);
                    String metadata;
                    // An absent status, or the very instance ShoutcastStatus.empty() returns,
                    // means no stream data: only the item title is shown.
                    if (shoutcastStatus == null || shoutcastStatus == ShoutcastStatus.empty()) {
                        metadata = "";
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title reported by the stream follows the item title after a blank
                        // line.
                        if (shoutcastStatus.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcastStatus.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each: online or offline (serverStatus not zero means online),
                        // current and unique listeners, peak, maximum and bitrate.
                        metadata = getString(
                                shoutcastStatus.serverStatus != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners,
                                shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners,
                                shoutcastStatus.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners,
                                shoutcastStatus.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, shoutcastStatus.bitrate
                        );
                    }
                    trackInfoShoutcast = metadata;
                    // This path fills neither artist, album nor year, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog(2) creates the dialog once and calls onPrepareDialog every time
                    // it opens, which copies these fields into the views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back and outside taps, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }



    //--------------------------------------------------------------------------------------------
    // Internal properties
    //--------------------------------------------------------------------------------------------

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static ParentChecker sParentChecker = new ParentChecker();
    private Toast toast = null;
    /**
     * Starting tint only; applyThemeColors in onCreate replaces both colors before the controls
     * are first drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding marks a bindService call still
     * waiting for a connection, so that onStart doesn't bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * At most one reconciliation runs at a time: syncCache only starts a new one once the previous
     * task has FINISHED, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Remembers that the spinner should turn while the refresh menu item doesn't exist yet; it is
     * saved in the instance state so the spin survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * see refreshList and the player connection.
     */
    private boolean pendingAutoPlay;
    private MenuItem refreshItem;
    private ConnectionTask pendingRequest;
    /**
     * -1 until onCreate resolves the app name resource used in the share fallbacks.
     */
    int appTitleId = -1;
    /**
     * The track-info dialog's contents live in these fields so that onSaveInstanceState can keep
     * them and onPrepareDialog can refill a recreated dialog.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The fetch behind progress dialog 3. It is cancelled when that dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when it finishes.
     */
    MetadataTask metadataTask;
    /**
     * A stream URI whose status fetch failed; isNewHtml compares against it so the same URI isn't
     * fetched again. It is volatile because it can be written off the main thread and read on it.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so that a recreated
     * activity can restart the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * Which visibility the next blink tick applies to the current-time label.
     */
    private boolean timeBlinkState = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * refreshList or the player connection, whichever sees the service and playlist first.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackSource = PlaybackMode.STREAM;
    private int toolbarColor;
    /**
     * Pending permission request and its track index, kept across the asynchronous permission and
     * settings screens; -1 means none.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the main
     * thread where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the AudioService binding started in onStart or playTrack and reconciles the two
     * playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference and may be null, which the checks
            // below handle.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // refreshControls also updates the play/pause buttons
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Paused
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist without starting playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Use activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds this playlist, its instance replaces the local
                    // one and feeds the adapter, so the current index and player state the service
                    // updates show on the list.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Replace with service playlist
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // A track index from the launch intent wins over the generic play-first-track
                // request; both are consumed here so refreshList won't replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are redrawn because the mode getters may now fall back to the bound
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // in, and only then is the registry reconciled with the disk.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio495291_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache request is dropped with the connection.
            pendingRequest = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label; stopTimeBlink ends the cycle and forces the label visible
            // so a hidden phase isn't left on screen.
            if (currentTimeView != null) {
                if (timeBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Polls the service once a second and copies the position to the slider and the time label. It
     * reschedules itself only while the service is playing, so it stops by itself on pause or
     * stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null &&
                    seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    final int updateInterval = 1000;
                    // Posted on the seek bar, so the callback runs on the main thread.
                    seekBar.postDelayed(progressUpdater, updateInterval);
                }
            }

        }
    };



    //--------------------------------------------------------------------------------------------
    // Internal methods
    //--------------------------------------------------------------------------------------------

    private void setAsSound(int trackIndex, int soundType) {
        // Without mounted external storage nothing is attempted, and the toast names the sound
        // type, for example ringtone.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Sends the item, the playlist folder and the sound type to SetRingtoneService; its result
        // comes back as a broadcast to SetRingtoneReceiver.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Live streams are refused because they have no fixed file to use as a sound.
                if (!item.source.isLiveStream()) {
                    // Set item
                    if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting system sounds needs WRITE_SETTINGS, which on newer systems is granted only from a
     * system settings screen. OK opens that screen with request code 50, and onActivityResult(50)
     * resumes with requestStoragePermission using the stored code and index. Any other answer
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.valvotia.seventeentopsongskpop"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Installs an empty playlist with this screen's folder, modes and id as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save the result to
     * the playlist JSON. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent dispatchIntent = new Intent("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.action.EXPAND",
                                           null,
                                           this.getApplicationContext(),
                                           Audio495291_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio495291/playlist_929944_495624_495291";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same id that onCreate gives the playlist it builds directly.
        builder.id = getClass().getName();
        // The playlist is handed over statically before the intent is sent, so the manager has it
        // when the EXPAND action arrives.
        Audio495291_PlaylistManager.setCurrentPlaylist(builder.build());
        dispatchIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495291_track_files);
        dispatchIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495291_track_titles);
        dispatchIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495291_track_descriptions);
        dispatchIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495291_track_types);
        dispatchIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", "Audio495291_playlist.json");
        dispatchIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(dispatchIntent);
        // Spins now, or later in onCreateOptionsMenu if the menu item doesn't exist yet.
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and menu listener; later
     * calls only swap the playlist. Then the cache is reconciled, the scroll position saved by
     * savePlaybackPosition is restored, and a pending autoplay runs if the service is bound.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,  playlist, R.layout.audio_list_row_audio495291));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (this.audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||: the track plays when the service is stopped, or
                    // paused on another playlist. Example: paused on this playlist, so nothing is
                    // started and the user's pause is kept.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !wasPlayingThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // Consumed whether or not it played, so a launch request fires at most once.
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !wasPlayingThisPlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Nothing to play, so the reset below isn't needed.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reconciles the cache registry with the files on disk once the cache service is bound, unless
     * a reconciliation is still running.
     */
    private void syncCache() {
        // An unbound cache service means there is nothing to reconcile; a task that hasn't
        // finished blocks a second one.
        if (cacheService != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            // The reference must be set before execute(), because doInBackground reads it on the
            // worker thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * A named preference file that holds the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.valvotia.seventeentopsongskpop.AudioActivity",
                Activity.MODE_PRIVATE);
    }

    /**
     * The stored preference is the authority and defaults to OFF when the key is missing. valueOf
     * never returns null, since it throws on an unknown name, so the fallbacks below only run when
     * the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode with the PLAYLIST_MODE key: SEQUENTIAL when unset, and
     * fallbacks only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row as listIndex, which refreshList scrolls back to.
     * NO_POSITION, for example for an empty list, is stored as 0. commit() writes synchronously,
     * so the values exist before the activity can be killed after onPause.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int top_item_index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top_item_index == RecyclerView.NO_POSITION) {
                top_item_index = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top_item_index);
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
     * True only when the service is bound, a local playlist exists and the service's playlist is
     * the same one by isSamePlaylist; it gates every control that acts on the player.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so no settings screen is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expanding the refresh item's action view shows the spinner.
     */
    void startRefreshSpin() {
        // Without a menu item the spin starts once the options menu is created
        refreshSpinning = (refreshItem == null);
        if (refreshItem  != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the spinner and clears the pending flag so a later onCreateOptionsMenu won't
     * restart it.
     */
    private void stopRefreshSpin() {
        if (refreshItem  != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service
     * plays this playlist, the controls show its duration, position, title and play state, and a
     * new seek listener is installed each time. Otherwise everything resets to zero, the no_track
     * title and a disabled slider.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is shown only when no title has been set or the title is
                    // no_track, so an error message from the ERROR broadcast stays on screen.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    // The duration becomes the total-time label, with -1 shown as 0:00.
                    position = audioService.getDuration();
                    time = (position != -1 ? TimeFormatter.format(position) : "0:00");
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second polling that keeps the slider moving.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset slider
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // fromUser leaves out the setProgress calls made by the code itself.
                        // Seeking only reaches the service for this playlist, while the label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager statically, then the SAVE intent is sent; the
     * PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.action.SAVE", null, this, Audio495291_PlaylistManager.class);
        serviceIntent.putExtra("com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME", "Audio495291_playlist.json");
        Audio495291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The label is forced visible because the timer may have stopped on a hidden phase.
     */
    void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is found lazily and cached; if the layout lacks it, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing; other methods compare it with no_track
     * to tell an error or track title from the empty state.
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
     * A color of -1 means the primary color of the toolbar theme; if there is no toolbar theme,
     * activeColor keeps its previous value. The inactive color comes from the theme for the chosen
     * active color, or equals it. The transport buttons, title and times get the active color,
     * while the shuffle and repeat indicators start inactive until their update methods recolor
     * them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeId), this.activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * The position is an adapter row, which is also the playlist index. The playlist's current
     * index moves even when no service is bound, but playback starts only through a bound service,
     * by a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            // Tell service to play track
            if (audioService != null) {
                // The service always gets this screen's playlist, so a tap plays from this list
                // even if another playlist was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", position);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // Binding here covers a tap that comes before the onStart binding has connected;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        final String EVENT_NAME_SUFFIX = "_event";
        return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml; onPrepareDialog passes a
     * stream URI, and a false result skips the network fetch.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE. The service's playlist is shuffled again only when there is no local playlist or
     * hasSameTracks returns false. The mode is then stored under PLAYLIST_MODE and the optional
     * message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Pushes the mode to the service through its setter, mirrors it on the local playlist, redraws
     * the icon and stores it under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * A single Toast is reused, so rapid toggles replace its text instead of queueing several
     * toasts.
     */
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
     * Exactly one of play and pause is visible. Playing counts only for this playlist. Example:
     * the service plays another playlist, so the play button shows here even though audio is
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean player_state_playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (player_state_playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (player_state_playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode show
     * the plain shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable inactive; ONE_TRACK switches to the repeat-one drawable and
     * ALL_TRACKS to the repeat drawable, both tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }



    //--------------------------------------------------------------------------------------------
    // Required method implementation
    //--------------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView's NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group is the action, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. The
     * ringtone entry needs telephony as well as its enabled flag.
     */
    @Override
    public final void onCreateItemMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }



    //--------------------------------------------------------------------------------------------
    // Superclass method override and implementation
    //--------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495291_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker about the "material" parent.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held, the stored sound request moves on to the storage step; otherwise
     * it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service's play action with the playlist's current index, or 0 without a
     * playlist; pause and stop need a bound service. Previous and next go to the service when it
     * plays this playlist and otherwise only move the local selection. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play / pause
            if (audioService != null) {
                // Each press gives the service this screen's playlist, so play always acts on the
                // list shown.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Nothing plays; only the highlighted row changes, so the adapter is redrawn.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // The next mode is worked out from the stored preference, not from the icon.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index set in onCreateItemMenu, and -1 goes to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When the write-settings permission is missing, its screen comes first; both
                    // paths end in requestStoragePermission and then setAsSound.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares the item's text built by buildShareText, with the app name as fallback.
                if (shareMenuEnabled) {
                    AudioItem shareItem = null;
                    String shareText = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            shareText = buildShareText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            // pendingItem names the track, and showDialog(3) opens the progress dialog whose
            // onPrepareDialog starts the metadata fetch.
            case 6:
                if ((playlist != null)) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: the play intent carries the track index, playlist id, manager
            // prefix, optional title and a nested PendingIntent that reloads the playlist JSON. It
            // is wrapped in a PendingIntent for the cache service to fire after the download,
            // passed directly when bound or through a DOWNLOAD intent otherwise. The two
            // PendingIntents get separate request codes from RequestCodes.next().
            case 11:
                if ((playlist != null)) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent startIntent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startIntent.putExtra(
                                "com.valvotia.seventeentopsongskpop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio495291_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio495291_PlaylistManager.createLoadIntent(this, "Audio495291_playlist.json");
                        startIntent.putExtra(
                                "com.valvotia.seventeentopsongskpop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                playlistLoadIntent, 0));
                        PendingIntent pendingIntent;
                        pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD", null,
                                                           this.getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", true);
                                intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with AUTOPLAY false when the cache service is reached by intent.
            case 12:
                if ((playlist != null)) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD", null,
                                                       this.getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Removes the cached copy, directly or through a DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.DELETE", null,
                                                       this.getApplicationContext(),AudioCacheService.class);
                            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Pauses only if the row is the current track of the playlist the service is playing;
            // otherwise nothing happens.
            case 16: {
                boolean success = ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                if (success) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Same check as pause, but sends the stop action.
            case 17: {
                boolean success = ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                if (success) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Restarts from zero. For the service's current track it seeks to 0 and clears the
            // stored progress; for other rows only the stored progress is cleared, which needs the
            // cache service. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    boolean success = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (success) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        notify = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores the saved dialog and menu
     * state, and on a fresh start takes the autoplay extra. Then it obtains a playlist. With the
     * manager idle, an expandable playlist is loaded from its cache and a fixed one is built from
     * the resource arrays. With the manager busy, its current playlist is shown until the result
     * broadcast arrives.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio495291_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Looked up after inflation because the buttons come from the stub's layout.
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
        View button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't resize the RecyclerView itself, so it can skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleId == -1) {
            appTitleId = AppInfo.getAppNameId(this);
        }
        final String REFRESH_SPIN_KEY = "StartProgressWhenActionReady";
        final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
        final String AUDIO_PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
        final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
        final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
        final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
        final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
        final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
        final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
        final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
        final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
        final String LAST_BAD_HTML_KEY = "LastBad7Html";
        final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
        final String STATUS_TEXT_KEY = "StatusText";
        // Set when track info was showing or being fetched before the restart
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            restoringTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A fetch in progress when the activity was destroyed; the restored dialog 3 runs
            // onPrepareDialog again, which restarts it from pendingItem.
            if ((pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY)) != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // Restores the title, including an error message, before any broadcast arrives.
            if ((statusText = savedInstanceState.getString(STATUS_TEXT_KEY)) != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(REFRESH_SPIN_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(AUDIO_PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent origIntent = this.getIntent();
        if (origIntent != null && savedInstanceState == null) {
            final String NOTIFICATION_EXTRA = "fromNotification";
            final String AUTOPLAY_EXTRA = "AutoPlayTrack";
            // Read only on a fresh start, so a rotation doesn't replay the launch track.
            autoPlayTrack = origIntent.getIntExtra(AUTOPLAY_EXTRA, -1);
            origIntent.getBooleanExtra(NOTIFICATION_EXTRA, false);
        }
        pendingAutoPlay = false;
        // Starting a second load or expansion while the manager works would race with the
        // broadcast already due.
        if (!Audio495291_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio495291_track_types, R.array.Audio495291_track_files);
            if (playlistExpandable) {
                final long TWENTY_FOUR_HOURS_IN_MILLISECONDS = 86400000;
                refreshNeeded = true;
                // 24 hours normally; 0 when the track-info dialog was showing or being fetched
                // before recreation.
                long ageTime = (!trackInfoShowing && !restoringTrackInfo ?
                        TWENTY_FOUR_HOURS_IN_MILLISECONDS : 0l);
                loadPlaylistFromCache(ageTime);
            } else {
                // Create the playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio495291/playlist_929944_495624_495291";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio495291_track_files, R.array.Audio495291_track_titles, R.array.Audio495291_track_descriptions, R.array.Audio495291_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The same id that expandPlaylist uses, so both kinds of playlist match each other
                // in isSamePlaylist checks.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After a recreation both flags were already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio495291_track_types, R.array.Audio495291_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Until its broadcast comes, the list shows the playlist that the manager holds.
            playlist = Audio495291_PlaylistManager.getCurrentPlaylist();
            refreshList();
            if (Audio495291_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // The volume keys adjust music volume on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's primary color; onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info alert, whose content view is kept in trackInfoView for
     * onPrepareDialog to fill; OK or cancel clears trackInfoShowing. Dialog 3 is the indeterminate
     * progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        trackInfoShowing = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog so it isn't restored
                        // later; without a task the dialog is only dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Share is pinned to the toolbar or removed. The refresh item stays only when refreshNeeded;
     * if a spin was requested before the item existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        final int REFRESH_ITEM_ID = R.id.refresh;
        if (refreshNeeded) {
            refreshItem = menu.findItem(REFRESH_ITEM_ID);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(REFRESH_ITEM_ID);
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
        // A fetch still running would otherwise call showTrackInfo on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The blinking of a paused track ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding. Share uses the service's now-playing
     * text and the track URI when allowed, or the playlist's current item, and falls back to the
     * app name. Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The now-playing text counts only when it isn't empty or the no_track
                // placeholder.
                if (audioService != null && audioService.hasTrack()) {
                    String playerText = audioService.getNowPlayingText();
                    if (playerText != null && playerText.length() > 0 &&
                        !playerText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playerText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += String.valueOf(' ');
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildShareText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                retValue = true;
                break;
            // Both shuffle entries leave retValue false, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            default:
                break;
        }
        if (!retValue) {
            if (super.onOptionsItemSelected(item)) {
                retValue = true;
            }
        }
        return retValue;
    }

    /**
     * The scroll row and player state are written every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream status, description) shows its
     * heading, divider and text only when the field is non-empty. For dialog 3, the fetch starts:
     * a live stream gets a status task unless its URI equals lastBadHtml, an asset track reads its
     * asset file, and any other track is read from its URI. Each path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        TextView textView;
        View divider;
        View heading;
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                      trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll is applied after the new text is laid out;
                            // before layout there is nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        ShoutcastInfoTask.Listener streamListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastStatus(ShoutcastStatus shoutcastStatus) {
                                showTrackInfo(trackItem, shoutcastStatus);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // ShoutcastStatus.empty() follows through onShoutcastStatus.
                            }
                        };
                        // Audio495291ShoutcastCallback also keeps a bad url in lastBadHtml.
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio495291ShoutcastCallback(this, trackItem));
                        metadataTask = streamTask;
                        // The result reaches showTrackInfo through the callback, which also
                        // records a failed URI in lastBadHtml.
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        // This URI failed before, so the dialog shows just the title without
                        // contacting the stream.
                        showTrackInfo(trackItem, ShoutcastStatus.empty());
                    }
                } else {
                    // Process local audio track
                    pendingItem = trackItem;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            onMetadataLoaded(null);
                        }

                        public void onMetadataLoaded(ShoutcastStatus shoutcastStatus) {
                            showTrackInfo(trackItem, shoutcastStatus);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio495291ShowDialogCallback(this, trackItem));
                        metadataTask = assetTask;
                        try {
                            String url = trackItem.uri;
                            // A dialog restored before the playlist is loaded again takes the
                            // folder that this screen gives its playlist.
                            String folder = playlist != null ? playlist.folder : "Audio495291/playlist_929944_495624_495291";
                            // With no folder the URI alone is the asset path. Example: folder "F"
                            // and URI "a.mp3" give "F/a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            // openFd throws IOException when the asset can't be opened; the catch
                            // below ends the fetch.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The fetch state is cleared before posting, so a save in between
                            // won't restart a failed fetch.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable remove = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                };
                                handler.post(new Audio495291ShowRunnable(this, trackItem));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(new Audio495291ShowDialogCallback(this, trackItem));
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // No item to fetch, for example after a restore without one; a toast runnable is
                // posted instead.
                if (handler != null) {
                    Runnable remove = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    };
                    handler.post(new Audio495291ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the entries matching the stored shuffle and repeat modes each time the menu is shown,
     * so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(id);
                if  (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if  (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 continue the stored sound request when the first result is granted; an
     * empty result array means the dialog was cancelled. The stored request is cleared afterwards
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again, and a
     * SAVED status reloads the cache with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio495291_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * The keys must match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        final String REFRESH_SPIN_KEY = "StartProgressWhenActionReady";
        final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
        final String AUDIO_PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
        final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
        final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
        final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
        final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
        final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
        final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
        final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
        final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
        final String LAST_BAD_HTML_KEY = "LastBad7Html";
        final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
        final String STATUS_TEXT_KEY = "StatusText";
        super.onSaveInstanceState(outState);
        // Saving pendingItem lets a recreated dialog 3 restart its fetch.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the view, since trackInfoScrollY is updated
                // only here and on restore.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_SPIN_KEY, refreshSpinning);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(AUDIO_PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers, then refreshes the
     * controls. Each step is guarded so a second onStart without onStop doesn't bind or register
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding stops a second bindService while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to audio playback service
            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.valvotia.seventeentopsongskpop.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Covers every action AudioServiceReceiver handles; the DEFAULT category is added to
            // each filter.
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.seventeentopsongskpop.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.seventeentopsongskpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.seventeentopsongskpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed now, and again in onServiceConnected once the binding completes.
        refreshControls();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * scan, unbinds both services and unregisters the receivers. It ends by clearing the cached
     * views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio495291_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            // Stop all scans
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending bind is unbound too, because bindService has already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next use looks the views up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A swatch color of -1 means none: the controls background keeps its color. applyThemeColors
     * receives the toolbarColor parameter, not the field set just above.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

}
