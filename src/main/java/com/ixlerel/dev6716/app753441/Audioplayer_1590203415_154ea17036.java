/*
 * Binds one player screen to its own track arrays and to its own playlist manager, and turns each
 * outcome of a track-info lookup into the info dialog. Every success path does the same steps in
 * order: it removes the wait dialog, stops the progress, fills the seven info fields from the item
 * and the result, pushes them into the views through refreshInfoViews, and then shows
 * DIALOG_TRACK_INFO. A failed lookup only closes the wait dialog and shows a toast. The info
 * fields are the state that the callbacks and the view refresh share, so they must be written
 * before the refresh runs.
 */
package com.ixlerel.dev6716.app753441;

import android.widget.Toast;

/**
 * Player screen 1415: its playlist and each track's info.
 */
public class Audioplayer_1590203415_154ea17036 extends TrackListScreen {

    /**
     * Written by onDownloadStatus, which the statistics lookup calls from its background thread;
     * volatile lets the main thread see the latest message.
     */
    volatile String lastStatusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set to true each time the info dialog is about to be shown; nothing here sets it back to
     * false.
     */
    boolean infoShown;

    public Audioplayer_1590203415_154ea17036() {
        // The arrays go in the order files, titles, descriptions, types, which is the order
        // Playlist.PlaylistExpander.withResources takes. The manager class is the one whose static
        // current playlist the two methods below write and read.
        super(R.string.Audioplayer_1590203415_154ea17036_activity_title, new int[] {
                R.array.Audioplayer_1590203415_154ea17036_track_files,
                R.array.Audioplayer_1590203415_154ea17036_track_titles,
                R.array.Audioplayer_1590203415_154ea17036_track_descriptions,
                R.array.Audioplayer_1590203415_154ea17036_track_types},
                Audioplayer_1590203415_154ea17036_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // The playlist is held statically by the manager class, so it belongs to this screen type
        // and not to one instance of it.
        Audioplayer_1590203415_154ea17036_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1590203415_154ea17036_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    OnlineMetadataTask.DownloadListener statusListener(final AudioItem item) {
        // A new listener is made for each lookup, and it captures the item it was made for.
        return new OnlineMetadataTask.DownloadListener() {
            @Override
            public final void onDownloadComplete(DownloadResult downloadresult) {
                // The item is the one current when the download started, not whatever is current
                // when the result arrives.
                handleDownloadResult(item, downloadresult);
            }

            // Code -2, which the lookup sends when the server cannot be reached, is among the
            // codes dropped here.
            @Override
            public final void onDownloadStatus(String message, int code) {
                // Only codes -3 and -1 update lastStatusMessage. Other codes are ignored.
                if (code == -3 || code == -1)
                    lastStatusMessage = message;
            }
        };
    }

    @Override
    TrackInfoListener tagListener(final AudioItem item) {
        return new TrackInfoListener() {
            @Override
            public final void onTrackInfo(TrackInfo trackinfo) {
                // The wait dialog is removed before the info dialog is shown, so both are never
                // visible at once.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                stopInfoProgress();
                // The title always comes from the item, even when trackinfo has a title of its
                // own.
                infoTitle = item.title;
                // With no track info, the artist, album and genre are blanked so values from an
                // earlier track do not show.
                if (trackinfo != null) {
                    infoArtist = trackinfo.artist;
                    infoAlbum = trackinfo.album;
                    infoGenre = trackinfo.genre;
                } else {
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                }
                // Tag lookups carry no comment, so it is cleared here; only handleDownloadResult
                // puts text in it.
                infoComment = "";
                // The location row shows the item's description, not its uri.
                infoLocation = item.description;
                // The fields must be set before refresh and showDialog, or the dialog would show
                // stale values.
                refreshInfoViews();
                infoShown = true;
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
                // Used when no track info is available: only the title and location are shown.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                stopInfoProgress();
                prepareInfoDialog();
                infoTitle = item.title;
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoComment = "";
                infoLocation = item.description;
                // The fields are set before the views refresh, so the dialog shows this item.
                refreshInfoViews();
                infoShown = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        };
    }

    @Override
    Runnable failed() {
        return new Runnable() {
            @Override
            public final void run() {
                // The wait dialog is closed, and only a toast is shown instead of the info dialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // The outer this makes the screen the toast's context; a plain this here would be
                // the Runnable.
                Toast.makeText(
                        Audioplayer_1590203415_154ea17036.this,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
            }
        };
    }

    /* A live stream's statistics: its title and description, and the statistics as its comment. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        stopInfoProgress();
        infoTitle = item.title;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        // The statistics reach the dialog only through the comment row. When the lookup failed,
        // result is DownloadResult.empty(), with zero counts and an empty description, and it
        // still goes through here.
        infoComment = statusText(result);
        infoLocation = item.description;
        refreshInfoViews();
        infoShown = true;
        prepareInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    void refreshInfoViews() {
        // The title row has no heading id and passes 0 in its place, where every other row passes
        // its heading.
        showLine(0, R.id.title_text, infoTitle);
        showLine(R.id.artist_heading, R.id.artist_text, infoArtist);
        showLine(R.id.album_heading, R.id.album_text, infoAlbum);
        showLine(R.id.genre_heading, R.id.genre_text, infoGenre);
        showLine(R.id.comment_heading, R.id.comment_text, infoComment);
        showLine(R.id.location_heading, R.id.location_text, infoLocation);
    }
}
