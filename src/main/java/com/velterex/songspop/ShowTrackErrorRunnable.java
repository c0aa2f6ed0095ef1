/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.velterex.songspop;

import android.widget.Toast;

final class ShowTrackErrorRunnable
  implements Runnable
{
  final AudioplayerActivity owner;
  
  ShowTrackErrorRunnable(AudioplayerActivity activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
