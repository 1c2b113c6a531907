/*
 * Runs each player screen, chosen by activity name, as a user would: launch, tap rows, press
 * controls, open options and context menus, read dialogs. It checks the results in the views, in
 * AudioService, AudioCacheService and PlaylistManager broadcasts, and in toasts and started
 * intents. A MediaServer is started on the default port before every test, because some tests stop
 * or replace it, and all tracks are playable unless a test marks some otherwise. open() waits for
 * the six-row playlist, and every click or menu pick is followed by one pump so its work is
 * delivered before any assertion.
 */
package com.ixlerel.dev6716.app753441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import radio.MediaServer;

/**
 * The player screens, used as a user uses them: open, tap, menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

  private static final String PREFIX = "com.ixlerel.dev6716.app753441.";

  /**
   * Each case gives the activity's simple name, its title resource, the first track's title and
   * the way a share names entry 4. The name pattern "{0}" labels each run by screen.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {"Audioplayer_1590203411_f840ab6a9a", R.string.Audioplayer_1590203411_f840ab6a9a_activity_title,
            "Tone A", "Remote Tone (Stub Band)"},
        {"Audioplayer_1590203414_f3f3d4b9a1", R.string.Audioplayer_1590203414_f3f3d4b9a1_activity_title,
            "Tone C", "Remote Tone"},
    });
  }

  private final String screen;
  private final int title;
  private final String firstTrack;
  /* How a share names the remote playlist's first entry. */
  private final String sharedEntry;
  private final TestHost host = new TestHost();
  /**
   * Recording starts in the constructor, so the LOADED, EXPANDED and SAVED broadcasts of the first
   * open are captured. Broadcast names are built as PREFIX + screen +
   * ".PlaylistManager.broadcast.".
   */
  private final List<Intent> managerEvents;
  private MediaServer server;
  private ActivityController<? extends AppCompatActivity> controller;
  private AppCompatActivity activity;

  public PlayerScreenTest(String screen, int title, String firstTrack, String sharedEntry) {
    this.screen = screen;
    this.title = title;
    this.firstTrack = firstTrack;
    this.sharedEntry = sharedEntry;
    String broadcast = PREFIX + screen + ".PlaylistManager.broadcast.";
    managerEvents = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED",
        broadcast + "PLAYLIST_SAVED");
  }

  @Before
  public void startHost() throws Exception {
    server = MediaServer.start(MediaServer.DEFAULT_PORT, new File("stubs/radio/www"));
    host.serveBindings();
    // No source is unplayable unless a test calls knowMedia again, as
    // aTrackThatCannotBePlayedLeavesItsErrorAsTheTitle does.
    AudioServiceTest.knowMedia();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /* Launches the screen as Android does and waits for its playlist. */
  private AppCompatActivity open() throws Exception {
    // The activity class is loaded from PREFIX + screen, and setup() takes it through create,
    // start and resume.
    controller = Robolectric.buildActivity(
        Class.forName(PREFIX + screen).asSubclass(AppCompatActivity.class)).setup();
    activity = controller.get();
    // Both screens' playlists hold six entries, with "Stub Radio" at index 5, so six rows mark the
    // playlist as ready.
    host.runUntil(() -> adapter() != null && adapter().getItemCount() == 6);
    return activity;
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
  }

  /**
   * Scrolls first and then waits, because a view holder for the position exists only after the
   * RecyclerView has laid the row out.
   */
  private View row(int position) {
    RecyclerView rows = activity.findViewById(R.id.recycler);
    rows.scrollToPosition(position);
    host.runUntil(() -> rows.findViewHolderForAdapterPosition(position) != null);
    return rows.findViewHolderForAdapterPosition(position).itemView;
  }

  private String text(int id) {
    return String.valueOf(((TextView) activity.findViewById(id)).getText());
  }

  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    host.runOnce();
  }

  private AudioService service() {
    return host.service(AudioService.class);
  }

  @Test
  public void opensWithItsTitleItsPlaylistAndNoTrack() throws Exception {
    open();
    assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
    assertEquals(firstTrack, adapter().getItem(0).title);
    assertEquals("Stub Radio", adapter().getItem(5).title);
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:00", text(R.id.time_total));
    host.runUntil(() -> TestHost.has(managerEvents, PREFIX + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED"));
    assertTrue(TestHost.has(managerEvents, PREFIX + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));

    // The next time, the saved playlist is loaded.
    controller.pause().stop().destroy();
    // Clearing the list leaves only the second open's broadcasts to check.
    managerEvents.clear();
    open();
    assertTrue(TestHost.has(managerEvents, PREFIX + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
    assertFalse(TestHost.has(managerEvents, PREFIX + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    assertEquals("Remote Tone", adapter().getItem(4).title);
  }

  @Test
  public void playsATappedTrackAndItsControlsActOnTheService() throws Exception {
    open();
    row(0).performClick();
    host.runUntil(() -> service().isPlaying());
    assertEquals(firstTrack, text(R.id.track_title));
    assertEquals("0:02", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals("0:01", text(R.id.time_current));
    assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

    click(R.id.pause);
    assertTrue(service().isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(service().isPlaying());
    click(R.id.next);
    assertEquals(adapter().getItem(1).title, text(R.id.track_title));
    click(R.id.prev);
    assertEquals(firstTrack, text(R.id.track_title));

    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would call it, and the service
    // must seek to 1500.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
    host.runOnce();
    assertEquals(1500, service().getPosition());

    shadowOf(activity).clickMenuItem(R.id.stop);
    host.runOnce();
    assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    assertTrue(shown(R.id.play));
  }

  @Test
  public void aTrackThatCannotBePlayedLeavesItsErrorAsTheTitle() throws Exception {
    // Replaces the media info set in startHost, so that remote.ogg, the source of row 2, can no
    // longer play.
    AudioServiceTest.knowMedia(AudioServiceTest.SERVER + "remote.ogg");
    open();
    row(2).performClick();
    host.runUntil(() -> service().getPlaybackState() == AudioService.PlaybackState.Stopped);
    assertEquals("Unable to play Remote Tone", text(R.id.track_title));
    assertTrue(shown(R.id.play));
  }

  @Test
  public void goToCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() throws Exception {
    open();
    menu(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    row(2).performClick();
    host.runUntil(() -> service().isPlaying());
    RecyclerView rows = activity.findViewById(R.id.recycler);
    row(5);
    ShadowToast.reset();
    menu(R.id.goto_current_track);
    // A forced layout applies the pending scroll, so findFirstVisibleItemPosition reports where
    // the list now is.
    rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
    assertEquals(2, ((android.support.v7.widget.LinearLayoutManager) rows.getLayoutManager())
        .findFirstVisibleItemPosition());
    assertNull(ShadowToast.getLatestToast());
  }

  /* Opens a row's context menu as a long press does and picks the item of the group. */
  private void pick(int position, int group) {
    select(position, group);
    host.runOnce();
  }

  /**
   * Uses the last menu item whose group matches, or a synthetic item whose item id is the row
   * position. It does not pump afterwards, so two selections can be issued back to back before
   * either is processed.
   */
  private void select(int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    MenuItem picked = null;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        picked = menu.getItem(i);
      }
    }
    // The cached-track groups 11 to 19 are in no menu: an item of the group stands for them.
    activity.onContextItemSelected(picked != null ? picked : menu.add(group, position, 0, ""));
  }

  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    host.runOnce();
  }

  /**
   * Reads the colour of the indicator's colour filter through reflection, so indicator tints can
   * be compared.
   */
  private static int colour(ImageView view) {
    return ReflectionHelpers.callInstanceMethod(view.getColorFilter(), "getColor");
  }

  private Playlist playlist() {
    return ReflectionHelpers.getField(activity, "playlist");
  }

  @Test
  public void shuffleAndRepeatGiveTheirToastAndIndicatorAndStaySet() throws Exception {
    open();
    ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
    ImageView repeat = activity.findViewById(R.id.indicator_repeat);
    int off = colour(shuffle);
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertFalse(off == colour(shuffle));
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(repeat.getDrawable()).getCreatedFromResId());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertEquals(off, colour(repeat));

    menu(R.id.repeat_mode_single);
    menu(R.id.shuffle_mode_off);
    assertEquals(off, colour(shuffle));
    controller.pause().stop().destroy();
    open();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
  }

  @Test
  public void refreshExpandsAndSavesThePlaylistAgainShowingProgress() throws Exception {
    open();
    String saved = PREFIX + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    host.runUntil(() -> TestHost.has(managerEvents, saved));
    managerEvents.clear();
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // While the refresh runs, its menu item shows a ProgressBar as its action view, and the view
    // is cleared once the playlist is saved again.
    MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    host.runUntil(() -> TestHost.has(managerEvents, saved));
    assertTrue(TestHost.has(managerEvents, PREFIX + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    assertNull(refresh.getActionView());
  }

  @Test
  public void sharesTheTrackFromTheMenuAndFromARow() throws Exception {
    // With nothing playing, the menu share names the first track. Sharing row 4 through its
    // context menu names the entry as the parameter gives it, followed by the remote URL.
    open();
    menu(R.id.share);
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Listening to " + firstTrack, send.getStringExtra(Intent.EXTRA_TEXT));
    pick(4, 4);
    assertEquals("Listening to " + sharedEntry + " " + AudioServiceTest.SERVER + "remote.ogg",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  /* Closes the track info that shows, if any, and asks for the row's. */
  private Dialog trackInfo(int position) {
    // showingTrackInfo is the activity's private flag, and it tells whether a track info dialog is
    // open.
    if (ReflectionHelpers.getField(activity, "showingTrackInfo")) {
      ShadowDialog.getLatestDialog().cancel();
      host.runOnce();
      // Robolectric prepares a managed dialog only when it creates it; without the closed one,
      // the next is prepared as Android prepares each one it shows.
      activity.removeDialog(2);
    }
    // Group 6 of a row's context menu asks for that row's track info, and the flag is awaited
    // because the dialog can appear after the pick.
    pick(position, 6);
    host.runUntil(() -> ReflectionHelpers.getField(activity, "showingTrackInfo"));
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Returns null for a hidden line, so a tag with no value reads as null in assertions.
   */
  private static String line(Dialog dialog, int id) {
    TextView text = dialog.findViewById(id);
    return text.getVisibility() == View.VISIBLE ? String.valueOf(text.getText()) : null;
  }

  @Test
  public void showsTheTagsOfATrackAndTheStatusOfAStream() throws Exception {
    open();
    DataSource asset = DataSource.toDataSource("asset@" + host.app.getAssets()
        .openFd(playlist().folder + "/" + playlist().getItem(0).uri).getStartOffset());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag A");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Makers");
    Dialog info = trackInfo(0);
    assertEquals("Tag A", line(info, R.id.title_text));
    assertEquals("Sine Makers", line(info, R.id.artist_text));
    assertNull(line(info, R.id.year_text));
    assertEquals(playlist().getItem(0).description, line(info, R.id.description_text));

    String remote = AudioServiceTest.SERVER + "remote.ogg";
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new java.util.HashMap<>()),
        MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
    info = trackInfo(2);
    assertEquals("2022", line(info, R.id.year_text));
    assertNull(line(info, R.id.artist_text));

    info = trackInfo(3);
    assertEquals("Stub Radio\n\nStation Loop", line(info, R.id.title_text));
    assertTrue(line(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 0 (0 unique)"));
    assertTrue(line(info, R.id.shoutcast_text).endsWith("Bitrate: 16 kbps"));
  }

  @Test
  public void aStreamWhosePageIsNoStatusPageShowsItsTitleAloneAndIsNotAskedAgain() throws Exception {
    open();
    server.stop();
    AtomicInteger asked = new AtomicInteger();
    // The replacement binds the same default port, which is why the media server is stopped first.
    HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", MediaServer.DEFAULT_PORT), 0);
    other.createContext("/", exchange -> {
      asked.incrementAndGet();
      byte[] page = "<html><body>Welcome</body></html>".getBytes();
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    other.start();
    try {
      Dialog info = trackInfo(3);
      assertEquals("Stub Radio", line(info, R.id.title_text));
      assertNull(line(info, R.id.shoutcast_text));
      trackInfo(3);
      assertEquals(1, asked.get());
    } finally {
      other.stop(0);
      // The media server is restarted so that stopServer has a running server to stop, even when
      // an assertion fails.
      server = MediaServer.start(MediaServer.DEFAULT_PORT, new File("stubs/radio/www"));
    }
  }

  @Test
  public void setsATrackAsTheDefaultSoundOnceTheSettingsMayBeWritten() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open();
    pick(3, 2);
    assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());

    shadowOf(host.app.getSystemService(android.app.AppOpsManager.class)).setMode(
        android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
        host.app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
    pick(0, 3);
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.runOnce();
    Intent grant = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
    shadowOf(host.app.getSystemService(android.app.AppOpsManager.class)).setMode(
        android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
        host.app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    // Switching the op to allowed before returning RESULT_OK means the activity finds access
    // granted when it handles the result.
    shadowOf(activity).receiveResult(grant, Activity.RESULT_OK, null);
    host.runUntil(() -> "Sound set".equals(ShadowToast.getTextOfLatestToast()));
    try (InputStream sound = host.app.getContentResolver().openInputStream(
            RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
         InputStream asset = host.app.getAssets().open(playlist().folder + "/" + playlist().getItem(0).uri)) {
      assertTrue(Arrays.equals(readAll(asset), readAll(sound)));
    }
  }

  @Test
  public void aTrackTheServerDoesNotHaveIsNotSetAsASound() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open();
    server.stop();
    server = MediaServer.start(MediaServer.DEFAULT_PORT, java.nio.file.Files.createTempDirectory("empty").toFile());
    pick(2, 3);
    host.runUntil(() -> "Unable to set Remote Tone".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
  }

  private static byte[] readAll(InputStream in) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads in 4096-byte chunks until read returns -1, so a stream of any length is collected
    // whole.
    for (int read; (read = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  @Test
  public void theCachedTrackActionsReachTheCacheAndThePlayer() throws Exception {
    open();
    AudioCacheService cache = host.service(AudioCacheService.class);
    String remote = AudioServiceTest.SERVER + "remote.ogg";
    select(2, 12);
    select(2, 13);
    assertEquals(FileDownloader.ACTION_CANCEL, lastStarted(FileDownloader.class).getAction());
    host.runUntil(() -> !cache.isPending(remote));
    pick(2, 19);
    host.runUntil(() -> !cache.isItemCached(remote));
    pick(2, 11);
    host.runUntil(() -> cache.isItemCached(remote) && service().isPlaying());
    assertEquals("Remote Tone", service().getTitle());
    pick(2, 16);
    assertTrue(service().isPaused());
    pick(2, 15);
    assertTrue(service().isPlaying());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertTrue(service().getPosition() >= 1000);
    pick(2, 18);
    assertTrue(service().getPosition() < 1000);
    pick(2, 17);
    assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    pick(0, 14);
    assertEquals(firstTrack, service().getTitle());
    pick(2, 19);
    host.runUntil(() -> !cache.isItemCached(remote));
  }

  /**
   * Scans every started service intent and keeps the last whose component is the given class. It
   * returns null when none was started.
   */
  private Intent lastStarted(Class<?> service) {
    Intent last = null;
    for (Intent started : shadowOf(host.app).getAllStartedServices()) {
      if (started.getComponent().getClassName().equals(service.getName())) {
        last = started;
      }
    }
    return last;
  }

  @Test
  public void theStartCommandStartsTheScreenByItsNameAndPrintsIt() throws Exception {
    String printed = StartScreen.show(screen);
    assertTrue(printed.startsWith("== " + host.app.getString(title) + "\n  Tone"));
    assertTrue(printed.contains("[No track] 0:00 / 0:00"));
  }

}
