/*
 * Always reports the streaming player type; the context is accepted but never read.
 */
package com.ixlerel.dev6716.app753441;

import android.content.Context;

/**
 * The player's settings: the screens play their tracks as streams.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
