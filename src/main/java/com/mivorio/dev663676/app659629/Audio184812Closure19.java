package com.mivorio.dev663676.app659629;

import android.widget.Toast;

final class Audio184812Closure19
  implements Runnable
{
  final Audio184812 owner;

  Audio184812Closure19(Audio184812 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
