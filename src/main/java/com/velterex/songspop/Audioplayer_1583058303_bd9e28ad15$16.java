package com.velterex.songspop;

final class PlaylistResultListener implements TrackLoader.PlaylistListener {
	final Audioplayer_1583058303_bd9e28ad15 this$0;
	final AudioItem val$a;

	PlaylistResultListener(Audioplayer_1583058303_bd9e28ad15 activity,
			AudioItem item) {
		
		super();
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onLoaded(final TrackResult tr) {
		Audioplayer_1583058303_bd9e28ad15.access$3300(this$0, val$a, tr);
	}

	@Override
	public final void onError(final String message, final int number) {
		// Only error numbers -3 and -1 record the message. All other errors are dropped silently.
		if (number == -3 || number == -1) {
			this$0.errorMessage = message;
		}
	}

}
