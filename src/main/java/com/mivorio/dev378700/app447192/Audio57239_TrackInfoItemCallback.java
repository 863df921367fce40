package com.mivorio.dev378700.app447192;

final class Audio57239_TrackInfoItemCallback
    implements MetadataTask.ItemCallback
{
    final Audio57239 outer;
    final AudioItem item;

    Audio57239_TrackInfoItemCallback(Audio57239 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
    {
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onStatus(String html, int status)
    {
        // Only an HTTP error page or a page that is not a status page is kept as the last track
        // info. A failed connection leaves it unchanged.
        if (status == MetadataTask.HTTP_ERROR || status == MetadataTask.NOT_A_STATUS_PAGE)
        {
            outer.lastTrackInfoHtml = html;
        }
    }
}
