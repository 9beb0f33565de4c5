/*
 * Opens the track-info dialog for one audio item using only its title and description. It first
 * removes the progress dialog, stops the blinking and shows the refresh spinner. It then blanks
 * the artist, album, year and Shoutcast fields and refreshes the playlist view before showing
 * DIALOG_TRACK_INFO.
 */
package com.valvotia.seventeentopsongskpop;

final class Audio495276ShowTrackInfoRunnable implements Runnable {
	final Audio495276 outer;
	final AudioItem item;

	Audio495276ShowTrackInfoRunnable(final Audio495276 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio495276.DIALOG_GETTING_TRACK_INFO);
		this.outer.stopBlinking();
		this.outer.showRefreshSpinner();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshPlaylistView();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio495276.DIALOG_TRACK_INFO);
	}
}
