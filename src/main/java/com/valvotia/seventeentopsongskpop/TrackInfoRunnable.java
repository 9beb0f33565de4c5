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
     * then the track-info dialog replaces the progress dialog.
     */
    @Override public final void run() {
        audio.removeDialog(Audio495285.DIALOG_GETTING_TRACK_INFO);             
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
        
        audio.showDialog(Audio495285.DIALOG_TRACK_INFO);
    }
}
