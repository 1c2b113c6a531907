package com.ixlerel.dev6716.app753441;

/**
 * Tied to one activity and one item, both fixed at construction.
 */
final class Audioplayer_1590203417_51b4056b00$16 implements OnlineMetadataTask.DownloadListener {
    final Audioplayer_1590203417_51b4056b00 this$0;
    final AudioItem item;

    Audioplayer_1590203417_51b4056b00$16(Audioplayer_1590203417_51b4056b00 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The result handling is delegated with the same activity and item.
        Audioplayer_1590203417_51b4056b00.handleDownloadResult(this.this$0, this.item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int code) {
        // Only codes -3 and -1 set errorMessage. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }

    }
}
