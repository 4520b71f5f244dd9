package com.mivorio.dev663676.app659629;

final class Audio184814Closure16 implements PlaylistResultLoader.Listener {
	final Audio184814 owner;
	final AudioItem item;

	Audio184814Closure16(Audio184814 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		Audio184814.access$3300(owner, item, result);
	}

	@Override
	public final void onStatus(String message, int result) {
		switch (result) {
		case -1:
		case -3:
			owner.loadErrorMessage = message;
			break;

		default:
			break;
		}
	}
}
