package com.selvario.kou.dunia_batma;

final class Audio610626$18 implements Runnable {

  final Audio610626 owner;
  final AudioItem item;

  Audio610626$18(Audio610626 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio610626.clearTrackInfoState(owner);
    Audio610626.refreshTrackInfo(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio610626.updateTrackInfoView(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
