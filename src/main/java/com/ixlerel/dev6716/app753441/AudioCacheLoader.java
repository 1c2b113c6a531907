/*
 * Runs load requests one at a time on the IntentService worker thread, and every request ends in
 * exactly one broadcast.
 */
package com.ixlerel.dev6716.app753441;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files directory, registers its map with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.ixlerel.dev6716.app753441.extra.FILENAME");
    String result = "LOADED";
    try {
      AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    // The result picks the action, so receivers register for the exact suffix. The default
    // category is added, so their filters must list CATEGORY_DEFAULT to match. MERGE_AND_DELETE is
    // echoed back and is false when the request lacked it.
    Intent broadcast = new Intent("com.ixlerel.dev6716.app753441.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.FILENAME", fileName);
    broadcast.putExtra("com.ixlerel.dev6716.app753441.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.ixlerel.dev6716.app753441.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
