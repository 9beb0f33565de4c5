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
    public final void onError(String retrievedString, int error) {

        // only these two result codes keep the retrieved html
        if ((error == -3)
                || (error == -1)) {
            // Any other code leaves lastBadHtml unchanged, so it keeps the last matching response.
            outer.lastBadHtml = retrievedString;
        }
    }
}
