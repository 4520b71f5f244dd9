package com.mivorio.dev663676.app659629;

final class Audio184816Closure18 implements Runnable {
   final Audio184816 owner;
   final AudioItem item;

   Audio184816Closure18(Audio184816 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio184816.access$5300(this.owner);
      Audio184816.access$5500(this.owner);
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoComment = "";
      this.owner.infoUrl = this.item.url;
      Audio184816.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
