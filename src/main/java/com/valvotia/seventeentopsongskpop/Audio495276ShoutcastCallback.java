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
        this.outer.describeAndPrepare(this.item, status);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the text; every other error is dropped.
        if (n != -3 && n != -1) return;
        this.outer.lastBadHtml = s;
    }
}
