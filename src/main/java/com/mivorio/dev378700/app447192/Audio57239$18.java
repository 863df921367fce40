package com.mivorio.dev378700.app447192;

final class Audio57239$18
    implements Runnable
{
    final Audio57239 outer;
    final AudioItem item;

    Audio57239$18(Audio57239 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same fields as the metadata callback, but all blank apart from title and description.
        // Here access$5500 runs before the fields are filled, not after.
        outer.removeDialog(3);
        Audio57239.access$5300(outer);
        Audio57239.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio57239.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
