/*
 * Replaces the owner's dialog 3 with dialog 2 showing only the item's title and description, with
 * artist, album, genre and stream fields set empty.
 */
package com.mivorio.dev378700.app447192;

final class Audio57247_TrackInfoTitleOnlyRunnable
  implements Runnable
{
  final Audio57247 owner;
  final AudioItem item;

  Audio57247_TrackInfoTitleOnlyRunnable(Audio57247 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.prepareTrackDialog();
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    // Runs after every field is set, so the refreshed views and dialog 2 carry this item's values.
    this.owner.updateTrackInfoViews();
    this.owner.trackInfoDialogShown = true;
    this.owner.showDialog(2);
  }
}
