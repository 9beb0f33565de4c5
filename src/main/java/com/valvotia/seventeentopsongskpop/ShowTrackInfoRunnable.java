package com.valvotia.seventeentopsongskpop;

/**
 * Shows track info from the item alone, with artist, album, year and shoutcast fields cleared.
 * Same steps as Audio495287TrackInfoCallback without a lookup result.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio495287 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio495287 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.stopBlink();
        outer.updateRefreshMenu();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateList();

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
