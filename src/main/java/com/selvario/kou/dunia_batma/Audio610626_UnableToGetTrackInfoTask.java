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
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
