/*
 * Starts the media server on the stub files, launches a named player screen as an activity, waits
 * until its list has rows, and prints the screen's title, its rows' titles and descriptions and,
 * where the screen has a player bar, the track text and the visible controls. The server runs only
 * for the duration of start(); show() builds its own TestHost.
 */
package com.ixlerel.dev6716.app753441;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import radio.MediaServer;

/**
 * The app's start: it plays the host, launching a player screen as Android launches it (with the
 * media server stand-in running) and printing what the screen shows. Not part of the test run:
 *
 *     mvn -q test -Dtest=StartScreen [-Dscreen=Audioplayer_1590203414_f3f3d4b9a1]
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

  @Test
  public void start() throws Exception {
    // Stopped in the finally block, so a failing launch still frees the port.
    MediaServer server = MediaServer.start(MediaServer.DEFAULT_PORT, new File("stubs/radio/www"));
    try {
      // The "screen" system property picks the screen; without it, the first screen is shown.
      System.out.println(show(System.getProperty("screen", "Audioplayer_1590203411_f840ab6a9a")));
    } finally {
      server.stop();
    }
  }

  /* Launches the screen of that name as Android does and tells what it shows. */
  static String show(String screenName) throws Exception {
    TestHost host = new TestHost();
    host.serveBindings();
    AudioServiceTest.knowMedia();
    // The name must be a class in this package; asSubclass throws ClassCastException if the class
    // is not an Activity.
    Class<? extends Activity> screen = Class.forName("com.ixlerel.dev6716.app753441." + screenName)
        .asSubclass(Activity.class);
    AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen).setup().get();
    RecyclerView rows = activity.findViewById(R.id.recycler);
    // runUntil() fails after ten seconds if the list never gets rows.
    host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
    return print(activity, rows);
  }

  static String print(AppCompatActivity activity, RecyclerView rows) {
    StringBuilder out = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + "\n");
    // The cast throws if the screen uses some other adapter.
    PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      out.append("  ").append(adapter.getItem(i).title).append(" - ")
          .append(adapter.getItem(i).description).append('\n');
    }
    // Screens without a track_title view print only their list.
    if (activity.findViewById(R.id.track_title) == null) {
      return out.toString();
    }
    out.append("[").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append("] ")
        .append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
        .append(text(activity.getWindow().getDecorView(), R.id.time_total)).append("  ");
    // Only visible controls are printed, in this fixed order, by their content descriptions.
    for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
        R.id.indicator_repeat}) {
      View control = activity.findViewById(id);
      if (control.getVisibility() == View.VISIBLE) {
        out.append("(").append(control.getContentDescription()).append(") ");
      }
    }
    return out.toString();
  }

  private static String text(View parent, int id) {
    // String.valueOf prints a null text as "null".
    return String.valueOf(((TextView) parent.findViewById(id)).getText());
  }
}
