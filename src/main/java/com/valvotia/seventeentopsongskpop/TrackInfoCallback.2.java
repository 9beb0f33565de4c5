package com.valvotia.seventeentopsongskpop;

/**
 * Fills the track info fields of outer from a lookup result, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio495287 outer;
    final AudioItem item;

    TrackInfoCallback(Audio495287 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        outer.prepareToDisplayTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null. Title and
        // description always come from the item.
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

        outer.reinitializeIfReconnected();

        outer.showingTrackInfo = true;

        outer.notifyChange();
        outer.showDialog(2);
    }
}
