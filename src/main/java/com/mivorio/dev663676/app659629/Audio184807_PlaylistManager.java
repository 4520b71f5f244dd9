/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * to the app through local broadcasts. Callers start it with action intents. onStartCommand sees
 * every request first on the main thread and acts on cancel requests at once, before the intent
 * joins the serial queue that onHandleIntent drains. Each status change goes through setStatus,
 * which keeps it in memory and writes it to SharedPreferences, so the static readStatus and is*
 * helpers can check progress from any context. The playlist that was loaded or expanded is kept in
 * a static field that later save and expand requests work from, so those requests depend on an
 * earlier load or on setCurrentPlaylist.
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
 * Runs requests one at a time on a single worker thread, while cancel flags are set from the main
 * thread.
 */
public class Audio184807_PlaylistManager extends IntentService

{
	// Actions this service handles
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.action.LOAD";
    /**
     * Expands the current playlist with tracks taken from string-array resources, and can save the
     * result afterwards.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.action.SAVE";
    /**
     * Only onStartCommand acts on this; onHandleIntent treats it as a no-op.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.action.CANCEL";

    /** These are all broadcast actions */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load ends without a playlist; its status extra gives the reason, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the status name, plus a filename or playlist id when the caller has one.
     */
    private static final String ACTION_ERROR = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.broadcast.ERROR";

	// Some constants for accessing the intent extras
    private final static String EXTRA_FILENAME = "com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME";
    /**
     * The value is in milliseconds. Zero or less turns the age check off, and a day is the default
     * when the extra is missing.
     */
    private final static String EXTRA_MAX_AGE = "com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three extras hold resource ids of string arrays and default to 0 when
     * absent.
     */
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // For loading and expanding playlists in threads
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value that setStatus persists; broadcastError and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once set, any later load or expand handled by this instance ends
     * as cancelled.
     */
    private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances; it is written on the worker thread and through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// The prefix of this manager's actions and broadcasts
	private static final String ACTION_PREFIX = "com.mivorio.dev663676.app659629.Audio184807.PlaylistManager.";

	public Audio184807_PlaylistManager()
	{
		// The IntentService uses this string to name its worker thread.
		super ( "Audio184807_PlaylistManager" );
	}

