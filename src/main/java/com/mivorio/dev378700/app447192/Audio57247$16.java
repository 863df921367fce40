package com.mivorio.dev378700.app447192;

final class Audio57247$16
  implements MetadataTask.ItemCallback
{
  final Audio57247 this$0;
  final AudioItem val$a;

  Audio57247$16(Audio57247 paramAudio57247, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio57247;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept as the status message; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.statusMessage = paramString;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this.this$0.showTrackInfo(this.val$a, paramShoutcastInfo);
  }
}
