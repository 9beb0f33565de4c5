package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio495283TrackInfoErrorTask implements Runnable {
    final Audio495283 audio;

    Audio495283TrackInfoErrorTask(Audio495283 audio) {
	super();
	this.audio = audio;
    }

    @Override
    public final void run() {
	audio.removeDialog(Audio495283.DIALOG_GET_TRACK_INFO);
	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
