/*
 * Opens the given path or URL in a MediaMetadataRetriever on a background thread, reads its tags,
 * and hands them to the listener on the main thread.
 */
package com.ixlerel.dev6716.app753441;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a file or of a track at a URL. Tags that cannot be read come back null.
 */
public class LocalMetadataTask extends LoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public LocalMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs go through the overload that takes a header map, here an empty one;
            // anything else is opened as a local path.
            if (URLUtil.isNetworkUrl(uris[0])) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, including a call with no argument at all, gives an empty
            // TrackInfo, so the listener never receives null from this task.
            return new TrackInfo();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
