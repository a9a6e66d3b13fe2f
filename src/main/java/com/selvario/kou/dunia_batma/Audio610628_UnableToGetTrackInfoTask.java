/*
 * Runnable that removes dialog 3 and shows a long toast about missing track info.
 */
package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610628_UnableToGetTrackInfoTask implements Runnable {
	final Audio610628 outer;

	Audio610628_UnableToGetTrackInfoTask(final Audio610628 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast so it does not stay open after the failure.
		outer.removeDialog(3);
		// The fully qualified R is this package's own resource class; Toast needs the main thread.
		Toast.makeText(outer, com.selvario.kou.dunia_batma.R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
