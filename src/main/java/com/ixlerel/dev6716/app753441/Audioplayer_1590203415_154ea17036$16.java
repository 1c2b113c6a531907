package com.ixlerel.dev6716.app753441;

final class Audioplayer_1590203415_154ea17036$16 implements OnlineMetadataTask.DownloadListener {
    final Audioplayer_1590203415_154ea17036 this$0; 
    final AudioItem val$currentItem;
    
    Audioplayer_1590203415_154ea17036$16(Audioplayer_1590203415_154ea17036 audioplayer_1590203415_154ea17036, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer_1590203415_154ea17036;
        val$currentItem = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        // The item is the one current when the download started, not whatever is current when the
        // result arrives.
        this$0.handleDownloadResult(val$currentItem, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String message, int code)
    {
        // Only codes -3 and -1 update lastStatusMessage. Other codes are ignored.
        if (code == -3 || code == -1)
            this$0.lastStatusMessage = message;
    }
}
