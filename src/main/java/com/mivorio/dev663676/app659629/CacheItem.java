package com.mivorio.dev663676.app659629;

/*
 * CacheItem: one entry of the download cache (AudioCacheMap), keyed there by the track's url:
 * its state, its playback progress, whether its file is kept (available) and the file's path
 * relative to the cache directory (fileName).
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public int progress;
	public boolean available;
	public String fileName;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
