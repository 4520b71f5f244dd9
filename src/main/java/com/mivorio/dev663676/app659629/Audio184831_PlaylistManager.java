/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Before and after each step it records a
 * PlaylistStatus in private shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and, on success, hands the playlist to AudioService and
 * keeps it in the static currentPlaylist. An expand builds a larger playlist from that current one
 * plus string-array resources and may then save it, while cancel requests are acted on in
 * onStartCommand on the calling thread, ahead of the queue.
 */
package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio184831_PlaylistManager extends IntentService {
    private static final String PKG_NAME = "com.mivorio.dev663676.app659629";
    
    final static String MANAGER_NAME = PKG_NAME + ".Audio184831.PlaylistManager";
    final static String ACTION_PREFIX = MANAGER_NAME + ".";
    // Extras use a prefix without the audio component id.
    final static String EXTRA_PREFIX = PKG_NAME + ".PlaylistManager.";
    
    /**
     * Requests handled by onHandleIntent; a CANCEL intent is also queued there but does its work
     * in onStartCommand.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Results sent through LocalBroadcastManager, each with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED carry the current status name in EXTRA_STATUS.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When this extra is absent a load uses one day; zero or a negative value turns the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Shares MANAGER_NAME, so the service and the static readers use one preferences file with a
     * single status key.
     */
    private static final String PREFS_NAME = MANAGER_NAME;
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast method can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy change loader and expander state on the main
     * thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;    
    
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue
     * empties; a later expand or save started in a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Once set by a cancel request it stays true for the rest of this instance, so later loads
     * report CANCELLED_LOADING and later expands stop before building.
     */
    private volatile boolean cancelled;
    
    public Audio184831_PlaylistManager() {
        super("Audio184831_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted value keeps whatever an
        // earlier instance wrote until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any file that reads without error
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio184831_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audio184831_PlaylistManager.PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audio184831_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
     * ERROR_SAVING. The loader field is replaced with one wrapping this playlist, and while status
     * is SAVING onDestroy leaves that loader alone. Both the bad-argument path and an IOException
     * end in the saveFailed branch, whose error broadcast carries the filename but no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveFailed = true;
        if (playlist != null && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveFailed = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step: broadcastError and onDestroy read the field,
     * other components read the preference through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREFS_KEY_STATUS, status);
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit writes synchronously, so a receiver of the broadcast sent right after setStatus sees
     * the new status through getStatus.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever status holds now, so callers set the specific error status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both helpers read the persisted status, so they reflect the last setStatus of any instance,
     * not just a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns null for every outcome except a fresh, uncancelled load. The time is taken before
     * reading, so age is measured from the request. With maxAgeMillis 86,400,000 and a stored
     * timestamp two hours old, age is 7,200,000 and the playlist is FRESH; a timestamp in the
     * future gives a negative age and STALE. FileNotFoundException is caught before IOException
     * and becomes NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || !((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is not marked cancelled, so a file being written is not interrupted by the
     * service stopping; the loader state is set directly, while the expander uses cancel().
     */
    @Override
    public void onDestroy() {
        
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a request with no
                // filename still shows as loading until ERROR_LOADING is written.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that loaded is
                    // neither stored nor broadcast and the status ends as CANCELLED_LOADING.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver calling getCurrentPlaylist
                            // gets the playlist the broadcast announces.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding works only from the current playlist; with none, the request ends in
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing filename with the flag set
                    // still gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expand without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id, name, author, description and
                            // image URL and gets its tracks from the four string arrays named by
                            // the resource-id extras.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = oldPlaylist.author;
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                playlist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation during the build wins over a built playlist, which is then
                    // dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // sequence is expand --> save --> broadcast save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast, so receivers get that
                        // first and then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and uses whatever currentPlaylist holds when this
                // intent reaches the worker thread.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches a loader or expander
        // that the worker thread is still using. stopSelf then asks the system to stop the
        // service, which leads to onDestroy, and the cancel intent is still passed on to the
        // queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Set the cancelled flag first and then attempt to cancel.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
