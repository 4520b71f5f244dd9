/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent by the intent's action. Each step records a PlaylistStatus
 * in a volatile field and in shared preferences, so other components can poll it through the
 * static is… helpers without reaching the service. Results and failures go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which later
 * expand and save intents read, so a load or setCurrentPlaylist must come first. Cancel intents
 * are handled at once in onStartCommand by setting flags that the worker checks after each step.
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
 *
 * Loads, expands and saves playlists in a background thread as an IntentService. Passes back notifications of loaded,
 * expanded and saved items through Local Broadcasts.
 */
public class Audio184814_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; expand and save read it, and a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onStartCommand on the main thread, and only ever set to true, so every later intent
     * handled by this instance sees a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so a cancel from another thread can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio184814_PlaylistManager() {
        super("Audio184814_PlaylistManager");

    }


    // Intent helper methods

    static Intent createLoadIntent(Context context, String pathname) {
        // Sets max age 0, which loadPlaylist takes as accepting a stored playlist of any age;
        // without this extra onHandleIntent would default to one day.
        final Intent intent = new Intent(Audio184814_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio184814_PlaylistManager.class);
        intent.putExtra(Audio184814_PlaylistManager.EXTRA_FILENAME, pathname);
        intent.putExtra(Audio184814_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader published in the loader field, and returns a
     * playlist only when it loaded and is fresh enough; any other outcome returns null after
     * setting NOT_FOUND, STALE or ERROR_LOADING, which onHandleIntent forwards in its not-loaded
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        PlaylistStatus toStatus = null;

        try {
            // Taken before loading, so time spent reading the file does not count toward the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A loader cancelled while loading ends here with ERROR_LOADING; onHandleIntent then
            // replaces that with CANCELLED_LOADING when it sees the cancel.
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            final long ageMillis = now - loader.timestamp;

            // With maxAgeMillis of one day (86,400,000) a file stamped 90,000,000 ms ago is stale;
            // a timestamp in the future gives a negative age and is stale too; 0 skips the check.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                // Too old existing playlist
                toStatus = PlaylistStatus.STALE;
            }
            else {
                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before the loaded broadcast goes out in onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than an error; this catch must stay
            // before IOException because FileNotFoundException is its subclass.
            toStatus = PlaylistStatus.NOT_FOUND;

        } catch (IOException e) {
            e.printStackTrace();
            toStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Only the stale and exception paths reach here with a status; success already set FRESH.
        if (toStatus != null) {
            setStatus(toStatus);
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader wrapping it, ending in SAVED with a saved broadcast or
     * ERROR_SAVING with an error broadcast. A null playlist arrives when a save intent comes
     * before any load, expansion or setCurrentPlaylist.
     */
    private void savePlaylist(Playlist playlist, String pathname) {
        if (playlist == null || pathname == null || "".equals(pathname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathname, null); // use pathname to return filename and leave playlist id blank

            return;
        }

        // Set before writing so onDestroy leaves a running save alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }


        try {
            // The return after success keeps the error path below from running; any IOException
            // falls through to it.
            loader.save(this, pathname);

            setStatus(PlaylistStatus.SAVED);

            // broadcast
            broadcastPlaylistSaved(pathname);

            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathname, null); // use pathname to return filename and leave playlist id blank

    }


    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            String statusStr = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        // Lets package code supply the playlist that expand and save operate on.
        currentPlaylist = playlist;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return  true if in EXPANDING state
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the stored status rather than the instance field, so it answers even when no
        // service instance exists.
        PlaylistStatus playlistStatus = Audio184814_PlaylistManager.readStatus(ctx);

        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return  true if in LOADING or EXPANDING state
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = Audio184814_PlaylistManager.readStatus(ctx);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return  true if in SAVING or EXPANDING state
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // For example, a save started after an expand and still writing gives SAVING, so this
        // returns true.
        PlaylistStatus playlistStatus = Audio184814_PlaylistManager.readStatus(ctx);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts sent through this manager reach only receivers registered in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The state is set directly so the isCancelled checks in loadPlaylist and
            // onHandleIntent see it.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for one queued intent at a time; each action branch returns,
        // so only one runs per intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load, including
                // the bad-path case below.
                setStatus(PlaylistStatus.LOADING);
                final String pathname = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (pathname == null || "".equals(pathname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathname, null); // use pathname to return filename and leave playlist id blank

                    return;
                }

                Playlist playlist = loadPlaylist(pathname, maxAgeMillis);

                // Checked after loading: the flag, the loader, or an expander left from an earlier
                // expand. A cancel wins even when a playlist was loaded, and that playlist is then
                // not stored in currentPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(pathname, null); // use pathname to return filename and leave playlist id blank

                    return;
                }

                if (playlist != null) {
                    // Broadcast to receivers

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get only the id and read the playlist itself through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, pathname);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, so
                    // receivers can tell a missing file from an old one.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, pathname);

                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so the value checked for null is the one used even if
                // setCurrentPlaylist replaces the static meanwhile.
                final Playlist currentPlaylist = Audio184814_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // no filename,  no playlist id

                    return;
                }

                // currentPlaylist will be non-null here
                final String playlistId = currentPlaylist.id;

                // Each id must name an existing string array resource; getStringArray throws
                // Resources.NotFoundException for one that does not exist, such as the default 0.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag set and a filename that is not empty; a null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId); // no filename,  use playlistId as passed in
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Starts from the current playlist's id and name; author, description and
                        // image URL are copied below so the expanded playlist keeps them.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the null test so that a cancel during addTracks or build is
                // reported as CANCELLED_EXPANDING, not as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId); // no filename,  use playlistId as passed in

                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId); // no filename,  use playlistId as passed in

                    return;
                }

                // Order matters: status, AudioService, broadcast with currentPlaylist replaced,
                // then the optional save, so the file written holds the expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);
                //broadcast

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio184814_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfter) {
                    // Runs on the same worker thread before the next queued intent; its SAVED or
                    // ERROR_SAVING status overwrites EXPANDED.
                    savePlaylist(playlist, filename);
                }


                return;
            }

            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String pathname = intent.getStringExtra(
                        EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds now, which is the last playlist loaded,
                // expanded or set through setCurrentPlaylist.
                savePlaylist(currentPlaylist, pathname);

                return;
            }

            // By the time a cancel intent reaches the worker, onStartCommand has already acted on
            // it, so nothing is left to do here.
            if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
                // Cancelling is handled in onStartCommand().

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent sent while the service is already running would only reach
        // onHandleIntent() after the queued work is finished, so it is handled immediately here.
        if (intent != null && ACTION_CANCEL_PLAYLIST_OP.equals(intent.getAction())) {
            // Runs on the main thread; the volatile fields carry these writes to the worker
            // thread.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The intent is still passed to super below, so it is also queued and later reaches
            // onHandleIntent; stopping leads to onDestroy, which cancels a pending or running
            // expander again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Status handling

    private static final String PREFS_STATUS = "STATUS";

    /**
     * setStatus and readStatus must use this same file and the key above for the status to be
     * shared.
     */
    private static final String PREFS_NAME = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager";

    /**
     * Every status change goes through here so the field and the stored copy agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    // Status broadcasting

    private void broadcastError(String filename, String playlistId) {
        // Carries the current status name so receivers learn which operation failed; filename and
        // id are added only when non-null, so receivers must allow either to be absent.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers identify which save finished by this filename alone.
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }


    // Intent action constants

    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.action.SAVE";
     private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST_OP = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.action.CANCEL";
    /**
     * The actions above arrive as requests to the service; these are the broadcasts it sends out.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.broadcast.ERROR";

    /**
     * All the action constants above start with this prefix; the extras below use a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev663676.app659629.Audio184814.PlaylistManager.";
    }

    // Intent extras

    /**
     * Intent extra for Load, Expand and Save playlist.
     * Values: A valid filename
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME";
    /**
     * Package-private resource-id extras read only by the expand branch.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra for Load playlist.
     * Values: A maximum age in milliseconds, or 0 to accept any age
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Intent extra for Expand playlist.
     * Values: True or false
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set on loaded and expanded broadcasts and on some error broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name that PlaylistStatus.valueOf turns back into the constant.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS";

}
