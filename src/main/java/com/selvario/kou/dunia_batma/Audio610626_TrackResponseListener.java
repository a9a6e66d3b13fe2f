/*
 * Passes the metadata of one request, tied to its item, to the Audio610626 screen.
 */
package com.selvario.kou.dunia_batma;

final class Audio610626_TrackResponseListener implements MetadataTaskListener {

  final Audio610626 owner;
  final AudioItem item;

  Audio610626_TrackResponseListener(Audio610626 _owner, AudioItem _item) {
    owner = _owner;
    item = _item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    owner.showTrackInfo(item, trackMetadata);
  }

  public final void onError(String url, int errorCode) {
    // Only error codes -3 and -1 store the URL. Other codes leave lastBadHtml unchanged.
    if (errorCode == -3
      || errorCode == -1) {
      // Only the newest matching URL stays: after codes -3 and then -1, lastBadHtml holds the
      // second call's URL.
      owner.lastBadHtml = url;
    }
  }
}
