package com.velterex.songspop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity outer;

	TrackInfoErrorRunnable(AudioplayerActivity activity) {
		
		super();
		outer = activity;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows the message. detailsVisible is left unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
