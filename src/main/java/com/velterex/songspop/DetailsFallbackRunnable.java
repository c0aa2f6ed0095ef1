package com.velterex.songspop;

final class DetailsFallbackRunnable
    implements Runnable
{

    final AudioplayerActivity outer;
    final AudioItem audioItem;

    DetailsFallbackRunnable(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        super();
        this.outer = audioplayer;
        this.audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows dialog 2 with only the title and description, leaving every other
        // field empty. Unlike the info callback, enablePreviousNextButtons() runs here before the fields are
        // filled.
        outer.removeDialog(3);
        outer.clearViews();
        outer.enablePreviousNextButtons();
        outer.detailsTitle = audioItem.title;
        outer.detailsArtist = "";
        outer.detailsAlbum = "";
        outer.detailsYear = "";
        outer.detailsNote = "";
        outer.detailsDescription = audioItem.description;
        outer.showMediaViews();
        outer.detailsVisible = true;
        outer.showDialog(2);
    }
}
