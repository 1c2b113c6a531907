/*
 * Exercises the downloader and the audio cache service against a local HTTP server started before
 * each test. Tests drive both services through intents and the bound AudioCacheControl, then check
 * the broadcasts, the written files and the cache index. The server records every path it is asked
 * for. For a path starting with "/slow" it sends part of a 3 MiB body and then holds the rest on
 * the release latch, so a test can watch, cancel or redirect a download that is still running.
 * Each test registers its broadcast recorders before starting any work, then pumps the host until
 * the expected number of events arrives.
 */
package com.ixlerel.dev6716.app753441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

  /**
   * Cache actions, broadcasts and extras are spelled by appending to this prefix, e.g. PREFIX +
   * "AudioCache.broadcast.DOWNLOADED".
   */
  private static final String PREFIX = "com.ixlerel.dev6716.app753441.";
  /**
   * Holds 100000 bytes, filled with 7 in startServer. It is served for every path that is neither
   * slow nor .html, and tests compare saved file lengths with TRACK.length.
   */
  private static final byte[] TRACK = new byte[100000];

  private final TestHost host = new TestHost();
  /**
   * Holds a slow response after its first 2200000 bytes until a test or stopServer counts it down.
   * It is counted down at most once per test, since the latch has a count of one.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Server handler threads append while the test thread reads, hence a copy-on-write list.
   * aDownloadCancelledWhileQueuedEndsCancelledWithNoRequest asserts that it holds only
   * "/slow.mp3".
   */
  private final List<String> requested = new CopyOnWriteArrayList<>();
  private HttpServer server;
  private String base;

  @Before
  public void startServer() throws Exception {
    Arrays.fill(TRACK, (byte) 7);
    // Port 0 lets the system pick a free port, and base is built from the port actually bound, so
    // parallel runs do not clash.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requested.add(path);
      boolean slow = path.startsWith("/slow");
      // A slow path gets 3 * 1024 * 1024 = 3145728 zero bytes, a .html path gets "<html/>", and
      // anything else gets TRACK.
      byte[] body = slow ? new byte[3 * 1024 * 1024] : path.endsWith(".html") ? "<html/>".getBytes() : TRACK;
      // The declared type is what fileDownloaderRefusesAnUnacceptableTypeAndMissingParameters
      // matches against its unacceptable list, "text/html".
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
      // The full length is declared up front, so for a slow path the client expects 3145728 bytes
      // and cannot finish while only 2200000 have arrived.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body, 0, slow ? 2200000 : body.length);
        out.flush();
        if (slow) {
          // The 10 second bound keeps a handler thread from hanging forever if no test releases
          // it. The remaining 3145728 - 2200000 = 945728 bytes follow.
          release.await(10, TimeUnit.SECONDS);
          out.write(body, 2200000, body.length - 2200000);
        }
      } catch (Exception e) {
        // the client went
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stopServer() {
    // Counting down first lets any held slow response finish before stop(0) tears the server down
    // without waiting.
    release.countDown();
    server.stop(0);
  }

  /**
   * Builds an explicit FileDownloader intent. toPath may be null, which the refusal test uses to
   * provoke the invalid-parameters error.
   */
  private Intent download(String uri, String toPath) {
    return new Intent(host.app, FileDownloader.class)
        .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
        .putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
  }

  /**
   * Builds the explicit service intent for an action such as "DOWNLOAD", which becomes PREFIX +
   * "AudioCache.action.DOWNLOAD", with the URI in the FROM_URI extra.
   */
  private Intent cacheAction(String action, String uri) {
    return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
        .putExtra(PREFIX + "extra.FROM_URI", uri);
  }

  @Test
  public void fileDownloaderSavesIntoAFolderUnderTheUrlsNameAndReportsEachStep() {
    // The destination is a folder, and the file lands under the URL's last segment, "song.mp3".
    // Exactly three events are expected: downloading, a single progress broadcast carrying all
    // 100000 bytes, and downloaded with the final path.
    List<Intent> events = host.record(FileDownloader.BROADCAST_DOWNLOADING,
        FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED);
    File folder = host.app.getFilesDir();
    host.start(download(base + "song.mp3", folder.getPath()));
    host.runUntil(() -> events.size() == 3);
    File saved = new File(folder, "song.mp3");
    assertEquals(FileDownloader.BROADCAST_DOWNLOADING, events.get(0).getAction());
    assertEquals(TRACK.length, events.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
    assertEquals(saved.getPath(), events.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    assertEquals(TRACK.length, saved.length());
  }

  @Test
  public void fileDownloaderRefusesAnUnacceptableTypeAndMissingParameters() {
    List<Intent> errors = host.record(FileDownloader.BROADCAST_ERROR);
    File page = new File(host.app.getFilesDir(), "page.html");
    // The page is refused by its Content-Type alone. The test then checks that nothing was written
    // at the destination.
    Intent intent = download(base + "page.html", page.getPath());
    intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
        new java.util.ArrayList<>(Arrays.asList("text/html")));
    host.start(intent);
    host.runUntil(() -> errors.size() == 1);
    assertFalse(page.exists());

    // A null destination must produce an error whose message is the invalid-parameters string. The
    // errors list is cumulative, so this is the second entry.
    host.start(download(base + "song.mp3", null));
    host.runUntil(() -> errors.size() == 2);
    assertEquals(host.app.getString(R.string.error_invalid_parameters),
        errors.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    // An intent with no extras at all must still end in an error broadcast rather than silently
    // doing nothing.
    host.start(new Intent(host.app, FileDownloader.class));
    host.runUntil(() -> errors.size() == 3);
  }

  @Test
  public void downloadCachesATrackOnceAndSendsTheAutoplayIntent() {
    List<Intent> events = host.record(PREFIX + "AudioCache.broadcast.DOWNLOADING",
        PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
    AudioCacheControl cache = (AudioCacheControl) host.bind(AudioCacheService.class);
    // An immutable broadcast that the cache service is expected to fire once the track is ready.
    // The test checks it through the shadow's list of sent broadcasts.
    PendingIntent autoplay =
        PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    String uri = base + "song.mp3";
    host.start(cacheAction("DOWNLOAD", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
        .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
    // Two events mean DOWNLOADING then DOWNLOADED. The finished path comes from the DOWNLOADED
    // broadcast's TO_PATH extra.
    host.runUntil(() -> events.size() == 2);

    String path = events.get(1).getStringExtra(PREFIX + "extra.TO_PATH");
    assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADING", events.get(0).getAction());
    // The file must sit directly in the cache directory that the service reports, not in a
    // subfolder.
    assertEquals(cache.getCacheDirectory(), new File(path).getParent());
    assertEquals(TRACK.length, new File(path).length());
    assertTrue(cache.isItemCached(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    assertEquals(path, cache.getItemPath(uri));
    assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

    // A second DOWNLOAD of a cached URI must answer ALREADY_IN_CACHE, still fire the autoplay
    // intent and stop the foreground state, without another download.
    host.start(cacheAction("DOWNLOAD", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
        .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
    host.runUntil(() -> events.size() == 3);
    assertEquals(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", events.get(2).getAction());
    // One more pump lets the service finish handling the repeat request before the test checks
    // that nothing else was started.
    host.runOnce();
    assertEquals(null, shadowOf(host.app).getNextStartedService());
    assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(1).getAction());
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
  }

  @Test
  public void deleteRemovesACachedTrack() {
    List<Intent> events = host.record(PREFIX + "AudioCache.broadcast.DOWNLOADED",
        PREFIX + "AudioCache.broadcast.DELETED");
    AudioCacheControl cache = (AudioCacheControl) host.bind(AudioCacheService.class);
    String uri = base + "song.mp3";
    // Queues the download through the binder rather than through an intent. Only the DOWNLOADED
    // broadcast is awaited.
    cache.queueDownload(uri);
    host.runUntil(() -> events.size() == 1);
    // The path is read before deletion, because after DELETE the URI no longer reports as cached.
    String path = cache.getItemPath(uri);

    host.start(cacheAction("DELETE", uri));
    host.runUntil(() -> events.size() == 2);
    assertEquals(PREFIX + "AudioCache.broadcast.DELETED", events.get(1).getAction());
    assertFalse(new File(path).exists());
    assertFalse(cache.isItemCached(uri));
  }

  @Test
  public void theCacheIndexIsSavedAndLoadedBackAfterARestart() {
    // LOADED is recorded here too, although this half of the test waits only for DOWNLOADED and
    // SAVED.
    List<Intent> events = host.record(PREFIX + "AudioCache.broadcast.DOWNLOADED",
        PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED");
    AudioCacheControl cache = (AudioCacheControl) host.bind(AudioCacheService.class);
    // Choosing the index file starts its loading. runOnce lets that settle before any download, so
    // the download is recorded in "audio_cache.dat".
    cache.setCurrentItem("audio_cache.dat");
    host.runOnce();
    String uri = base + "song.mp3";
    cache.queueDownload(uri);
    host.runUntil(() -> TestHost.has(events, PREFIX + "AudioCache.broadcast.DOWNLOADED"));
    // SAVE_CACHE writes the index to the chosen file, and the SAVED broadcast marks that it has
    // been written.
    host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
    host.runUntil(() -> TestHost.has(events, PREFIX + "AudioCache.broadcast.SAVED"));

    // The app restarts: nothing of the cache is left in memory.
    TestHost restarted = new TestHost();
    List<Intent> loaded = restarted.record(PREFIX + "AudioCache.broadcast.LOADED");
    List<Intent> downloaded = restarted.record(PREFIX + "AudioCache.broadcast.DOWNLOADED");
    // The new binding shows an empty cache until an index file is chosen.
    AudioCacheControl again = (AudioCacheControl) restarted.bind(AudioCacheService.class);
    assertFalse(again.isItemCached(uri));
    // A track cached before the index is chosen stays cached beside the loaded ones.
    String early = base + "early.mp3";
    again.queueDownload(early);
    restarted.runUntil(() -> downloaded.size() == 1);
    // Loading merges into the entries already in memory, so "early.mp3" survives alongside the
    // restored "song.mp3".
    again.setCurrentItem("audio_cache.dat");
    restarted.runUntil(() -> loaded.size() == 1);
    assertTrue(again.isItemCached(uri));
    assertTrue(again.isItemCached(early));
    assertTrue(new File(again.getItemPath(uri)).exists());
  }

  @Test
  public void anOlderCacheFileIsMergedAndDeletedOnce() throws Exception {
    String uri = base + "old.mp3";
    AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    old.setCached(uri, true);
    old.setPath(uri, "old.mp3");
    old.setState(uri, CacheItem.CacheState.DOWNLOADED);
    old.save(host.app, "Audioplayer_cache.dat");
    List<Intent> loaded = host.record(PREFIX + "AudioCache.broadcast.LOADED");
    AudioCacheControl cache = (AudioCacheControl) host.bind(AudioCacheService.class);
    cache.setCurrentItem("audio_cache.dat");
    cache.mergeAndDelete("Audioplayer_cache.dat");
    // The test waits both for LOADED and for the old file to vanish, since merging and deleting
    // may finish in either order.
    host.runUntil(() -> TestHost.has(loaded, PREFIX + "AudioCache.broadcast.LOADED")
        && !host.app.getFileStreamPath("Audioplayer_cache.dat").exists());
    assertTrue(cache.isItemCached(uri));

    cache.mergeAndDelete("Audioplayer_cache.dat");
    // The second merge finds no old file, so no service start is left pending.
    assertEquals(null, shadowOf(host.app).getNextStartedService());
  }

  @Test
  public void aDownloadEndingForAnotherCacheFileIsRecordedInThatFile() throws Exception {
    List<Intent> events = host.record(PREFIX + "AudioCache.broadcast.DOWNLOADING",
        PREFIX + "AudioCache.broadcast.DOWNLOADED");
    AudioCacheControl cache = (AudioCacheControl) host.bind(AudioCacheService.class);
    cache.setCurrentItem("first.dat");
    String uri = base + "slow.mp3";
    cache.queueDownload(uri);
    host.runUntil(() -> events.size() == 1);
    cache.setCurrentItem("second.dat");
    // Releasing only after the switch guarantees that the download ends while second.dat is
    // current.
    release.countDown();
    host.runUntil(() -> events.size() == 2);
    // The file is read from disk and polled, because the save into first.dat can land after
    // DOWNLOADED.
    host.runUntil(() -> isCachedInFile("first.dat", uri));
    assertFalse(cache.isItemCached(uri));
  }

  /**
   * Reads the saved index straight from the file. An IOException, such as the file not existing
   * yet, counts as not cached, so runUntil keeps polling.
   */
  private boolean isCachedInFile(String fileName, String uri) {
    try {
      return AudioCacheMap.load(host.app, fileName).isCached(uri);
    } catch (java.io.IOException e) {
      return false;
    }
  }

  @Test
  public void cancellingARunningDownloadEndsItAndTheForegroundNotification() {
    List<Intent> events = host.record(PREFIX + "AudioCache.broadcast.DOWNLOADING",
        FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED);
    AudioCacheService service = host.service(AudioCacheService.class);
    String uri = base + "slow.mp3";
    service.queueDownload(uri);
    // DOWNLOADING plus one PROGRESS show that the first 2200000 bytes have arrived, so the partial
    // file and the foreground notification both exist.
    host.runUntil(() -> events.size() == 2);
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertFalse(shadowOf(service).isForegroundStopped());
    File partial = new File(service.getItemPath(uri));
    assertTrue(partial.exists());
    // The downloader's handler thread is taken from its private looper field, so the test can wait
    // for the worker to finish instead of guessing a delay.
    Thread worker = ((Looper) ReflectionHelpers.getField(
        host.service(FileDownloader.class), "mServiceLooper")).getThread();

    service.cancelDownload(uri);
    // The cancel is delivered before the server releases the rest of the body, so it reaches a
    // download that is still running.
    host.runOnce();
    // Releasing the server lets the worker's pending read end, after which the downloader can act
    // on the cancel and its thread can exit.
    release.countDown();
    host.runUntil(() -> !worker.isAlive());
    host.runOnce();
    // Three events mean nothing followed CANCELLED: no further PROGRESS and no DOWNLOADED for the
    // cancelled track.
    assertEquals(3, events.size());
    assertEquals(FileDownloader.BROADCAST_CANCELLED, events.get(2).getAction());
    assertFalse(partial.exists());
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
    assertFalse(service.isItemCached(uri));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aDownloadCancelledWhileQueuedEndsCancelledWithNoRequest() {
    List<Intent> events = host.record(FileDownloader.BROADCAST_DOWNLOADING,
        FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED,
        FileDownloader.BROADCAST_ERROR);
    AudioCacheService service = host.service(AudioCacheService.class);
    String running = base + "slow.mp3";
    String queued = base + "song.mp3";
    service.queueDownload(running);
    service.queueDownload(queued);
    // Only the first DOWNLOADING is awaited, so the second download is still queued when
    // cancelDownload runs.
    host.runUntil(() -> events.size() == 1);
    service.cancelDownload(queued);
    host.runOnce();
    release.countDown();
    host.runUntil(() -> events.size() == 3);
    assertEquals(FileDownloader.BROADCAST_DOWNLOADED, events.get(1).getAction());
    assertEquals(FileDownloader.BROADCAST_CANCELLED, events.get(2).getAction());
    assertEquals(queued, events.get(2).getStringExtra(FileDownloader.EXTRA_FROM_URI));
    // An extra pump confirms that no late event follows the cancellation.
    host.runOnce();
    assertEquals(3, events.size());
    assertEquals(Arrays.asList("/slow.mp3"), requested);
    assertFalse(new File(service.getItemPath(queued)).exists());
    assertTrue(service.isItemCached(running));
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
