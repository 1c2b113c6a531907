/*
 * Tests the playback service against Robolectric's shadow media player and a MediaServer serving
 * "stubs/radio/www". The server is started once for the whole class, and remote tracks are
 * addressed through SERVER, so SERVER has to reach the port the server is started on. Every test
 * first registers which sources are playable and records the service's state, text, position and
 * error broadcasts. It then sends play, pause, stop, next and previous intents one at a time,
 * pumping the host after each, and reads the player's data source back through reflection.
 */
package com.ixlerel.dev6716.app753441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import radio.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  static final String PREFIX = "com.ixlerel.dev6716.app753441.";
  static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String SERVER = "http://127.0.0.1:18765/";
  private static MediaServer server;

  private final TestHost host = new TestHost();
  private AudioService service;
  private List<Intent> events;

  @BeforeClass
  public static void startMediaServer() throws Exception {
    server = MediaServer.start(MediaServer.DEFAULT_PORT, new File("stubs/radio/www"));
  }

  @AfterClass
  public static void stopMediaServer() {
    server.stop();
  }

  /* The host's media framework: it knows every track but those the test names unplayable. */
  static void knowMedia(String... unplayable) {
    List<DataSource> bad = new ArrayList<>();
    for (String uri : unplayable) {
      bad.add(DataSource.toDataSource(uri));
    }
    ShadowMediaPlayer.setMediaInfoProvider(
        source -> bad.contains(source) ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
  }

  /* The 1411 screen's playlist, as the expander makes it from the screen's track arrays. */
  static Playlist screenPlaylist(TestHost host) {
    // The four arrays give each entry's file, title, description and type, in that order.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app)
        .withResources(host.app, R.array.Audioplayer_1590203411_f840ab6a9a_track_files,
            R.array.Audioplayer_1590203411_f840ab6a9a_track_titles,
            R.array.Audioplayer_1590203411_f840ab6a9a_track_descriptions,
            R.array.Audioplayer_1590203411_f840ab6a9a_track_types);
    // Local entries are opened from this asset folder. tone_a.ogg, for example, is found at this
    // folder + "/tone_a.ogg".
    expander.path = "Audioplayer_1590203411_f840ab6a9a/playlist_0";
    expander.playlistId = PREFIX + "Audioplayer_1590203411_f840ab6a9a";
    return expander.expand();
  }

  @Before
  public void bindService() {
    // "missing.ogg" is unplayable in every test, but only
    // aTrackThatCannotBePlayedReportsAnErrorAndStops plays it.
    knowMedia(SERVER + "missing.ogg");
    host.serveBindings();
    service = host.service(AudioService.class);
    events = host.record(STATE_CHANGED, PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
        PREFIX + "broadcast.POSITION_CHANGED", PREFIX + "broadcast.ERROR");
  }

  /**
   * Sends an explicit intent carrying the track index and processes it with one pump. Actions that
   * take no index are sent with -1.
   */
  private void send(String action, int trackIndex) {
    host.start(new Intent(action, null, host.app, AudioService.class)
        .putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex));
    host.runOnce();
  }

  /**
   * Reads the service's private "player" field, whose shadow reports the data source that was last
   * set.
   */
  private DataSource dataSource() {
    MediaPlayer player = ReflectionHelpers.getField(service, "player");
    return shadowOf(player).getDataSource();
  }

  /**
   * Collects the STATE extra of the STATE_CHANGED events in arrival order and ignores the other
   * recorded kinds.
   */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent event : events) {
      if (STATE_CHANGED.equals(event.getAction())) {
        states.add(event.getStringExtra(PREFIX + "extra.STATE"));
      }
    }
    return states;
  }

  /* Lets the current track play to its end. */
  private void playToTheEnd() {
    // 2100 ms covers the 2000 ms duration that knowMedia gives every track, plus a margin, so the
    // completion fires.
    ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
  }

  @Test
  public void playsEachKindOfTrackFromItsOwnSource() throws Exception {
    Playlist playlist = screenPlaylist(host);
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);

    // Exactly two state changes, Preparing then Playing, are expected, with the now-playing text
    // as the second event overall.
    assertEquals("[Preparing, Playing]", states().toString());
    assertEquals("Tone A", events.get(1).getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
    assertTrue(service.isPlaying());
    assertEquals("Tone A", service.getTitle());
    assertEquals(2000, service.getDuration());
    assertEquals(0, service.getPosition());
    assertSame(playlist.getItem(0), service.getCurrentItem());
    // The asset is identified by its start offset through the descriptor transform set in
    // knowMedia.
    assertEquals(DataSource.toDataSource("asset@" + host.app.getAssets()
        .openFd("Audioplayer_1590203411_f840ab6a9a/playlist_0/tone_a.ogg").getStartOffset()),
        dataSource());

    send(service.getPlayAction(), 2);
    assertEquals(DataSource.toDataSource(SERVER + "remote.ogg"), dataSource());
    send(service.getPlayAction(), 3);
    assertEquals(DataSource.toDataSource(SERVER + "stream"), dataSource());
    assertTrue(service.isStreaming());

    AudioCacheControl cache = (AudioCacheControl) host.bind(AudioCacheService.class);
    cache.queueDownload(SERVER + "remote.ogg");
    // Blocks until the cache service reports the remote file as cached, so the next play can pick
    // up the local copy.
    host.runUntil(() -> cache.isItemCached(SERVER + "remote.ogg"));
    send(service.getPlayAction(), 2);
    assertEquals(DataSource.toDataSource(cache.getItemPath(SERVER + "remote.ogg")), dataSource());
  }

  @Test
  public void pausesResumesSeeksAndStops() {
    service.setPlaylist(screenPlaylist(host));
    send(service.getPlayAction(), 1);
    send(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    service.seekTo(1500);
    host.runOnce();
    assertEquals(1500, service.getPosition());
    assertEquals(1500, events.get(events.size() - 1).getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
    send(service.getStopAction(), -1);
    assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
    assertEquals(false, service.hasTrack());
  }

  @Test
  public void nextPreviousAndTheEndOfATrackFollowTheModes() {
    Playlist playlist = screenPlaylist(host);
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    send(service.getNextAction(), -1);
    assertEquals("Tone B", service.getTitle());
    send(service.getPrevAction(), -1);
    assertEquals("Tone A", service.getTitle());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    playToTheEnd();
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    int last = playlist.size() - 1;
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getPlayAction(), last);
    playToTheEnd();
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), last);
    playToTheEnd();
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
  }

  @Test
  public void shufflePlaysEveryTrackOnce() {
    Playlist playlist = screenPlaylist(host);
    // The start index is set before shuffling and the playlist is shuffled before it reaches the
    // service. The loop records one index per track until playback stops, and the size check plus
    // the set check prove that each entry played exactly once.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(2);
    playlist.shuffle();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 2);
    List<Integer> played = new ArrayList<>();
    while (service.isPlaying()) {
      played.add(playlist.getCurrentIndex());
      playToTheEnd();
    }
    assertEquals(playlist.size(), played.size());
    assertEquals(playlist.size(), new HashSet<>(played).size());
  }

  @Test
  public void aTrackThatCannotBePlayedReportsAnErrorAndStops() {
    // A one-entry playlist built from plain arrays points at the source that knowMedia refused.
    // The service must broadcast the unable-to-play message with the title "Gone" and go straight
    // to Stopped, with no Preparing.
    Playlist playlist = new Playlist.PlaylistExpander("list", "List").withResources(
        new String[] {SERVER + "missing.ogg"}, new String[] {"Gone"}, new String[] {""},
        new String[] {"remote"}).build();
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    Intent error = events.get(events.size() - 1);
    assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
    assertEquals(host.app.getString(R.string.unable_to_play_track, "Gone"),
        error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    assertEquals("[Stopped]", states().toString());
  }
}
