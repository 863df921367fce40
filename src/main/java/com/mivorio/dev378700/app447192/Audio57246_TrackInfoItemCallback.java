package com.mivorio.dev378700.app447192;

final class Audio57246_TrackInfoItemCallback implements MetadataTask.ItemCallback {
	final AudioItem item;
	final Audio57246 owner;
	Audio57246_TrackInfoItemCallback(Audio57246 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only an HTTP error page or a page that is not a status page is stored in metadataError;
		// a failed connection is ignored.
		if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_STATUS_PAGE) owner.metadataError = message;
	}
}
