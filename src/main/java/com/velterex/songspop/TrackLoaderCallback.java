/*
 * Forwards track-loader results for one AudioItem to AudioplayerActivity.onTrackLoaded, and
 * records some status messages as the activity's last error.
 */
package com.velterex.songspop;

final class TrackLoaderCallback implements TrackLoader.PlaylistListener
{
    final AudioplayerActivity outer;
    final AudioItem audioItem;
    
    TrackLoaderCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        super();
        this.outer = audioplayer;
        this.audioItem = audioitem;
    }
    
    @Override
    public final void onLoaded(TrackResult trackresult)
    {
        this.outer.onTrackLoaded(this.audioItem, trackresult);
    }
    
    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message. Every other status code is ignored.
        if (code == -3 || code == -1)
            this.outer.lastError = message;
    }
}
