/*
 * Takes the result of a track metadata load and shows it on the owner. It removes dialog 3, clears
 * the pending fetch, fills the owner's track fields from the audio item and the track info, then
 * rebuilds, resets and opens dialog 2.
 */
package com.mivorio.dev378700.app447192;

final class Audio57247_TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio57247 owner;
  final AudioItem item;

  Audio57247_TrackInfoMetadataCallback(Audio57247 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    // The title and description always come from the audio item, while the other fields come from
    // the track info.
    this.owner.trackTitle = this.item.title;
    // With no track info, artist, album and genre are set to empty, so values from an earlier
    // track are not kept.
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackGenre = trackInfo.genre;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackGenre = "";
    }
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.trackInfoDialogShown = true;
    this.owner.prepareTrackDialog();
    this.owner.showDialog(2);
  }
}
