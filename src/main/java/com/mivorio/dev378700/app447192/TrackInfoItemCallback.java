package com.mivorio.dev378700.app447192;

/**
 * Forwards Shoutcast lookup results for one item to the owning Audio57243 or Audio57244.
 */
final class TrackInfoItemCallback implements MetadataTask.ItemCallback {

    private final Audio57243 outer;
    private final Audio57244 owner;
    private final AudioItem item;

    TrackInfoItemCallback(final Audio57243 outer, final AudioItem item) {
        this.outer = outer;
        this.owner = null;
        this.item = item;
    }

    TrackInfoItemCallback(final Audio57244 owner, final AudioItem item) {
        this.outer = null;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        if(outer != null) {
            outer.showTrackInfo(item, shoutcastInfo);
        } else {
            owner.showTrackInfo(item, shoutcastInfo);
        }
    }

    @Override
    public final void onStatus(String rawResponseString, int error) {
        // Keep the raw response for an HTTP error page or a page that is not a status page.
        if(error == MetadataTask.HTTP_ERROR || error == MetadataTask.NOT_A_STATUS_PAGE) {
            if(outer != null) {
                outer.lastBadHtml = rawResponseString;
            } else {
                owner.lastBadHtml = rawResponseString;
            }
        }
    }
}
