/*
 * Runs each of four playlist manager services through the intents its screen would send, under
 * Robolectric, with one test run per row of managers(). Each row supplies the manager class, its
 * screen name, the suffix of its static playlist getter and setter, and the names of its status
 * queries, because these differ between managers and are reached by reflection. Every test starts
 * intents through a TestHost and reads the manager's local broadcasts from events in arrival order
 * through next(). Tests that need remote files start a MediaServer, which stopServer() stops after
 * the test. Named pipes hold a load or an expansion part-way so that CANCEL arrives while it runs.
 */
package com.ixlerel.dev6716.app753441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import radio.MediaServer;

/**
 * The four playlist managers, each run by its intents as its screen runs it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Action and broadcast names add the screen name to this prefix.
   */
  private static final String PREFIX = "com.ixlerel.dev6716.app753441.";
  /**
   * Extra keys carry no screen name, so every manager reads the same extra names.
   */
  private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

  /**
   * "{1}" labels each run with its screen name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
  public static Collection<Object[]> managers() {
    // The order is files, titles, descriptions, types; expand() and the last test read these
    // arrays by index 0 to 3 in that order.
    int[] arrays1411 = {R.array.Audioplayer_1590203411_f840ab6a9a_track_files,
        R.array.Audioplayer_1590203411_f840ab6a9a_track_titles,
        R.array.Audioplayer_1590203411_f840ab6a9a_track_descriptions,
        R.array.Audioplayer_1590203411_f840ab6a9a_track_types};
    int[] arrays1414 = {R.array.Audioplayer_1590203414_f3f3d4b9a1_track_files,
        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_titles,
        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_descriptions,
        R.array.Audioplayer_1590203414_f3f3d4b9a1_track_types};
    // Each row's eight values go to the constructor in parameter order. The third and fourth rows
    // reuse the first row's arrays and remote list name.
    return Arrays.asList(new Object[][] {
        {Audioplayer_1590203411_f840ab6a9a_PlaylistManager.class, "Audioplayer_1590203411_f840ab6a9a",
            "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", arrays1411, "list.m3u"},
        {Audioplayer_1590203414_f3f3d4b9a1_PlaylistManager.class, "Audioplayer_1590203414_f3f3d4b9a1",
            "LoadedPlaylist", "getStatus", "isLoadingOrExpanding", "isSavingOrExpanding", arrays1414, "list.pls"},
        {Audioplayer_1590203415_154ea17036_PlaylistManager.class, "Audioplayer_1590203415_154ea17036",
            "CurrentPlaylist", "getStatus", "isLoading", "isSaving", arrays1411, "list.m3u"},
        {Audioplayer_1590203417_51b4056b00_PlaylistManager.class, "Audioplayer_1590203417_51b4056b00",
            "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", arrays1411, "list.m3u"},
    });
  }

  private final Class<?> manager;
  private final String screen;
  /**
   * Joined to "set" or "get" to form the manager's static playlist accessor; "CurrentPlaylist",
   * for example, gives setCurrentPlaylist and getCurrentPlaylist.
   */
  private final String playlistSlot;
  /**
   * The names of static queries that take a ContextWrapper; query() calls them.
   */
  private final String statusQuery;
  private final String loadingQuery;
  private final String savingQuery;
  private final int[] arrays;
  /**
   * File name under the server root that the cancel-expand test replaces with a pipe.
   */
  private final String remoteList;
  /**
   * JUnit makes a new test instance per test, so every test gets a fresh host and a fresh events
   * list. The field initializer runs before the constructor body, so the host already exists when
   * record() is called.
   */
  private final TestHost host = new TestHost();
  private final List<Intent> events;
  private MediaServer server;
  /**
   * Index of the next unread broadcast in events; only next() advances it.
   */
  private int seen;

  public PlaylistManagerTest(Class<?> manager, String screen, String playlistSlot,
      String statusQuery, String loadingQuery, String savingQuery, int[] arrays, String remoteList) {
    this.manager = manager;
    this.screen = screen;
    this.playlistSlot = playlistSlot;
    this.statusQuery = statusQuery;
    this.loadingQuery = loadingQuery;
    this.savingQuery = savingQuery;
    this.arrays = arrays;
    this.remoteList = remoteList;
    String broadcast = PREFIX + screen + ".PlaylistManager.broadcast.";
    // The filter matches only this screen's five broadcast actions.
    events = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
        broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
  }

  @After
  public void stopServer() {
    // Only tests that started a server have set this field.
    if (server != null) {
      server.stop();
    }
  }

  private Intent action(String name) {
    // The component is the manager class, and TestHost.start() finds the service to run by that
    // class name.
    return new Intent(PREFIX + screen + ".PlaylistManager.action." + name, null, host.app, manager);
  }

  private Intent expand(String fileName) {
    // SAVE_AFTER_EXPANDING is true, which is why the expand test expects PLAYLIST_SAVED right
    // after PLAYLIST_EXPANDED, saved under FILENAME.
    return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0])
        .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
        .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent load(String fileName, long maxAge) {
    // With a maxAge of 0 the file just saved loads; with 1, after a 5 ms sleep, the manager
    // reports STALE.
    return action("LOAD").putExtra(EXTRA + "FILENAME", fileName)
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /* The screen's playlist before expanding, as the screen hands it to its manager. */
  private Playlist screenPlaylist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
    expander.path = screen + "/playlist_0";
    expander.playlistId = PREFIX + screen;
    // Built with only a path and an id and no resources: this is the playlist before expansion,
    // and the expand test expects its path as the expanded playlist's folder.
    return expander.build();
  }

  private void setPlaylist(Playlist playlist) {
    // ClassParameter gives the exact parameter type, so null can be passed to clear the playlist.
    ReflectionHelpers.callStaticMethod(manager, "set" + playlistSlot,
        ClassParameter.from(Playlist.class, playlist));
  }

  private Playlist playlist() {
    return ReflectionHelpers.callStaticMethod(manager, "get" + playlistSlot);
  }

  private <T> T query(String name) {
    // The generic return lets the caller's assertion pick the type, Boolean or PlaylistStatus; a
    // wrong name or return type fails only at run time.
    return ReflectionHelpers.callStaticMethod(manager, name,
        ClassParameter.from(ContextWrapper.class, host.app));
  }

  /* Runs the host until the manager has sent another broadcast, and returns that one. */
  private Intent next() {
    // runUntil() fails the test after ten seconds with no new broadcast.
    host.runUntil(() -> events.size() > seen);
    return events.get(seen++);
  }

  private static String kind(Intent broadcast) {
    String action = broadcast.getAction();
    String status = broadcast.getStringExtra(EXTRA + "STATUS");
    // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives "PLAYLIST_NOT_LOADED STALE";
    // with no STATUS only the last segment is returned.
    return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
  }

  private static void mkfifo(File file) throws Exception {
    // Needs the mkfifo program on the machine running the tests; any exit code other than 0 fails
    // the test.
    assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
  }

  /* Opens the pipe for writing, which waits until its reader has opened it too. */
  private static OutputStream openPipe(File file) throws Exception {
    java.util.concurrent.ExecutorService opener = java.util.concurrent.Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task);
      // A daemon thread cannot keep the JVM alive if the open never returns.
      thread.setDaemon(true);
      return thread;
    });
    // If no reader opens the pipe within ten seconds, get() throws TimeoutException and the test
    // fails instead of hanging.
    return opener.submit(() -> new FileOutputStream(file)).get(10, java.util.concurrent.TimeUnit.SECONDS);
  }

  @Test
  public void expandReplacesTheRemotePlaylistByItsEntriesAndSavesIt() throws Exception {
    server = MediaServer.start(MediaServer.DEFAULT_PORT, new File("stubs/radio/www"));
    setPlaylist(screenPlaylist());
    host.start(expand("expanded.json"));
    Intent expanded = next();
    assertEquals("PLAYLIST_EXPANDED", kind(expanded));
    assertEquals(PREFIX + screen, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("PLAYLIST_SAVED", kind(next()));
    assertEquals(PlaylistStatus.SAVED, query(statusQuery));
    Playlist playlist = playlist();
    // The expanded list has 6 items; item 4 is the remote entry and item 5 the stream served at
    // SERVER + "stream".
    assertEquals(6, playlist.size());
    assertEquals(screen + "/playlist_0", playlist.folder);
    assertEquals("Remote Tone", playlist.getItem(4).title);
    assertEquals(AudioItem.Source.REMOTE, playlist.getItem(4).source);
    assertEquals(AudioItem.Source.STREAM, playlist.getItem(5).source);
    assertEquals(AudioServiceTest.SERVER + "stream", playlist.getItem(5).uri);
    assertTrue(host.app.getFileStreamPath("expanded.json").exists());

    // With no playlist set, expanding is reported as an ERROR broadcast with status
    // ERROR_EXPANDING.
    setPlaylist(null);
    host.start(expand("expanded.json"));
    assertEquals("ERROR ERROR_EXPANDING", kind(next()));
  }

  @Test
  public void loadGivesASavedPlaylistUnlessItIsStaleOrMissing() throws Exception {
    Playlist saved = screenPlaylist();
    new Playlist.PlaylistLoader(saved).save(host.app, "saved.json");
    host.start(load("saved.json", 0));
    Intent loaded = next();
    assertEquals("PLAYLIST_LOADED", kind(loaded));
    assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(saved.id, playlist().id);

    // Sleeping 5 ms makes the saved file older than the 1 ms allowed next.
    Thread.sleep(5);
    host.start(load("saved.json", 1));
    assertEquals("PLAYLIST_NOT_LOADED STALE", kind(next()));
    host.start(load("missing.json", 0));
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", kind(next()));
    // The content is not a playlist, so the load fails with status ERROR_LOADING, and the loading
    // query must be false afterwards.
    Files.write(host.app.getFileStreamPath("broken.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
    host.start(load("broken.json", 0));
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", kind(next()));
    assertFalse(query(loadingQuery));
    // An empty file name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
    host.start(load("", 0));
    assertEquals("ERROR ERROR_LOADING", kind(next()));
  }

  @Test
  public void saveWritesTheCurrentPlaylist() {
    setPlaylist(screenPlaylist());
    host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "current.json"));
    assertEquals("PLAYLIST_SAVED", kind(next()));
    assertTrue(host.app.getFileStreamPath("current.json").exists());

    setPlaylist(null);
    host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "current.json"));
    assertEquals("ERROR ERROR_SAVING", kind(next()));
  }

  @Test
  public void cancelEndsARunningLoad() throws Exception {
    File file = host.app.getFileStreamPath("blocked.json");
    // The manager's read of this pipe blocks until the test writes to it.
    mkfifo(file);
    host.start(load("blocked.json", 0));
    // Opening the pipe waits for the manager to open it, so the load is under way.
    try (OutputStream pipe = openPipe(file)) {
      host.start(action("CANCEL"));
      // The write, and the close at the end of the try, let the blocked read return, and the
      // manager then reports the cancel.
      pipe.write("{}".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("ERROR CANCELLED_LOADING", kind(next()));
  }

  @Test
  public void cancelEndsARunningExpandAndTheStatusQueriesFollow() throws Exception {
    // A fresh server root holding only the pipe under the remote list's name.
    File www = Files.createTempDirectory("www").toFile();
    File list = new File(www, remoteList);
    mkfifo(list);
    server = MediaServer.start(MediaServer.DEFAULT_PORT, www);
    setPlaylist(screenPlaylist());
    host.start(expand("expanded.json"));
    // Opening the pipe waits for the server to read it, so the expansion is under way.
    try (OutputStream pipe = openPipe(list)) {
      // While the expansion runs, the status is EXPANDING and the expanding, loading and saving
      // queries all return true, for every row's query names.
      assertEquals(PlaylistStatus.EXPANDING, query(statusQuery));
      assertTrue(query("isExpanding"));
      assertTrue(query(loadingQuery));
      assertTrue(query(savingQuery));
      host.start(action("CANCEL"));
      // Sends the stub list's real content so the server's response can complete after CANCEL.
      pipe.write(Files.readAllBytes(new File("stubs/radio/www", remoteList).toPath()));
    }
    assertEquals("ERROR CANCELLED_EXPANDING", kind(next()));
    // After the cancel, the status is CANCELLED_EXPANDING and all three queries return false.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, query(statusQuery));
    assertFalse(query("isExpanding"));
    assertFalse(query(loadingQuery));
    assertFalse(query(savingQuery));
  }

  @Test
  public void aPlayForAPlaylistTheServiceDoesNotHoldLoadsItThroughTheManager() throws Exception {
    AudioServiceTest.knowMedia();
    host.serveBindings();
    AudioService service = host.service(AudioService.class);
    // The saved playlist has the same id that the play intent names.
    Playlist saved = new Playlist.PlaylistExpander(PREFIX + screen, screen).withResources(
        host.app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
    new Playlist.PlaylistLoader(saved).save(host.app, "saved.json");
    // createLoadIntent takes a Context and a file name; the intent is wrapped in a PendingIntent
    // so the service can send it.
    Intent loadIntent = ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
        ClassParameter.from(android.content.Context.class, host.app),
        ClassParameter.from(String.class, "saved.json"));
    Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class)
        .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
        .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
        .putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id)
        .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", PREFIX + screen + ".PlaylistManager.")
        .putExtra(PREFIX + "extra.TITLE", saved.getItem(2).title)
        .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(host.app, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
    // The service holds no playlist yet, so the play can succeed only by loading through the
    // manager.
    assertNull(service.getPlaylist());
    host.start(play);
    // When the service sends the load intent, it is queued as a started service; runOnce() starts
    // the manager with it, and the loop continues until playback begins.
    host.runUntil(service::isPlaying);
    assertEquals(saved.id, service.getPlaylist().id);
    assertEquals(saved.getItem(2).title, service.getTitle());
  }
}
