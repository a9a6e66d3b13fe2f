package com.selvario.kou.dunia_batma;

import android.widget.Toast;

/**
 * Displayed when there is an error getting track details.
 */
final class UnableToGetTrackInfoTask implements Runnable {

	/** The {@link Audio610625} that created this task */
	private final Audio610625 owner;

	/**
	 * Creates a {@link UnableToGetTrackInfoTask}.
	 *
	 * @param owner The {@link Audio610625} that created this task.
	 */
	UnableToGetTrackInfoTask(final Audio610625 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Remove dialog 3.
		owner.removeDialog(3);

		// Show error.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
