package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203415_154ea17036$17 implements TrackInfoListener {
    final Audioplayer_1590203415_154ea17036 this$0; 
    final AudioItem val$currentItem;
    
    Audioplayer_1590203415_154ea17036$17(Audioplayer_1590203415_154ea17036 audioplayer_1590203415_154ea17036, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1590203415_154ea17036;
        val$currentItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never visible at once.
        this$0.removeDialog(3);
        this$0.stopInfoProgress();
        this$0.infoTitle = val$currentItem.title;
        // With no track info, the artist, album and genre are blanked so values from an earlier
        // track do not show.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = val$currentItem.description;
        // The fields must be set before refresh and showDialog, or the dialog would show stale
        // values.
        this$0.refreshInfoViews();
        this$0.infoShown = true;
        this$0.prepareInfoDialog();
        this$0.showDialog(2);
    }
}
