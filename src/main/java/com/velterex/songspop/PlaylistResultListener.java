package com.velterex.songspop;

final class PlaylistResultListener implements TrackLoader.PlaylistListener {
	final AudioplayerActivity this$0;
	final AudioItem val$a;

	PlaylistResultListener(AudioplayerActivity activity,
			AudioItem item) {
		
		super();
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onLoaded(final TrackResult tr) {
		this$0.onTrackLoaded(val$a, tr);
	}

	@Override
	public final void onStatus(final String message, final int number) {
		// Only error numbers -3 and -1 record the message. All other errors are dropped silently.
		if (number == -3 || number == -1) {
			this$0.lastError = message;
		}
	}

}
