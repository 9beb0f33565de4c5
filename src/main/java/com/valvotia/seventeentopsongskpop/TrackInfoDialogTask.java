/*
 * For an item of Audio495278 that has no lookup result, closes dialog 3 and stops blinking. Blanks
 * artist, album, year and shoutcast, sets title and description, refreshes the view, then shows
 * dialog 2.
 */
package com.valvotia.seventeentopsongskpop;

final class TrackInfoDialogTask implements Runnable {
    final Audio495278 audio;
    final AudioItem item;

    TrackInfoDialogTask(Audio495278 audio, AudioItem item) {
	super();
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	audio.removeDialog(3);
	audio.stopBlinking();
	audio.startRefreshAnimation();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.refreshPlaylistView();
	audio.showingTrackInfo = true;
	audio.showDialog(2);
    }
}
