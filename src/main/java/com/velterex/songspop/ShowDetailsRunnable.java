/*
 * Fills the activity's details fields from the audio item alone, blanking artist, album, year and
 * note, then removes dialog 3 and shows dialog 2.
 */
package com.velterex.songspop;

/**
 * Shows the details dialog for an audio item without track info.
 */
final class ShowDetailsRunnable implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	ShowDetailsRunnable(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearViews();
		outer.enablePreviousNextButtons();
		outer.detailsTitle = item.title;
		// Assigning empty strings overwrites values left by a previously shown item.
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsYear = "";
		outer.detailsNote = "";
		outer.detailsDescription = item.description;
		outer.showMediaViews();
		outer.detailsVisible = true;
		outer.showDialog(2);
	}
}
