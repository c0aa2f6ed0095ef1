package com.velterex.songspop;

final class TrackInfoFallbackRunnable implements Runnable {
	final AudioplayerActivity this$0;
	final AudioItem val$a;

	TrackInfoFallbackRunnable(AudioplayerActivity activity,
			AudioItem item) {
		
		super();
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void run() {
		// Same end state as onTrackInfo(null), but enablePreviousNextButtons() runs before the
		// fields are filled and before detailsVisible is set.
		this$0.removeDialog(3);
		this$0.clearViews();
		this$0.enablePreviousNextButtons();
		this$0.detailsTitle = val$a.title;
		this$0.detailsYear = "";
		this$0.detailsArtist = "";
		this$0.detailsAlbum = "";
		this$0.detailsNote = "";
		this$0.detailsDescription = val$a.description;
		this$0.showMediaViews();
		this$0.detailsVisible = true;
		this$0.showDialog(2);
	}

}
