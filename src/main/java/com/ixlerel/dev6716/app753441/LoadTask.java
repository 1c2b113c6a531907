/*
 * Base class for the background tag and statistics lookups. It adds two helpers around
 * MediaMetadataRetriever that its subclasses share.
 */
package com.ixlerel.dev6716.app753441;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's info in the background, which the screen may cancel.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The tags that the retriever found in its data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for any key the source lacks, so each of the five fields
        // may be null on its own.
        final TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure to release is swallowed, so it cannot replace the return value or the
            // exception of the caller's finally block.
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
