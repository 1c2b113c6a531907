/*
 * Lists the playback modes; STREAM is the only one.
 */
package com.ixlerel.dev6716.app753441;

/**
 * How the player screens play their tracks.
 */
public enum PlayerType {
  STREAM
}
