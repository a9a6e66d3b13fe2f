/*
 * Runnable that removes dialog 3 and shows a long toast reporting that track info is unavailable.
 */
package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610621_UnableToGetTrackInfoTask
    implements Runnable
{

    Audio610621_UnableToGetTrackInfoTask(Audio610621 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports that track info could not be fetched.
        this.owner.removeDialog(3);
        // Toast requires the main thread.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio610621 owner;
}
