/*
 * Fixed cache switches; both methods always return true.
 */
package com.ixlerel.dev6716.app753441;

/**
 * The switches of the audio cache.
 */
final class CacheSettings {

  private CacheSettings() {
  }

  /* Remote tracks may be downloaded into the cache. */
  static boolean isCacheEnabled() {
    return true;
  }

  /* Downloads left queued by an earlier run are queued again. */
  static boolean isCleanupEnabled() {
    return true;
  }
}
