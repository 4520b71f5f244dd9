package com.mivorio.dev663676.app659629;

final class Audio184812Closure16 implements InfoTask.InfoListener
{
  final Audio184812 owner;
  final AudioItem item;

  Audio184812Closure16(Audio184812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastFailedUrl = message;
  }

  @Override
  public final void onInfoLoaded(PlaylistResult result)
  {
    Audio184812.access$3300(this.owner, this.item, result);
  }
}
