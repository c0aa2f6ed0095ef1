package com.velterex.songspop;

final class TrackInfoResultListener implements TrackInfoCallback {
	final AudioplayerActivity this$0;
	final AudioItem val$a;

	TrackInfoResultListener(AudioplayerActivity activity,
			AudioItem item) {
		
		super();
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this$0.removeDialog(3);
		this$0.clearViews();
		this$0.detailsTitle = val$a.title;
		if (info != null) {
			this$0.detailsYear = info.year;
			this$0.detailsArtist = info.artist;
			this$0.detailsAlbum = info.album;
		} else {
			// Missing info gives empty strings rather than null. Details are always cleared,
			// dialog 3 is removed first and dialog 2 is shown last.
			this$0.detailsYear = "";
			this$0.detailsArtist = "";
			this$0.detailsAlbum = "";
		}
		this$0.detailsNote = "";
		this$0.detailsDescription = val$a.description;
		this$0.showMediaViews();
		this$0.detailsVisible = true;
		this$0.enablePreviousNextButtons();
		this$0.showDialog(2);
	}

}
