package com.mivorio.dev378700.app447192;

final class Audio57247_TrackInfoItemCallback
  implements MetadataTask.ItemCallback
{
  final Audio57247 owner;
  final AudioItem item;

  Audio57247_TrackInfoItemCallback(Audio57247 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onStatus(String html, int status)
  {
    // Only an HTTP error page or a page that is not a status page is kept as the status message;
    // a failed connection is ignored.
    if ((status == MetadataTask.HTTP_ERROR) || (status == MetadataTask.NOT_A_STATUS_PAGE)) {
      this.owner.statusMessage = html;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
  {
    this.owner.showTrackInfo(this.item, shoutcastInfo);
  }
}
