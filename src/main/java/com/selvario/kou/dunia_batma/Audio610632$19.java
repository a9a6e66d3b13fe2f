package com.selvario.kou.dunia_batma;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a message instead of dialog 2.
 */
final class Audio610632$19
  implements Runnable
{
  final Audio610632 this$0;
  
  Audio610632$19(Audio610632 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
