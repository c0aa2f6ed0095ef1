/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast, setting no details fields.
 */
package com.velterex.songspop;

import android.widget.Toast;

final class TrackInfoToastRunnable
    implements Runnable
{
    final AudioplayerActivity outer;
    
    TrackInfoToastRunnable(AudioplayerActivity audioplayer)
    {
        super();
        this.outer = audioplayer;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed and no info dialog follows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
