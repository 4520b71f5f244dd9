/*
 * Operations on the audio download cache, nearly all keyed by the url a download came from:
 * looking up items and file paths, updating progress, state and the kept flag, and starting,
 * cancelling or deleting downloads. Cache files are chosen or merged by name.
 */
package com.mivorio.dev663676.app659629;

import android.app.PendingIntent;

/*
 * AudioCacheApi: what AudioCacheService offers its bound clients: the download cache's items
 * by url, their files, downloads, cancels and deletes.
 */
public interface AudioCacheApi {

	/**
	 * AudioCacheMap calls this after it changes an item's state, progress, flag or path, once
	 * entries beyond its capacity have been evicted.
	 */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheState state);
	}

	boolean containsItem(String fromUri);

	boolean hasFile(String fromUri);

	CacheItem getCacheItem(String fromUri);

	String getFilePath(String fromUri);

	String getPartialPath(String fromUri);

	void selectFile(String filename);

	void mergeCache(String filename);

	void setProgress(String fromUri, int progress);

	void setProgressState(String fromUri, int progress, CacheItem.CacheState state);

	void setStatus(String fromUri, CacheItem.CacheState state);

	void setFlag(String fromUri, boolean flag);

	boolean download(String fromUri, boolean overwrite, boolean startAutoplay, PendingIntent pendingIntent);

	boolean downloadFile(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	String getCacheDirectory();
}
