package com.mivorio.dev663676.app659629;

final class Audio184814Closure17 implements DataListener {
	final Audio184814 owner;
	final AudioItem item;

	Audio184814Closure17(Audio184814 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		owner.removeDialog(3);

		Audio184814.access$5300(owner);

		owner.infoTitle = item.title;
		if (result != null) {
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoYear = result.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audio184814.access$5100(owner);

		owner.infoDialogShown = true;

		Audio184814.access$5500(owner);

		owner.showDialog(2);
	}
}
