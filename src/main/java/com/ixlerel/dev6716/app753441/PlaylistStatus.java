/*
 * Names each step of a manager's load, expand and save requests, along with their error and
 * cancelled outcomes.
 */
package com.ixlerel.dev6716.app753441;

/**
 * The state of a playlist manager's last request. The names are stored in preferences, so they
 * stay as they are.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
  ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
