/*
 * Holds one track's mutable cache entry: its download state, whether the file is complete, the
 * file name and the resume position.
 */
package com.ixlerel.dev6716.app753441;

/**
 * One entry of an audio cache map: the state of a track's download and its cached file.
 */
public class CacheItem {

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  /* True while the cached file holds the whole track. */
  public boolean pinned;
  public CacheState state = CacheState.NONE;
  /* The name of the cached file in the cache directory. */
  public String fileName = "";
  /* The playback position to resume from, in milliseconds. */
  public int progress;

  public static CacheItem empty() {
    // Each call returns a new instance, so changing one entry never changes another.
    return new CacheItem();
  }
}
