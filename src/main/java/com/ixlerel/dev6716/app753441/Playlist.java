/*
 * Keeps a screen's tracks together with the index of the current one, and moves through them in
 * sequential or shuffled order under the repeat mode. The nested PlaylistExpander builds a
 * Playlist from the parallel track arrays and fetches remote .m3u or .pls lists on expand.
 * PlaylistLoader writes a Playlist to a private JSON file through toJson and reads it back through
 * fromJson. Navigation maps between a track's index in the list and its position in the play
 * order. With shuffle on, the order list supplies that mapping, and it is rebuilt whenever its
 * size no longer matches the track count.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * A player screen's list of tracks, with the current track and the order in which the tracks
 * play.
 */
public class Playlist {

  public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
  }

  public enum AdvanceReason {
    MANUAL, COMPLETED
  }

  public enum PlaylistType {
    AUTOMATIC
  }

  public String id;
  public PlaylistType type = PlaylistType.AUTOMATIC;
  public String name;
  public String path;
  /* The asset folder of the playlist's asset tracks. */
  public String folder;
  public String url;
  public String description;
  public String image;
  public String author;
  public String genre;
  public String defaultTrackDescription;
  public String defaultTrackType;
  public String defaultTrackThumbUrl;
  public String defaultTrackIconUrl;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /**
   * Kept only in memory: toJson does not write it, so a loaded playlist starts as Stopped.
   */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items = new ArrayList<>();
  /**
   * Nothing checks it against the list when it is set, so it may point past the end;
   * getCurrentItem then returns null.
   */
  private int currentIndex;
  /* The play order while shuffled. */
  private List<Integer> order;

  /**
   * Whether the track arrays hold a remote playlist, which only expanding turns into tracks.
   */
  public static boolean loadFromResources(Context context, int trackTypesArrayRes,
      int trackFilesArrayRes) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(trackTypesArrayRes);
    String[] files = resources.getStringArray(trackFilesArrayRes);
    // A file without a matching type entry counts as untyped. For example, with three files and
    // two types, the third file is judged by its name.
    for (int i = 0; i < files.length; i++) {
      if (sourceOf(i < types.length ? types[i] : "", files[i]) == AudioItem.Source.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  /* A track's type names its source; without one, a web address is remote and a name an asset. */
  static AudioItem.Source sourceOf(String type, String file) {
    if (!TextUtils.isEmpty(type)) {
      // The name is trimmed and upper-cased, so " playlist " yields PLAYLIST. A name that is no
      // Source constant makes valueOf throw IllegalArgumentException.
      return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
    }
    return URLUtil.isNetworkUrl(file) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
  }

  /* Nothing is kept between comparisons, so there is nothing to reset. */
  public static void reset() {
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index) {
    // An out-of-range index returns null instead of throwing, which getCurrentItem and getItemUri
    // rely on.
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri
      // is null.
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  /* Playlists with the same id are the same screen's playlist. */
  public boolean isSamePlaylist(Playlist other) {
    // Two playlists whose ids are both null count as the same playlist.
    return other != null && TextUtils.equals(id, other.id);
  }

  public boolean isSameInstance(Playlist other) {
    return this == other;
  }

  public boolean hasSameItems(Playlist other) {
    // Compares the two lists element by element and in order, using AudioItem.equals.
    return other != null && items.equals(other.items);
  }

  /**
   * A new shuffled play order in which the current track comes first.
   */
  public void shuffle() {
    order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    Collections.shuffle(order);
    if (isValidIndex(currentIndex)) {
      // The index is boxed so that remove deletes that value; an int argument would remove by
      // position instead.
      order.remove(Integer.valueOf(currentIndex));
      order.add(0, currentIndex);
    }
  }

  /* The shuffled play order, made anew when the tracks have changed. */
  private List<Integer> shuffledOrder() {
    // A change to the tracks that keeps their count leaves the old order in place.
    if (order == null || order.size() != items.size()) {
      shuffle();
    }
    return order;
  }

  private int trackAt(int position) {
    // Maps a play-order position to a track index; in sequential order each position maps to
    // itself.
    return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder().get(position) : position;
  }

  private int positionOf(int index) {
    // Yields -1 when the index is not in the shuffled order, and the next position then becomes 0.
    return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder().indexOf(index) : index;
  }

  /**
   * Moves to the track that plays next. At the end of a track, repeating one track stays on it and
   * with repeat off the last track has no next one: false is returned. Otherwise the order wraps
   * round.
   */
  public boolean advance(AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    // This check comes before the position math, so a finished track repeats even with shuffle on,
    // while a manual skip still moves on.
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
      return true;
    }
    // For example, three tracks with the shuffled order [2, 0, 1] and current track 0 give
    // position 1 + 1 = 2, so the next track is index 1.
    int position = positionOf(currentIndex) + 1;
    if (position >= items.size()) {
      // For example, sequential order with three tracks and current index 2: a COMPLETED advance
      // with repeat off returns false and leaves the index at 2, while MANUAL, or ALL_TRACKS,
      // wraps to index 0.
      if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
        return false;
      }
      position = 0;
    }
    currentIndex = trackAt(position);
    return true;
  }

  public void moveToPrevious() {
    if (!items.isEmpty()) {
      int position = positionOf(currentIndex) - 1;
      // Stepping back from position 0 wraps to the last position; the repeat mode plays no part
      // here.
      currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
    }
  }

  JSONObject toJson() throws JSONException {
    JSONArray tracks = new JSONArray();
    // Only the title, description, uri, album, artist, year and source name of each track are
    // written.
    for (AudioItem item : items) {
      tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
          .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
          .put("year", item.year).put("source", item.source.name()));
    }
    // org.json drops a key whose value is null, so unset fields are left out and fromJson's
    // optString reads them back as null. The shuffled order is not saved, so a loaded shuffled
    // playlist makes a new one on first use.
    return new JSONObject().put("id", id).put("type", type.name()).put("name", name)
        .put("path", path).put("folder", folder).put("url", url).put("description", description)
        .put("image", image).put("author", author).put("genre", genre)
        .put("defaultTrackDescription", defaultTrackDescription)
        .put("defaultTrackType", defaultTrackType)
        .put("defaultTrackThumbUrl", defaultTrackThumbUrl)
        .put("defaultTrackIconUrl", defaultTrackIconUrl).put("repeatMode", repeatMode.name())
        .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex)
        .put("items", tracks);
  }

  static Playlist fromJson(JSONObject json) throws JSONException {
    Playlist playlist = new Playlist();
    playlist.id = json.optString("id", null);
    // type, repeatMode, shuffleMode, currentIndex, items and each track's source are required. A
    // missing one throws JSONException, and an unknown enum name throws IllegalArgumentException.
    playlist.type = PlaylistType.valueOf(json.getString("type"));
    playlist.name = json.optString("name", null);
    playlist.path = json.optString("path", null);
    playlist.folder = json.optString("folder", null);
    playlist.url = json.optString("url", null);
    playlist.description = json.optString("description", null);
    playlist.image = json.optString("image", null);
    playlist.author = json.optString("author", null);
    playlist.genre = json.optString("genre", null);
    playlist.defaultTrackDescription = json.optString("defaultTrackDescription", null);
    playlist.defaultTrackType = json.optString("defaultTrackType", null);
    playlist.defaultTrackThumbUrl = json.optString("defaultTrackThumbUrl", null);
    playlist.defaultTrackIconUrl = json.optString("defaultTrackIconUrl", null);
    playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
    playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
    playlist.currentIndex = json.getInt("currentIndex");
    JSONArray tracks = json.getJSONArray("items");
    for (int i = 0; i < tracks.length(); i++) {
      JSONObject track = tracks.getJSONObject(i);
      AudioItem item = new AudioItem();
      item.title = track.optString("title", null);
      item.description = track.optString("description", null);
      item.uri = track.optString("uri", null);
      item.album = track.optString("album", null);
      item.artist = track.optString("artist", null);
      item.year = track.optString("year", null);
      item.source = AudioItem.Source.valueOf(track.getString("source"));
      playlist.items.add(item);
    }
    return playlist;
  }

  /**
   * Saves a playlist with its timestamp as a JSON file in the app's files directory, and loads it
   * back. The state may be set to CANCELLED from another thread.
   */
  public static class PlaylistLoader {

    public enum StoreState {
      PENDING, RUNNING, DONE, FAILED, CANCELLED
    }

    /**
     * Volatile because another thread may set CANCELLED while load or save runs.
     */
    public volatile StoreState state = StoreState.PENDING;
    /* When the loaded file was saved, in milliseconds. */
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    private void begin() {
      // Only a pending loader starts, so a cancelled or finished one keeps its state, and a second
      // load or save leaves DONE unchanged.
      if (state == StoreState.PENDING) {
        state = StoreState.RUNNING;
      }
    }

    private void end(StoreState result) {
      // Only a running loader ends, so a CANCELLED set during the work is kept.
      if (state == StoreState.RUNNING) {
        state = result;
      }
    }

    /**
     * Reads the file; FileNotFoundException when there is none. A file that holds no playlist
     * leaves the loader failed.
     */
    public void load(Context context, String file) throws IOException {
      begin();
      String text;
      try (InputStream in = context.openFileInput(file)) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        // The start-of-input delimiter makes next return the whole file. An empty file gives an
        // empty string, which JSONObject rejects, so the loader is marked FAILED.
        text = scanner.hasNext() ? scanner.next() : "";
      }
      try {
        json = new JSONObject(text);
        // A file without a timestamp also fails, even if it holds a playlist.
        timestamp = json.getLong("timestamp");
        end(StoreState.DONE);
      } catch (JSONException e) {
        end(StoreState.FAILED);
      }
    }

    public Playlist read(Context context) throws IOException {
      try {
        // Parses the JSON kept by load, so load must come first; the context is not used.
        return fromJson(json);
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    public void save(Context context, String file) throws IOException {
      begin();
      try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
        // The timestamp is added only to the saved object, next to the playlist fields, in
        // milliseconds since the epoch.
        out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString()
            .getBytes("UTF-8"));
      } catch (JSONException e) {
        throw new IOException(e);
      }
      // Reached only when the write succeeded; an exception leaves the state RUNNING.
      end(StoreState.DONE);
    }

    public boolean isPending() {
      return state == StoreState.PENDING;
    }

    public boolean isRunning() {
      return state == StoreState.RUNNING;
    }

    public boolean isCancelled() {
      return state == StoreState.CANCELLED;
    }

    public boolean isFailed() {
      return state == StoreState.FAILED;
    }
  }

  /**
   * Builds a playlist from a screen's four parallel track arrays (files, titles, descriptions,
   * types). Expanding also replaces each remote playlist (.m3u or .pls) by its entries.
   */
  public static class PlaylistExpander {

    public String playlistId;
    public PlaylistType playlistType = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String name;
    public String path;
    public String folder;
    public String url;
    public String description;
    public String image;
    public String author;
    public String genre;
    public String defaultTrackDescription;
    public String defaultTrackType;
    public String defaultTrackThumbUrl;
    public String defaultTrackIconUrl;

    private String[] files = {};
    private String[] titles = {};
    private String[] descriptions = {};
    private String[] trackTypes = {};
    private volatile boolean running;
    private volatile boolean done;
    /**
     * Set by cancel from any thread. create checks it between rows and readEntries checks it
     * between lines.
     */
    private volatile boolean cancelled;

    /**
     * The context is not kept; the arrays come later through withResources.
     */
    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, PlaylistType type) {
      playlistId = id;
      playlistType = type;
    }

    public PlaylistExpander(String id, String name) {
      playlistId = id;
      this.name = name;
    }

    public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
        int descriptionsRes, int typesRes) {
      // The four arrays are read at once and held as they are, so later resource lookups do not
      // affect this expander.
      Resources resources = context.getResources();
      return withResources(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
          resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
    }

    public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    /* The playlist of the arrays as they are. */
    public Playlist build() {
      return create(false);
    }

    /* The playlist of the arrays, each remote playlist replaced by its entries. */
    public Playlist expand() {
      return create(true);
    }

    private Playlist create(boolean expandRemote) {
      running = true;
      Playlist playlist = new Playlist();
      playlist.id = playlistId;
      playlist.type = playlistType;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.name = name;
      playlist.path = path;
      // With no folder set, the path also serves as the asset folder.
      playlist.folder = folder != null ? folder : path;
      playlist.url = url;
      playlist.description = description;
      playlist.image = image;
      playlist.author = author;
      playlist.genre = genre;
      playlist.defaultTrackDescription = defaultTrackDescription;
      playlist.defaultTrackType = defaultTrackType;
      playlist.defaultTrackThumbUrl = defaultTrackThumbUrl;
      playlist.defaultTrackIconUrl = defaultTrackIconUrl;
      // Cancelling stops at the next row. The rows done so far still form the returned playlist,
      // and done is set just as for a full run.
      for (int i = 0; i < files.length && !cancelled; i++) {
        AudioItem item = new AudioItem();
        item.uri = files[i];
        item.title = at(titles, i);
        // For example, an empty description row, or one that is missing because the array is
        // shorter, takes defaultTrackDescription.
        item.description = TextUtils.isEmpty(at(descriptions, i))
            ? defaultTrackDescription : at(descriptions, i);
        String type = at(trackTypes, i);
        // A row's own type comes first. An empty one falls back to defaultTrackType, and if that
        // is empty too, the file name decides.
        item.source = sourceOf(TextUtils.isEmpty(type) ? defaultTrackType : type, files[i]);
        if (expandRemote && item.source == AudioItem.Source.PLAYLIST) {
          try {
            playlist.items.addAll(readEntries(item));
            // The entries take the row's place in the list, and continue skips adding the row
            // itself.
            continue;
          } catch (IOException e) {
            // The remote playlist stays a row of its own until an expansion reaches it.
            e.printStackTrace();
          }
        }
        playlist.items.add(item);
      }
      running = false;
      done = true;
      return playlist;
    }

    private static String at(String[] values, int index) {
      // Missing arrays and short ones read as empty strings; for example, index 3 of a two-element
      // array gives an empty string.
      return values != null && index < values.length ? values[index] : "";
    }

    /**
     * The entries of a remote .m3u or .pls playlist, titled by the playlist's row where they have
     * no title of their own. A length of -1 marks a live stream.
     */
    private List<AudioItem> readEntries(AudioItem list) throws IOException {
      List<AudioItem> entries = new ArrayList<>();
      // Relative entry locations are resolved against the playlist's own URL.
      URL base = new URL(list.uri);
      HttpURLConnection connection = (HttpURLConnection) base.openConnection();
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        // The entry that the lines being read describe.
        AudioItem entry = null;
        String line;
        while ((line = reader.readLine()) != null && !cancelled) {
          line = line.trim();
          // When the line has no '=', indexOf gives -1 and value is the whole line.
          String value = line.substring(line.indexOf('=') + 1);
          if (line.startsWith("#EXTINF:")) {
            // m3u: #EXTINF:length,Artist - Title, then the entry's location.
            entry = entry(list);
            int comma = line.indexOf(',');
            // Eight characters is the length of the #EXTINF: prefix, so the text up to the comma
            // is the length.
            setLength(entry, line.substring(8, comma < 0 ? line.length() : comma));
            // For example, #EXTINF:-1,Band - Song gives a live stream titled Song by Band. With no
            // " - " the whole text is the title and the artist is null.
            String[] artistAndTitle = line.substring(comma + 1).split(" - ", 2);
            entry.title = artistAndTitle[artistAndTitle.length - 1];
            entry.artist = artistAndTitle.length > 1 ? artistAndTitle[0] : null;
          } else if (line.matches("(?i)file\\d+=.*")) {
            // pls: FileN=location, then TitleN= and LengthN=.
            entry = entry(list);
            // A pls entry is listed as soon as its location is read; its TitleN and LengthN lines
            // then fill it in.
            entry.uri = new URL(base, value).toString();
            entries.add(entry);
          } else if (line.matches("(?i)title\\d+=.*") && entry != null) {
            // Applies to the latest entry whatever its number, so pls lines are read in file
            // order.
            entry.title = value;
          } else if (line.matches("(?i)length\\d+=.*") && entry != null) {
            setLength(entry, value);
          } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
              && !line.contains("=")) {
            // An m3u #EXTINF entry that is still waiting for its location takes this line.
            // Otherwise a bare location line starts a new entry with the row's title.
            if (entry == null || entry.uri != null) {
              entry = entry(list);
            }
            entry.uri = new URL(base, line).toString();
            entries.add(entry);
          }
        }
      } finally {
        connection.disconnect();
      }
      return entries;
    }

    private static AudioItem entry(AudioItem list) {
      AudioItem entry = new AudioItem();
      // Entries start with the list row's title and description, which m3u and pls titles then
      // overwrite.
      entry.title = list.title;
      entry.description = list.description;
      return entry;
    }

    private static void setLength(AudioItem entry, String length) {
      // Only the exact text -1, once trimmed, means a live stream; any other text marks a remote
      // file.
      entry.source = length.trim().equals("-1") ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE;
    }

    public boolean isPending() {
      // Pending means create has never started; after a run, done stays true.
      return !running && !done;
    }

    public boolean isRunning() {
      return running;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public void cancel() {
      cancelled = true;
    }
  }
}
