package com.mivorio.dev663676.app659629;

import android.widget.Toast;

final class Audio184814Closure19 implements Runnable {
	final Audio184814 owner;

	Audio184814Closure19(Audio184814 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
