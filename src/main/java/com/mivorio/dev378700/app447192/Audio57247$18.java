package com.mivorio.dev378700.app447192;

final class Audio57247$18
  implements Runnable
{
  final Audio57247 this$0;
  final AudioItem val$a;

  Audio57247$18(Audio57247 paramAudio57247, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio57247;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback that shows the details dialog with only the item's title and description, and every
    // other track field blank.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackDialog();
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.trackInfoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
