package com.ixvoro.arro04;

final class PlaybackCallbackForItem implements PlaybackListener {

   final Audio65545 audioPlayer;
   final AudioItem item;


    PlaybackCallbackForItem(Audio65545 audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }


    @Override
    public final void onResult(PlaybackResult result) {
        this.audioPlayer.loadTrackInfo(this.item, result);
    }


    @Override
    public final void onError(String url, int errorCode) {
        // A malformed or unreachable page stores the failing URL in lastFailedUrl; every other code
        // is ignored.
        switch (errorCode) {
            case MetadataTask.ERROR_MALFORMED:
            case MetadataTask.ERROR_UNREACHABLE:
                // Remember the URL that failed
                this.audioPlayer.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
