package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/*
 * AudioCacheSaver: writes the AudioCacheMap that AudioCacheService registered under a file name
 * to that app-private file (through a temporary file), then broadcasts SAVED (or ERROR).
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "com.mivorio.dev663676.app659629.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				saveCache(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	// Writes the map to the app-private file, replacing it only once it is written whole.
	static void saveCache(Context context, String filename, AudioCacheMap map) throws IOException {
		String tempName = filename + ".tmp";
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
		try {
			map.writeTo(out);
		} finally {
			out.close();
		}
		File tempFile = context.getFileStreamPath(tempName);
		if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
			tempFile.delete();
			throw new IOException("Unable to write " + filename);
		}
	}

	// The foreground notification of the saver and the updater (on AudioCacheService's channel).
	static android.app.Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
