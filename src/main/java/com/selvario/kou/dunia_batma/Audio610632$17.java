package com.selvario.kou.dunia_batma;

final class Audio610632$17
  implements DetailsListener
{
  final Audio610632 this$0;
  final AudioItem val$item;
  
  Audio610632$17(Audio610632 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Replaces every track-info field, so the dialog never shows values left over from a previous
   * item.
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio610632.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null trackInfo yields empty artist, album and year instead of null.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for a track.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio610632.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio610632.access$5500(this$0);
    this$0.showDialog(2);
  }
}
