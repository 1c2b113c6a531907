/*
 * A plain holder with public fields that a tag reader fills and a TrackInfoListener receives.
 */
package com.ixlerel.dev6716.app753441;

/**
 * The tags of a track; a tag that the track lacks is null.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
