package com.mivorio.dev663676.app659629;

final class Audio184816Closure16 implements StreamInfoTask.PlaylistListener {
   final Audio184816 owner;
   final AudioItem item;

   Audio184816Closure16(Audio184816 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      Audio184816.access$3300(this.owner, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      if(code == -3 || code == -1) {
         this.owner.errorMessage = message;
      }

   }
}
