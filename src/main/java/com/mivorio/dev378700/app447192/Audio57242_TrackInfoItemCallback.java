package com.mivorio.dev378700.app447192;

/**
 * ItemCallback that shows the loaded track info and records load
 * errors.
 */
final class Audio57242_TrackInfoItemCallback implements MetadataTask.ItemCallback {
    final Audio57242 owner;
    final AudioItem item;

    Audio57242_TrackInfoItemCallback(Audio57242 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only an HTTP error page or a page that is not a status page is recorded; a failed
        // connection is ignored.
        if ((errorCode == MetadataTask.HTTP_ERROR) || (errorCode == MetadataTask.NOT_A_STATUS_PAGE))
        {
            this.owner.lastBadHtml = message;
        }
    }
}
