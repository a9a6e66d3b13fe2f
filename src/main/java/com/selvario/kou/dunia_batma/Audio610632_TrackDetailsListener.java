/*
 * Receives the tags read for one item and shows them in Audio610632's dialog 2. It follows the
 * same steps as Audio610632_ShowTrackInfoTask, but fills artist, album and year from the tags.
 * Title and description still come from the item, never from the tags, and the lookup state is
 * cleared before the dialog opens.
 */
package com.selvario.kou.dunia_batma;

final class Audio610632_TrackDetailsListener
  implements TagCallbacks
{
  final Audio610632 owner;
  final AudioItem item;
  
  Audio610632_TrackDetailsListener(Audio610632 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }
  
  /**
   * Replaces every track-info field, so the dialog never shows values left over from a previous
   * item.
   */
  @Override
  public final void onTagsAvailable(String title, String album, String artist, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.metadataTask = null; owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // No tags at all yield empty artist, album and year instead of null.
    if (artist != null || album != null || year != null)
    {
      owner.trackInfoArtist = artist;
      owner.trackInfoAlbum = album;
      owner.trackInfoYear = year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for a track.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
