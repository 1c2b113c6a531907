/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast empty.
 */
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
        owner.removeDialog(Audioplayer_1590203414_f3f3d4b9a1.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        // Here the fields are filled after prepareTrackInfoDialog but before updateTrackInfo and
        // showDialog.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1590203414_f3f3d4b9a1.DIALOG_TRACK_INFO);
    }
}
