/*
 * Shows the tags read for one item. It closes the waiting dialog and clears the owner's info task.
 * The title and description come from the item, and artist, album and year come from the tags. The
 * pending item is cleared just before the track-info dialog opens.
 */
package com.mivorio.dev663676.app659629;

final class Audio184812TrackInfoHandler implements TrackInfoCallback
{
  final Audio184812 owner;
  final AudioItem item;

  Audio184812TrackInfoHandler(Audio184812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio184812.DIALOG_GETTING_TRACK_INFO);
    Audio184812.clearInfoTask(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result still opens the dialog, with these three fields as empty strings rather than
      // nulls.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio184812.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    Audio184812.clearPendingItem(this.owner);
    this.owner.showDialog(Audio184812.DIALOG_TRACK_INFO);
  }
}
