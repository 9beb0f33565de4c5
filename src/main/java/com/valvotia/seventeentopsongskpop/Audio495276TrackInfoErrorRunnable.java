/*
 * Closes the getting-track-info progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

final class Audio495276TrackInfoErrorRunnable implements Runnable {
	final Audio495276 outer;

	Audio495276TrackInfoErrorRunnable(final Audio495276 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio495276.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
