/*
 * Reads the tags on LoadTask's background path and hands the result to the listener from
 * onPostExecute.
 */
package com.ixlerel.dev6716.app753441;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. Tags that cannot be read come back null.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and try-with-resources closes it. An empty array
        // fails inside this try and so also yields a fresh TrackInfo.
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return new TrackInfo();
        } finally {
            // Releases the retriever whether reading succeeded or failed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
