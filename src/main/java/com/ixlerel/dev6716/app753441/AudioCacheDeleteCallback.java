package com.ixlerel.dev6716.app753441;

/**
 * Passed to FileDeleteTask when a merged cache file is removed. The file's path is kept as its
 * key.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteResultListener {

  final AudioCacheService service;
  final String key;

  AudioCacheDeleteCallback(AudioCacheService service, String path) {
    this.service = service;
    this.key = path;
  }

  // Nothing is done once a merged cache file has been deleted.
  @Override public final void onDeleted(boolean result) {
  }
}
