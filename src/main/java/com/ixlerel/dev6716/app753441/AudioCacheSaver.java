/*
 * Handles saves one request at a time on the IntentService worker thread, with the service in the
 * foreground while each one runs.
 */
package com.ixlerel.dev6716.app753441;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, and answers SAVED or ERROR with the FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Goes into the foreground before doing any work, so a service started that way meets the
    // foreground requirement before the write. stopForeground(true) at the end removes the
    // notification.
    startForeground(R.id.audio_cache_save_notification,
        new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save).build());
    String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result = "ERROR";
    // A file name with no registered map is reported as ERROR without touching the disk. A failed
    // write also leaves ERROR.
    if (map != null) {
      try {
        map.save(this, fileName);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.ixlerel.dev6716.app753441.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    stopForeground(true);
  }
}
