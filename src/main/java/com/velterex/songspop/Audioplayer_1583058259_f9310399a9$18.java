package com.velterex.songspop;

final class Audioplayer_1583058259_f9310399a9$18
    implements Runnable
{

    final Audioplayer_1583058259_f9310399a9 this$0;
    final AudioItem audioItem;

    Audioplayer_1583058259_f9310399a9$18(Audioplayer_1583058259_f9310399a9 audioplayer, AudioItem audioitem)
    {
        super();
        this.this$0 = audioplayer;
        this.audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows dialog 2 with only the title and description, leaving every other
        // field empty. Unlike the info callback, access$5500 runs here before the fields are
        // filled.
        this$0.removeDialog(3);
        Audioplayer_1583058259_f9310399a9.access$5300(this$0);
        Audioplayer_1583058259_f9310399a9.access$5500(this$0);
        this$0.infoTitle = audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoGenre = "";
        this$0.infoDescription = audioItem.description;
        Audioplayer_1583058259_f9310399a9.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
