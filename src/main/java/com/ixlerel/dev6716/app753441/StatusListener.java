/*
 * Each change arrives with the item's file name and its new state.
 */
package com.ixlerel.dev6716.app753441;

/**
 * Told of each status that a cache map sets for one of its items.
 */
public interface StatusListener {

  void onStatusChanged(String fileName, CacheItem.CacheState status);
}
