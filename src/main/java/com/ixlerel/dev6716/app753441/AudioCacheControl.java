/*
 * Declares the audio cache's operations, keyed by source URI or by a cache file name. AudioService
 * reaches them through the cache service's binder.
 */
package com.ixlerel.dev6716.app753441;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {

  void setItemProgress(String key, int progress);

  void setItemProgressStatus(String key, int progress, CacheItem.CacheState state);

  void setItemStatus(String key, CacheItem.CacheState status);

  void setItemFlag(String key, boolean isCached);

  void mergeAndDelete(String fileName);

  void setCurrentItem(String fileName);

  boolean queueDownload(String fromUri);

  boolean download(String fromUri, boolean overwrite, boolean autoplay,
      PendingIntent autoplayIntent);

  void cancelDownload(String fromUri);

  boolean deleteItem(String fromUri);

  CacheItem getItem(String fromUri);

  boolean isItemLoaded(String fromUri);

  /**
   * AudioService calls this before getItemPath and still checks that the returned file exists
   * before playing it.
   */
  boolean isItemCached(String fromUri);

  String getItemPath(String fromUri);

  String getItemKey(String toPath);

  String getCacheDirectory();
}
