package com.selvario.kou.dunia_batma;

final class Audio610626$17 implements DetailsListener {

  final Audio610626 owner;
  final AudioItem item;

  Audio610626$17(Audio610626 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void onDetailsLoaded(TrackInfo trackInfo) {

    // Dialog 3 is removed and the old state cleared before the fields are filled and dialog 2 is
    // shown.
    owner.removeDialog(3);
    Audio610626.clearTrackInfoState(owner);

    owner.trackTitle = item.title;

    // A null trackInfo gives empty strings rather than nulls, so the view never gets null artist,
    // album or year.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }

    owner.trackShoutcast = "";

    owner.trackDescription = item.description;

    Audio610626.updateTrackInfoView(owner);
    owner.showingTrackInfo = true;
    Audio610626.refreshTrackInfo(owner);
    owner.showDialog(2);
  }
}