    // Static methods for creating intents to start this service
    static Intent createLoadIntent ( Context context, String filename )
    {
        // An explicit intent, so only this service receives it.
        final Intent intent = new Intent ( ACTION_LOAD_PLAYLIST, null, context,
                Audio184807_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 skips the staleness check, so a playlist of any age on file is accepted.
        intent.putExtra ( EXTRA_MAX_AGE, 0L );
        return intent;
    }

    /** Load the playlist from the specified file, and return the playlist.
     * @param filename The file to load the playlist from
     * @param maxAge Maximum age of the playlist, in milliseconds
     * @return The loaded playlist, or null */
    private Playlist loadPlaylist ( String filename, long maxAge )
    {
        Playlist playlist = null;
        // Stored in the field so that a cancel arriving mid-load can reach this loader.
        loader = new Playlist.PlaylistLoader ();

        if ( loader == null )
            return null;

        try
        {
            // May throw FileNotFoundException
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // this returns true if the loading was cancelled.
            if ( loader.isCancelled () || loader.hasFailed () )
                { setStatus ( PlaylistStatus.ERROR_LOADING ); return null; }

            // Check the age of the loaded playlist,
            // unless the max age is zero.
            long age = now - loader.timestamp;
            // With maxAge = 86400000 and a timestamp two days old, age = 172800000, which is
            // greater than maxAge, so the result is STALE and the method returns null. A timestamp
            // in the future gives a negative age, which is also treated as stale.
            if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
            {
                setStatus ( PlaylistStatus.STALE );
            }
            else
            {
                // This is the only path that returns a non-null playlist.
                playlist = loader.createPlaylist(this);
                setStatus ( PlaylistStatus.FRESH );
                // AudioService is told before the caller sends the loaded broadcast.
                AudioService.onPlaylistLoaded ( playlist );
            }
        }
        catch ( FileNotFoundException e )
        {
            // FileNotFoundException is an IOException, so this catch must come before the general
            // one or it would never be reached.
            setStatus ( PlaylistStatus.NOT_FOUND );
        }
        catch ( IOException e )
        {
            e.printStackTrace ();
            setStatus ( PlaylistStatus.ERROR_LOADING );
        }

        // The result is null unless the status ended as FRESH.
        return playlist;
    }

    /**
     * Reads the value that saveStatus wrote under "STATUS". valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus ( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev663676.app659629.Audio184807.PlaylistManager",
                Context.MODE_PRIVATE);

        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            status = PlaylistStatus.valueOf ( prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name () ) );
        }

        return status;
    }

    /**
     * Every action and broadcast string of this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code choose the playlist that the next save or expand request will work on.
     */
    static void setCurrentPlaylist ( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist ( Playlist playlist, String filename )
    {
        // A null or empty target produces ERROR_SAVING, and the error broadcast carries the
        // filename, which may be null.
        if ( playlist == null || filename == null || "".equals ( filename ) )
        {
            setStatus ( PlaylistStatus.ERROR_SAVING );
            broadcastError ( filename, null );
            return;
        }

        setStatus ( PlaylistStatus.SAVING );
        // Replaces the loader field with a saving loader; onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader ( playlist );

        if ( loader == null )
            return;

        try
        {
            loader.save ( this, filename );

            // The status is set to SAVED before the broadcast, so receivers that call readStatus
            // see the final state.
            setStatus ( PlaylistStatus.SAVED );

            broadcastPlaylistSaved ( filename );
        }
        catch ( IOException e )
        {
            e.printStackTrace ();

            setStatus ( PlaylistStatus.ERROR_SAVING );
            broadcastError ( filename, null );
        }
    }

    /**
     * Updates the volatile copy first and then persists it. broadcastError reads the field, so
     * callers set the status before they broadcast.
     */
    private void setStatus ( PlaylistStatus status )
    {
        this.status = status;
        saveStatus ( "STATUS", status );
    }

    private void broadcastPlaylistSaved ( String filename )
    {
        final Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast ( intent );
    }

    /**
     * commit writes to disk synchronously, so a readStatus call made right after this returns sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev663676.app659629.Audio184807.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString ( key, status.name () );
                editor.commit ();
            }
        }
    }

    /**
     * The status extra reports whatever status was set last, so each caller updates the status
     * before calling this.
     */
    private void broadcastError ( String filename, String playlistId )
    {
        final Intent intent = new Intent ();
        intent.setAction ( ACTION_ERROR );
        intent.addCategory ( Intent.CATEGORY_DEFAULT );
        intent.putExtra ( EXTRA_STATUS, status.name () );

        if ( filename != null )
            intent.putExtra ( EXTRA_FILENAME, filename );

        if ( playlistId != null )
            intent.putExtra ( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast ( intent );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Based only on the persisted status, so it also answers correctly outside this service.
     */
    static boolean isExpanding ( ContextWrapper context )
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving as well.
     */
    static boolean isLoading ( ContextWrapper context )
    {
        PlaylistStatus status = readStatus ( context );
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving ( ContextWrapper context )
    {
        PlaylistStatus status = readStatus ( context );
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs before any intent is handled, so broadcastManager is ready for every broadcast in
     * onHandleIntent.
     */
    public void onCreate ()
    {
        super.onCreate ();

        broadcastManager = LocalBroadcastManager.getInstance ( this );
    }

    /**
     * IntentService stops itself once its queue is empty. Any loader or expander that is still
     * running or pending is cancelled here, except a save in progress.
     */
    public void onDestroy ()
    {
        // Cancel the load, unless we're currently saving
        if ( status != PlaylistStatus.SAVING && loader != null &&
            ( loader.isRunning () || loader.isPending () ) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // If there was an expander, cancel it
        if ( expander != null && ( expander.isRunning () || expander.isPending () ) )
            expander.cancel ();

        super.onDestroy ();
    }

    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    protected void onHandleIntent ( Intent intent )
     {
         if ( intent != null )
         {
            final String action = intent.getAction();
            if ( ACTION_LOAD_PLAYLIST.equals ( action ) )
            {
                // Persisted before the extras are checked, so observers see LOADING for the whole
                // request.
                setStatus ( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so the one-day default only applies to
                // intents built some other way.
                final long maxAge = intent.getLongExtra ( EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS );

                // Rejected before any loader is created; the error broadcast then carries the null
                // or empty filename.
                if ( filename == null || "".equals ( filename ) )
                {
                    setStatus ( PlaylistStatus.ERROR_LOADING );
                    broadcastError ( filename, null );
                    return;
                }

                // load playlist in this thread
                Playlist playlist = loadPlaylist ( filename, maxAge );

                // Checked after loadPlaylist returns, because a cancel can land on the main thread
                // while the load is running.
                if ( this.cancelled || ( loader != null && loader.isCancelled () ) ||
                        ( expander != null && expander.isCancelled () ) )
                {
                    setStatus ( PlaylistStatus.CANCELLED_LOADING );

                    // Loading was cancelled
                    broadcastError ( filename, null );
                    return;
                }
                else if ( playlist != null )
                {
                    if ( playlist != null )
                    {
                        final Intent i = new Intent ();
                        i.setAction ( ACTION_PLAYLIST_LOADED );
                        i.addCategory ( Intent.CATEGORY_DEFAULT );
                        // Set before the broadcast, so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra ( EXTRA_FILENAME, filename );
                        i.putExtra ( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    // Tell listeners that the playlist has not been loaded
                    final Intent i = new Intent ();
                    // Sent for STALE, NOT_FOUND and failed loads, with the reason in the status
                    // extra.
                    i.setAction ( ACTION_PLAYLIST_NOT_LOADED );
                    i.addCategory ( Intent.CATEGORY_DEFAULT );
                    i.putExtra ( EXTRA_STATUS, this.status.name () );
                    i.putExtra ( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast ( i );
                }
            }
            else if ( ACTION_SAVE_PLAYLIST.equals ( action ) )
            {
                setStatus ( PlaylistStatus.SAVING );

                // Saves the static current playlist; if none has been loaded or set, the save ends
                // as ERROR_SAVING.
                savePlaylist ( currentPlaylist, intent.getStringExtra(
                        EXTRA_FILENAME ) );
            }
            else if ( ACTION_EXPAND_PLAYLIST.equals ( action ) )
            {
                // Both isLoading and isSaving report true while the status is EXPANDING.
                setStatus ( PlaylistStatus.EXPANDING );

                final Resources res = getResources ();
                Playlist playlist = null;
                String[] files, titles, descriptions, trackTypes;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                int filesId = 0, titlesId = 0, descriptionsId = 0,
                    typesId = 0;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through expansion.
                final Playlist currPlaylist = currentPlaylist;

                if ( currPlaylist != null )
                {
                    playlistId = currPlaylist.id;

                    // Get the resource IDs for the file arrays
                    filesId = intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 );
                    titlesId = intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 );
                    descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    typesId = intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID, 0 );

                    // Get the filename and whether or not it needs to be saved
                    // when expanding is complete
                    filename = intent.getStringExtra ( EXTRA_FILENAME );
                    // A null filename passes this test. With the flag set, savePlaylist then gets
                    // null and reports ERROR_SAVING after the expansion succeeds.
                    saveAfterExpanding = !"".equals ( filename ) &&
                            intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false );

                    // Check here before starting the expander
                    if ( this.cancelled )
                    {
                        // A cancel request was received
                        setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                        // Expand errors identify the playlist by id rather than by filename.
                        broadcastError ( null, currPlaylist.id );
                        return;
                    }
                    else if ( currPlaylist == null || res == null )
                    {
                        // Nothing to expand from; the error is reported below
                    }
                    else
                    {
                        // Assigned to the field before any tracks are added, so a cancel request
                        // can reach it during the build.
                        expander = new Playlist.PlaylistExpander ( currPlaylist.id,
                                currPlaylist.name );

                        // Create the expander object.
                        if ( expander == null )
                        {
                            // We weren't able to instantiate the playlist
                            // expander, so don't specify a playlist. The
                            // broadcast will check for that and send an error.
                        }
                        else
                        {
                            // Get the XML resource arrays
                            files = res.getStringArray ( filesId );
                            // Each id defaults to 0 when its extra is missing. getStringArray
                            // throws Resources.NotFoundException for an id that names no string
                            // array, so callers must supply all four ids.
                            titles = res.getStringArray ( titlesId );
                            descriptions = res.getStringArray ( descriptionsId );
                            trackTypes = res.getStringArray ( typesId );

                            // Set some properties
                            expander.author = currPlaylist.author;
                            // The expanded playlist keeps the author and image of the playlist it
                            // was built from.
                            expander.imageUrl = currPlaylist.imageUrl;

                            // Do the actual expansion
                            playlist = expander.addTracks (files, titles,
                                    descriptions, trackTypes).build ();
                        }
                    }
                }
                else
                {
                    // No current playlist to be expanded
                    setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError ( null, null );
                    return;
                }

                // Checked after build, because the expander may have been cancelled from the main
                // thread while tracks were being added.
                if ( expander != null && expander.isCancelled () )
                {
                    setStatus ( PlaylistStatus.CANCELLED_EXPANDING );

                    // Expanding was cancelled
                    broadcastError ( null, playlistId );
                }
                else if ( playlist != null )
                {
                    // If a save follows, it moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING, so the persisted status ends up showing the save result.
                    setStatus ( PlaylistStatus.EXPANDED );

                    // Notify the audio service
                    AudioService.onPlaylistExpanded ( playlist );

                    if ( playlist != null )
                    {
                        // Send a broadcast to let the listener know the
                        // expansion process has completed
                        final Intent i = new Intent ();
                        i.setAction ( ACTION_PLAYLIST_EXPANDED );
                        i.addCategory ( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the shared current playlist, so later
                        // save or expand requests use it.
                        currentPlaylist = playlist;
                        i.putExtra ( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast(i);
                    }

                    // See if we need to save the expanded playlist
                    if ( saveAfterExpanding )
                    {
                        savePlaylist ( playlist, filename );
                    }
                }
                else
                {
                    // Reached when resources were unavailable or the build returned no playlist.
                    setStatus ( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError ( null, playlistId );
                }
            }
            else if ( ACTION_CANCEL.equals ( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued, so a cancel
     * takes effect even while the worker is busy with an earlier intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals ( action ) )
            {
                // The worker thread checks this flag after a load finishes and before an expansion
                // starts.
                this.cancelled = true;

                if ( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if ( expander != null )
                    expander.cancel ();

                // Stop the service after any loading or expanding has finished
                stopSelf ();
            }
        }

        // The cancel intent is still queued, and it is a no-op when onHandleIntent reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

}
