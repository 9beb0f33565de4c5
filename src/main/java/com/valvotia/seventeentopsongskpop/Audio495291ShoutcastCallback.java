package com.valvotia.seventeentopsongskpop;

/**
 * Passes Shoutcast status to the activity's track info and keeps some raw responses for later use.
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
        activity.showTrackInfo(item, status);
    }

    @Override
    public final void onError(final String data, final int headerValue) {
        // Only responses flagged -3 or -1 are kept, in lastBadHtml; all others are dropped.
        if (headerValue == -3 || headerValue == -1) {
            activity.lastBadHtml = data;
        }
    }
}
