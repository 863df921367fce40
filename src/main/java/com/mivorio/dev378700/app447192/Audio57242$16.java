package com.mivorio.dev378700.app447192;

/**
 * ItemCallback that shows the loaded track info and records load
 * errors.
 */
final class Audio57242$16 implements MetadataTask.ItemCallback {
    final Audio57242 owner;
    final AudioItem item;

    Audio57242$16(Audio57242 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only codes -3 and -1 record the message; other error codes are ignored.
        if ((errorCode == -3) || (errorCode == -1))
        {
            this.owner.lastBadHtml = message;
        }
    }
}
