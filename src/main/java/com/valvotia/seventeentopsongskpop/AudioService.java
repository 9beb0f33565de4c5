/*
 * Runs playback as a small state machine. A PLAY request goes through play(), which either plays a
 * track of the held playlist or, for another playlist, waits for it through loadedPlaylist or a
 * manager broadcast before setPlaylist starts startIndex. playTrack resets the single MediaPlayer
 * and prepares asynchronously. onPrepared then starts it, while onCompletion and onError move on
 * through advance. Every state change passes through setState, which mirrors it into the playlist,
 * broadcasts it with the player type and keeps or drops the foreground notification.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through a MediaPlayer: assets from the playlist's folder, the
 * other tracks from their URLs. Screens bind to it to read its state and hand it their playlist,
 * start it with its play, pause, stop, next and previous actions, and follow it through its local
 * broadcasts. While it has a track, a notification leads back to the playlist's screen. The
 * playlist managers tell it of each playlist they load or expand, from their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

  /**
   * Preparing covers both a track being prepared and a play request waiting for its playlist to
   * load.
   */
  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  private static final String PACKAGE = "com.valvotia.seventeentopsongskpop";
  /**
   * The screens use these action names through the getXAction methods; onStartCommand matches them
   * exactly.
   */
  static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
  static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
  static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
  static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
  static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
  static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
  static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
  static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
  static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
  /**
   * Every broadcast goes through send(), so each one carries CATEGORY_DEFAULT.
   */
  static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
  /**
   * The launch extra of the notification's intent; the screens read it in onCreate.
   */
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
  /**
   * The same id must be used when the channel is created in onCreate and when the notification is
   * built.
   */
  private static final String CHANNEL_ID = "audio_player";

  /**
   * The playlist a manager loaded last, kept ready for a play request that names its id. Volatile
   * because the managers set it on their worker threads.
   */
  static volatile Playlist loadedPlaylist;

  /**
   * The track a play request waiting for its playlist starts at: with autoPlay on, the next
   * playlist handed over starts playing there. Screens set it to 0 and autoPlay off when they hand
   * over their own playlist, which drops such a request.
   */
  public int startIndex;
  /**
   * Errors in a row: a track that plays clears it. When every track of the playlist has failed in
   * a row, playback stops.
   */
  int errorCount;
  /**
   * Null until the first playTrack and again after each release; between those, playTrack reuses
   * it through reset().
   */
  MediaPlayer player;
  private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
  private LocalBroadcastManager broadcastManager;
  /**
   * Turned on only by play() for a playlist it does not hold, and turned off when that playlist
   * arrives or cannot be loaded.
   */
  private boolean autoPlay;
  private Playlist playlist;
  private AudioItem currentItem;
  private String nowPlayingText = "";
  private PlayerState state = PlayerState.Stopped;
  /**
   * PLAYER_TYPE of the screens' intents, sent back with each state.
   */
  private int playerType;
  /**
   * Hears the playlist manager that loads the playlist a play request waits for.
   */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // One wait gets one answer: whichever of the three registered actions arrives first ends the
      // registration.
      AudioService.this.broadcastManager.unregisterReceiver(this);
      final Playlist loaded = AudioService.loadedPlaylist;
      // If a screen has already handed over its own playlist and cleared autoPlay, the late answer
      // is ignored and nothing stops.
      if (!AudioService.this.autoPlay) {
        return;
      }
      // The filter also admits PLAYLIST_NOT_LOADED and ERROR; those, or a LOADED that left no
      // playlist behind, end the request with a stop.
      if (intent.getAction().endsWith(".PLAYLIST_LOADED") && loaded != null) {
        AudioService.this.setPlaylist(loaded);
      } else {
        AudioService.this.autoPlay = false;
        AudioService.this.stop();
      }
    }
  };

  /**
   * Called after a fresh load, before the manager's PLAYLIST_LOADED broadcast goes out.
   */
  static void onPlaylistLoaded(final Playlist playlist) {
    AudioService.loadedPlaylist = playlist;
  }

  /**
   * Called with the playlist as it was before expansion: what was kept of that playlist is
   * released, since its expanded form replaces it.
   */
  static void onPlaylistExpanded(final Playlist playlist) {
    final Playlist loaded = AudioService.loadedPlaylist;
    // Only releases the kept playlist when it is the one being expanded; another manager's kept
    // playlist stays.
    if (loaded != null && loaded.isSamePlaylist(playlist)) {
      AudioService.loadedPlaylist = null;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    // On API 26 and later a notification needs an existing channel, so startForeground in setState
    // depends on this step.
    if (Build.VERSION.SDK_INT >= 26) {
      final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          this.getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    // An intent without the extra keeps the type from earlier intents.
    this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
    return this.binder;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The system may hand over a null intent, which is ignored here.
    if (intent != null) {
      this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
      final String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
        this.play(intent);
      } else if (ACTION_PAUSE.equals(action)) {
        this.pause();
      } else if (ACTION_STOP.equals(action)) {
        this.stop();
      } else if (ACTION_NEXT.equals(action)) {
        this.advance(Playlist.AdvanceReason.MANUAL);
      } else if (ACTION_PREVIOUS.equals(action) && this.playlist != null) {
        this.playlist.previous();
        this.playTrack(this.playlist.getCurrentIndex());
      }
    }
    // After being killed, the service is not restarted by the system.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    this.broadcastManager.unregisterReceiver(this.playlistReceiver);
    if (this.player != null) {
      this.player.release();
      this.player = null;
    }
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPrevAction() {
    return ACTION_PREVIOUS;
  }

  public PlayerState getState() {
    return this.state;
  }

  public Playlist getPlaylist() {
    return this.playlist;
  }

  /**
   * The service plays on from this playlist: the track playing now goes on, and next, previous
   * and the end of the track follow this playlist's current index and modes.
   */
  public void setPlaylist(final Playlist playlist) {
    // Only the reference changes here. For example, a screen handing over a reloaded copy while
    // track 2 plays leaves the player alone, and only the next advance reads the new copy's index.
    this.playlist = playlist;
    if (this.autoPlay && playlist != null) {
      this.autoPlay = false;
      this.errorCount = 0;
      // errorCount starts fresh so earlier failures do not count against the new playlist.
      this.playTrack(this.startIndex);
    }
  }

  public void setAutoPlay(final boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  /**
   * The track the player holds, which may differ from the playlist's current one after a screen
   * has moved that; null before the first track.
   */
  public AudioItem getCurrentItem() {
    return this.currentItem;
  }

  public String getNowPlayingText() {
    return this.nowPlayingText;
  }

  /**
   * A prepared track, playing or paused: only then are its position and duration known.
   */
  public boolean hasTrack() {
    return this.state == PlayerState.Playing || this.state == PlayerState.Paused;
  }

  public boolean isPlaying() {
    return this.state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return this.state == PlayerState.Paused;
  }

  public boolean isStopped() {
    return this.state == PlayerState.Stopped;
  }

  /**
   * The track is a live stream.
   */
  public boolean isStreaming() {
    return this.currentItem != null && this.currentItem.source.isLiveStream();
  }

  /**
   * In milliseconds; -1 without a prepared track.
   */
  public int getPosition() {
    return this.hasTrack() ? this.player.getCurrentPosition() : -1;
  }

  /**
   * In milliseconds; -1 without a prepared track.
   */
  public int getDuration() {
    return this.hasTrack() ? this.player.getDuration() : -1;
  }

  /**
   * POSITION_CHANGED follows once the player has moved.
   */
  public void seekTo(final int millis) {
    if (this.hasTrack()) {
      this.player.seekTo(millis);
    }
  }

  public void setRepeatMode(final Playlist.RepeatMode mode) {
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Plays TRACK_INDEX of the playlist; a paused track asked for again resumes, and one playing or
   * preparing goes on. A request naming a playlist the service does not hold (sent when a download
   * finishes) waits for that playlist, loading it through its manager unless a manager has just
   * loaded it.
   */
  private void play(final Intent intent) {
    // A request without TRACK_INDEX plays the first track.
    final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
    final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // Waits only when the request names an id that differs from the held playlist, or when there
    // is no playlist yet; a request without an id always targets the held one.
    if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
      this.startIndex = index;
      this.autoPlay = true;
      final Playlist loaded = AudioService.loadedPlaylist;
      // A manager that loaded the playlist just before this request has left it in loadedPlaylist,
      // so no second load is needed.
      if (loaded != null && playlistId.equals(loaded.id)) {
        this.setPlaylist(loaded);
      } else {
        this.loadPlaylist(intent);
      }
      return;
    }
    // A user's request starts a fresh run, so failures counted before it no longer lead to a stop.
    this.errorCount = 0;
    final AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
    // isStopped is checked because player is null after a stop. A paused same-uri track resumes,
    // while a playing or preparing one is left untouched instead of restarting.
    if (item != null && !this.isStopped() && item.isSameTrack(this.currentItem)) {
      if (this.isPaused()) {
        this.player.start();
        this.setState(PlayerState.Playing);
      }
    } else {
      this.playTrack(index);
    }
  }

  /**
   * Until the manager's broadcast comes, the request's TITLE is the now-playing text.
   */
  private void loadPlaylist(final Intent intent) {
    final String title = intent.getStringExtra(EXTRA_TITLE);
    final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
    final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    // Whatever played before stops now, although the state moves to Preparing, not Stopped.
    this.releasePlayer();
    this.nowPlayingText = title != null ? title : "";
    this.setState(PlayerState.Preparing);
    // The manager's prefix must end with its separator; for example, prefix "a.b." gives
    // "a.b.broadcast.PLAYLIST_LOADED".
    final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(prefix + "broadcast.ERROR");
    // Lets the managers' broadcasts that carry CATEGORY_DEFAULT still match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Removing any earlier registration first means a newer request replaces an older wait instead
    // of registering the receiver twice.
    this.broadcastManager.unregisterReceiver(this.playlistReceiver);
    this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException ex) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.autoPlay = false;
      this.stop();
    }
  }

  /**
   * Makes the track at index current and prepares it; onPrepared starts it.
   */
  private void playTrack(final int index) {
    final AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
    // Without a playlist, or when getItem gives null, state, player and current item stay
    // unchanged and no broadcast goes out.
    if (item == null) {
      return;
    }
    this.playlist.setCurrentIndex(index);
    this.currentItem = item;
    // An item without a title shows its uri.
    this.nowPlayingText = item.title != null ? item.title : item.uri;
    // The listeners are attached once when the player is created; reset() returns a used player to
    // its idle state so setDataSource can be called again.
    if (this.player == null) {
      this.player = new MediaPlayer();
      this.player.setOnPreparedListener(this);
      this.player.setOnCompletionListener(this);
      this.player.setOnErrorListener(this);
      this.player.setOnSeekCompleteListener(this);
    } else {
      this.player.reset();
    }
    // The screens get the new title and the track change before the Preparing state.
    this.send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText));
    this.send(new Intent(BROADCAST_TRACK_CHANGED));
    this.setState(PlayerState.Preparing);
    try {
      if (item.isAsset()) {
        // Assets sit below the playlist's folder; for example, folder "pop" and uri "a.mp3" open
        // "pop/a.mp3".
        final AssetFileDescriptor fd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
        try {
          this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
          // Closing straight away is fine because setDataSource does not keep the caller's
          // descriptor.
          fd.close();
        }
      } else {
        // A track downloaded into the screens' cache (audio_cache.dat) plays from its file.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Only a pinned entry, one whose file was found on disk, is played from the cache; any
        // other case gives "" and falls back to streaming the URL.
        final String cached = cache != null && cache.getItem(item.uri).pinned ? cache.getPath(item.uri) : "";
        this.player.setDataSource(cached.length() > 0 ? cached : item.uri);
      }
      // The result comes later through onPrepared or onError; until then the state stays
      // Preparing.
      this.player.prepareAsync();
    } catch (IOException | IllegalArgumentException ex) {
      // A source that fails at once is handled like a playback error, so it counts toward
      // errorCount and skips ahead in the same way.
      this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  private void pause() {
    if (this.isPlaying()) {
      this.player.pause();
      this.setState(PlayerState.Paused);
    }
  }

  private void stop() {
    // The player is released before the state goes out, so screens that see Stopped find no
    // player. stopSelf does not end a service that screens are still bound to.
    this.releasePlayer();
    this.setState(PlayerState.Stopped);
    this.stopSelf();
  }

  private void releasePlayer() {
    if (this.player != null) {
      this.player.release();
      this.player = null;
    }
  }

  /**
   * Moves on in the playlist, or stops at its end (see Playlist.advance for the repeat modes).
   */
  private void advance(final Playlist.AdvanceReason reason) {
    // The playlist decides both whether there is a next track and which one it is; false means
    // playback stops.
    if (this.playlist != null && this.playlist.advance(reason)) {
      this.playTrack(this.playlist.getCurrentIndex());
    } else {
      this.stop();
    }
  }

  @Override
  public void onPrepared(final MediaPlayer mp) {
    // A track that reaches the prepared stage breaks the run of errors.
    this.errorCount = 0;
    mp.start();
    this.setState(PlayerState.Playing);
  }

  @Override
  public void onCompletion(final MediaPlayer mp) {
    this.advance(Playlist.AdvanceReason.COMPLETED);
  }

  /**
   * Skips to the next track, as a user's next would, or stops when the playlist ends or every
   * track has failed in a row. A stop goes out before the error, a new track after it, so the
   * screens show the message until the next track's title replaces it.
   */
  @Override
  public boolean onError(final MediaPlayer mp, final int what, final int extra) {
    this.errorCount++;
    // The message is built before playTrack replaces nowPlayingText, so it names the track that
    // failed.
    final String message = this.getString(R.string.audio_player_error, this.nowPlayingText);
    // Because of short-circuiting, advance runs only while errors are fewer than the tracks. For
    // example, with 3 tracks the first and second errors skip ahead, while the third stops without
    // moving the index.
    final boolean skip = this.playlist != null && this.errorCount < this.playlist.size()
        && this.playlist.advance(Playlist.AdvanceReason.MANUAL);
    if (!skip) {
      this.stop();
    }
    this.send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    if (skip) {
      this.playTrack(this.playlist.getCurrentIndex());
    }
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // and advance a second time.
    return true;
  }

  @Override
  public void onSeekComplete(final MediaPlayer mp) {
    // Sends where the player actually landed, which may differ from the millis passed to seekTo.
    this.send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
  }

  /**
   * The playlist's playerState follows, so lists show it; the notification shows while there is a
   * track.
   */
  private void setState(final PlayerState state) {
    this.state = state;
    // When no playlist is held, only the service's own state changes.
    if (this.playlist != null) {
      this.playlist.playerState = state;
    }
    this.send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
        .putExtra(EXTRA_PLAYER_TYPE, this.playerType));
    // stopForeground(true) also removes the notification. Each other state re-posts it under the
    // same id, which refreshes its title.
    if (state == PlayerState.Stopped) {
      this.stopForeground(true);
    } else {
      this.startForeground(R.id.audio_player_notification, this.buildNotification());
    }
  }

  /**
   * A screen names its playlist after its own class, so the notification opens that screen.
   */
  private Notification buildNotification() {
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(this.nowPlayingText)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    if (this.playlist != null) {
      // playlist.id is used as a class name in this package, so the id must be a screen's full
      // class name for the notification to open anything.
      final Intent screen = new Intent().setClassName(this, this.playlist.id).putExtra(EXTRA_FROM_NOTIFICATION, true);
      // With request code 0 and FLAG_UPDATE_CURRENT, each rebuild updates the one pending intent
      // instead of adding a new one.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return builder.build();
  }

  private void send(final Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    this.broadcastManager.sendBroadcast(intent);
  }
}
