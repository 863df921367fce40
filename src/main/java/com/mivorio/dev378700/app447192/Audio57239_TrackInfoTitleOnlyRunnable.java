package com.mivorio.dev378700.app447192;

final class Audio57239_TrackInfoTitleOnlyRunnable
    implements Runnable
{
    final Audio57239 outer;
    final AudioItem item;

    Audio57239_TrackInfoTitleOnlyRunnable(Audio57239 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as the metadata callback, but all blank apart from title and description.
        // Here prepareTrackDialog runs before the fields are filled, not after.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
