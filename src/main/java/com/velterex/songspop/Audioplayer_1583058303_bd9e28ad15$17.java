package com.velterex.songspop;

final class TrackInfoResultListener implements TrackInfoCallback {
	final Audioplayer_1583058303_bd9e28ad15 this$0;
	final AudioItem val$a;

	TrackInfoResultListener(Audioplayer_1583058303_bd9e28ad15 activity,
			AudioItem item) {
		
		super();
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onInfo(final TrackInfo info) {
		this$0.removeDialog(3);
		Audioplayer_1583058303_bd9e28ad15.access$5300(this$0);
		this$0.trackName = val$a.name;
		if (info != null) {
			this$0.trackTitle = info.title;
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
		} else {
			// Missing info gives empty strings rather than null. Details are always cleared,
			// dialog 3 is removed first and dialog 2 is shown last.
			this$0.trackTitle = "";
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
		}
		this$0.trackDetails = "";
		this$0.trackPath = val$a.path;
		Audioplayer_1583058303_bd9e28ad15.access$5100(this$0);
		this$0.loaded = true;
		Audioplayer_1583058303_bd9e28ad15.access$5500(this$0);
		this$0.showDialog(2);
	}

}
