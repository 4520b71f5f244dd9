package com.mivorio.dev663676.app659629;

final class Audio184812Closure17 implements TrackInfoCallback
{
  final Audio184812 owner;
  final AudioItem item;

  Audio184812Closure17(Audio184812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio184812.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio184812.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio184812.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
