package com.mivorio.dev378700.app447192;

final class Audio57246$16 implements MetadataTask.ItemCallback {
	final AudioItem val$item;
	final Audio57246 this$0;
	Audio57246$16(Audio57246 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message in metadataError; all other status codes are
		// ignored.
		if (code == -3 || code == -1) this$0.metadataError = message;
	}
}
