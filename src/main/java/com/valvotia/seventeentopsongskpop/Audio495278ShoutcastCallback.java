package com.valvotia.seventeentopsongskpop;

/**
 * Forwards metadata results for one item to this activity. Only ERROR_NOT_STATUS_PAGE and
 * ERROR_NO_ANSWER record the playlist URL.
 */
final class Audio495278ShoutcastCallback implements ShoutcastInfoTask.Listener {
    final Audio495278 audio;
    final AudioItem item;

    Audio495278ShoutcastCallback(Audio495278 audio, AudioItem item) {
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
