package com.valvotia.seventeentopsongskpop;

/**
 * Fills the track info from the fetched metadata, then replaces dialog 3 with dialog 2.
 */
final class PlayerActivityShowDialogCallback implements TrackInfoListener {
    final PlayerActivity activity;
    final AudioItem item;

    /* package */ PlayerActivityShowDialogCallback(final PlayerActivity activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        activity.removeDialog(3);
        PlayerActivity.clearTrackInfo(activity);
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

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are updated before the dialog is prepared and shown.
        PlayerActivity.updateTrackInfoViews(activity);
        activity.trackInfoShowing = true;
        PlayerActivity.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
