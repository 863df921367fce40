package com.mivorio.dev378700.app447192;

final class Audio57247$17
  implements MetadataCallback
{
  final Audio57247 this$0;
  final AudioItem val$a;

  Audio57247$17(Audio57247 paramAudio57247, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio57247;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    // The title and description always come from the audio item, while the other fields come from
    // the track info.
    this.this$0.trackTitle = this.val$a.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoDialogShown = true;
    this.this$0.prepareTrackDialog();
    this.this$0.showDialog(2);
  }
}
