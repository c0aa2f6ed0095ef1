package com.velterex.songspop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity this$0;

	TrackInfoErrorRunnable(AudioplayerActivity activity) {
		
		super();
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows the message. detailsVisible is left unchanged.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
