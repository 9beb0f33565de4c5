package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio495287 outer;

    TrackInfoErrorRunnable(Audio495287 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
