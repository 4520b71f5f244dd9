/*
 * Marks one download as finished in a named cache file and writes that file back. It takes the
 * cache registered under that name, or else reads the file, or else starts an empty map when there
 * is no file. The item's path, kept flag and DOWNLOADED state are set in that order, and each step
 * creates the item if it is missing. A SAVED or ERROR broadcast always follows a SET_DOWNLOADED
 * intent, with the autoplay extras echoed back.
 */
package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * AudioCacheUpdater: records a finished download in a cache file other than the current one
 * (SET_DOWNLOADED: the file's item KEY becomes downloaded and kept, at PATH), saves that file,
 * then broadcasts SAVED (or ERROR) with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.mivorio.dev663676.app659629.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, and a null intent, return without sending a broadcast.
		if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "ERROR";
		// A missing or empty file name or key, or a null path, skips the update but still
		// broadcasts ERROR.
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
			try {
				// A registered map is changed in place, so its other holders see the update at
				// once.
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheLoader.readCache(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// A path under the cache directory is stored relative to it, because getFilePath
				// prefixes the directory again. For example, with the directory /d/audio_cache,
				// the path /d/audio_cache/1f_a.mp3 is stored as 1f_a.mp3, while a path outside the
				// directory is kept whole.
				String directory = map.getDirectory() + "/";
				map.setPartialPath(key, path.startsWith(directory) ? path.substring(directory.length()) : path);
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				// Read errors, including an unknown file format, and write errors both end here as
				// ERROR.
				AudioCacheSaver.saveCache(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.KEY", key);
		broadcast.putExtra(PREFIX + "extra.PATH", path);
		broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		// The pending intent is copied only when one was sent.
		PendingIntent autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
		if (autoplayIntent != null) {
			broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
