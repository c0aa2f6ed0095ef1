package com.velterex.songspop;

/**
 * Listener that passes a loaded track to the activity and records errors.
 */
final class TrackResultListener implements TrackLoader.PlaylistListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	TrackResultListener(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult result) {
		outer.onTrackLoaded(item, result);
	}

	@Override
	public final void onStatus(String error, int result) {
		// Only results -3 and -1 record the error text; every other result is ignored.
		switch (result) {
		case -3:
		case -1:
			outer.lastError = error;
			break;
		}
	}
}
