/*
 * Connects a ShoutcastInfoTask result to the activity for the one AudioItem captured at
 * construction. A status goes to showTrackInfo together with that item. A failure only writes the
 * activity's lastBadHtml field and never shows anything.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * Passes Shoutcast status to the activity's track info and keeps the url of some failures.
 */
final class Audio495291ShoutcastCallback implements ShoutcastInfoTask.Listener {
    final Audio495291 activity;
    final AudioItem item;

    /* package */ Audio495291ShoutcastCallback(final Audio495291 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
    }

    @Override
    public final void onShoutcastStatus(final ShoutcastStatus status) {
        // The item passed is the one captured at construction, not one taken from the status.
        activity.showTrackInfo(item, status);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the url, in lastBadHtml; all others are dropped.
        if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_NO_ANSWER) {
            activity.lastBadHtml = url;
        }
    }
}
