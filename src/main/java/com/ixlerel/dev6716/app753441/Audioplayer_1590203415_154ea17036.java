package com.ixlerel.dev6716.app753441;

/**
 * Player screen 1415: its playlist and each track's info.
 */
public class Audioplayer_1590203415_154ea17036 extends TrackListScreen {

    volatile String lastStatusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean infoShown;

    public Audioplayer_1590203415_154ea17036() {
        super(R.string.Audioplayer_1590203415_154ea17036_activity_title, new int[] {
                R.array.Audioplayer_1590203415_154ea17036_track_files,
                R.array.Audioplayer_1590203415_154ea17036_track_titles,
                R.array.Audioplayer_1590203415_154ea17036_track_descriptions,
                R.array.Audioplayer_1590203415_154ea17036_track_types},
                Audioplayer_1590203415_154ea17036_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1590203415_154ea17036_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1590203415_154ea17036_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    OnlineMetadataTask.DownloadListener statusListener(AudioItem item) {
        return new Audioplayer_1590203415_154ea17036$16(this, item);
    }

    @Override
    TrackInfoListener tagListener(AudioItem item) {
        return new Audioplayer_1590203415_154ea17036$17(this, item);
    }

    @Override
    Runnable untagged(AudioItem item) {
        return new Audioplayer_1590203415_154ea17036$18(this, item);
    }

    @Override
    Runnable failed() {
        return new Audioplayer_1590203415_154ea17036$19(this);
    }

    /* A live stream's statistics: its title and description, and the statistics as its comment. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        removeDialog(3);
        stopInfoProgress();
        infoTitle = item.title;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = statusText(result);
        infoLocation = item.description;
        refreshInfoViews();
        infoShown = true;
        prepareInfoDialog();
        showDialog(2);
    }

    void stopInfoProgress() {
        infoTask = null;
    }

    void prepareInfoDialog() {
        infoItem = null;
    }

    void refreshInfoViews() {
        showLine(0, R.id.title_text, infoTitle);
        showLine(R.id.artist_heading, R.id.artist_text, infoArtist);
        showLine(R.id.album_heading, R.id.album_text, infoAlbum);
        showLine(R.id.genre_heading, R.id.genre_text, infoGenre);
        showLine(R.id.comment_heading, R.id.comment_text, infoComment);
        showLine(R.id.location_heading, R.id.location_text, infoLocation);
    }
}
