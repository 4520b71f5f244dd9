/*
 * Shows an audio playlist and controls playback through a bound AudioService, with download and
 * cache state kept by a bound AudioCacheService. At creation it either asks the playlist manager
 * service to load a saved JSON playlist, expanding it from resource arrays when none loads, or
 * builds the playlist from resources directly. Results come back as local broadcasts. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters, so
 * service fields are live only between those calls. Context-menu sound actions pass
 * pendingRequestCode and pendingTrack through a chain of permission dialogs and results.
 */
package com.mivorio.dev663676.app659629;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control-panel buttons and as the PlaylistAdapter's
 * row-click and row-context-menu listener, so taps on playlist rows come back through onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio184810 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created in onCreate and attached to the RecyclerView; restoreListPosition and
     * saveListPosition check it for null because they may run when no list exists.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * handlers clear it, and it is saved in the instance state so onPrepareDialog can refill the
     * dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState, re-applied
     * by a posted scrollTo in onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * URL compared by isNewFailedUrl: a live-stream lookup starts only when the item's URI differs
     * from it. It is volatile so a write made on another thread is seen by the UI thread, and it
     * is kept in the saved state under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * Text shown by the track-info dialog; a null or empty value hides that row, heading and
     * divider in onPrepareDialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; null until that dialog has been
     * created once, so onPrepareDialog and onSaveInstanceState test it first.
     */
    private View trackInfoView;
    /**
     * Item whose info is being looked up; set before showDialog(3) and parcelled into the saved
     * state, so a lookup still running at recreation is started again when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * Lookup task started by onPrepareDialog for dialog 3; cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfoFor once a result is shown.
     */
    InfoTask infoTask;

    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable, since
     * only then can expandPlaylist rebuild it.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu entry whose action view shows progress; null before the menu is created or when
     * the entry was removed.
     */
    private MenuItem refreshItem;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Used to register the three local receivers in onStart and to unregister them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * When true, track 0 starts once both the playlist and the service are present; each path that
     * acts on it then clears it so it fires only once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;

    /**
     * Found in onCreate; refreshList, refreshPlayerUi, playTrackAt and the receivers call
     * getAdapter() on it, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;

    /**
     * Playlist shown in the list; built from resources, replaced by a loaded or expanded one from
     * the playlist manager, or swapped for the service's own instance when both describe the same
     * list. It may be null until loading finishes.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; saved in the instance state and compared with the no_track
     * string to decide when the title may be overwritten.
     */
    private String statusText;
    /**
     * Receiver fields are non-null only while registered, from onStart to onStop; onStart creates
     * them only when null, which prevents a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Service instance taken from the binder in onServiceConnected; null before connection and
     * after onDestroy, so almost every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService for the cache service, so a failed bind leaves it false and
     * the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Reconciliation task started on each cache-service connection and cancelled in onStop.
     */
    private CacheStatusTask cacheTask;

    /**
     * Seek bar showing playback position; refreshPlayerUi and resetProgress look it up again, and
     * onStop nulls it so progressUpdater stops on its next run.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and in playTrackAt so the next refreshPlayerUi treats the title as unset
     * and fetches the now-playing text again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource of the app name used in share text; -1 means not yet resolved, which
     * onCreate checks.
     */
    int appNameRes = -1;
    private int toolbarColor;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and playlist position kept across
     * permission dialogs and activity results; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast that showToast reuses, so quick toggles of shuffle or repeat replace the text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Tints for enabled and disabled controls; these defaults hold only until applyThemeColors
     * overwrites them.
     */
    private int colorActive = 0xDFFFFFFF;
    private int colorInactive = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called and serviceBound once connected; together
     * they stop a second bind before the first connects, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that decide which share action and context-menu entries are added and acted
     * on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    private boolean showShareAction = true;
    /**
     * Visibility state of the current-time label, flipped on every blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main looper; used to run
     * dialog changes after background lookups finish.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;


    /**
     * Lowercases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /** Defines callbacks for service binding */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /** Called when a connection to the Service has been established,
         * with the IBinder of the communication channel to the Service. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because the bound service is in this process and returns a
            // ServiceBinder; the service is then read from the binder's serviceRef.
            ServiceBinder binder = (ServiceBinder)service;

            // We've bound to LocalService, cast the IBinder and establish a
            // client-service connection
            audioService = (AudioService) binder.serviceRef.get();
            // From here on, unbinding in onStop is needed and play requests can go to the service
            // directly.
            serviceBound = true;

            // The UI is refreshed first so that it shows the service's track and position before
            // any auto-play changes them.
            refreshPlayerUi();

            // A service left paused on this playlist makes the current-time label blink, the same
            // signal the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If we have a playlist, check its contents
            if (playlist != null && audioService != null) {
                // Reconciles the two playlists: when the service already holds this list, its
                // instance is adopted so both sides share one object and one current index;
                // otherwise an empty service receives ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Selected playlist is the one being played so use it
                        playlist = servicePlaylist;

                        // Sets startIndex to 0 and turns auto-play off on the service, the same
                        // pair of steps this class takes before it sends play, pause or stop
                        // requests.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the UI
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter is absent when refreshList has not yet run, for example
                        // while the playlist is still loading.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Service does not have a playlist, so set one to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Handle auto-play, if present
                if (autoPlayTrack >= 0) {
                    // Explicit track requested by caller, so start playing it
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // User requested auto-play option, so start track 0
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Set initial state of shuffle and repeat indicators
            updateModeIndicators();
        }

        /** Called when the connection with the Service has been unexpectedly disconnected --
         * its process crashed.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Called when a connection to the Service has been established,
         * with the IBinder of the communication channel to the Service. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player connection, applied to the cache service.
            ServiceBinder binder = (ServiceBinder)service;

            // We've bound to LocalService, cast the IBinder and establish a
            // client-service connection
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Points the cache service at "audio_cache.dat" and merges in this activity's own
            // cache file before CacheStatusTask runs; the task reads cacheService, so it starts
            // only after the field has been set.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio184810_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio184810.this;
            cacheTask.execute();
        }

        /** Called when the connection with the Service has been unexpectedly disconnected --
         * its process crashed.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheService makes CacheStatusTask and the context-menu download actions
            // fall back to their non-bound paths.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillisecs; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally and 0 while track info is
     * being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent i = new Intent("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.LOAD",
                null, this, Audio184810_PlaylistManager.class);
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
                "Audio184810_playlist.json");
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.SAVE",
                null, this, Audio184810_PlaylistManager.class);
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
                "Audio184810_playlist.json");
        Audio184810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Builds a seed playlist with the stored modes and this class name as its id, places it in the
     * manager's static slot and sends the resource-array ids to expand it. SAVE_AFTER_EXPANDING
     * makes the manager write the JSON file, and the result arrives as PLAYLIST_EXPANDED or ERROR,
     * which end the progress shown here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio184810_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio184810/playlist_2";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist inputPlaylist = builder.build();

        Audio184810_PlaylistManager.setCurrentPlaylist(inputPlaylist);

        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio184810_track_files);
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio184810_track_titles);
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio184810_track_descriptions);
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio184810_track_types);
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
                "Audio184810_playlist.json");
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);

        // Inform the user we're loading the playlist
        showRefreshProgress();
    }


    /**
     * Each tick flips the current-time label between visible and invisible; it is started while
     * playback is paused, and stopBlinking stops it and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing, so it stops by itself on pause or stop and whenever
     * onStop has nulled progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || progressBar == null)
                return;

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                progressBar.setProgress(progress);
                // A position of 5000 ms is formatted by TimeFormat; a position of -1, meaning no
                // position is reported, shows "0:00" instead.
                setCurrentTime(TimeFormat.format(progress));
            } else {
                progressBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                progressBar.postDelayed(this, 1000);
            }
        }
    };

    /** Updates the cache state of the playlist items */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * service fields through it.
         */
        Audio184810 activity;

        @Override
        protected Boolean doInBackground(Object... nothing) {
            boolean dirty = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                }
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                int total;
                boolean isCurrent;
                AudioItem playingItem;
                if (activity.audioService != null) {
                    // When another playlist is playing, playingItem is AudioItem.empty(), which is
                    // used only as the value to compare each row with.
                    isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    playingItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    total = activity.playlist.size();
                    // The loop also checks isCancelled so that onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String url = playlistItem.uri;
                        boolean isPlaying = playlistItem.isSameAs(playingItem);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // An entry flagged available loses the flag when caching is disabled
                            // or its file is gone; an entry in DOWNLOADED state without the flag
                            // gains it when the file exists, and otherwise returns to NONE.
                            if (cacheItem.available) {
                                boolean withinPolicy = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!withinPolicy) {
                                    activity.cacheService.setFlag(url, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean withinPolicy = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (withinPolicy)
                                    activity.cacheService.setFlag(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                dirty = true;
                            }

                            CacheItem.CacheState downloadState = cacheItem.state;
                            // With auto-download on, queued entries start downloading, but only
                            // for downloadable items that are not live streams.
                            if (autodownload && downloadState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.streamType.isLive()) {
                                    activity.cacheService.downloadFile(playlistItem.uri);
                                }
                            } else if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) {
                                // check if playing
                                if (!isCurrent || !isPlaying) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED; dirty is
                        // set even when the status is unchanged, so each pass during playback
                        // refreshes the adapter.
                        if (isCurrent && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String url = playlistItem.uri;
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.available) {
                                boolean withinPolicy = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!withinPolicy) {
                                    activity.cacheService.setFlag(url, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean withinPolicy = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (withinPolicy)
                                    activity.cacheService.setFlag(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(dirty);
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // After onStop cancels the task, no view is touched.
            if (isCancelled())
                return;
            if (dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // NOOP
        }
    }

    /**
     * Returning false leaves the window colour unmanaged by the base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // A toolbar colour of -1 means no swatch colour, and the controls keep their background;
        // the text colour is passed on, where -1 selects the theme-derived colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(swatchTextColor);
    }


    /**
     * Reports true unless the device says it has no phone radio; a missing TelephonyManager also
     * counts as true. It hides the ringtone menu entry and rejects ringtone setting on devices
     * without a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasService = false;
        }
        return hasService;
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev663676.app659629" + ".AudioActivity" , MODE_PRIVATE);
    }
    /**
     * The stored preference wins. Because getString defaults to SEQUENTIAL, the playlist, service
     * and SEQUENTIAL fallbacks are reached only when getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored text names no ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleMode);
        } else
            return null;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as both the stored default and the last
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatMode);
        } else
            return null;
    }

    /**
     * Reads the index saved by saveListPosition from getPreferences, the activity's own file, and
     * scrolls there; 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current track. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds a playlist that isSameAs ours; many UI updates
     * and service requests depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null is never new. A URL equal to lastFailedUrl returns false, so with lastFailedUrl "a" the
     * URL "a" gives false and "b" gives true.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the file exists at the
     * path the cache service maps the name to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can show the progress later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio184810_activity_title);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Wires the controls and the list, restores dialog and refresh state, and then chooses how the
     * playlist is obtained: through the playlist manager when the resource arrays need expansion,
     * or built inline from resources otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio184810_activity_title);

        // Inflate the embedded version of the music control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // If playback controls are present, setup the buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Wire the Recycler View and bind the adapter
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept, so share text can fall back to the app name.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameResId(this);

        // Restore any saved instance data
        boolean restoringTrackInfo;
        // A pending lookup item also counts as restoring track info, which later makes the
        // playlist load accept only a fresh file (max age 0).
        if (savedInstanceState != null) {
            // Restore track info dialog, if present
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once so the title does not flash the default
            // before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            // Other instance data
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        // Check for a call from the notification area
        Intent intent = getIntent();
        // Auto-play is requested only through the launching intent; -1 means no track was
        // requested.
        if (intent != null) {
            // Handle auto-play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // one-day freshness limit, except while track info is being restored; a plain playlist is
        // built from resources and shown at once.
        if (!Audio184810_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio184810_track_types,
                    R.array.Audio184810_track_files);

            if (playlistExpandable) {
                // Mark needing refresh action and try to load a saved playlist
                needRefreshAction = true;
                long maxPlaylistAge = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxPlaylistAge);
            } else {
                // Fall back to the asset loader
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio184810/playlist_2";
                builder = builder.fromResources(this,
                        R.array.Audio184810_track_files,
                        R.array.Audio184810_track_titles,
                        R.array.Audio184810_track_descriptions,
                        R.array.Audio184810_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy. On a fresh start expandability is computed here, since
            // it was not restored from a bundle, and progress is shown if expansion is running;
            // the result broadcast is handled once onStart registers the receiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio184810_track_types,
                        R.array.Audio184810_track_files);
            }
            // If playlist is still loading mark as appropriate
            if (Audio184810_PlaylistManager.isExpanding(this)) {
                // Get the overflow menu UI updated with a progress indicator
                showRefreshProgress();
            }
        }

        // Set the system's volume control to the application stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Grab the current display orientation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            displayRotation = disp.getRotation();

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call the superclass so that individual views get their state restored
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The share entry becomes an always-shown action with its own icon, or is removed. The refresh
     * entry is kept only for expandable playlists, and a progress request deferred before the menu
     * existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify menu items based on feature toggles
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup first keeps a late result from posting dialog work after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Pass the event to the superclass
        super.onBackPressed();
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus to match the current modes; only
     * SEQUENTIAL maps to "off", and every other shuffle mode maps to "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle/repeat setting radio buttons
        MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null) {
            SubMenu mode = shuffleSubMenu.getSubMenu();
            if (mode != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                shuffleSubMenu = mode.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleSubMenu != null)
                    shuffleSubMenu.setChecked(true);
            }
        }

        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu mode = repeatSubMenu.getSubMenu();
            if (mode != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Repeat modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                repeatSubMenu = mode.findItem(id);
                if (repeatSubMenu != null)
                    repeatSubMenu.setChecked(true);
            }
        }

        // Pass on the event to the superclass
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Repeat entries count as handled only when a playlist exists. Shuffle entries apply the mode
     * but leave handled false, so the superclass is also offered them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        // Repeat mode items
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }

        // Shuffle mode items
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }

        // Other items
        else if (id == R.id.refresh) {
            handled = true;
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.share) {
            // The share text is the service's now-playing title, plus the item's URI when it has a
            // shareable URL; without a service track it describes the playlist's current item, and
            // when all else is empty it says the user is listening to the app.
            handled = true;

            String message = "";
            // Check if we're playing this playlist
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // A title equal to the no_track placeholder is not treated as a real title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);

                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.hasShareableUrl()) {
                    if (message.length() > 0)
                        message = message + " ";

                    message = message + playingItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = buildTrackDescription(currentItem);
            }

            String messageText = message.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
                    : message;

            // Create the share intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);

            // Launch the share dialog
            startActivity(sendIntent);
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Binds the player and cache services and registers the three local receivers. The binding and
     * null checks keep a restart from binding or registering twice, and every step here is undone
     * in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to the playback service
            Intent connect = new Intent("com.mivorio.dev663676.app659629.audio.action.START", null,
                    this, AudioService.class);
            // Requests player type 0 in the start intent used for binding.
            connect.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);

            bindService(connect, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Setup playback change receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app659629.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Setup ringtone result receiver
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev663676.app659629.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Start listening for playlist loading/saving broadcasts
        if (playlistReceiver == null) {
            IntentFilter listFilter = new IntentFilter("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, listFilter);
        }

        // Usually runs before the service connects, so the panel shows the stopped state until
        // onServiceConnected refreshes it.
        refreshPlayerUi();
    }


    @Override
    public void onPause() {
        // The Activity is no longer visible, so save the list position
        super.onPause();

        // Saved here as well as before a refresh, so returning to the screen restores the scroll
        // position.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onResume() {
        // The activity is about to become visible.
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog state, the last failed URL and the refresh flags that onCreate reads back;
     * the scroll offset is captured only while the track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info dialog
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // Save the progress visibility state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist may have changed while stopped: the EXPANDED status triggers
        // another expansion, and SAVED reloads the file if it is at most one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio184810_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (state == PlaylistStatus.SAVED) {
                // Playlist was expanded and saved while we were sleeping. Reload
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * For dialog 2 each optional field shows its heading, divider and text only when non-empty.
     * For dialog 3 a lookup for pendingItem starts, using a live-stream query, the asset's tags or
     * a file's tags; with no item an error handler is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (infoText != null)
                    infoText.setText(infoTitle != null && infoTitle.length() > 0
                            ? infoTitle
                            : getString(R.string.track_has_no_title));

                // Artist is optional
                View line = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album is optional
                line = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year is optional
                line = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast is optional
                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description is optional
                line = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posting the scroll lets the ScrollView lay out its new text first;
                            // an immediate scrollTo would run against the old content height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // A live stream whose URL failed last time is not queried again; its dialog
                    // shows the item with an empty result instead.
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;

                        // Start the task
                        Audio184810TrackResultListener infoCallback = new Audio184810TrackResultListener(this, item);
                        LiveStreamInfoTask streamTask = new LiveStreamInfoTask(infoCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoFor(item, PlaylistResult.empty());
                    }
                    return;
                }

                pendingItem = item;
                Audio184810TrackInfoHandler infoCallback = new Audio184810TrackInfoHandler(this, item);
                if (item.isAsset()) {
                    // Start the task
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    infoTask = assetTask;
                    try {
                        String assetFile = item.uri;
                        // Asset items are relative to the playlist folder, so folder "music" and
                        // uri "a.mp3" open "music/a.mp3"; an empty or null folder leaves the uri
                        // unchanged.
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                            assetFile = folder + "/" + assetFile;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio184810TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                // Local file
                TrackInfoTask fileTask = new TrackInfoTask(infoCallback);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Reached only when no item is pending.
            if (handler != null) {
                handler.post(new Audio184810TrackInfoErrorHandler(this));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is an alert holding the inflated track-info view, and both its OK button and cancel
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * lookup and removes the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio184810.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog infoProgress = new ProgressDialog(this);
                dialog = infoProgress;
                infoProgress.setMessage(getString(R.string.getting_track_info));
                infoProgress.setIndeterminate(true);
                infoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters every receiver. Nulling the cached views
     * stops progressUpdater, and blinking and refresh progress are turned off.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Clean up
        if (playlistExpandable) {
            // Force a save when app goes into background and playlist has been expanded
            if (!Audio184810_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding without nulling cacheService relies on the connection callback not running,
        // since the field is cleared only on an unexpected disconnect.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;

        stopBlinking();
        hideRefreshProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. When permission
        // was granted and a sound request is pending, the storage-permission step continues it;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * With no result, or the shared empty result, only the item's title is used and the Shoutcast
     * text is blank. Otherwise the stream's song title follows the item title after a blank line,
     * and five status lines are built; a non-zero status reads as online. Artist, album and year
     * are always blank for streams.
     */
    private void fillTrackInfo(AudioItem item, PlaylistResult result) {
        if (result == null || result == PlaylistResult.empty()) {
            infoTitle = item.title;
            infoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                infoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            else
                infoTitle = item.title;

            infoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }

        infoArtist = "";
        infoAlbum = "";
        infoYear = "";

        infoDescription = item.description;
    }

    /**
     * Static bridge so the live-stream result listener can reach the private showTrackInfoFor.
     */
    static void showStreamInfo(Audio184810 audio, AudioItem item, PlaylistResult result) {
        audio.showTrackInfoFor(item, result);
    }

    // The steps showTrackInfoFor does inline, for the tag-reader callbacks (Audio184810TrackInfoHandler, Audio184810TrackInfoFallback)
    static void resetTrackInfoScroll(Audio184810 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearInfoTask(Audio184810 audio) {
        audio.infoTask = null;
    }

    static void clearPendingItem(Audio184810 audio) {
        audio.pendingItem = null;
    }

    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm, matching the context-menu
     * group ids. Without storage permission it shows a rationale dialog or asks directly, and the
     * result continues in onRequestPermissionsResult. With permission the sound is set at once and
     * the pending codes are cleared.
     */
    private void requestStorageAndSetSound(int requestCode, int pos) {
    /*
     * Indicate that a permission request was made and set the action codes so
     * we can pick up where we left off when the user acknowledges the request.
     */
        pendingRequestCode = requestCode;
        pendingTrack = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We're not yet granted write access to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            /*
             * Explain why the permission is needed to set a sound.
             */
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                /*
                                 * The dialog was dismissed by selecting
                                 * OK, so we fire up the permission
                                 * request dialog again.
                                 */
                                        ActivityCompat.requestPermissions(
                                                Audio184810.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                /*
                                 * We were denied the permission, so no
                                 * sound was set.
                                 */
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInterface) {
                        /*
                         * The dialog was canceled, so no sound will be
                         * set.
                         */
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // The permission request code equals the sound type code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
      /*
       * We have already been granted external storage, so go ahead and set
       * the sound.
       */
            switch (requestCode) {
                case 1:
                    setSoundAs(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundAs(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundAs(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
      /*
       * Clear the action codes so we don't do anything unexpected later on.
       */
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * The result's request code picks the sound type, and the track comes from pendingTrack.
     * Pending codes are cleared on every path, denial included, so a later result cannot reuse a
     * stale track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Pass through
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // The same click listener handles OK and Cancel and tells them apart by the button
        // constant it receives.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main thread, because
     * callers may run on a background thread: the progress dialog is removed, fields are filled,
     * scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfoFor(final AudioItem item, final PlaylistResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Play gives the service our playlist and its current index, while pause and stop send the
     * service's own actions. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the local cursor and redraw rows. The indicators toggle shuffle and
     * cycle repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View clicked) {
        if (clicked == null) {
            return;
        }

        int itemId = clicked.getId();
        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (itemId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; this is why menu-driven mode changes, which pass null,
     * show no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the local list and the service's list and reshuffles both on SHUFFLE.
     * The service list is skipped when hasSameTracks matches it to the local one, so the shared
     * instance adopted on connection is not shuffled twice. The mode is then stored under
     * "PLAYLIST_MODE", which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null)
                    needsShuffle = !servicePlaylist.hasSameTracks(playlist);
                else
                    needsShuffle = true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Persist the new setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon, then stores it under
     * "REPEAT_MODE" so getRepeatMode returns it after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Persist the new setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Unknown modes fall through to the SEQUENTIAL look; SHUFFLE only changes the tint and
            // keeps whatever icon is set.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and unknown modes use the plain icon
            // with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A textColor of -1 takes the toolbar theme's text colour when the theme attribute exists, and
     * otherwise keeps the previous colorActive. The inactive tint is the theme's secondary text
     * colour derived from the active one. Transport controls and time labels get the active tint;
     * shuffle and repeat get the inactive one until updateModeIndicators runs.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                colorActive = textColor;
            }
        } else {
            colorActive = textColor;
        }
        colorInactive = colorActive;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), colorActive);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(colorActive);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(colorActive);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(colorActive);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the playlist position as its item id and the action as its group id (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected decodes them.
     * The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Build the context menu

        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneMenu && hasPhoneService())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the selected item
        int pos = item.getItemId();
        // An item id of -1 carries no playlist position, so the superclass handles it.
        if (pos == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The info lookup runs through dialog 3, whose onPrepareDialog reads pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound first needs write-settings permission; requestWriteSettings leads
            // through onActivityResult back to requestStorageAndSetSound.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String message = buildTrackDescription(audioItem);
                            String messageText = message.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes))
                                    : message;

                            // Create the share intent
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);

                            // Launch the share dialog
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads the track and then plays it: a PendingIntent that starts AudioService with
            // PLAY, the track index, the playlist id and a nested reload PendingIntent is handed
            // to the cache service, which runs it after the download. Each PendingIntent gets its
            // own IdGenerator request code, because PendingIntents that differ only in extras
            // would otherwise match and share one set of extras.
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                        int intentId = IdGenerator.next();
                        Playlist cachePlaylist = playlist;
                        String cacheTitle = selectedItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev663676.app659629.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", pos);
                        startIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio184810_PlaylistManager.getActionPrefix());
                        if (cacheTitle != null && !cacheTitle.isEmpty())
                            startIntent.putExtra("com.mivorio.dev663676.app659629.extra.TITLE", cacheTitle);

                        Intent loadIntent = Audio184810_PlaylistManager.createLoadIntent(this, "Audio184810_playlist.json");
                        startIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, intentId, startIntent, 0);
                        if (service != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, service);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT", service);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case PlaylistAdapter.GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_RESUME:
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; other rows are ignored.
            case PlaylistAdapter.GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean didReset = false;
                    // For the playing track the service also seeks to 0; for any other row only
                    // the stored progress under the track key is reset, which needs the cache
                    // service. Rows are redrawn only when something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getTrackKey(pos), 0);
                        didReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackKey(pos), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case PlaylistAdapter.GROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default: {
                // Something we don't handle here
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above consumes the event, even when its guards skipped all action.
        return true;
    }

    /**
     * Builds a track description string
     *
     * @param item the track to describe
     * @return the "listening to" text for the track, or "" when it has neither title nor uri
     */
    private String buildTrackDescription(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Get the optional album, artist, etc.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasOption = hasAlbum || hasArtist || hasYear;
                // Optional parts are joined in album, artist, year order: title "Song" with artist
                // "B" only gives "Song (B)", and title "Song" with album "A" and artist "B" gives
                // "Song (A, B)".
                if (hasOption) {
                    trackTitle = title + " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist)
                            trackTitle += ", " + artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else {
                        // No album info, show whatever else might be present
                        if (hasArtist) {
                            trackTitle += artist;
                            if (hasYear)
                                trackTitle += ", " + year;
                        } else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                } else {
                    // Show title alone
                    trackTitle = title;
                }

                // Add the URL for streams only
                if (item.hasShareableUrl())
                    trackTitle = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
            } else {
                // Show the URI if that's all we have
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackTitle = item.uri;
            }
        }

        // The assembled text is wrapped in the listening_to format string; an empty result stays
        // empty so callers can substitute their own fallback.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * The local index is set even without a service; the item must exist in the adapter at that
     * position. The service gets our playlist and a play intent for pos. titleView is nulled so
     * refreshPlayerUi refetches the title, and an unbound activity binds using the same intent.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", pos);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds neither our old list nor one
     * isSameAs the new one, it returns without changes. Otherwise the service's current track is
     * carried over, first by its index and, if that no longer matches the playing item, by
     * searching the new list by item and then by URI. The player state is copied over too.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service index is 3 but item 3 is not the playing item,
                    // indexOf looks the item up in the new list, and indexOfUri is tried when that
                    // returns -1.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other type; callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int namesId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                namesId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                namesId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                namesId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(namesId);
    }

    /**
     * Below API 23 (M) there is no separate write-settings grant, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Keeps the request and position, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, and any other answer or cancel
     * drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int pos) {
    /*
     * Indicate that a permission request was made and set the action codes so
     * we can pick up where we left off when the user acknowledges the
     * request.
     */
        pendingRequestCode = requestCode;
        pendingTrack = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                    /*
                     * The dialog was dismissed by selecting OK, so we do
                     * the intent dance to request permission for the
                     * correct package.
                     */
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev663676.app659629"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                    /*
                     * The dialog was canceled or denied, so we clear the
                     * permission request action codes and do nothing.
                     */
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Sound files need mounted external storage, which setSoundAs checks first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Rejects unmounted storage, a missing playlist or item, live streams, and ringtones on
     * devices without a phone, each with a toast. Otherwise it sends the item, the playlist folder
     * and the sound type to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setSoundAs(final int pos, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These setters look their view up only when the cached field is null, and do nothing when the
     * layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view check, so the text is still saved and restored when
        // no title view exists.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll. Auto-play starts only if the service is stopped, or paused on another
     * playlist, so a track already playing here is not restarted. autoPlayTrack is always cleared,
     * and pendingAutoPlay is cleared after an attempt.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // Display the tracks in a list
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio184810));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved position
        restoreListPosition();

        // Handle auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Explicit track requested by caller
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // Auto-play requested, so start track 0
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
            } else
                return;
            pendingAutoPlay = false;
        }
    }

    /**
     * When the service plays this playlist it enables the seek bar, sets its max to the duration
     * and fills the title, position and total time, starting progressUpdater while playing.
     * Otherwise everything is reset to the stopped state with the no_track title. A missing seek
     * bar means no control panel, and the method returns at once.
     */
    private void refreshPlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist()) {
            progressBar.setEnabled(true);
            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());
                // The title is replaced only when unset or still showing the no_track placeholder,
                // so an error or status text from a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {
                    progressBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    progressBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);
            } else {
                progressBar.setProgress(0);
            }
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        progressBar.setEnabled(false);
        progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is on this playlist; otherwise play shows, so
        // the panel never offers to pause another list.
        boolean playingHere = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playingHere ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playingHere ? View.VISIBLE : View.GONE);
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // The label is forced visible after stopping, so it never stays hidden on an off tick.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the playlist manager's results. LOADED adopts the loaded list, keeping the current
     * modes, syncs and saves it and refreshes the UI; NOT_LOADED starts an expansion; EXPANDED
     * adopts the new list and hides progress; an ERROR with status ERROR_EXPANDING also hides
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the player uses this playlist
                boolean restartPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save current repeat/shuffle state in case someone changed it
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Load and bind the playlist from the Playlist Manager
                Playlist loaded = Audio184810_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (restartPlayer) {
                        // Update the player backing store so it has the extended playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist and save it
                expandPlaylist();
            } else if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the player uses this playlist
                boolean restartPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Save current repeat/shuffle state in case someone changed it
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Load and bind a playlist from the Playlist Manager
                Playlist expanded = Audio184810_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (restartPlayer) {
                        // Update the player backing store so it has the extended playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev663676.app659629.Audio184810.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name matches no
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither
     * branch does anything further.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev663676.app659629.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. It then mirrors state
     * changes into the title, play/pause buttons, blinking and row states, applies position
     * updates and now-playing text, and shows error messages as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev663676.app659629.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // display before playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time label, matching the check
                    // done on connection.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev663676.app659629.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev663676.app659629.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev663676.app659629.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.NOW_PLAYING_TEXT");

                // Clear the text if playback stopped while a track title is shown
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev663676.app659629.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.mivorio.dev663676.app659629.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
