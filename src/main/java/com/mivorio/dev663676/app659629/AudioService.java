package com.mivorio.dev663676.app659629;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player: a bound and started service that plays a Playlist with MediaPlayer.
 */
public class AudioService extends Service {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
