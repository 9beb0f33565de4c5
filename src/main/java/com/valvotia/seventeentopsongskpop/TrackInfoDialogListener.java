package com.valvotia.seventeentopsongskpop;

final class TrackInfoDialogListener implements TrackInfoListener { 
    final Audio495285 audio;
    final AudioItem item;
    
    TrackInfoDialogListener(Audio495285 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Replaces dialog 3 with dialog 2. Missing metadata blanks artist, album and genre; title and
     * source always come from the item.
     */
    @Override public final void onTrackInfo(TrackInfo dataCast) {
        audio.removeDialog(3);
        audio.stopBlinking();

        audio.trackTitle = item.title;
        if (dataCast != null) {
            audio.trackArtist = dataCast.artist;
            audio.trackAlbum = dataCast.album;
            audio.trackGenre = dataCast.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackSource = item.source;
        audio.refreshPlaylistView();

        audio.trackInfoLoaded = true;
        audio.showRefreshSpinner();
        
        audio.showDialog(2);
    }
}
