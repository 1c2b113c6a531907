/*
 * Stand-in for the radio and media server that the player's remote tracks come from; it is not
 * part of the app. It serves the files of the folder www beside it, a live stream at /stream that
 * plays www/station.ogg in a loop to each listener, and the stream's SHOUTcast-style status page
 * /7.html, counted from its real connections. From the project's root:
 *
 *     java stubs/radio/MediaServer.java [port] [folder]
 *
 * It listens on 127.0.0.1, port 18765 unless another is given; the track data names that address.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaServer {

  public static final int DEFAULT_PORT = 18765;
  static final int MAX_LISTENERS = 32;
  /* The stream's rate in kbit/s, near that of station.ogg. */
  static final int BITRATE = 16;
  static final String STATION_TITLE = "Station Loop";

  private final HttpServer server;
  private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "media-server");
    thread.setDaemon(true);
    return thread;
  });
  private final File folder;
  private final AtomicInteger listeners = new AtomicInteger();
  private volatile int peakListeners;
  private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    File folder = new File(args.length > 1 ? args[1] : "stubs/radio/www");
    start(port, folder);
    System.out.println("Media server on http://127.0.0.1:" + port + "/ serving " + folder);
    Thread.currentThread().join();
  }

  public static MediaServer start(int port, File folder) throws IOException {
    return new MediaServer(port, folder);
  }

  private MediaServer(int port, File folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(workers);
    server.createContext("/", this::serveFile);
    server.createContext("/stream", this::serveStream);
    server.createContext("/7.html", this::serveStatus);
    server.start();
  }

  public void stop() {
    server.stop(0);
    workers.shutdownNow();
  }

  private void serveFile(HttpExchange exchange) throws IOException {
    File file = new File(folder, exchange.getRequestURI().getPath());
    if (!file.exists() || file.isDirectory()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    String name = file.getName();
    String type = name.endsWith(".ogg") ? "audio/ogg"
        : name.endsWith(".m3u") ? "audio/x-mpegurl"
        : name.endsWith(".pls") ? "audio/x-scpls"
        : name.endsWith(".html") ? "text/html" : "application/octet-stream";
    send(exchange, type, Files.readAllBytes(file.toPath()));
  }

  /* SHOUTcast's 7.html: current, status, peak, max, unique listeners, bitrate, song title. */
  private void serveStatus(HttpExchange exchange) throws IOException {
    // The second field is always 1 and the last is always STATION_TITLE in this stub, while a real
    // SHOUTcast server reports 0 there when no source feeds the stream and puts the current song's
    // title last.
    String counts = listeners.get() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
        + uniqueListeners.size() + "," + BITRATE + "," + STATION_TITLE;
    send(exchange, "text/html", ("<html><body>" + counts + "</body></html>")
        .getBytes(StandardCharsets.UTF_8));
  }

  private void serveStream(HttpExchange exchange) throws IOException {
    if (listeners.get() >= MAX_LISTENERS) {
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
      return;
    }
    byte[] station = Files.readAllBytes(new File(folder, "station.ogg").toPath());
    int current = listeners.incrementAndGet();
    peakListeners = Math.max(peakListeners, current);
    uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
    exchange.getResponseHeaders().set("icy-name", STATION_TITLE);
    exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
    try (OutputStream out = exchange.getResponseBody()) {
      exchange.sendResponseHeaders(200, 0);
      // A quarter of a second of the stream at a time, round the file again and again.
      int chunk = BITRATE * 1000 / 8 / 4;
      for (int offset = 0; ; offset = (offset + chunk) % station.length) {
        out.write(station, offset, Math.min(chunk, station.length - offset));
        out.flush();
        Thread.sleep(250);
      }
    } catch (IOException | InterruptedException e) {
      // The listener went, or the server stops.
    } finally {
      listeners.decrementAndGet();
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
