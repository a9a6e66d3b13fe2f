/*
 * Tag callback for one Audio610631 screen and item. It ends the info request, fills the owner's
 * fields from the item and the tags, and opens dialog 2.
 */
package com.selvario.kou.dunia_batma;

/**
 * Shows the track info dialog once details arrive, with blank fields when none came.
 */
final class Audio610631_TrackDetailsListener
  implements TagCallbacks
{
  final Audio610631 activity;
  final AudioItem item;

  Audio610631_TrackDetailsListener(Audio610631 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTagsAvailable(String title, String album, String artist, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    // The request's task and pending item are cleared before any field is written.
    this.activity.metadataTask = null; this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // No tags give empty strings rather than nulls for artist, album and year.
    if (artist == null && album == null && year == null)
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    else
    {
      // Reached when at least one tag is non-null; all three are copied, so a lone year leaves
      // artist and album null.
      this.activity.trackInfoArtist = artist;
      this.activity.trackInfoAlbum = album;
      this.activity.trackInfoYear = year;
    }
    // Always empty here; details never fill it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Set only after every field is filled.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
