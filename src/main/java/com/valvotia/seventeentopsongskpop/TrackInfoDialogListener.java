package com.valvotia.seventeentopsongskpop;

final class TrackInfoDialogListener implements TrackInfoListener { 
    final Audio495285 audio;
    final AudioItem item;
    
    TrackInfoDialogListener(Audio495285 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Replaces the progress dialog with the track-info dialog. Missing metadata blanks artist, album and genre; title and
     * source always come from the item.
     */
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio495285.DIALOG_GETTING_TRACK_INFO);
        audio.stopBlinking();

        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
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
        
        audio.showDialog(Audio495285.DIALOG_TRACK_INFO);
    }
}
