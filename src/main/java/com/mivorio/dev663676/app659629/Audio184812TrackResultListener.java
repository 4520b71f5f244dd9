/*
 * Hands a loaded stream result to the owner's showStreamInfo for this item. An error with code -3
 * or -1 records its url as the last failed one; other codes are dropped.
 */
package com.mivorio.dev663676.app659629;

final class Audio184812TrackResultListener implements InfoTask.InfoListener
{
  final Audio184812 owner;
  final AudioItem item;

  Audio184812TrackResultListener(Audio184812 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastFailedUrl = url;
  }

  @Override
  public final void onInfoLoaded(PlaylistResult result)
  {
    Audio184812.showStreamInfo(this.owner, this.item, result);
  }
}
