package com.selvario.kou.dunia_batma;

/**
 * Fallback that opens dialog 2 with only the item's title and description.
 */
final class Audio610632$18
  implements Runnable
{
  final Audio610632 this$0;
  final AudioItem val$item;
  
  Audio610632$18(Audio610632 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.metadataTask = null; this$0.trackInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    // Cleared so that no details from a previously shown item remain.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
