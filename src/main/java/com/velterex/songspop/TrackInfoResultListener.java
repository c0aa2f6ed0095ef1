/*
 * Fills the activity's detail fields for one AudioItem from fetched track info, then shows dialog
 * 2 in place of dialog 3.
 */
package com.velterex.songspop;

final class TrackInfoResultListener implements TrackInfoCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	TrackInfoResultListener(AudioplayerActivity activity,
			AudioItem item) {
		
		super();
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.clearViews();
		outer.detailsTitle = item.title;
		// A null info still opens the details, with title and description from the item and the
		// other fields blank.
		if (info != null) {
			outer.detailsYear = info.year;
			outer.detailsArtist = info.artist;
			outer.detailsAlbum = info.album;
		} else {
			outer.detailsYear = "";
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
		}
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		outer.showMediaViews();
		outer.detailsVisible = true;
		outer.enablePreviousNextButtons();
		outer.showDialog(2);
	}

}
