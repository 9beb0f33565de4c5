/*
 * Receives looked-up metadata for one audio item and shows it in the track-info dialog. It follows
 * the same steps as Audio495276ShowTrackInfoRunnable, except that artist, album and year come from
 * the TrackInfo when one is delivered.
 */
package com.valvotia.seventeentopsongskpop;

final class Audio495276TrackInfoCallback implements TrackInfoListener {
	final Audio495276 outer;
	final AudioItem item;

	Audio495276TrackInfoCallback(final Audio495276 activity, final AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is removed before the track-info dialog is shown. The fields are set
		// before fillInTrackInfoDialog reads them.
		this.outer.removeDialog(Audio495276.DIALOG_GETTING_TRACK_INFO);
		this.outer.stopBlinking();
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo counts as no metadata: the three fields become empty strings, and the
        // dialog still opens with the item's title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshPlaylistView();
        this.outer.showingTrackInfo = true;
        this.outer.showRefreshSpinner();
        this.outer.showDialog(Audio495276.DIALOG_TRACK_INFO);
	}
}
