package com.mivorio.dev378700.app447192;

/**
 * Passes the loaded Shoutcast info for this item to the outer activity.
 */
final class Audio57248$16 implements MetadataTask.ItemCallback {
    final Audio57248 outer;
    final AudioItem audioItem;

    Audio57248$16(final Audio57248 audio57248, final AudioItem audioItem) {
        this.outer = audio57248;
        this.audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Case -3 has no break and falls into -1, so both codes store the message. Other codes are
        // ignored.
        switch (code){
            case -3: {}
            case -1: {
                this.outer.metadataErrorMessage = message;
            }
            default:
        }
    }
}
