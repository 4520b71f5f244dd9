package com.mivorio.dev663676.app659629;

final class Audio184814Closure18 implements Runnable {
	final Audio184814 owner;
	final AudioItem item;

	Audio184814Closure18(Audio184814 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Audio184814.access$5300(owner);

		Audio184814.access$5500(owner);

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audio184814.access$5100(owner);

		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}
