package com.selvario.kou.dunia_batma;

/**
 * Callback for a ShoutcastMetadataTask started for one item. It reports back to the activity with
 * that item.
 */
final class Audio610632$16
  implements MetadataTaskListener
{
  final Audio610632 this$0;
  final AudioItem val$item;
  
  Audio610632$16(Audio610632 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata result)
  {
    this$0.showTrackInfo(val$item, result);
  }
  
  public final void onFilterChanged(String value, int code)
  {
    // Only codes -3 and -1 update lastBadHtml; every other code is ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this$0.lastBadHtml = value;
  }
}
