package com.valvotia.seventeentopsongskpop;

final class TrackInfoStatusListener implements ShoutcastInfoTask.Listener {
    final Audio495285 audio;
    final AudioItem item;
    
    TrackInfoStatusListener(Audio495285 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override public final void onShoutcastStatus(ShoutcastStatus ti) {
        audio.describeAndPrepare(item, ti);
    }
    
    /**
     * Codes -1 and -3 record the failing asset path on audio. Any other code is ignored.
     */
    @Override public final void onError(String assetPath, int errorCode) {
        switch (errorCode) {
        case -1:
            audio.failedAssetPath = assetPath;
            break;
        case -3:
            audio.failedAssetPath = assetPath;
            break;
        }
    }
}
