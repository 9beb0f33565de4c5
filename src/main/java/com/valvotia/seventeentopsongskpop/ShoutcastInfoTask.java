/*
 * doInBackground makes one HTTP request and leaves the stream url and an error code in fields.
 * onPostExecute reads those fields to choose between onError followed by an empty status, or the
 * parsed status alone, so one task serves one url. parse and read are static helpers that use no
 * task state.
 */
package com.valvotia.seventeentopsongskpop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's SHOUTcast server for its status page, 7.html at the root of the stream's
 * URL, and hands the status to its listener. The page's body holds seven comma-separated fields:
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. When no
 * status can be read the listener first hears why (onError), then gets ShoutcastStatus.empty(),
 * so the screen still shows the track's own details.
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastStatus> {

  /** No answer: the server is down or the connection failed. */
  public static final int ERROR_NO_ANSWER = -1;
  /** The server answered with an HTTP error status. */
  public static final int ERROR_HTTP = -2;
  /** The answer is not a status page: not text, no body, fewer fields or a field not a number. */
  public static final int ERROR_NOT_STATUS_PAGE = -3;

  /**
   * DOTALL lets the body span lines, and the greedy group runs to the last </body>.
   */
  private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /** Hears, on the main thread, the status of the stream a ShoutcastInfoTask asked about. */
  public interface Listener {

    /** The stream's status; ShoutcastStatus.empty() after onError. */
    void onShoutcastStatus(ShoutcastStatus status);

    /**
     * No status could be read for the stream url (as given to execute); code is one of the
     * ERROR_ constants. The screens keep the url of ERROR_NO_ANSWER and ERROR_NOT_STATUS_PAGE
     * (lastBadHtml) and do not ask it again.
     */
    void onError(String url, int code);
  }

  private final Listener listener;
  private String url;
  /**
   * Set only on the paths that return null, which are the only cases in which onPostExecute reads
   * it.
   */
  private int error;

  public ShoutcastInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastStatus doInBackground(String... urls) {
    // Only the first url is used.
    url = urls[0];
    try {
      HttpURLConnection connection =
          (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      try {
        // A SHOUTcast server sends its stream, not the page, to a client that is no browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Any status other than 200 counts as ERROR_HTTP.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          error = ERROR_HTTP;
          return null;
        }
        String type = connection.getContentType();
        // A missing content type, or one that does not start with text/, skips reading and is
        // reported as not a status page.
        ShoutcastStatus status = type != null && type.startsWith("text/")
            ? parse(read(connection.getInputStream())) : null;
        if (status == null) {
          error = ERROR_NOT_STATUS_PAGE;
        }
        return status;
      } finally {
        // disconnect runs on every return path above, including the HTTP error.
        connection.disconnect();
      }
    } catch (IOException e) {
      // getResponseCode and reading the body can also throw, so a connection that drops mid-read
      // ends as ERROR_NO_ANSWER as well.
      error = ERROR_NO_ANSWER;
      return null;
    }
  }

  @Override
  protected void onPostExecute(ShoutcastStatus status) {
    if (status == null) {
      listener.onError(url, error);
      // The listener hears onError first and then the empty status, in that order.
      status = ShoutcastStatus.empty();
    }
    listener.onShoutcastStatus(status);
  }

  /**
   * The status a 7.html page gives, or null when the page is not one. The song title is the rest
   * of the body after the sixth comma, so it may hold commas itself.
   */
  static ShoutcastStatus parse(String page) {
    Matcher body = BODY.matcher(page);
    if (!body.find()) {
      return null;
    }
    // The limit of 7 keeps commas in the title; for example, 5,1,10,100,4,128,A, B gives the title
    // "A, B".
    String[] fields = body.group(1).split(",", 7);
    // Fewer than six commas means the page is no status page.
    if (fields.length < 7) {
      return null;
    }
    try {
      return new ShoutcastStatus(number(fields[0]), number(fields[1]), number(fields[2]),
          number(fields[3]), number(fields[4]), number(fields[5]), fields[6]);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static int number(String field) {
    // trim allows spaces around numbers. An empty field throws NumberFormatException, which makes
    // parse return null.
    return Integer.parseInt(field.trim());
  }

  private static String read(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      // Decodes as UTF-8 whatever charset the response header names.
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
