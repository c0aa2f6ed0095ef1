/*
 * Receives track info for one item, closes dialog 3, copies the title and description from the
 * item and the artist, album and year from the info, then shows dialog 2.
 */
package com.velterex.songspop;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final AudioplayerActivity owner;
  
  TrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }
  
  final AudioItem item;
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearViews();
    
    owner.detailsTitle = item.title;
    // A null result still opens the dialog, with only the item's own title and description filled
    // in.
    if (trackInfo != null)
    {
      owner.detailsArtist = trackInfo.artist;
      owner.detailsAlbum = trackInfo.album;
      owner.detailsYear = trackInfo.year;
    }
    else
    {
      // Blanked rather than left alone, so no earlier track's artist, album or year appear in the
      // dialog.
      owner.detailsArtist = "";
      owner.detailsAlbum = "";
      owner.detailsYear = "";
    }
    owner.detailsNote = "";
    owner.detailsDescription = item.description;
    
    owner.showMediaViews();owner.detailsVisible = true;
    
    owner.enablePreviousNextButtons();
    owner.showDialog(2);
  }
}
