package com.valvotia.seventeentopsongskpop;

/**
 * Passes metadata task results on to the Audio495287 instance it was built for.
 */
final class MetadataCallback implements ShoutcastInfoTask.Listener {

    final Audio495287 outer;
    final AudioItem item;

    MetadataCallback(Audio495287 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onShoutcastStatus(ShoutcastStatus status) {
        outer.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String url, int error) {

        // only these two result codes keep the url
        if ((error == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE)
                || (error == ShoutcastInfoTask.ERROR_NO_ANSWER)) {
            // Any other code leaves lastBadHtml unchanged, so it keeps the last matching url.
            outer.lastBadHtml = url;
        }
    }
}
