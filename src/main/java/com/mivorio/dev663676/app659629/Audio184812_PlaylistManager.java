/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, held in a field and also committed to private SharedPreferences, so static
 * helpers such as getStatus can read it from other components. The last loaded or expanded
 * playlist is kept in a static field: expand and save work on it, so a load or setLoadedPlaylist
 * must come first. A CANCEL intent is caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after each step.
 */
package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio184812_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any single service instance and getLoadedPlaylist works
	 * while the service is stopped.
	 */
	private static Playlist loadedPlaylist;

	public Audio184812_PlaylistManager() {
		super("Audio184812_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age is set to 0, and loadPlaylist skips its staleness check unless the max age is
	 * above 0. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context packageContext,
			String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.LOAD",
				null, packageContext, Audio184812_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns the built playlist only when loading succeeds and the data is fresh. On every other
	 * path it sets a status explaining why and returns null, which onHandleIntent then broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The current time is taken before the load, so time spent reading the file does
				// not count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// The loader can report cancellation or failure without throwing, so both flags
				// are checked before its data is used.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: with now = 100000, timestamp = 40000 and a max age of 86400000, the age
				// of 60000 is fresh. A negative age, meaning a timestamp in the future, is treated
				// as stale.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0
						&& (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist result = playlistLoader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist and sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string is
	 * not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev663676.app659629.Audio184812.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * The action and broadcast strings start with this prefix. The extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * An empty or null filename, or a null playlist, ends with ERROR_SAVING and an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}

		// Replacing playlistLoader means onDestroy checks this loader, and onDestroy leaves it
		// alone while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		// The preferences name must match the one read in getStatus.
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev663676.app659629.Audio184812.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses broadcastManager. The framework calls onCreate before any
		// intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled. A pending or running load or expansion is.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load action
			if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is committed first, so isLoadingOrExpanding reports true for the whole
				// job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				final Playlist result;

				if (filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// This check runs even when the load returned a playlist, so a cancellation
				// replaces a FRESH status with CANCELLED_LOADING and no loaded broadcast is sent.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null
								&& playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (result != null) {
					if (result != null) {
						Intent resultIntent = new Intent();
						resultIntent
								.setAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending, so receivers that call
						// getLoadedPlaylist get this result.
						loadedPlaylist = result;
						resultIntent.putExtra(
								"com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
								filename);
						resultIntent.putExtra(
								"com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID",
								result.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// Broadcast failed load results
					Intent resultIntent = new Intent();
					resultIntent
							.setAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason, for example NOT_FOUND, STALE or
					// ERROR_LOADING.
					resultIntent.putExtra(
							"com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS",
							status.name());
					resultIntent.putExtra(
							"com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else

			// Expand action
			if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Result playlist
				final Playlist result;
				final Playlist currentPlaylist = loadedPlaylist;
				final String playlistId;
				final boolean saveResult;
				final String filename;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The caller must supply all four array resource IDs. With the default of 0,
				// getStringArray throws Resources.NotFoundException, and nothing here catches it.
				final int filesResId = intent.getIntExtra(
						"com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titlesResId = intent.getIntExtra(
						"com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				filename = intent
						.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME");

				// An empty filename or a missing flag turns saving off. A null filename passes
				// this test, and savePlaylist then rejects it with ERROR_SAVING.
				saveResult = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					// The resources to load the track arrays from
					final Resources res = getResources();
					if (res != null) {
						// The expander reuses the current playlist's id and name and copies its
						// repeat and shuffle modes. The new playlist therefore keeps its identity
						// and gains tracks from four parallel string arrays.
						playlistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.name);

						if (playlistExpander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);

							playlistExpander.repeatMode = currentPlaylist.repeatMode;
							playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
							result = playlistExpander
									.addTracks(files, titles,
											descriptions,
											trackTypes)

									.build();
						} else {
							result = null;
						}
					} else {
						result = null;
					}
				} else {
					result = null;
				}

				// Cancellation during the build wins over a built result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the static field is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						Intent resultIntent = new Intent();
						resultIntent
								.setAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = result;
						resultIntent.putExtra(
								"com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID",
								result.id);
						broadcastManager.sendBroadcast(resultIntent);
					}

					if (saveResult) {
						// Saving then overwrites EXPANDED with SAVING and finally SAVED or
						// ERROR_SAVING.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else

			// Save action
			if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// With no loaded playlist, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(loadedPlaylist,
						intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME"));
			} else

			// Cancel action, handled in onStartCommand
			if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.CANCEL"
					.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// The flag is never reset, so it stays set for the rest of this service instance.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL intent also reaches onHandleIntent's
		// empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
