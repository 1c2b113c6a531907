/*
 * Track-info callback for one AudioItem that fills the owner's track-info fields from the result
 * and then opens the track-info dialog.
 */
package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203414_f3f3d4b9a1$17 implements TrackInfoListener {

    final Audioplayer_1590203414_f3f3d4b9a1 owner;
    final AudioItem audioItem;
    
    Audioplayer_1590203414_f3f3d4b9a1$17(Audioplayer_1590203414_f3f3d4b9a1 player, AudioItem audio) {
        owner = player;
        audioItem = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The wait dialog is removed before the info dialog opens with the details.
        owner.removeDialog(Audioplayer_1590203414_f3f3d4b9a1.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog. Title and description come from the AudioItem, and
        // artist, album and year are empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        // All fields are set before prepareTrackInfoDialog and showDialog run.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audioplayer_1590203414_f3f3d4b9a1.DIALOG_TRACK_INFO);
    }
}
