/*
 * Routes the outcome of one metadata lookup to Audio610632. A result goes to showTrackInfo with
 * the item fixed at construction. A failure can only record its URL in lastBadHtml.
 */
package com.selvario.kou.dunia_batma;

/**
 * Callback for a ShoutcastMetadataTask started for one item. It reports back to the activity with
 * that item.
 */
final class Audio610632_TrackResponseListener
  implements MetadataTaskListener
{
  final Audio610632 owner;
  final AudioItem item;
  
  Audio610632_TrackResponseListener(Audio610632 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata result)
  {
    // The activity gets the captured item as well as the result, so it can relate the metadata to
    // the row that asked for it.
    owner.showTrackInfo(item, result);
  }
  
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 update lastBadHtml; every other code is ignored.
    if ((errorCode != -3) && (errorCode != -1)) {
      return;
    }
    owner.lastBadHtml = url;
  }
}
