package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203417_51b4056b00$17 implements TrackInfoListener {
    final Audioplayer_1590203417_51b4056b00 this$0;
    final AudioItem item;

    Audioplayer_1590203417_51b4056b00$17(Audioplayer_1590203417_51b4056b00 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after all of
        // them are set.
        this.this$0.removeDialog(3);
        Audioplayer_1590203417_51b4056b00.resetTrackInfo(this.this$0);
        // The title and location always come from the item, never from trackInfo.
        this.this$0.trackTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre as empty strings, never null. The
        // comment is always cleared.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }

        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.item.description;
        Audioplayer_1590203417_51b4056b00.refreshTrackDisplay(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1590203417_51b4056b00.clearPlaybackState(this.this$0);
        this.this$0.showDialog(2);
    }
}
