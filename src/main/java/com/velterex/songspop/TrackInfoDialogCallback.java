package com.velterex.songspop;

final class TrackInfoDialogCallback
    implements TrackInfoCallback
{
    final AudioplayerActivity this$0;
    final AudioItem audioItem;
    
    TrackInfoDialogCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        super();
        this.this$0 = audioplayer;
        this.audioItem = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        this$0.removeDialog(3);
        this$0.clearViews();
        this$0.detailsTitle = audioItem.title;
        // Without track info, artist, album and year are emptied rather than left over from an
        // earlier track.
        if (trackinfo != null)
        {
            this$0.detailsArtist = trackinfo.artist;
            this$0.detailsAlbum = trackinfo.album;
            this$0.detailsYear = trackinfo.year;
        } else
        {
            this$0.detailsArtist = "";
            this$0.detailsAlbum = "";
            this$0.detailsYear = "";
        }
        // Note is always cleared, even when track info is present.
        this$0.detailsNote = "";
        this$0.detailsDescription = audioItem.description;
        this$0.showMediaViews();
        // Set only once every info field is filled, just before dialog 2 is shown.
        this$0.detailsVisible = true;
        this$0.enablePreviousNextButtons();
        this$0.showDialog(2);
    }
}
