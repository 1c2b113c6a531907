package com.ixlerel.dev6716.app753441;

/**
 * Player screen 1417: its playlist and each track's info.
 */
public class Audioplayer_1590203417_51b4056b00 extends TrackListScreen {

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean trackInfoShown;

    public Audioplayer_1590203417_51b4056b00() {
        super(R.string.Audioplayer_1590203417_51b4056b00_activity_title, new int[] {
                R.array.Audioplayer_1590203417_51b4056b00_track_files,
                R.array.Audioplayer_1590203417_51b4056b00_track_titles,
                R.array.Audioplayer_1590203417_51b4056b00_track_descriptions,
                R.array.Audioplayer_1590203417_51b4056b00_track_types},
                Audioplayer_1590203417_51b4056b00_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1590203417_51b4056b00_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1590203417_51b4056b00_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    OnlineMetadataTask.DownloadListener statusListener(AudioItem item) {
        return new Audioplayer_1590203417_51b4056b00$16(this, item);
    }

    @Override
    TrackInfoListener tagListener(AudioItem item) {
        return new Audioplayer_1590203417_51b4056b00$17(this, item);
    }

    @Override
    Runnable untagged(AudioItem item) {
        return new Audioplayer_1590203417_51b4056b00$18(this, item);
    }

    @Override
    Runnable failed() {
        return new Audioplayer_1590203417_51b4056b00$19(this);
    }

    /* A live stream's statistics: its title and description, and the statistics as its comment. */
    static void handleDownloadResult(Audioplayer_1590203417_51b4056b00 activity, AudioItem item,
            DownloadResult result) {
        activity.removeDialog(3);
        resetTrackInfo(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = activity.statusText(result);
        activity.trackLocation = item.description;
        refreshTrackDisplay(activity);
        activity.trackInfoShown = true;
        clearPlaybackState(activity);
        activity.showDialog(2);
    }

    static void resetTrackInfo(Audioplayer_1590203417_51b4056b00 activity) {
        activity.infoTask = null;
    }

    static void clearPlaybackState(Audioplayer_1590203417_51b4056b00 activity) {
        activity.infoItem = null;
    }

    static void refreshTrackDisplay(Audioplayer_1590203417_51b4056b00 activity) {
        activity.showLine(0, R.id.title_text, activity.trackTitle);
        activity.showLine(R.id.artist_heading, R.id.artist_text, activity.trackArtist);
        activity.showLine(R.id.album_heading, R.id.album_text, activity.trackAlbum);
        activity.showLine(R.id.genre_heading, R.id.genre_text, activity.trackGenre);
        activity.showLine(R.id.comment_heading, R.id.comment_text, activity.trackComment);
        activity.showLine(R.id.location_heading, R.id.location_text, activity.trackLocation);
    }
}
