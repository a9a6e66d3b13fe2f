package com.selvario.kou.dunia_batma;

import android.widget.Toast;

final class Audio610627_UnableToGetTrackInfoTask implements Runnable {
	final Audio610627 owner;

	Audio610627_UnableToGetTrackInfoTask(Audio610627 audio610627) {
		owner = audio610627;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
