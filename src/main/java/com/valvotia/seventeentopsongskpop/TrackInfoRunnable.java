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
        audio.stopBlinking();                    
        audio.showRefreshSpinner();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackSource = item.source;
        audio.refreshPlaylistView();            
        
        audio.trackInfoLoaded = true;
        
        audio.showDialog(2);
    }
}
