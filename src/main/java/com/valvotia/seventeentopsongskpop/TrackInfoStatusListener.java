/*
 * Receives the outcome of a ShoutcastInfoTask lookup for one stream item: a status goes with the
 * item to audio.describeAndPrepare, and an error at most leaves the failing url in
 * audio.lastBadHtml.
 */
package com.valvotia.seventeentopsongskpop;

final class TrackInfoStatusListener implements ShoutcastInfoTask.Listener {
    final Audio495285 audio;
    final AudioItem item;
    
    TrackInfoStatusListener(Audio495285 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override public final void onShoutcastStatus(ShoutcastStatus status) {
        // The item given at construction is passed back together with the status.
        audio.describeAndPrepare(item, status);
    }
    
    /**
     * ERROR_NO_ANSWER and ERROR_NOT_STATUS_PAGE record the failing stream url on audio. Any other
     * code is ignored.
     */
    @Override public final void onError(String url, int errorCode) {
        switch (errorCode) {
        case ShoutcastInfoTask.ERROR_NO_ANSWER:
            audio.lastBadHtml = url;
            break;
        case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            audio.lastBadHtml = url;
            break;
        }
    }
}
