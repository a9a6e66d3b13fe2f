/*
 * Runnable that opens dialog 2 for one item with only its title and description, blanking the tag
 * fields.
 */
package com.selvario.kou.dunia_batma;

final class Audio610626_ShowTrackInfoTask implements Runnable {

  final Audio610626 owner;
  final AudioItem item;

  Audio610626_ShowTrackInfoTask(Audio610626 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Ends the request on the owner by clearing the metadata task and the pending item.
    owner.metadataTask = null; owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
