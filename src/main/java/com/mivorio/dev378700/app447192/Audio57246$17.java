package com.mivorio.dev378700.app447192;

final class Audio57246$17 implements MetadataCallback {
	final AudioItem val$item;
	final Audio57246 this$0;
	Audio57246$17(Audio57246 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		// Dialog 3 is removed first, and dialog 2 is shown last, once every track field holds this
		// item's values.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackTitle = val$item.title;
		// A null info clears artist, album and year so no earlier track's values remain. Title and
		// path always come from the item.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}

		this$0.trackComment = "";
		this$0.trackPath = val$item.uri;
		this$0.updateTrackInfoViews();
		this$0.trackInfoLoaded = true;
		this$0.prepareTrackDialog();
		this$0.showDialog(2);
	}
}
