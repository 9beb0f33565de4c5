package com.valvotia.seventeentopsongskpop;

/**
 * Forwards metadata results for one item to this activity. Only ERROR_NOT_STATUS_PAGE and
 * ERROR_NO_ANSWER record the playlist URL there.
 */
final class Audio495283ShoutcastCallback implements ShoutcastInfoTask.Listener {
    final Audio495283 audio;
    final AudioItem item;

    Audio495283ShoutcastCallback(Audio495283 audio, AudioItem item) {
	super();
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onShoutcastStatus(ShoutcastStatus status) {
	audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String url, int code) {
	// Any other result code is ignored.
	switch (code) {
	case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
	case ShoutcastInfoTask.ERROR_NO_ANSWER:
	    audio.lastBadHtml = url;
	    break;
	default:
	    break;
	}
    }
}
