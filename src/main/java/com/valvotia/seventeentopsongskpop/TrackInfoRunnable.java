package com.valvotia.seventeentopsongskpop;

final class TrackInfoRunnable implements Runnable {   
    final Audio495285 audio;
    final AudioItem item;
    
    TrackInfoRunnable(Audio495285 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Same end state as a metadata callback with no metadata: only title and source are filled,
     * then dialog 2 replaces dialog 3.
     */
    @Override public final void run() {
        audio.removeDialog(3);             
        Audio495285.access$5300(audio);                    
        Audio495285.access$5500(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackSource = item.source;
        Audio495285.access$5100(audio);            
        
        audio.trackInfoLoaded = true;
        
        audio.showDialog(2);
    }
}
