package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio495283TrackInfoErrorTask implements Runnable {
    final Audio495283 audio;

    Audio495283TrackInfoErrorTask(Audio495283 audio) {
	super();
	this.audio = audio;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
