package com.mivorio.dev378700.app447192;

/**
 * Forwards Shoutcast lookup results for one item to the owning Audio57243.
 */
final class TrackInfoItemCallback implements MetadataTask.ItemCallback {

    private final Audio57243 outer;
    private final AudioItem item;

    TrackInfoItemCallback(final Audio57243 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onStatus(String rawResponseString, int error) {
        // Keep the raw response for these error codes.
        if(error == -3 || error == -1) {
            outer.lastBadHtml = rawResponseString;
        }
    }
}
