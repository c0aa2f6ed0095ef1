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
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    owner.removeDialog(3);
    AudioplayerActivity.access$5300(owner);
    
    owner.infoTitle = item.title;
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoGenre = trackInfo.genre;
    }
    else
    {
      // Blanked rather than left alone, so no earlier track's artist, album or genre appear in the
      // dialog.
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoDescription = item.description;
    
    AudioplayerActivity.access$5100(owner);owner.showingTrackInfo = true;
    
    AudioplayerActivity.access$5500(owner);
    owner.showDialog(2);
  }
}
