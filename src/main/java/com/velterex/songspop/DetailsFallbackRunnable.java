package com.velterex.songspop;

final class DetailsFallbackRunnable
    implements Runnable
{

    final AudioplayerActivity this$0;
    final AudioItem audioItem;

    DetailsFallbackRunnable(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        super();
        this.this$0 = audioplayer;
        this.audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows dialog 2 with only the title and description, leaving every other
        // field empty. Unlike the info callback, enablePreviousNextButtons() runs here before the fields are
        // filled.
        this$0.removeDialog(3);
        this$0.clearViews();
        this$0.enablePreviousNextButtons();
        this$0.detailsTitle = audioItem.title;
        this$0.detailsArtist = "";
        this$0.detailsAlbum = "";
        this$0.detailsYear = "";
        this$0.detailsNote = "";
        this$0.detailsDescription = audioItem.description;
        this$0.showMediaViews();
        this$0.detailsVisible = true;
        this$0.showDialog(2);
    }
}
