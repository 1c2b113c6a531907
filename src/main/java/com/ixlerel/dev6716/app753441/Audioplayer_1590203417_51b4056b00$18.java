package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203417_51b4056b00$18 implements Runnable {
    final Audioplayer_1590203417_51b4056b00 this$0;
    final AudioItem item;

    Audioplayer_1590203417_51b4056b00$18(Audioplayer_1590203417_51b4056b00 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1590203417_51b4056b00.resetTrackInfo(this.this$0);
        Audioplayer_1590203417_51b4056b00.clearPlaybackState(this.this$0);
        // Only the title and location come from the item. Every other track field is emptied.
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.item.description;
        Audioplayer_1590203417_51b4056b00.refreshTrackDisplay(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
