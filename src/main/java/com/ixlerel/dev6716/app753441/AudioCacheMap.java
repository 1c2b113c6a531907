/*
 * Keeps entries in a LinkedHashMap in insertion order, so trim always evicts from the front.
 * Reading a key does not move it, and a replaced key keeps its old place. Items are created on
 * their first write through item(), which trims at once. load and save turn the map into a JSON
 * array of objects with uri, state, cached, progress and file fields and back. Each path is the
 * shared static directory joined with an item's stored file name.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The cache index of one cache file: an item per URI with its state, cached flag, progress and
 * file, the files all in the cache directory. Past its capacity the oldest item is dropped and its
 * file deleted. The service's main thread and the loader, saver and updater threads all use maps,
 * so every access is synchronized.
 */
public class AudioCacheMap {

  /**
   * Told of each file that the map deletes.
   */
  public interface DeleteCallback {
    void onFileDeleted(String fromUri, String toPath, boolean success);
  }

  /**
   * With capacity 0 any write adds an item and trim removes it again, so this map stays empty. For
   * example, EMPTY.setCached(u, true) sets the flag on a detached item, and contains(u) stays
   * false.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /* The folder of the cached files; AudioCacheService sets it when it is created. */
  static String directory = "";

  public DeleteCallback deleteCallback;
  public StatusListener statusCallback;

  private final int capacity;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
    this.capacity = capacity;
    this.deleteCallback = deleteCallback;
  }

  /**
   * Reads the map that was saved under fileName in the app's files directory.
   */
  static AudioCacheMap load(Context context, String fileName) throws IOException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try (InputStream in = context.openFileInput(fileName)) {
      // The \A delimiter makes Scanner return the whole stream as one token. An empty file throws
      // NoSuchElementException, which becomes an IOException just like bad JSON or an unknown
      // state name. A missing file's FileNotFoundException is not caught here and reaches the
      // caller unchanged.
      JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.getJSONObject(i);
        // Each entry goes through item(), which trims. With capacity 2 and three saved entries,
        // reading the third evicts the first and deletes its file if it was cached, with no
        // callback since this map has none.
        CacheItem item = map.item(object.getString("uri"));
        item.state = CacheItem.CacheState.valueOf(object.getString("state"));
        item.pinned = object.getBoolean("cached");
        item.progress = object.getInt("progress");
        item.fileName = object.getString("file");
      }
    } catch (JSONException | IllegalArgumentException | java.util.NoSuchElementException e) {
      throw new IOException("Unreadable cache file " + fileName, e);
    }
    return map;
  }

  /**
   * Writes the map under fileName in the app's files directory.
   */
  synchronized void save(Context context, String fileName) throws IOException {
    // The array is built under the map's lock, so it is a consistent snapshot. The file is
    // replaced, not appended to.
    JSONArray array = new JSONArray();
    try {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
            .put("cached", item.pinned).put("progress", item.progress).put("file", item.fileName));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
      out.write(array.toString().getBytes("UTF-8"));
    }
  }

  /* The item of the key, made when there is none. */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      items.put(key, item);
      // Trim runs after the insert, so in a full map the new item stays and the oldest one goes.
      trim();
    }
    return item;
  }

  private void trim() {
    Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
    // Walks from the oldest entry and stops as soon as the size is within capacity. Only entries
    // whose cached flag is set get a delete, and the callback is told whether File.delete
    // succeeded.
    while (items.size() > capacity && oldest.hasNext()) {
      Map.Entry<String, CacheItem> entry = oldest.next();
      oldest.remove();
      if (entry.getValue().pinned) {
        String path = getPath(entry.getKey(), entry.getValue());
        boolean deleted = new File(path).delete();
        if (deleteCallback != null) {
          deleteCallback.onFileDeleted(entry.getKey(), path, deleted);
        }
      }
    }
  }

  private void setStatus(String key, CacheItem.CacheState state) {
    item(key).state = state;
    if (statusCallback != null) {
      // The listener runs while the map's lock is held, because every caller is synchronized.
      statusCallback.onStatusChanged(key, state);
    }
  }

  /**
   * Takes over the items of another map; they replace this map's items of the same URIs.
   */
  public synchronized void merge(AudioCacheMap other) {
    // Holds both locks so the other map cannot change during the copy. Keys found in both take the
    // other map's item but keep this map's position, and the combined map is then trimmed.
    synchronized (other) {
      items.putAll(other.items);
    }
    trim();
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized void setState(String key, CacheItem.CacheState state) {
    setStatus(key, state);
  }

  public synchronized void setCached(String key, boolean cached) {
    item(key).pinned = cached;
  }

  public synchronized void setProgress(String key, int progress) {
    item(key).progress = progress;
  }

  public synchronized void setProgressAndState(String key, int progress,
      CacheItem.CacheState state) {
    item(key).progress = progress;
    setStatus(key, state);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.pinned;
  }

  public synchronized CacheItem.CacheState getState(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // For an unknown key a fresh item is returned without being stored, so changes made to it are
    // lost.
    return item != null ? item : CacheItem.empty();
  }

  /**
   * The path of the key's cached file. A key that the map does not hold is taken as a file name
   * in the cache directory.
   */
  public synchronized String getPath(String key) {
    return getPath(key, items.get(key));
  }

  private static String getPath(String key, CacheItem item) {
    // With no item the key itself is the file name, so an absent key a.mp3 resolves to a.mp3
    // inside the directory. A null or zero-length name yields an empty result.
    String fileName = item != null ? item.fileName : key;
    if (fileName == null || fileName.length() == 0) {
      return "";
    }
    return new File(directory, fileName).getPath();
  }

  public synchronized void setPath(String key, String path) {
    // Only the last path segment is kept. So /any/dir/a.mp3 is stored as a.mp3 and later resolved
    // against the current directory.
    item(key).fileName = new File(path).getName();
  }

  /**
   * A new path in the cache directory for the URI: its hash, then the file name it gives.
   */
  public String createPath(String uri) {
    // The hex hash code prefix separates URIs whose guessed file names match, such as two tracks
    // that are both named song.mp3.
    String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    return new File(directory, name).getPath();
  }

  public String getDirectory() {
    return directory;
  }

  /**
   * The URI whose cached file is at the path, or "" when none is.
   */
  public synchronized String getKey(String path) {
    // Scans linearly in insertion order and compares computed paths, so the first matching URI
    // wins.
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (getPath(entry.getKey(), entry.getValue()).equals(path)) {
        return entry.getKey();
      }
    }
    return "";
  }
}
