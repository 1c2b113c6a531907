/*
 * Closes the getting-track-info wait dialog and shows a long toast saying that track info could
 * not be fetched.
 */
package com.ixlerel.dev6716.app753441;

import android.widget.Toast;

final class Audioplayer_1590203414_f3f3d4b9a1$19
    implements Runnable {

    final Audioplayer_1590203414_f3f3d4b9a1 owner;

    Audioplayer_1590203414_f3f3d4b9a1$19(Audioplayer_1590203414_f3f3d4b9a1 player)
    {
        owner = player;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1590203414_f3f3d4b9a1.DIALOG_GETTING_TRACK_INFO);
        // The wait dialog is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
