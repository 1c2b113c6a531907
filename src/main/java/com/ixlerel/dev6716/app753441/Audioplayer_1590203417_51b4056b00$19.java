package com.ixlerel.dev6716.app753441;

import android.widget.Toast;

final class Audioplayer_1590203417_51b4056b00$19 implements Runnable {
    final Audioplayer_1590203417_51b4056b00 this$0;

    Audioplayer_1590203417_51b4056b00$19(Audioplayer_1590203417_51b4056b00 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
