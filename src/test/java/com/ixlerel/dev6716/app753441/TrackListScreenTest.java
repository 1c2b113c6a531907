/*
 * Runs each playlist screen, named by class in the parameters, under Robolectric against a local
 * MediaServer that is started before every test and stopped after it. The constructor starts
 * recording the screen's PlaylistManager broadcasts. open builds the activity by reflection and
 * waits through TestHost until its RecyclerView adapter holds the expected rows. The tests check
 * the title and the expand-then-save versus load sequence across two launches, the track-info
 * dialog reached through each row's context menu, and the start command's printed text.
 */
package com.ixlerel.dev6716.app753441;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import radio.MediaServer;

/**
 * Screens 1415 and 1417: their playlist and their tracks' info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackListScreenTest {

  private static final String PREFIX = "com.ixlerel.dev6716.app753441.";

  /**
   * Each row holds the screen's class name after PREFIX, its expected action-bar title and the
   * asset its tagged track uses; the name {0} labels each run by class name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {"Audioplayer_1590203415_154ea17036", "Tone Info", "tone_e.ogg"},
        {"Audioplayer_1590203417_51b4056b00", "Radio Info", "tone_g.ogg"},
    });
  }

  private final String screen;
  private final String title;
  private final String asset;
  private final TestHost host = new TestHost();
  /**
   * Filled by host with each recorded intent whose action is one of this screen's three
   * PlaylistManager broadcasts; the first test clears it between launches.
   */
  private final List<Intent> managerEvents;
  private MediaServer server;
  private ActivityController<? extends AppCompatActivity> controller;
  private AppCompatActivity activity;

  public TrackListScreenTest(String screen, String title, String asset) {
    this.screen = screen;
    this.title = title;
    this.asset = asset;
    String broadcast = PREFIX + screen + ".PlaylistManager.broadcast.";
    managerEvents = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED",
        broadcast + "PLAYLIST_SAVED");
  }

  @Before
  public void startServer() throws Exception {
    server = MediaServer.start(MediaServer.DEFAULT_PORT, new File("stubs/radio/www"));
    // Maps an asset's file descriptor to the string asset@offset, so metadata registered under
    // that same string, as in the tag test, is found when the screen reads that asset.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
  }

  private void open(int rows) throws Exception {
    // setup runs the activity through create, start and resume; the row count is then awaited
    // rather than read at once, since the adapter may fill later.
    controller = Robolectric.buildActivity(
        Class.forName(PREFIX + screen).asSubclass(AppCompatActivity.class)).setup();
    activity = controller.get();
    host.runUntil(() -> adapter().getItemCount() == rows);
  }

  private boolean has(String broadcast) {
    return TestHost.has(managerEvents, PREFIX + screen + ".PlaylistManager.broadcast." + broadcast);
  }

  @Test
  public void opensWithItsTitleAndThePlaylistOfItsManager() throws Exception {
    // Five rows, the last being the stub's radio station; a first launch both expands the playlist
    // and saves it, so both broadcasts must appear.
    open(5);
    assertEquals(title, activity.getSupportActionBar().getTitle());
    assertEquals("Stub Radio", adapter().getItem(4).title);
    host.runUntil(() -> has("PLAYLIST_SAVED"));
    assertTrue(has("PLAYLIST_EXPANDED"));

    controller.pause().stop().destroy();
    // Without clearing, the first launch's EXPANDED event would make the assertFalse below fail; a
    // relaunch must load the saved playlist instead of expanding it again.
    managerEvents.clear();
    open(5);
    assertTrue(has("PLAYLIST_LOADED"));
    assertFalse(has("PLAYLIST_EXPANDED"));
  }

  /* Opens the row's context menu as a long press does and picks track info. */
  private Dialog trackInfo(int position) {
    RecyclerView rows = activity.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    rows.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    MenuItem info = menu.getItem(0);
    // Track info is the first item of the row menu, in group 6; the tag test relies on that group
    // to send an id that matches no row.
    assertEquals(6, info.getGroupId());
    activity.onContextItemSelected(info);
    host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    Dialog shown = ShadowDialog.getLatestDialog();
    // The user closes it; the screen keeps it for the next track.
    shown.dismiss();
    return shown;
  }

  private static String line(Dialog dialog, int id) {
    TextView text = dialog.findViewById(id);
    // A hidden field reads as null, so assertNull checks that the dialog hides a line, not that it
    // shows empty text.
    return text.getVisibility() == View.VISIBLE ? String.valueOf(text.getText()) : null;
  }

  @Test
  public void showsTagsStatusOrTitleAndLocationAloneAndTellsOfAFailedLookup() throws Exception {
    String folder = screen + "/playlist";
    // Three tracks: a bundled asset with tags, an asset name that does not exist, and the server's
    // live stream; the arrays give each track's title, location and type, in that order.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PREFIX + screen, "")
        .withResources(new String[] {asset, "gone.ogg", AudioServiceTest.SERVER + "stream"},
            new String[] {"Tagged", "Gone", "Radio"}, new String[] {"Here", "Lost", "On air"},
            new String[] {"asset", "asset", "stream"});
    expander.path = folder;
    // Saved under the screen's playlist file before open, so the screen loads these three rows
    // instead of its own five.
    new Playlist.PlaylistLoader(expander.build()).save(host.app, screen + "_playlist.json");
    open(3);
    // Built from the same asset@offset string that the transform yields for this asset, so the
    // metadata below attaches to the descriptor the screen opens.
    DataSource tagged = DataSource.toDataSource(
        "asset@" + host.app.getAssets().openFd(folder + "/" + asset).getStartOffset());
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Makers");
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");

    Dialog info = trackInfo(0);
    assertEquals("Tagged", line(info, R.id.title_text));
    assertEquals("Sine Makers", line(info, R.id.artist_text));
    assertEquals("Test", line(info, R.id.genre_text));
    // No album was registered, so the album line stays hidden.
    assertNull(line(info, R.id.album_text));
    assertEquals("Here", line(info, R.id.location_text));

    info = trackInfo(2);
    assertEquals("Radio", line(info, R.id.title_text));
    // The stream row shows the stream's status in its comment line.
    assertTrue(line(info, R.id.comment_text).startsWith("Stream is online"));

    // The missing asset shows only its title and location.
    info = trackInfo(1);
    assertEquals("Gone", line(info, R.id.title_text));
    assertEquals("Lost", line(info, R.id.location_text));
    assertNull(line(info, R.id.artist_text));
    assertNull(line(info, R.id.comment_text));

    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // Id 99 matches no row, so the screen shows the unable_to_get_track_info toast instead of a
    // dialog; runOnce lets that toast post.
    activity.onContextItemSelected(menu.add(6, 99, 0, ""));
    host.runOnce();
    assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theStartCommandStartsTheScreenByItsNameAndPrintsIt() throws Exception {
    String printed = StartScreen.show(screen);
    // Both screens list a tone first, so the output starts with the title header and then an
    // indented Tone entry.
    assertTrue(printed.startsWith("== " + title + "\n  Tone"));
  }

}
