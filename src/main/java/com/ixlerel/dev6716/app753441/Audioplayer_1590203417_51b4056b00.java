/*
 * Connects one player screen to its track arrays and to a playlist held statically by its own
 * manager class, and builds the info dialog from whichever lookup finishes. Tag results, untagged
 * items and stream statistics all write the seven track fields, call refreshTrackDisplay, set
 * trackInfoShown and show DIALOG_TRACK_INFO. A failed lookup only closes the wait dialog and shows
 * a toast. The track fields are the state shared between those callbacks and the view refresh, so
 * each path sets them before refreshing.
 */
package com.ixlerel.dev6716.app753441;

import android.widget.Toast;

/**
 * Player screen 1417: its playlist and each track's info.
 */
public class Audioplayer_1590203417_51b4056b00 extends TrackListScreen {

    /**
     * Set from onDownloadStatus, which the statistics lookup calls on its background thread.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * Becomes true with each info dialog; no code here clears it.
     */
    boolean trackInfoShown;

    public Audioplayer_1590203417_51b4056b00() {
        // The arrays go in the order files, titles, descriptions, types, which matches the
        // parameter order of Playlist.PlaylistExpander.withResources.
        super(R.string.Audioplayer_1590203417_51b4056b00_activity_title, new int[] {
                R.array.Audioplayer_1590203417_51b4056b00_track_files,
                R.array.Audioplayer_1590203417_51b4056b00_track_titles,
                R.array.Audioplayer_1590203417_51b4056b00_track_descriptions,
                R.array.Audioplayer_1590203417_51b4056b00_track_types},
                Audioplayer_1590203417_51b4056b00_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // The playlist is stored on the manager class and not on this instance, so every instance
        // of this screen sees the same playlist.
        Audioplayer_1590203417_51b4056b00_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1590203417_51b4056b00_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    OnlineMetadataTask.DownloadListener statusListener(final AudioItem item) {
        // Tied to one item, fixed when the lookup starts.
        return new OnlineMetadataTask.DownloadListener() {
            @Override
            public final void onDownloadComplete(DownloadResult result) {
                // The result handling is delegated with the same item.
                handleDownloadResult(item, result);
            }

            // Code -2, sent when the server cannot be reached, leaves errorMessage as it was.
            @Override
            public final void onDownloadStatus(String message, int code) {
                // Only codes -3 and -1 set errorMessage. Every other code is ignored.
                if (code == -3 || code == -1) {
                    errorMessage = message;
                }

            }
        };
    }

    @Override
    TrackInfoListener tagListener(final AudioItem item) {
        return new TrackInfoListener() {
            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                // The wait dialog is removed before any field changes, and the info dialog is
                // shown only after all of them are set.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                stopInfoProgress();
                // The title and location always come from the item, never from trackInfo.
                trackTitle = item.title;
                // A null trackInfo leaves artist, album and genre as empty strings, never null.
                // The comment is always cleared.
                if (trackInfo != null) {
                    trackArtist = trackInfo.artist;
                    trackAlbum = trackInfo.album;
                    trackGenre = trackInfo.genre;
                } else {
                    trackArtist = "";
                    trackAlbum = "";
                    trackGenre = "";
                }

                // Tag results never carry a comment; only handleDownloadResult puts text here.
                trackComment = "";
                // The location row shows the item's description, not its uri.
                trackLocation = item.description;
                refreshTrackDisplay();
                trackInfoShown = true;
                prepareInfoDialog();
                showDialog(DIALOG_TRACK_INFO);
            }
        };
    }

    @Override
    Runnable untagged(final AudioItem item) {
        return new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                stopInfoProgress();
                prepareInfoDialog();
                // Only the title and location come from the item. Every other track field is
                // emptied.
                trackTitle = item.title;
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                trackComment = "";
                trackLocation = item.description;
                refreshTrackDisplay();
                trackInfoShown = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        };
    }

    @Override
    Runnable failed() {
        return new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // The outer this makes the screen the toast's context; a plain this here would be
                // the Runnable.
                Toast.makeText(Audioplayer_1590203417_51b4056b00.this, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
            }
        };
    }

    /* A live stream's statistics: its title and description, and the statistics as its comment. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // Follows the same order as the tag path, so the wait dialog is gone before the info
        // dialog appears.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        stopInfoProgress();
        trackTitle = item.title;
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        // When the lookup failed, the result is DownloadResult.empty(), with zero counts and an
        // empty description, and it still fills the comment row.
        trackComment = statusText(result);
        trackLocation = item.description;
        refreshTrackDisplay();
        trackInfoShown = true;
        prepareInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    void refreshTrackDisplay() {
        // The title row passes 0 as its heading id, where each other row passes its own heading.
        showLine(0, R.id.title_text, trackTitle);
        showLine(R.id.artist_heading, R.id.artist_text, trackArtist);
        showLine(R.id.album_heading, R.id.album_text, trackAlbum);
        showLine(R.id.genre_heading, R.id.genre_text, trackGenre);
        showLine(R.id.comment_heading, R.id.comment_text, trackComment);
        showLine(R.id.location_heading, R.id.location_text, trackLocation);
    }
}
