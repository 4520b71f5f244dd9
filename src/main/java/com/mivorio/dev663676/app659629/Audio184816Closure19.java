package com.mivorio.dev663676.app659629;

import android.widget.Toast;

final class Audio184816Closure19 implements Runnable {
   final Audio184816 owner;

   Audio184816Closure19(Audio184816 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
