package com.valvotia.seventeentopsongskpop;

/**
 * Fills the track-info fields from a lookup result and then shows dialog 2 for the item.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio495278 audio;
    final AudioItem item;

    TrackInfoCallback(Audio495278 audio, AudioItem item) {
	super();
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	audio.removeDialog(3);
	audio.stopBlinking();
	audio.trackInfoTitle = item.title;
	if (trackInfo != null) {
	    audio.trackInfoArtist = trackInfo.artist;
	    audio.trackInfoAlbum = trackInfo.album;
	    audio.trackInfoYear = trackInfo.year;
	} else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.refreshPlaylistView();
	audio.showingTrackInfo = true;
	audio.startRefreshAnimation();
	audio.showDialog(2);
    }
}
