package com.mivorio.dev378700.app447192;

/**
 * Passes the loaded Shoutcast info for this item to the outer activity.
 */
final class Audio57248_TrackInfoItemCallback implements MetadataTask.ItemCallback {
    final Audio57248 outer;
    final AudioItem audioItem;

    Audio57248_TrackInfoItemCallback(final Audio57248 audio57248, final AudioItem audioItem) {
        this.outer = audio57248;
        this.audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // HTTP_ERROR has no break and falls into NOT_A_STATUS_PAGE, so both codes store the
        // message. A failed connection is ignored.
        switch (code){
            case MetadataTask.HTTP_ERROR:
            case MetadataTask.NOT_A_STATUS_PAGE: {
                this.outer.metadataErrorMessage = message;
            }
            default:
        }
    }
}
