package com.ralrotra.gendaphool.fauz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1604284628_ef2408575c$19 implements Runnable {
    final Audioplayer_1604284628_ef2408575c owner;

    Audioplayer_1604284628_ef2408575c$19(Audioplayer_1604284628_ef2408575c activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
