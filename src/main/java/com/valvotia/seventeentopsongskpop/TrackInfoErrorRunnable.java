/*
 * Two runnables that each close the track-info progress dialog on their activity and show a long
 * toast saying track info could not be fetched; neither one sets any track fields.
 */
package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {    
    final Audio495285 audio;
    
    TrackInfoErrorRunnable(Audio495285 audio) {
        this.audio = audio;
    }
    
    /**
     * Closes the progress dialog and shows a toast. No track fields are set.
     */
    @Override public final void run() {
        audio.removeDialog(Audio495285.DIALOG_GETTING_TRACK_INFO);            
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                
    }
}

/**
 * Same behaviour for Audio495287, which identifies its dialog by the id 3.
 */
final class Audio495287TrackInfoErrorRunnable implements Runnable {

    final Audio495287 outer;

    Audio495287TrackInfoErrorRunnable(Audio495287 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
