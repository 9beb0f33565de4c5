package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

final class Audio495276TrackInfoErrorRunnable implements Runnable {
	final Audio495276 outer;

	Audio495276TrackInfoErrorRunnable(final Audio495276 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		final Toast unableToGetTrackInfo = Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1);
		unableToGetTrackInfo.show();
	}
}
