/*
 * Handles one request at a time on the IntentService worker thread and always answers with a
 * broadcast, even when the update fails.
 */
package com.ixlerel.dev6716.app753441;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, its file at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if it has one, else
 * in the file. It answers SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_save_notification,
        new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save).build());
    String fileName =
        intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.KEY");
    String path = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.PATH");
    String result = "SAVED";
    try {
      // A registered map is changed in place, so its holder sees the download at once. Otherwise
      // the map is read from the file, or starts empty when the file does not exist. An unreadable
      // file lands in the IOException catch, and nothing is written.
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        try {
          map = AudioCacheMap.load(this, fileName);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
      }
      // Runs first and creates the item through item(), which can trim away the oldest entry of a
      // full map. Only the file name part of PATH is stored.
      map.setPath(key, path);
      map.setCached(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      // The whole map is written, so every entry in the file is rewritten, not only KEY.
      map.save(this, fileName);
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast =
        new Intent("com.ixlerel.dev6716.app753441.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.KEY", key);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.PATH", path);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY",
        intent.getBooleanExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY", false));
    // The pending intent is passed through as it came and is null when the request had none.
    // AUTOPLAY defaults to false.
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT",
        (PendingIntent) intent.getParcelableExtra(
            "com.ixlerel.dev6716.app753441.extra.AUTOPLAY_INTENT"));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}
