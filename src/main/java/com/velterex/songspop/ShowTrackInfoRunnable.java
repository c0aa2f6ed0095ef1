package com.velterex.songspop;

/**
 * Shows the info dialog with only title and description; the other fields are blanked so values
 * from an earlier track do not linger.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final AudioplayerActivity owner;
  
  ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  final AudioItem item;
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    AudioplayerActivity.access$5300(owner);
    AudioplayerActivity.access$5500(owner);
    
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    
    AudioplayerActivity.access$5100(owner);owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
