package com.velterex.songspop;

final class Audioplayer_1583058259_f9310399a9$17
    implements TrackInfoCallback
{
    final Audioplayer_1583058259_f9310399a9 this$0;
    final AudioItem audioItem;
    
    Audioplayer_1583058259_f9310399a9$17(Audioplayer_1583058259_f9310399a9 audioplayer, AudioItem audioitem)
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
        Audioplayer_1583058259_f9310399a9.access$5300(this$0);
        this$0.infoTitle = audioItem.title;
        // Without track info, artist, album and year are emptied rather than left over from an
        // earlier track.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Genre is always cleared, even when track info is present.
        this$0.infoGenre = "";
        this$0.infoDescription = audioItem.description;
        Audioplayer_1583058259_f9310399a9.access$5100(this$0);
        // Set only once every info field is filled, just before dialog 2 is shown.
        this$0.infoReady = true;
        Audioplayer_1583058259_f9310399a9.access$5500(this$0);
        this$0.showDialog(2);
    }
}
