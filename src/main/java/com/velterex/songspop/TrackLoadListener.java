/*
 * Passes a finished load for its item to the activity's onTrackLoaded. It keeps a status message
 * as lastError only for codes -3 and -1 and ignores all other codes.
 */
package com.velterex.songspop;

final class TrackLoadListener
  implements TrackLoader.PlaylistListener
{
  final AudioplayerActivity owner;
  
  TrackLoadListener(AudioplayerActivity activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  final AudioItem item;
  
  @Override
  public final void onLoaded(TrackResult result)
  {
    owner.onTrackLoaded(item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      owner.lastError = message;
    }
  }
}
