/*
 * Ends a failed track-info wait: closes the owner's getting-track-info dialog, then shows a long
 * toast saying the info could not be read.
 */
package com.mivorio.dev663676.app659629;

import android.widget.Toast;

final class Audio184812TrackInfoErrorHandler
  implements Runnable
{
  final Audio184812 owner;

  Audio184812TrackInfoErrorHandler(Audio184812 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio184812.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
