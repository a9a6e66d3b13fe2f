/*
 * Runnable that drops dialog 3 and shows the unable-to-get-track-info toast.
 */
package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610624_UnableToGetTrackInfoTask implements Runnable {
    final Audio610624 outer;

    Audio610624_UnableToGetTrackInfoTask(Audio610624 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Must run on the main thread because of Toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
