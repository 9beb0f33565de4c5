package com.valvotia.seventeentopsongskpop.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for a SHOUTcast (v1) radio server, which no served package provides; the live-stream
 * and web-file tracks point at it. It listens on loopback only and serves the status page /7.html;
 * at a file path (one ending in a file name with an extension, as the web-file tracks' paths do)
 * a whole WAV file of FILE_SECONDS of its tone, with Content-Length, after which the connection
 * ends; at any other path an endless live stream: a 440 Hz tone as 8 kHz 8-bit mono WAV
 * (64 kbit/s). Its figures are its own: listeners are its open stream connections (at most
 * MAX_LISTENERS), the song title is settable. Port: system property shoutcast.port, else
 * environment SHOUTCAST_PORT, else 8000. Manual run: java -cp target/classes
 * com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer ["song title"]
 */
public class ShoutcastStubServer {

  public static final int MAX_LISTENERS = 32;
  private static final int BYTES_PER_SECOND = 8000;
  private static final int BITRATE = BYTES_PER_SECOND * 8 / 1000;
  /** A quarter second: 110 whole periods of the tone, so chunk after chunk plays seamlessly. */
  private static final int CHUNK = BYTES_PER_SECOND / 4;
  private static final int FILE_SECONDS = 3;

  private final ServerSocket server;
  private final List<Socket> listeners = new ArrayList<Socket>();
  private int peakListeners;
  private volatile String songTitle = "Test tone - A 440 Hz";
  private Thread acceptor;

  /** Binds loopback at port (0: any free port); start() begins serving. */
  public ShoutcastStubServer(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public static int configuredPort() {
    String port = System.getProperty("shoutcast.port", System.getenv("SHOUTCAST_PORT"));
    return port != null ? Integer.parseInt(port) : 8000;
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void setSongTitle(String songTitle) {
    this.songTitle = songTitle;
  }

  public void start() {
    acceptor = new Thread("shoutcast-stub") {
      @Override
      public void run() {
        try {
          while (true) {
            final Socket socket = server.accept();
            if (server.isClosed()) {
              // accepted while stop() was closing the server: it is not served
              socket.close();
              return;
            }
            new Thread("shoutcast-stub-client") {
              @Override
              public void run() {
                serve(socket);
              }
            }.start();
          }
        } catch (IOException e) {
          // closed by stop()
        }
      }
    };
    acceptor.start();
  }

  /** Closes the server and ends every stream; no connection is served once it returns. */
  public void stop() throws IOException {
    server.close();
    try {
      acceptor.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    synchronized (this) {
      for (Socket socket : listeners) {
        socket.close();
      }
    }
  }

  private void serve(Socket socket) {
    try {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      String[] request = String.valueOf(in.readLine()).split(" ");
      // Headers are read and dropped, so a client that sends Icy-MetaData: 1 gets no interleaved
      // title blocks, unlike a SHOUTcast server, which then inserts metadata into the stream.
      for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
        // headers are not needed
      }
      OutputStream out = socket.getOutputStream();
      if (request.length > 1 && request[1].equals("/7.html")) {
        byte[] page = statusPage().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
            + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(page);
      } else if (request.length > 1 && isFile(request[1])) {
        byte[] data = tone(FILE_SECONDS * BYTES_PER_SECOND);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: "
            + (44 + data.length) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(wavHeader(data.length));
        out.write(data);
      } else {
        stream(socket, out);
      }
    } catch (IOException e) {
      // the client went away
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /** A file path: its last segment is a name with an extension, such as track3.mp3. */
  private static boolean isFile(String path) {
    return path.lastIndexOf('.') > path.lastIndexOf('/') + 1;
  }

  /** The classic v1 page: CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
  synchronized String statusPage() {
    Set<InetAddress> unique = new HashSet<InetAddress>();
    for (Socket socket : listeners) {
      unique.add(socket.getInetAddress());
    }
    // The status field is always 1 here, whereas a SHOUTcast v1 server reports 0 there while no
    // source is connected.
    return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
        + unique.size() + "," + BITRATE + "," + songTitle + "</body></html>";
  }

  private void stream(Socket socket, OutputStream out) throws IOException, InterruptedException {
    synchronized (this) {
      if (listeners.size() >= MAX_LISTENERS) {
        out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      listeners.add(socket);
      peakListeners = Math.max(peakListeners, listeners.size());
    }
    try {
      // Streams start with an HTTP/1.0 status line; a SHOUTcast v1 server answers stream requests
      // with "ICY 200 OK" and icy- headers.
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + BITRATE + "\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      out.write(wavHeader(Integer.MAX_VALUE - 36));
      byte[] chunk = tone(CHUNK);
      while (true) {
        out.write(chunk);
        out.flush();
        Thread.sleep(250);
      }
    } finally {
      synchronized (this) {
        listeners.remove(socket);
      }
    }
  }

  /** length bytes of the 440 Hz tone, 8 kHz 8-bit unsigned samples. */
  private static byte[] tone(int length) {
    byte[] samples = new byte[length];
    for (int i = 0; i < length; i++) {
      samples[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / BYTES_PER_SECOND));
    }
    return samples;
  }

  /**
   * A WAV header for 8 kHz 8-bit mono PCM of dataLength bytes; the live stream gives the largest
   * length, as its data never ends.
   */
  private static byte[] wavHeader(int dataLength) {
    byte[] header = new byte[44];
    put(header, 0, "RIFF");
    putInt(header, 4, dataLength + 36);
    put(header, 8, "WAVEfmt ");
    putInt(header, 16, 16);
    putInt(header, 20, 1 | 1 << 16);                // PCM, one channel
    putInt(header, 24, BYTES_PER_SECOND);            // sample rate
    putInt(header, 28, BYTES_PER_SECOND);            // byte rate
    putInt(header, 32, 1 | 8 << 16);                 // block align 1, 8 bits a sample
    put(header, 36, "data");
    putInt(header, 40, dataLength);
    return header;
  }

  private static void put(byte[] bytes, int at, String ascii) {
    System.arraycopy(ascii.getBytes(StandardCharsets.ISO_8859_1), 0, bytes, at, ascii.length());
  }

  private static void putInt(byte[] bytes, int at, int value) {
    for (int i = 0; i < 4; i++) {
      bytes[at + i] = (byte) (value >> (8 * i));
    }
  }

  public static void main(String[] args) throws IOException {
    ShoutcastStubServer server = new ShoutcastStubServer(configuredPort());
    if (args.length > 0) {
      server.setSongTitle(args[0]);
    }
    server.start();
    System.out.println("SHOUTcast stand-in at http://localhost:" + server.getPort() + "/");
  }
}
