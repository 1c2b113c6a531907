/*
 * Receives a filled TrackInfo, in which missing tags are null.
 */
package com.ixlerel.dev6716.app753441;

/**
 * Told the tags that a tag reader found.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
