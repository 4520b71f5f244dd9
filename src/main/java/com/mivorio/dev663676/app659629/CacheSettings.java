package com.mivorio.dev663676.app659629;

import android.os.Environment;

/*
 * CacheSettings: the download cache's settings (keep downloaded files, download queued tracks
 * automatically) and whether the external storage that holds the cache can be written.
 */
public class CacheSettings {

	private static final boolean CACHE_ENABLED = true;
	private static final boolean AUTO_DOWNLOAD_ENABLED = false;

	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD_ENABLED;
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
