/*
 * Forwards the Shoutcast status lookup for one audio item to the activity's describeAndPrepare. On
 * an error it records the failing url in lastBadHtml, but only for the not-a-status-page and
 * no-answer codes.
 */
package com.valvotia.seventeentopsongskpop;

final class Audio495276ShoutcastCallback implements ShoutcastInfoTask.Listener {
    final Audio495276 outer;
    final AudioItem item;

    Audio495276ShoutcastCallback(final Audio495276 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onShoutcastStatus(final ShoutcastStatus status) {
        // The item captured at construction goes along, so the activity gets the status together
        // with the entry it was fetched for.
        this.outer.describeAndPrepare(this.item, status);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the url; every other error is dropped.
        if (code != ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE && code != ShoutcastInfoTask.ERROR_NO_ANSWER) return;
        this.outer.lastBadHtml = url;
    }
}
