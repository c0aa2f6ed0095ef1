package com.velterex.songspop;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audioplayer_1583058303_bd9e28ad15 this$0;
	final AudioItem val$a;

	TrackInfoFallbackRunnable(Audioplayer_1583058303_bd9e28ad15 activity,
			AudioItem item) {
		
		super();
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void run() {
		// Same end state as onInfo(null), but access$5500 runs before the fields are filled and
		// before loaded is set.
		this$0.removeDialog(3);
		Audioplayer_1583058303_bd9e28ad15.access$5300(this$0);
		Audioplayer_1583058303_bd9e28ad15.access$5500(this$0);
		this$0.trackName = val$a.name;
		this$0.trackTitle = "";
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackDetails = "";
		this$0.trackPath = val$a.path;
		Audioplayer_1583058303_bd9e28ad15.access$5100(this$0);
		this$0.loaded = true;
		this$0.showDialog(2);
	}

}
