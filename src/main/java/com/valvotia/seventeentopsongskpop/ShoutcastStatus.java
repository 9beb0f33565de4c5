package com.valvotia.seventeentopsongskpop;

/**
 * A SHOUTcast server's status as its status page (7.html) gives it: listener figures, bitrate and
 * the song now playing. The screens show it in the track-info dialog of a live stream.
 */
public class ShoutcastStatus {

  private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

  /** 0 when the server has no source (offline), otherwise online. */
  public final int serverStatus;
  public final int currentListeners;
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String songTitle;

  public ShoutcastStatus(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.serverStatus = serverStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /**
   * The one status that stands for "no status": the screens compare against it with == and then
   * show only the track's own title.
   */
  public static ShoutcastStatus empty() {
    return EMPTY;
  }

  /** The song now playing, never null ("" when the server names none). */
  public String getSongTitle() {
    return songTitle;
  }
}
