package com.velterex.songspop;

import android.widget.Toast;

/**
 * Shows a Toast message when track info could not be retrieved.
 */
final class TrackInfoFailedRunnable implements Runnable {
	final AudioplayerActivity outer;

	TrackInfoFailedRunnable(AudioplayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first, so the toast appears over the activity rather than behind
		// the dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
