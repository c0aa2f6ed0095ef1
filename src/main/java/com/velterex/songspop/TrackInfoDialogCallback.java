/*
 * Fills the details fields of AudioplayerActivity for one AudioItem once track info arrives, then
 * swaps dialog 3 for dialog 2. The title and description always come from the item; artist, album
 * and year come from the track info.
 */
package com.velterex.songspop;

final class TrackInfoDialogCallback
    implements TrackInfoCallback
{
    final AudioplayerActivity outer;
    final AudioItem audioItem;
    
    TrackInfoDialogCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        super();
        this.outer = audioplayer;
        this.audioItem = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearViews();
        outer.detailsTitle = audioItem.title;
        // A null track info leaves artist, album and year as empty strings, so the dialog never
        // shows stale values.
        if (trackinfo != null)
        {
            outer.detailsArtist = trackinfo.artist;
            outer.detailsAlbum = trackinfo.album;
            outer.detailsYear = trackinfo.year;
        } else
        {
            outer.detailsArtist = "";
            outer.detailsAlbum = "";
            outer.detailsYear = "";
        }
        // Note is always cleared, even when track info is present.
        outer.detailsNote = "";
        outer.detailsDescription = audioItem.description;
        outer.showMediaViews();
        outer.detailsVisible = true;
        outer.enablePreviousNextButtons();
        outer.showDialog(2);
    }
}
