package com.velterex.songspop;

import android.widget.Toast;

final class TrackInfoToastRunnable
    implements Runnable
{
    final AudioplayerActivity this$0;
    
    TrackInfoToastRunnable(AudioplayerActivity audioplayer)
    {
        super();
        this.this$0 = audioplayer;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed and no info dialog follows.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
