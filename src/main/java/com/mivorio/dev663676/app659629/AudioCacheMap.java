package com.mivorio.dev663676.app659629;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * AudioCacheMap: the download cache's items (state, progress, kept flag, file path) by url,
 * bounded to the most recently used entries (an evicted entry's file is deleted), synchronized
 * (the loader, saver and updater services share it from their threads), and written to / read
 * from a plain DataOutputStream for the app's private cache files.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FORMAT_VERSION = 1;

	public volatile DeleteListener deleteListener;
	public volatile AudioCacheApi.StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean containsItem(String key) {
		return key != null && items.containsKey(key);
	}

	// A copy of the key's item, or an empty item.
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	// True when the key's file is marked as kept.
	public synchronized boolean hasFile(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.available;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		CacheItem item;
		synchronized (this) {
			item = obtain(key);
			if (item == null || (item.state == state && !added)) {
				return;
			}
			item.state = state;
		}
		changed(key, state);
	}

	public void setFlag(String key, boolean flag) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item == null || (item.available == flag && !added)) {
				return;
			}
			item.available = flag;
			state = item.state;
		}
		changed(key, state);
	}

	public void setProgress(String key, int progress) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item == null || (item.progress == progress && !added)) {
				return;
			}
			item.progress = progress;
			state = item.state;
		}
		changed(key, state);
	}

	public void setProgressState(String key, int progress, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item == null || (item.progress == progress && item.state == state && !added)) {
				return;
			}
			item.progress = progress;
			item.state = state;
		}
		changed(key, state);
	}

	public void setPartialPath(String key, String partialPath) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item == null || (equal(item.fileName, partialPath) && !added)) {
				return;
			}
			item.fileName = partialPath;
			state = item.state;
		}
		changed(key, state);
	}

	public synchronized String getPartialPath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.fileName != null ? item.fileName : "";
	}

	// The absolute path of a key's file; an argument that is no key is taken as a path relative
	// to the cache directory (the screens pass an item's fileName).
	public synchronized String getFilePath(String keyOrName) {
		if (keyOrName == null || keyOrName.length() == 0) {
			return "";
		}
		String partialPath = keyOrName;
		if (items.containsKey(keyOrName)) {
			partialPath = items.get(keyOrName).fileName;
			if (partialPath == null || partialPath.length() == 0) {
				return "";
			}
		}
		return getDirectory() + "/" + partialPath;
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
	}

	// A file name in the cache directory for the key's download: the url's own file name,
	// prefixed by the url's hash so that equal names from different urls do not meet.
	public String allocatePath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	// Copies the other map's entries in, replacing entries with the same key.
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
			}
		}
		List<CacheItem> evicted = new ArrayList<>();
		List<String> evictedKeys = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue());
			}
			trim(evictedKeys, evicted);
		}
		deleteEvicted(evictedKeys, evicted);
	}

	public synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.available);
			out.writeUTF(item.fileName != null ? item.fileName : "");
		}
	}

	public synchronized void readFrom(DataInputStream in) throws IOException {
		if (in.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown cache file format");
		}
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = in.readInt();
			item.available = in.readBoolean();
			String fileName = in.readUTF();
			item.fileName = fileName.length() > 0 ? fileName : null;
			items.put(key, item);
		}
	}

	private boolean added;

	// The key's item, created when absent (then `added` is true); null for no key.
	private CacheItem obtain(String key) {
		added = false;
		if (key == null || key.length() == 0) {
			return null;
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			added = true;
		}
		return item;
	}

	private void changed(String key, CacheItem.CacheState state) {
		List<CacheItem> evicted = new ArrayList<>();
		List<String> evictedKeys = new ArrayList<>();
		synchronized (this) {
			trim(evictedKeys, evicted);
		}
		deleteEvicted(evictedKeys, evicted);
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	// Drops the least recently used entries beyond the capacity.
	private void trim(List<String> evictedKeys, List<CacheItem> evicted) {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > capacity && it.hasNext()) {
			Map.Entry<String, CacheItem> entry = it.next();
			evictedKeys.add(entry.getKey());
			evicted.add(entry.getValue());
			it.remove();
		}
	}

	private void deleteEvicted(List<String> evictedKeys, List<CacheItem> evicted) {
		for (int i = 0; i < evicted.size(); i++) {
			CacheItem item = evicted.get(i);
			if (item.available && item.fileName != null && item.fileName.length() > 0) {
				File file = new File(getDirectory(), item.fileName);
				boolean result = file.delete() || !file.exists();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(evictedKeys.get(i), file.getAbsolutePath(), result);
				}
			}
		}
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem result = new CacheItem();
		result.state = item.state;
		result.progress = item.progress;
		result.available = item.available;
		result.fileName = item.fileName;
		return result;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
