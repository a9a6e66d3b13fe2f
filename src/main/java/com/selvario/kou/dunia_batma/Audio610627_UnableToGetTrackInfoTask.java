/*
 * Runnable that removes dialog 3 and shows a long failure toast; it belongs on the main thread, as
 * Toast requires.
 */
package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610627_UnableToGetTrackInfoTask implements Runnable {
	final Audio610627 owner;

	Audio610627_UnableToGetTrackInfoTask(Audio610627 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
