/*
 * Two listeners, one for Audio495278 and one for Audio495287, take the track lookup result for one
 * item and copy it into that activity's track-info fields. Each one first closes dialog 3 and
 * stops blinking. It always clears the shoutcast field and copies the item's title and
 * description. It shows dialog 2 only after the list view is refreshed and showingTrackInfo is
 * set.
 */
package com.valvotia.seventeentopsongskpop;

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

/**
 * Follows the same steps for Audio495287, but refreshes through updateList and updateRefreshMenu.
 */
final class Audio495287TrackInfoCallback implements TrackInfoListener {

    final Audio495287 outer;
    final AudioItem item;

    Audio495287TrackInfoCallback(Audio495287 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        outer.stopBlink();

        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateList();

        outer.showingTrackInfo = true;

        outer.updateRefreshMenu();
        outer.showDialog(2);
    }
}
