package com.valvotia.seventeentopsongskpop;

/**
 * Shows the track-info dialog for an item with no lookup result. Artist, album and year are
 * blanked so earlier values do not remain.
 */
final class Audio495283TrackInfoDialogTask implements Runnable {
    final Audio495283 audio;
    final AudioItem item;

    Audio495283TrackInfoDialogTask(Audio495283 audio, AudioItem item) {
	super();
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	audio.removeDialog(Audio495283.DIALOG_GET_TRACK_INFO);
	audio.stopBlink();
	audio.showRefreshProgress();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.refreshAdapter();
	audio.showingTrackInfo = true;
	audio.showDialog(Audio495283.DIALOG_SHOW_TRACK_INFO);
    }
}
