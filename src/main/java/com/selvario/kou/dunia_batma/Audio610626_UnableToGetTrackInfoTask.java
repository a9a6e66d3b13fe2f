/*
 * Runnable for the main thread, as Toast requires, that removes dialog 3 and shows a long toast
 * about missing track info.
 */
package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610626_UnableToGetTrackInfoTask implements Runnable {

  final Audio610626 owner;

  Audio610626_UnableToGetTrackInfoTask(Audio610626 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
