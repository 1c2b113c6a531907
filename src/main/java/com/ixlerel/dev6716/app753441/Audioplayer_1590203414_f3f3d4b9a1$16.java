/*
 * Download listener for one AudioItem. A finished download goes to the owner's showTrackInfo
 * together with that item.
 */
package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203414_f3f3d4b9a1$16 implements OnlineMetadataTask.DownloadListener {

    final Audioplayer_1590203414_f3f3d4b9a1 owner;
    final AudioItem audioItem;
    
    Audioplayer_1590203414_f3f3d4b9a1$16(Audioplayer_1590203414_f3f3d4b9a1 player, AudioItem audio) {
        owner = player;
        audioItem = audio;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onDownloadStatus(String response, int statusCode) {
        // Only status codes -3 and -1 store the response text in lastBadHtml; other codes leave it
        // unchanged.
        if (statusCode == -3 || statusCode == -1)
            owner.lastBadHtml = response;
    }
}
