package com.velterex.songspop;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1583058303_bd9e28ad15 this$0;

	TrackInfoErrorRunnable(Audioplayer_1583058303_bd9e28ad15 activity) {
		
		super();
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Only removes dialog 3 and shows the message. loaded is left unchanged.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
