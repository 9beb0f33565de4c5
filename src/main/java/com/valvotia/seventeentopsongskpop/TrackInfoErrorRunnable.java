package com.valvotia.seventeentopsongskpop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {    
    final Audio495285 audio;
    
    TrackInfoErrorRunnable(Audio495285 audio) {
        this.audio = audio;
    }
    
    /**
     * Closes dialog 3 and shows a toast. No track fields are set.
     */
    @Override public final void run() {
        audio.removeDialog(3);            
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                
    }
}
