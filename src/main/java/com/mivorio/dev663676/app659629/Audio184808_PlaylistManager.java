/*
 * Runs playlist work on the service's single worker thread: loading a playlist from a file,
 * expanding the last loaded playlist with tracks from string-array resources, and saving it back
 * to a file. Every outcome is reported as a local broadcast, and each step's status is also
 * written to shared preferences, so other components can poll it through the static readStatus,
 * isLoading, isSaving and isExpanding helpers. The static lastPlaylist links the steps: a
 * successful load sets it, expand reads and replaces it, and save writes it out. A cancel intent
 * is caught in onStartCommand on the main thread and flags the running loader or expander through
 * volatile fields.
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

/**
 * An {@link IntentService} subclass for loading a playlist in the background.
 */
public class Audio184808_PlaylistManager extends IntentService {
    /**
     * Shared by every instance; expand and save work on whatever this holds, so one of them is
     * only useful after a successful load or a call to setLastPlaylist.
     */
    private static Playlist lastPlaylist;


	/**
	 * Static fields initialize in textual order, so this must stay above the action and broadcast
	 * constants built from it.
	 */
	private final static String PREFIX = getPrefix();
    private final static String ACTION_LOAD = PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra keys use this literal prefix, not the one from getPrefix.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev663676.app659629.PlaylistManager.";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	// Broadcast actions.
    private final static String BROADCAST_PLAYLIST_LOADED =  PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED =  PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED =  PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Preferences file that holds the single status entry under PREFS_KEY_STATUS.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev663676.app659629.Audio184808.PlaylistManager";
	private final static String PREFS_KEY_STATUS = "STATUS"; 

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true in the shown code, so after a cancel every later intent this instance
	 * handles takes the cancelled branch where the flag is checked.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Returns a playlist only when the load succeeds and is fresh enough; otherwise it returns
	 * null after setting NOT_FOUND, STALE or ERROR_LOADING, which the caller forwards in its
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING); // no playlist is returned
                } else {
                    // With the one-day default of 86,400,000 ms, a file stamped 25 hours earlier
                    // has an age of 90,000,000 ms and is STALE; a timestamp in the future gives a
                    // negative age and is also STALE; maxAgeMillis of 0 skips the check.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist, before the caller
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
		return playlist;
	}
	public static String getPrefix() {
        return "com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.";
    }
	
	/**
	 * Max age 0 turns off the staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio184808_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A null or empty filename or a null playlist fails at once with ERROR_SAVING; otherwise
	 * status goes SAVING then SAVED, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel during saving reaches this loader, though
            // onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
	}

    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result =  PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name.
			result = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after sees the new value.
				e.commit();
			}
		}
	}

    /**
     * The field is set first because broadcastError and the not-loaded broadcast read
     * status.name() from it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_KEY_STATUS, status);
    }

	/**
	 * Carries the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	

	public Audio184808_PlaylistManager() {
		// The name is passed to the worker thread IntentService creates.
		super("Audio184808_PlaylistManager");
	}

	// run on main thread
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// run on main thread
	@Override
	public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way; a pending or
        // running expander is cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    // run on worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded playlist: the result is dropped and
                    // lastPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent brIntent = null;
                        if (playlist != null) {
                            brIntent = new Intent();
                            brIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers that call getLastPlaylist
                            // get this playlist.
                            Audio184808_PlaylistManager.lastPlaylist = playlist;
                            brIntent.putExtra(EXTRA_FILENAME, filename);
                            brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(brIntent);
                        }
                    } else {
                        // No playlist was loaded
                        Intent brIntent = new Intent();
                        brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        brIntent.putExtra(EXTRA_STATUS, status.name());
                        brIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(brIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist from an earlier load or setLastPlaylist; without one
                // it fails before reading any extras.
                Playlist loadedPlaylist = Audio184808_PlaylistManager.lastPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylist != null ? loadedPlaylist.id : null;
                // All four resource ids must be supplied; a missing one reads as 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so a save can still be attempted;
                // savePlaylist then sets ERROR_SAVING.
                boolean toSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist != null ? loadedPlaylist.id : null);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts with the loaded playlist's id, name and other
                        // metadata, so the expanded playlist keeps the same id.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                loadedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] types = resources.getStringArray(typesResId);
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.link = loadedPlaylist.link;
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel from onStartCommand during addTracks or build shows up here, ahead of
                // any built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist != null ? loadedPlaylist.id : null);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent brIntent = null;
                    if (playlist != null) {
                        brIntent = new Intent();
                        brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        Audio184808_PlaylistManager.lastPlaylist = playlist;
                        brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(brIntent);
                    }
                    // Saving follows the expanded broadcast, so status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (toSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist ends in ERROR_SAVING plus an error broadcast.
                savePlaylist(Audio184808_PlaylistManager.lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
	}

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a load.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio184808_PlaylistManager.lastPlaylist = playlist;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // loader or expander at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel loading if we're loading, regardless of which load it is
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super and later reaches onHandleIntent, where
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
