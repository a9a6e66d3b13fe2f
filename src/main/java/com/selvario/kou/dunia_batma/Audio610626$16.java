package com.selvario.kou.dunia_batma;

final class Audio610626$16 implements TrackCallbacks.Listener {

  final Audio610626 owner;
  final AudioItem item;

  Audio610626$16(Audio610626 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackMetadata) {
    Audio610626.showTrackInfo(owner, item, trackMetadata);
  }

  @Override
  public final void onLoadError(String s, int errorId) {
    // Only error IDs -3 and -1 store the message. Other IDs leave lastErrorMessage unchanged.
    if (errorId == -3
      || errorId == -1) {
      owner.lastErrorMessage = s;
    }
  }
}
