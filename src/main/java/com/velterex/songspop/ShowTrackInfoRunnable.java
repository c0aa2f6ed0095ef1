/*
 * Closes dialog 3, resets the activity's views and fills its detail fields from the item alone,
 * leaving artist, album, year and note blank. It then shows dialog 2.
 */
package com.velterex.songspop;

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
    owner.clearViews();
    owner.enablePreviousNextButtons();
    
    // Fields are set before showDialog so that dialog 2 is built from this item's values.
    owner.detailsTitle = item.title;
    owner.detailsArtist = "";
    owner.detailsAlbum = "";
    owner.detailsYear = "";
    owner.detailsNote = "";
    owner.detailsDescription = item.description;
    
    owner.showMediaViews();owner.detailsVisible = true;
    owner.showDialog(2);
  }
}
