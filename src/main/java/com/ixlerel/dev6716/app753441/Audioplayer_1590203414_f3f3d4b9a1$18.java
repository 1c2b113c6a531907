package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203414_f3f3d4b9a1$18
    implements Runnable {

    final Audioplayer_1590203414_f3f3d4b9a1 owner;
    final AudioItem audioItem;
    
    Audioplayer_1590203414_f3f3d4b9a1$18(Audioplayer_1590203414_f3f3d4b9a1 player, AudioItem audio)
    {
        owner = player;
        audioItem = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
