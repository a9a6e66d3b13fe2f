package com.selvario.kou.dunia_batma;

final class Audio610626$16 implements MetadataTaskListener {

  final Audio610626 owner;
  final AudioItem item;

  Audio610626$16(Audio610626 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    owner.showTrackInfo(item, trackMetadata);
  }

  public final void onLoadError(String s, int errorId) {
    // Only error IDs -3 and -1 store the message. Other IDs leave lastBadHtml unchanged.
    if (errorId == -3
      || errorId == -1) {
      owner.lastBadHtml = s;
    }
  }
}
