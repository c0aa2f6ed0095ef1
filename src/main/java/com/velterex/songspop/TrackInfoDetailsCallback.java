/*
 * Writes an audio item's track info into the activity's details fields, then removes dialog 3,
 * marks the details visible and shows dialog 2.
 */
package com.velterex.songspop;

/**
 * Callback that shows the details dialog once track info is available.
 */
final class TrackInfoDetailsCallback implements TrackInfoCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	TrackInfoDetailsCallback(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.clearViews();
		outer.detailsTitle = item.title;
		if (result != null) {
			outer.detailsArtist = result.artist;
			outer.detailsAlbum = result.album;
			outer.detailsYear = result.year;
		} else {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsYear = "";
		}
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		outer.showMediaViews();
		outer.detailsVisible = true;
		outer.enablePreviousNextButtons();
		outer.showDialog(2);
	}
}
