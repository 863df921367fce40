package com.mivorio.dev378700.app447192;

final class Audio57246$18 implements Runnable {
	final AudioItem val$item;
	final Audio57246 this$0;
	Audio57246$18(Audio57246 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		// Used when no track info is available: only title and path are known, the other fields
		// are cleared, and dialog 2 is still shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackDialog();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackPath = val$item.uri;
		this$0.updateTrackInfoViews();
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
}
