/*
 * Runs when a track lookup for one item finishes, and closes the pending lookup dialog and stops
 * blinking before it writes any field.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * Fills the track-info fields from a lookup result and then shows the track-info dialog for the
 * item.
 */
final class Audio495283TrackInfoCallback implements TrackInfoListener {
    final Audio495283 audio;
    final AudioItem item;

    Audio495283TrackInfoCallback(Audio495283 audio, AudioItem item) {
	super();
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	audio.removeDialog(Audio495283.DIALOG_GET_TRACK_INFO);
	audio.stopBlink();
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
	audio.refreshAdapter();
	audio.showingTrackInfo = true;
	audio.showRefreshProgress();
	// Called last, after every track-info field is written and showingTrackInfo is set.
	audio.showDialog(Audio495283.DIALOG_SHOW_TRACK_INFO);
    }
}
