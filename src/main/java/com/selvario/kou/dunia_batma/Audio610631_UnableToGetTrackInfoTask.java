/*
 * Runnable for Audio610631's failed track-info lookup. It removes dialog 3 first, so that dialog
 * is gone before the long toast reports the failure.
 */
package com.selvario.kou.dunia_batma;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio610631_UnableToGetTrackInfoTask
  implements Runnable
{
  final Audio610631 activity;

  Audio610631_UnableToGetTrackInfoTask(Audio610631 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
