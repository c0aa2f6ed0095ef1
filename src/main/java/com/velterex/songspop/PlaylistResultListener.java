/*
 * Forwards a track loader's results for one AudioItem to the activity.
 */
package com.velterex.songspop;

final class PlaylistResultListener implements TrackLoader.PlaylistListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	PlaylistResultListener(AudioplayerActivity activity,
			AudioItem item) {
		
		super();
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackResult tr) {
		outer.onTrackLoaded(item, tr);
	}

	@Override
	public final void onStatus(final String message, final int number) {
		// Only status codes -3 and -1 are kept, as the activity's lastError message.
		if (number == -3 || number == -1) {
			outer.lastError = message;
		}
	}

}
