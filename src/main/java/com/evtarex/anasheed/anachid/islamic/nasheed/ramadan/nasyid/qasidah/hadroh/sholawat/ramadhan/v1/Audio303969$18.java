package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final class Audio303969$18
  implements Runnable
{
  final Audio303969 activity;
  final AudioItem item;

  Audio303969$18(Audio303969 paramAudio303969, AudioItem paramAudioItem)
  {
    this.activity = paramAudio303969;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio303969.access$5100(this.activity);
    Audio303969.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackSource = this.item.source;
    Audio303969.access$4900(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
