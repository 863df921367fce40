package com.mivorio.dev378700.app447192;

final class Audio57239$16
    implements MetadataTask.ItemCallback
{
    final Audio57239 outer;
    final AudioItem item;

    Audio57239$16(Audio57239 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only results -3 and -1 keep the returned HTML as the last track info. Other codes leave
        // it unchanged.
        if (i == -3 || i == -1)
        {
            outer.lastTrackInfoHtml = s;
        }
    }
}
