/*
 * Failure path of the track-info lookup: removes dialog 3, so it is rebuilt on its next showing,
 * and shows the unable_to_get_track_info string as a long toast.
 */
package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports, as a long toast, that track info could not be fetched.
 */
final class Audio495291ToastRunnable implements Runnable {
    final Audio495291 activity;

    /* package */ Audio495291ToastRunnable(final Audio495291 activity) {
    this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
