/*
 * Shows the track-info dialog from the item's own title and description when no tags are read. It
 * first closes the waiting dialog and clears the owner's info task and pending item. Then it
 * blanks artist, album, year and shoutcast so that no earlier values remain.
 */
package com.mivorio.dev663676.app659629;

final class Audio184812TrackInfoFallback
  implements Runnable
{
  final Audio184812 owner;
  final AudioItem item;

  Audio184812TrackInfoFallback(Audio184812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio184812.DIALOG_GETTING_TRACK_INFO);
    Audio184812.clearInfoTask(this.owner);
    Audio184812.clearPendingItem(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio184812.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio184812.DIALOG_TRACK_INFO);
  }
}
