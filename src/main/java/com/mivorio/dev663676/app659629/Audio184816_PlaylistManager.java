/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents from the ACTION_ and
 * EXTRA_ keys, and onHandleIntent dispatches on the action to loadPlaylist, the expansion code or
 * savePlaylist. The last loaded or expanded playlist is kept in the static currentPlaylist, which
 * expansion and saving then read. Status changes made through setStatus go both to a volatile
 * field and to shared preferences, so other components can poll progress with getStatus and the is
 * helpers. Cancellation arrives through onStartCommand on the main thread and sets flags and
 * loader or expander state that the worker checks after each step.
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

public class
        Audio184816_PlaylistManager
        extends IntentService
{
    public static final String ACTION_PREFIX = "com.mivorio.dev663676.app659629.Audio184816." + "PlaylistManager.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX =  ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = "com.mivorio.dev663676.app659629.PlaylistManager." + "extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev663676.app659629.Audio184816.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; replaced only after a successful load or
     * expand, or through setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus also mirrors it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for every load and every save; the main thread reaches the current one from
     * onStartCommand and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by the cancel action; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread.
     */
    public
    Audio184816_PlaylistManager() { super(Audio184816_PlaylistManager.class.getSimpleName()); }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAge > 0), so a
     * saved file of any age is accepted; an intent without this extra gets the one day default
     * instead.
     */
    static
    Intent
    createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio184816_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    @Override
    public
    void
    onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public
    void
    onDestroy()
    {
        // A loader is cancelled here only while no save is running, so a loader created by
        // savePlaylist is left to finish its write.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public
    int
    onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent would only
        // see it after earlier queued work, so cancellation is applied here; the intent is still
        // passed to super and reaches onHandleIntent, which does nothing with it.
        if (intent != null)
        {
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistLoader != null)
                    { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (playlistExpander != null)
                    { playlistExpander.cancel(); }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set before it is persisted, so broadcastError, which reads the field, reports
     * the status just set.
     */
    private
    void
    setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_STATUS, this.status);
    }

    /**
     * Returns null on every failure and leaves the reason in status: ERROR_LOADING when cancelled,
     * failed or on IOException, STALE when too old, NOT_FOUND when the file is missing. On success
     * it sets FRESH and notifies AudioService.
     */
    private
    Playlist
    loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            { return playlist; }
        // FileNotFoundException is caught before IOException because it is a subclass; in the
        // reverse order the NOT_FOUND case could not be reached.
        try
        {
            // Taken before loading, so the time spent reading the file does not add to the
            // playlist's age.
            long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long elapsedTime = currentTime - playlistLoader.timestamp;
            // With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms earlier is
            // STALE; a negative elapsed time, meaning a timestamp later than now, is also STALE.
            if (maxAge > 0 && (elapsedTime < 0 || elapsedTime > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex)
            { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException ex)
            { ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it writes the file, ending in SAVED with a saved broadcast or in
     * ERROR_SAVING with an error broadcast.
     */
    private
    void
    savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field so a cancel request can reach it, while onDestroy skips it
        // because status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            { return; }
        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ex)
            { ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
    }

    private
    void
    saveStatus(String key, PlaylistStatus status)
    {
        // The value is stored by enum name with a synchronous commit, so getStatus, which parses
        // it with valueOf, sees each step as soon as setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected
    void
    onHandleIntent(Intent intent)
    {
        if (intent == null)
            { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age is one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

            // Status is set to ERROR_LOADING before broadcastError so the broadcast carries that
            // value.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over the load result: even a loaded playlist is dropped and
            // currentPlaylist stays as it was.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (playlist == null)
            {
                // Carries the status so receivers can tell NOT_FOUND, STALE and ERROR_LOADING
                // apart.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null)
            {
                // Broadcast PLAYLIST_LOADED
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Updated before the broadcast is sent, so a receiver calling getCurrentPlaylist
                // sees the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist from the last load or expand; with none there is
            // nothing to extend, so the result is ERROR_EXPANDING.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistId = oldPlaylist.id;
            Playlist newPlaylist = null;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null filename passes this test and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else if (oldPlaylist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Stored in the field before use so onStartCommand and onDestroy can cancel it
                    // while tracks are added.
                    playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (playlistExpander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The four arrays are handed over as parallel lists, one entry per track
                        // in each.
                        newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion wins over any playlist that was built, and the old
            // playlist stays current.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            else if (newPlaylist != null)
            {
                // AudioService hears of the new playlist before the broadcast; currentPlaylist is
                // then replaced, and the save, when asked for, runs only after both.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                // Broadcast PLAYLIST_EXPANDED
                if (newPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // If asked to do so, save the playlist to the file
                if (saveAfterExpanding)
                    { savePlaylist(newPlaylist, filename); }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
            return;
        }
        if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            // savePlaylist sets SAVING again and changes it to ERROR_SAVING when there is no
            // current playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            return;
        }
        // Cancel intents land here too because onStartCommand passes them on to super.
        if (ACTION_CANCEL_PLAYLIST.equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }

    private
    void
    broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when not
     * null.
     */
    private
    void
    broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null)
            { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public
    static
    String
    getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted value, so it works from any context whether or not the service is
     * running; it returns UNKNOWN until a status has been written, and after that the last status
     * written, such as SAVED.
     */
    static
    PlaylistStatus
    getStatus(ContextWrapper parent)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            { status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));  }

        return status;
    }

    /**
     * Both helpers read the persisted status, so they reflect the last step recorded and not
     * whether the service is alive.
     */
    static
    boolean
    isSavingOrExpanding(ContextWrapper parent)
    {
        PlaylistStatus status = getStatus(parent);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static
    boolean
    isLoadingOrExpanding(ContextWrapper parent)
    {
        PlaylistStatus status = getStatus(parent);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static
    boolean
    isExpanding(ContextWrapper parent)
        { return (getStatus(parent) == PlaylistStatus.EXPANDING); }

    /**
     * Plain static access to the shared playlist, used outside onHandleIntent.
     */
    static
    Playlist
    getCurrentPlaylist()
        { return currentPlaylist; }

    static
    void
    setCurrentPlaylist(Playlist playlist)
        { currentPlaylist = playlist; }
}
