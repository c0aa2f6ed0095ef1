package com.velterex.songspop;

/**
 * Track-loader callback tied to the one audioItem it was created for.
 */
final class TrackLoaderCallback implements TrackLoader.PlaylistListener
{
    final AudioplayerActivity this$0;
    final AudioItem audioItem;
    
    TrackLoaderCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        super();
        this.this$0 = audioplayer;
        this.audioItem = audioitem;
    }
    
    @Override
    public final void onLoaded(TrackResult trackresult)
    {
        // Hands on the result together with the item it was requested for.
        this.this$0.onTrackLoaded(this.audioItem, trackresult);
    }
    
    @Override
    public final void onStatus(String s, int i)
    {
        // Only statuses -3 and -1 store their message, and any other status is ignored.
        if (i == -3 || i == -1)
            this.this$0.lastError = s;
    }
}
