/*
 * Tag callback that closes dialog 3, fills the Audio610626 track-info fields from one item and its
 * tags, then opens dialog 2.
 */
package com.selvario.kou.dunia_batma;

final class Audio610626_TrackDetailsListener implements TagCallbacks {

  final Audio610626 owner;
  final AudioItem item;

  Audio610626_TrackDetailsListener(Audio610626 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void onTagsAvailable(String title, String album, String artist, String year) {

    // Dialog 3 is removed and the old state cleared before the fields are filled and dialog 2 is
    // shown.
    owner.removeDialog(3);
    // The metadata request is over, so its task and item are cleared.
    owner.metadataTask = null; owner.pendingItem = null;

    owner.trackInfoTitle = item.title;

    // No tags give empty strings rather than nulls, so the view never gets null artist,
    // album or year.
    if (artist != null || album != null || year != null) {
      // When any tag is present all three are taken as they are, so a lone artist leaves album and
      // year null.
      owner.trackInfoArtist = artist;
      owner.trackInfoAlbum = album;
      owner.trackInfoYear = year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";

    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
