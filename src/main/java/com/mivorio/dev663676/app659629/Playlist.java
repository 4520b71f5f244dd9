package com.mivorio.dev663676.app659629;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with a current index (-1 = none), a play order (sequential or shuffled)
 * and a repeat mode. PlaylistExpander builds one from the four track arrays (types "asset",
 * "file", "stream" and "playlist", a remote M3U file that is expanded into its entries);
 * PlaylistLoader saves it as JSON to the app's private files and reads it back.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadPolicy { AUTOMATIC }

	/** MANUAL: the user skipped (always wraps); TRACK_ENDED: playback finished (follows the repeat mode). */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	static final String TYPE_ASSET = "asset";
	static final String TYPE_STREAM = "stream";
	static final String TYPE_PLAYLIST = "playlist";

	public String id;
	/** The playlist's name, e.g. "Audio184808/playlist_1"; also its folder in the assets. */
	public String name;
	public String folder;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/** The tracks in their sequential order. */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	/** The shuffled order: with SHUFFLE, position i plays tracks.get(order.get(i)); with SEQUENTIAL, tracks.get(i). */
	private final List<Integer> order = new ArrayList<Integer>();
	/** The shuffle mode that currentIndex counts in; followShuffleMode brings it to shuffleMode. */
	private ShuffleMode orderMode = ShuffleMode.SEQUENTIAL;
	private int currentIndex = -1;

	Playlist() {
	}

	private void add(AudioItem item) {
		order.add(tracks.size());
		tracks.add(item);
	}

	/** Called before playlists are compared; nothing to prepare. */
	public static void prepare() {
	}

	/** True when a track type is "playlist": the manager must expand the arrays in the background. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (TYPE_PLAYLIST.equals(type)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	/** The item at play position index, or null. */
	public AudioItem getItem(int index) {
		followShuffleMode();
		return isValidIndex(index) ? tracks.get(trackIndex(index)) : null;
	}

	/** The screens set shuffleMode directly: the play order follows it, and the current track stays current. */
	private void followShuffleMode() {
		if (orderMode != shuffleMode) {
			int current = isValidIndex(currentIndex) ? trackIndex(currentIndex) : -1;
			orderMode = shuffleMode;
			currentIndex = current < 0 ? -1 : positionOf(current);
		}
	}

	private int trackIndex(int position) {
		return orderMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int track) {
		return orderMode == ShuffleMode.SHUFFLE ? order.indexOf(track) : track;
	}

	/** The uri of the item at index (the cache key), or null. */
	public String getTrackKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		followShuffleMode();
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		followShuffleMode();
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == getCurrentIndex();
	}

	/** Draws a new shuffled order; the current item stays current. */
	public void shuffle() {
		followShuffleMode();
		int current = isValidIndex(currentIndex) ? trackIndex(currentIndex) : -1;
		order.clear();
		for (int i = 0; i < tracks.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		currentIndex = current < 0 ? -1 : positionOf(current);
	}

	/** Moves to the next track: MANUAL wraps at the end; TRACK_ENDED repeats one track, wraps with ALL_TRACKS, else ends at -1. */
	public void next(AdvanceReason reason) {
		followShuffleMode();
		if (tracks.isEmpty()) {
			currentIndex = -1;
		} else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			// stays on the same track
		} else if (currentIndex + 1 < tracks.size()) {
			currentIndex++;
		} else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			currentIndex = -1;
		}
	}

	/** Moves to the previous track, wrapping from the first to the last. */
	public void previous() {
		followShuffleMode();
		currentIndex = currentIndex > 0 ? currentIndex - 1 : tracks.size() - 1;
	}

	/** Same playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same object. */
	public boolean isSame(Playlist other) {
		return this == other;
	}

	/** The same tracks in the same play order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!getItem(i).isSameAs(other.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/** The play position of the same item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < size(); i++) {
			if (getItem(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The play position of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < size(); i++) {
			if (uri != null && uri.equals(getItem(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	JSONObject toJson() throws JSONException {
		followShuffleMode();
		JSONObject json = new JSONObject();
		json.put("id", id).put("name", name).put("folder", folder).put("description", description)
				.put("imageUrl", imageUrl).put("author", author).put("link", link)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("currentIndex", currentIndex);
		JSONArray items = new JSONArray();
		for (AudioItem item : tracks) {
			items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
					.put("description", item.description).put("album", item.album)
					.put("artist", item.artist).put("year", item.year).put("type", item.streamType.name()));
		}
		json.put("tracks", items).put("order", new JSONArray(order));
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.folder = json.optString("folder", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.author = json.optString("author", null);
		playlist.link = json.optString("link", null);
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.orderMode = playlist.shuffleMode;
		JSONArray items = json.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
					o.optString("description", null), AudioItem.StreamType.valueOf(o.getString("type")));
			item.album = o.optString("album", null);
			item.artist = o.optString("artist", null);
			item.year = o.optString("year", null);
			playlist.tracks.add(item);
		}
		JSONArray order = json.getJSONArray("order");
		for (int i = 0; i < order.length(); i++) {
			playlist.order.add(order.getInt(i));
		}
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	/**
	 * Builds a Playlist from the four track arrays. fromResources (main thread) takes the arrays as
	 * they are; addTracks (a manager's worker thread) also downloads each "playlist" entry (M3U)
	 * and adds its entries.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** The playlist's name, e.g. "Audio184808/playlist_1", also its asset folder. */
		public String path;
		public String id;
		public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String imageUrl;
		public String author;
		public String link;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.path = name;
		}

		/** Adds the tracks of the four string arrays as they are (no download). */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], files[i], descriptions[i], streamTypeOf(types[i])));
			}
			return this;
		}

		/** Adds the tracks of the arrays; a "playlist" entry is downloaded and replaced by its entries. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			try {
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					if (TYPE_PLAYLIST.equals(types[i])) {
						items.addAll(readM3u(files[i], descriptions[i]));
					} else {
						items.add(new AudioItem(titles[i], files[i], descriptions[i], streamTypeOf(types[i])));
					}
				}
				setState(State.DONE);
			} catch (IOException ex) {
				ex.printStackTrace();
				setState(State.FAILED);
			}
			return this;
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = path;
			playlist.folder = path;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private void setState(State newState) {
			if (state != State.CANCELLED) {
				state = newState;
			}
		}

		private static AudioItem.StreamType streamTypeOf(String type) {
			if (TYPE_ASSET.equals(type)) {
				return AudioItem.StreamType.ASSET;
			}
			return TYPE_STREAM.equals(type) ? AudioItem.StreamType.STREAM : AudioItem.StreamType.FILE;
		}

		/** Downloads an M3U file: "#EXTINF:<seconds>,<title>" then the url; -1 seconds is a live stream. */
		private List<AudioItem> readM3u(String url, String description) throws IOException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null && state == State.RUNNING) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
						live = seconds.trim().startsWith("-1");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entries.add(new AudioItem(title != null ? title : line, line, description,
								live ? AudioItem.StreamType.STREAM : AudioItem.StreamType.FILE));
						title = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
			return entries;
		}
	}

	/** Saves a playlist as JSON to the app's private file, and opens and reads it back. */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Writable: CANCELLED cancels. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The save time of the opened file (ms since the epoch). */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Opens the file and reads its save time; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			String text;
			try {
				FileInputStream in = context.openFileInput(filename);
				try {
					text = readAll(in);
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				setState(LoaderState.FAILED);
				throw ex;
			}
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(text);
				timestamp = json.getLong("savedAt");
				setState(LoaderState.DONE);
			} catch (JSONException ex) {
				ex.printStackTrace();
				setState(LoaderState.FAILED);
			}
		}

		/** The playlist of the loaded file. */
		public Playlist createPlaylist(Context context) throws IOException {
			try {
				return fromJson(json.getJSONObject("playlist"));
			} catch (JSONException ex) {
				setState(LoaderState.FAILED);
				throw new IOException(ex);
			}
		}

		/** Writes the playlist with the current time as its save time. */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				byte[] bytes = new JSONObject().put("savedAt", System.currentTimeMillis())
						.put("playlist", playlist.toJson()).toString().getBytes("UTF-8");
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				setState(LoaderState.DONE);
			} catch (JSONException ex) {
				setState(LoaderState.FAILED);
				throw new IOException(ex);
			} catch (IOException ex) {
				setState(LoaderState.FAILED);
				throw ex;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		private static String readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
