/*
 * Runnable for Audio610632's failed track-info lookup: dialog 3 is taken down, then a long toast
 * reports that no info could be fetched.
 */
package com.selvario.kou.dunia_batma;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a message instead of dialog 2.
 */
final class Audio610632_UnableToGetTrackInfoTask
  implements Runnable
{
  final Audio610632 owner;
  
  Audio610632_UnableToGetTrackInfoTask(Audio610632 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
