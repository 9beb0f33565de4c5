/*
 * Opens dialog 2 for an AudioItem without any fetched metadata. It drops dialog 3 and its blink,
 * fills the activity's trackInfo fields from the item alone, refreshes the list and then shows the
 * dialog.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * Shows dialog 2 in place of dialog 3 without metadata. Artist, album and year are always empty,
 * and the dialog is prepared before the fields are set.
 */
final class Audio495291ShowRunnable implements Runnable {
    final Audio495291 activity;
    final AudioItem item;

    /* package */ Audio495291ShowRunnable(final Audio495291 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.startRefreshSpin();
        activity.trackInfoTitle = item.title;

        // These fields live on the activity and are shared by every showing, so they are cleared
        // here or an earlier track's values would remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
