package com.velterex.songspop;

final class TrackInfoFallbackRunnable implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(AudioplayerActivity activity,
			AudioItem item) {
		
		super();
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same end state as onTrackInfo(null), but enablePreviousNextButtons() runs before the
		// fields are filled and before detailsVisible is set.
		outer.removeDialog(3);
		outer.clearViews();
		outer.enablePreviousNextButtons();
		outer.detailsTitle = item.title;
		outer.detailsYear = "";
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		outer.showMediaViews();
		outer.detailsVisible = true;
		outer.showDialog(2);
	}

}
