/*
 * Completion callback for one AudioItem's metadata lookup. It closes dialog 3 and stops its blink,
 * and copies the title, description and any metadata into the activity's shared trackInfo fields.
 * It then refreshes the list and opens dialog 2, so every field is set before showDialog(2) is
 * called.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * Fills the track info from the fetched metadata, then replaces dialog 3 with dialog 2.
 */
final class Audio495291ShowDialogCallback implements TrackInfoListener {
    final Audio495291 activity;
    final AudioItem item;

    /* package */ Audio495291ShowDialogCallback(final Audio495291 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        // removeDialog, unlike dismissDialog, also drops the activity's saved dialog, so
        // onCreateDialog builds dialog 3 afresh the next time it is shown.
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.trackInfoTitle = item.title;

        // Null metadata leaves artist, album and year as empty strings, never null.
        if (null != metadata) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // This path never fills the Shoutcast line, so it is cleared to keep a value from an
        // earlier track from lingering.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are updated before the dialog is prepared and shown.
        activity.refreshList();
        activity.trackInfoShowing = true;
        activity.startRefreshSpin();
        activity.showDialog(2);
    }
}
