/*
 * Shows one playlist of audio tracks in a RecyclerView under a player bar with play, pause,
 * previous, next, a seek bar and shuffle and repeat indicators, and drives playback by binding to
 * AudioService and sending it action intents. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by Audio184831_PlaylistManager,
 * which answers through local broadcasts to PlaylistManagerReceiver and passes the playlist
 * through its static current-playlist slot. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes all of it, so service state reaches the UI only while
 * the activity is started. Shuffle and repeat modes are kept in shared preferences and win over
 * the values held by the playlist or the service. Row context menus set ringtones after the
 * settings and storage permission steps, share a track, manage cache downloads and open a
 * track-info dialog that background tasks fill in.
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
 * Acts as the click listener for every player-bar button and as the adapter's row-click and
 * row-context-menu callback, so each row and control routes back into this activity.
 */
public class Audio184831 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo, and the share paths use it to
     * name the app when no track text is available.
     */
    int appNameRes = -1;
    private int swatchColor;
    /**
     * Together with pendingItemPosition this carries a ringtone request across the asynchronous
     * settings-screen and permission-dialog round trips; -1 in either field means nothing is
     * pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Toast toast = null;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Starting tint only; applyThemeColors in onCreate replaces it, and it also updates iconColor
     * below.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding marks a bind request in
     * flight; onStart binds only when both are false, and onStop unbinds when either is true, so a
     * request that never connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value, so it is true as soon as the bind request is accepted,
     * before the connection callback arrives.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;
    /**
     * These track-info values feed the track-info dialog in onPrepareDialog and go into the saved
     * instance state, so an open dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; saved as a parcelable
     * so the lookup is not lost across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task; onDestroy and a cancelled progress dialog cancel it, and
     * showTrackInfo clears it once a result is shown.
     */
    InfoTask loadTask;
    /**
     * Compared by isNewFailedUrl: when a live item's uri equals this value, the progress dialog
     * shows empty info at once instead of starting a new live-stream lookup.
     */
    volatile String lastFailedUrl;

    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList with a service starts track 0;
     * onCreate sets it false, so only code that sets it later can trigger this.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is being
     * recreated, and cleared again in onPause.
     */
    private boolean retainingInstance;
    private PrepareCacheTask cacheTask;

    /**
     * Refresh menu item whose action view is expanded as a busy indicator; null when the menu has
     * not been built or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the busy indicator that came before refreshItem existed;
     * onCreateOptionsMenu replays it. It is saved in instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Blink phase: the runnable below applies the current value and then flips it, so starting
     * from false the first tick hides the time label and the next shows it again.
     */
    private boolean timeBlinkOn = false;
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime, so ticks before that lookup change
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the UI thread, and used to post dialog
     * changes from task callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the service
     * connection or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding, syncs the local and service playlists and performs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; take the instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may yield null, so audioService is checked before each use further
            // down.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            // Refreshes the bar right after binding so the seek bar, times and title show the
            // service's present state instead of the defaults.
            refreshControls();
            isSeekBarDebugEnabled();

            if (audioService != null) {
                // If the service is paused on this playlist, the time label resumes blinking, as
                // it would after a Paused broadcast.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // Three cases: the service holds the same non-empty playlist, and the activity
                    // adopts the service's instance so both share one current index and state; the
                    // service holds none or an empty one, and it receives ours; or it holds a
                    // different non-empty playlist, and nothing is handed over.
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(isAudioCacheEnabled());
                            isAudioCacheEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                    }
                    isAudioCacheEnabled();
                    // A specific track from the intent wins over the generic pending auto-play,
                    // and both are cleared so the start happens only once per request.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Indicators are redrawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so they match what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and the methods
            // that use it check only for null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // When the cache service connects, the cache data files are selected and merged, then
        // PrepareCacheTask reconciles each playlist item's cache state in the background; the task
        // is kept so onStop can cancel it.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio184831_cache.dat");
            isAudioCacheEnabled();
            cacheTask = new PrepareCacheTask();
            cacheTask.activity = Audio184831.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * Seek-bar updater that re-posts itself every 1000 ms only while the service reports playing,
     * so the loop ends on pause or stop and refreshControls has to restart it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when no position is available; the label then
                // reads "0:00", while otherwise a position of 65000 ms is formatted by TimeFormat
                // and also set as the bar's progress.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                isSeekBarDebugEnabled();
            }
        }
    };

    private static boolean isSeekBarDebugEnabled() {
        return false;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static boolean isPlaybackDebugEnabled() {
        return true;
    }

    private static boolean isNowPlayingDebugEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, which keeps the
        // navigation parents out of the code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio184831_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Hook the base class calls to set the layout; this activity uses audio_main.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because the receivers registered in onStart go through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio184831_activity_title);

        // The player bar is inflated from a ViewStub; NO_ID leaves the id that the music_controls
        // layout gives its root, and a null inflation result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields and looked up only when null, the same lazy
        // pattern updatePlayPauseButtons uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is expected in the layout; later code calls getAdapter on it without a
        // null check. Fixed size lets it skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance since the field starts at -1.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        Intent intent;
        boolean needLoadPlaylist = false;

        if (savedInstanceState != null) {
            // needLoadPlaylist becomes true when the track-info dialog was open or an info lookup
            // was pending, and it forces the playlist load below to use a max age of 0 instead of
            // one day.
            needLoadPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needLoadPlaylist;

            // Failed-url memory and pending item are restored so a lookup in progress or a
            // known-bad stream is handled the same after recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text the user last saw, which may be an error message rather than
            // a track name.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // The fromNotification extra is read but its value is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the playlist manager is neither loading nor expanding, the activity starts its own
        // load; otherwise it waits for the manager's broadcast and only restores flags and the
        // busy indicator.
        if (!Audio184831_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and track-file resource arrays; an
            // expandable playlist goes through the manager service and arrives later by broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio184831_track_types, R.array.Audio184831_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start asks for a cached playlist no older than
                // DateUtils.DAY_IN_MILLIS, while a restore with an open or pending track-info
                // dialog passes 0.
                loadPlaylist(showingTrackInfo || needLoadPlaylist ? 0 : PLAYLIST_MAX_AGE_MILLISECS);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // tagged with this class name as its id and the saved shuffle and repeat modes,
                // then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio184831/playlist_6";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio184831_track_files,
                        R.array.Audio184831_track_titles,
                        R.array.Audio184831_track_descriptions,
                        R.array.Audio184831_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }

        } else {
            // The saved flags already hold these values on recreation, so they are computed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio184831_track_types, R.array.Audio184831_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the busy indicator, or records it for when the menu is built, while an
            // expansion started earlier is still running.
            if (Audio184831_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tint from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Asks the manager service to load the playlist JSON file if its copy is not older than
     * maxAge; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.action.LOAD",
                null, this, Audio184831_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184831_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its own icon, or removed when showShareAction is
        // off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists; a busy indicator requested before
        // the menu existed is shown now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode: SEQUENTIAL maps to "off" and any
        // other shuffle mode to "on".
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat "off" is the default, so OFF and any unlisted mode check the same entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Repeat entries count as handled only when a playlist exists; otherwise the item
            // falls through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh: {
                // List scroll position is saved before expansion because refreshList restores it
                // when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as a service intent built from the service's own action name and
                // class.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share: {
                String shareText = "";
                // Share text prefers what the service is playing: its now-playing text unless
                // empty or the no-track placeholder, plus the current item's uri when it is
                // shareable. Example: text "Song A" and a shareable uri give the listening_to text
                // for "Song A", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeItem(audioItem);
                }

                // Last fallback names the app, so the shared text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * SHUFFLE is drawn with themeColor; SEQUENTIAL and any other mode get the plain shuffle
     * drawable tinted with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it for SHUFFLE, then on the service's
     * playlist, which is reshuffled only when there is no local playlist or hasSameTracks reports
     * it differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        // Persisting the mode name lets loadSavedShuffleMode restore it through valueOf; commit
        // writes synchronously before returning.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The toast appears only for taps on the indicator; menu selections pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted with
     * themeColor; OFF and other modes are tinted with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so the themeColor SRC_IN
                    // tint is the one shown.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Service first, then local playlist, so both play with the same repeat rule; the mode name is
     * persisted like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the local playlist to the service and starts it at the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX",
                        playlist == null ? 0 : playlist.getCurrentIndex());
                serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            return;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
            return;

        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous goes to the service; otherwise only
            // the local cursor moves and rows are redrawn, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        } else if (id == R.id.next) {
            // Next works like previous, with the manual advance reason when only the local cursor
            // moves.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preference value first; loadSavedShuffleMode returns null only when getPrefs gives null,
        // so the playlist, service and SEQUENTIAL fallbacks apply only then.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Defaults to SEQUENTIAL when nothing is saved; valueOf throws IllegalArgumentException if
        // the stored name is not a ShuffleMode constant.
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same precedence as getShuffleMode: saved preference, then playlist, then service, then
        // OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // Private named preferences file that holds only the shuffle and repeat modes; list scroll
        // state lives in the separate per-activity file from getPreferences.
        return getSharedPreferences("com.mivorio.dev663676.app659629.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListScroll() {
        // Scrolls to the stored first row, or row 0 when none was stored.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        int index = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as in an empty list, is stored
            // as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio184831);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a paused session of this playlist is not restarted; autoPlayTrack is
            // cleared even when no play happens.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the reset of pendingAutoPlay below is skipped.
                return;
            }

            // Reached only with a playlist and a bound service; without the service the pending
            // requests stay for onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is saved each time the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_TO_RINGTONE: {
                // Request codes equal the ringtone-type constants passed to
                // checkPermissionAndSetRingtone, so each code maps back to its RingtoneManager
                // type; only a granted first result proceeds.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_TO_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, granted or not and for any request code.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Each field written here has a matching read in onCreate under the same key.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll offset is read from the live dialog view only while the track-info dialog is
        // showing; otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // needed, and serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev663676.app659629.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start; onStop unregisters and nulls them,
        // so the null checks stop double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app659629.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app659629.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev663676.app659629.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before any service has connected, so this usually shows the idle bar until
        // onServiceConnected refreshes it.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Writes the playlist back to its JSON file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio184831_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels cache reconciliation so the background task stops reading this activity's fields
        // once it is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next refreshControls and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;
        resetTimeBlink();
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info task and drops the references to the item and the service.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the player bar background changes only for a real color, but
        // text and icon tints are reapplied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // -1 asks for the toolbar theme's text color; if the toolbar_theme attribute is missing
        // (resource id 0), themeColor keeps its earlier value.
        if (textColor == -1) {
            int textColorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (textColorTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, textColorTheme));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }

        // Indicators use a secondary text color from the same theme, falling back to themeColor,
        // so inactive shuffle and repeat look dimmer than the main controls.
        iconColor = themeColor;
        int textColorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (textColorTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, textColorTheme), themeColor);
        }
        ImageView playerButton = (ImageView) findViewById(R.id.play);
        if (playerButton != null) {
            playerButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        playerButton = (ImageView) findViewById(R.id.pause);
        if (playerButton != null) {
            playerButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playerTextView = (TextView) findViewById(R.id.track_title);
        if (playerTextView != null) {
            playerTextView.setTextColor(themeColor);
        }
        playerTextView = (TextView) findViewById(R.id.time_current);
        if (playerTextView != null) {
            playerTextView.setTextColor(themeColor);
        }
        playerButton = (ImageView) findViewById(R.id.prev);
        if (playerButton != null) {
            playerButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        playerButton = (ImageView) findViewById(R.id.next);
        if (playerButton != null) {
            playerButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        playerButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playerButton != null) {
            playerButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        playerButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (playerButton != null) {
            playerButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        playerTextView = (TextView) findViewById(R.id.time_total);
        if (playerTextView != null) {
            playerTextView.setTextColor(themeColor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // Returning from the system write-settings screen: if writing is now allowed and a request
        // is pending, the storage-permission step runs next; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void checkPermissionAndSetRingtone(int type, int position) {
        // Type and position are stored before any check so the asynchronous dialog and permission
        // callbacks can resume the same request.
        this.pendingRequestCode = type;
        this.pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // With storage permission already granted the ringtone is set at once and the pending
            // state cleared.
            switch (type) {
                case MY_PERMISSIONS_REQUEST_WRITE_TO_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_WRITE_TO_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        } else {
            // When the platform says a rationale should be shown, a confirmation dialog comes
            // first and OK triggers the request with the stored code; otherwise the request goes
            // out directly with type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio184831.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Stores the pending request, then asks the user to open the system write-settings screen;
        // onActivityResult resumes the request on return.
        this.pendingRequestCode = type;
        this.pendingItemPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestModifySettings();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart through the button code;
        // dismissing the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) the check passes without asking, since
        // Settings.System.canWrite exists only from that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    private void requestModifySettings() {
        Intent action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package uri opens the settings page for this app rather than a general list.
        action.setData(Uri.parse("package:com.mivorio.dev663676.app659629"));
        startActivityForResult(action, REQUEST_MODIFY_SYSTEM_SETTINGS);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE hides or
        // blocks ringtone setting.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void expandPlaylist() {
        // Application context keeps the intent's component independent of this activity instance.
        Intent intent = new Intent("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio184831_PlaylistManager.class);

        // A skeleton playlist with path, id and current modes is placed in the manager's static
        // slot; the manager fills it from the four resource arrays, saves it to the JSON file
        // because SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio184831/playlist_6";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio184831_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio184831_track_files);
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio184831_track_titles);
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio184831_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio184831_track_types);
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184831_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Busy indicator stays until the EXPANDED or ERROR_EXPANDING broadcast calls
        // hideRefreshAction.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.action.SAVE",
                null, this, Audio184831_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME",
                "Audio184831_playlist.json");
        // The static slot must be set before startService, because the manager saves whatever
        // playlist it holds.
        Audio184831_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetTimeBlink() {
        // Blinking stops only if the label has been looked up; the label is then left visible.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace the text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so the text survives into saved
        // state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service, a local playlist and isSameAs reporting the two as the
        // same playlist; most UI updates from the service are gated on this.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasCachedFile(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the resolved file
        // exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void refreshControls() {
        // The seek bar is looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the bar is enabled and set to the service's duration and position,
            // and the progress loop is restarted while playing.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when there is no cached view, no text or
                    // the placeholder, so an error message set by a broadcast stays visible.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Removing first keeps exactly one progress loop even when refreshControls
                        // runs several times.
                        seekBar.removeCallbacks(progressRunnable);
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service still plays this playlist; the
                // time label follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle branch: zeroed times, the placeholder title, no blinking, and rows redrawn
                // so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when the service is playing
        // this playlist.
        boolean playingHere = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its label for toasts; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    private void setRingtone(int itemPos, int ringtoneType) {
        // Checks in this order: storage mounted, valid item, not a live stream, and phone service
        // for the ringtone type; each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(itemPos)) {
                audioItem = playlist.getItem(itemPos);
            }
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // SetRingtoneService gets the item, the playlist folder for locating asset files
                // and the type; its result is broadcast to SetRingtoneReceiver.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);

            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int position) {
        AudioItem audioItem = null;

        if (playlist != null) {
            // The current index is set before the lookup so the playlist records the chosen row
            // even if nothing plays.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read from the adapter rather than the playlist; without an adapter item,
            // or without a bound service, the method does nothing more.
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // Auto-play is turned off and the service gets this playlist before the play
                // intent carries the chosen index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulling the title view lets refreshControls replace the title with the new
                // track's text.
                titleView = null;

                // A service reference without a live connection, as after onServiceDisconnected,
                // triggers a rebind with the play intent; otherwise the bar is refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    refreshControls();
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position is stored as each menu item's id, and onContextItemSelected reads it
        // back through getItemId.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Track info is offered only when the row has an item; the ringtone entry also needs
            // phone service.
            menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu && hasPhoneService()) {
            menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu) {
            menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(GROUP_ID_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        AudioItem audioItem;
        PendingIntent pendingIntent;

        // Items with id -1 do not come from these rows and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The progress dialog's onPrepareDialog starts the lookup for pendingItem,
                        // and the track-info dialog follows when it finishes.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }

            case GROUP_ID_RINGTONE:
                if (showRingtoneMenu) {
                    // When settings cannot be written yet, the user is sent there first and
                    // onActivityResult continues with the storage step; the same flow repeats for
                    // notification and alarm.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_TO_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_TO_RINGTONE, itemId);
                    }
                }
                return true;

            case GROUP_ID_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION, itemId);
                    }
                }
                return true;

            case GROUP_ID_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(MY_PERMISSIONS_REQUEST_WRITE_TO_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_TO_ALARM, itemId);
                    }
                }
                return true;

            case GROUP_ID_AUDIO_SHARE:
                if (showShareMenu) {
                    intent = null;
                    String error = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Share text comes from describeItem, with the app-name fallback when
                            // it is empty.
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            error = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        error = getString(R.string.error_no_playlist);
                    }
                    if (error != null) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents that differ only in extras would otherwise be the same,
                        // so this keeps one download's play intent from overwriting another's.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev663676.app659629.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio184831_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.TITLE", title);
                        }
                        // A second PendingIntent carrying a playlist-load intent lets the service
                        // reload the playlist file when the download finishes.
                        Intent loadIntent = Audio184831_PlaylistManager.createLoadIntent(this,
                                "Audio184831_playlist.json");
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service downloads with the play intent attached;
                            // without it the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        pendingIntent);

                            } else {
                                intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Plain download, with no auto-play, for downloadable items that are not live;
                    // it uses the bound service or a DOWNLOAD intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                return true;

            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; deletion below also works through a
                // DELETE intent.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case GROUP_ID_DELETE_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);

                        } else {
                            intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            case GROUP_ID_PLAY_NOW:
            case GROUP_ID_RESUME:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case GROUP_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);

                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);

                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case GROUP_ID_RESET_POSITION: {
                boolean needRefresh = false;
                // For the current track the player seeks to 0 and the stored progress is zeroed;
                // other rows only have their stored progress zeroed, which needs the cache
                // service.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
                        }
                        needRefresh = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(itemId), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    private boolean isNewFailedUrl(String url) {
        // True for a non-null uri that differs from the last failed one; null never counts as new.
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Builds share text: the title followed by the non-empty parts of album, artist and year in
     * parentheses, then the uri when shareable. Example: title "Song", album "A", year "1999"
     * gives "Song (A, 1999)". With no title, only a non-empty uri is used; an empty result returns
     * "".
     */
    private String describeItem(AudioItem audioItem) {
        String descriptorText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                descriptorText = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean trackHasAlbum = album != null && album.length() > 0;
                boolean trackHasArtist = artist != null && artist.length() > 0;
                boolean trackHasYear = year != null && year.length() > 0;
                if (trackHasAlbum || trackHasArtist || trackHasYear) {
                    descriptorText = descriptorText + " (";
                    if (trackHasAlbum) {
                        descriptorText = descriptorText + album;
                        if (trackHasArtist) {
                            descriptorText = descriptorText + ", " + artist;
                        }
                        if (trackHasYear) {
                            descriptorText = descriptorText + ", " + year;
                        }
                    } else if (trackHasArtist) {
                        descriptorText = descriptorText + artist;
                        if (trackHasYear) {
                            descriptorText = descriptorText + ", " + year;
                        }
                    } else if (trackHasYear) {
                        descriptorText = descriptorText + year;
                    }
                    descriptorText = descriptorText + ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (descriptorText.length() > 0) {
                        descriptorText = descriptorText + " ";
                    }
                    descriptorText = descriptorText + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    descriptorText = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string resource.
        return descriptorText.length() > 0 ? getString(R.string.listening_to, descriptorText) : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // refreshes their content each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing by OK or cancel clears showingTrackInfo, so a
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the task and removes the dialog so the next lookup
                        // builds a fresh one; without a task the cancel changes nothing here.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the dialog always shows the latest trackInfo fields.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text; all three show only when the
                // value is non-empty, otherwise all are GONE. Artist, album, year, stream
                // statistics and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Restoring the scroll is posted so it runs after the new text has
                            // been laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog starts the lookup for the pending item; with no item
            // an error handler is posted instead.
            AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams use LiveStreamInfoTask, but a uri that equals lastFailedUrl goes
                // straight to an empty result.
                if (pendingItem.streamType.isLive()) {
                    if (isNewFailedUrl(pendingItem.uri)) {
                        this.pendingItem = pendingItem;

                        TrackResultListener listener = new TrackResultListener(this, pendingItem);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        loadTask = task;
                        task.execute(pendingItem.uri);

                    } else {
                        showTrackInfo(pendingItem, PlaylistResult.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;

                    TrackInfoHandler trackInfoHandler = new TrackInfoHandler(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
                        loadTask = task;
                        try {
                            String uri = pendingItem.uri;
                            // Asset items are opened relative to the playlist folder. Example:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                uri = playlistFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);

                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, pendingItem));
                            }
                        }

                    } else {
                        TrackInfoTask task = new TrackInfoTask(trackInfoHandler);
                        loadTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorHandler(this));
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        // Clearing these first means a later progress-dialog cancel finds no task to cancel.
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog swap is posted to the handler, so it runs on the UI thread even if the
            // result arrives elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Static bridges let the info-task callback classes reach this activity's private state.
     */
    static void showStreamInfo(Audio184831 audio, AudioItem item, PlaylistResult result) {
        audio.showTrackInfo(item, result);
    }

    // The steps showTrackInfo does inline, for the tag-reader callbacks (TrackInfoHandler, TrackInfoFallback)
    static void resetTrackInfoScroll(Audio184831 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Used by the task callbacks to clear the same fields showTrackInfo clears.
     */
    static void clearInfoTask(Audio184831 audio) {
        audio.loadTask = null;
    }

    static void clearPendingItem(Audio184831 audio) {
        audio.pendingItem = null;
    }

    private void fillTrackInfo(AudioItem item, PlaylistResult result) {
        String shoutcastText;
        // Compared by identity with PlaylistResult.empty(), so only a result other than that
        // instance adds stream data. Example: item "Station" and song "Now Song" give "Station",
        // two line separators, then "Now Song".
        if (result != null && result != PlaylistResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // Status non-zero reads online, zero offline, followed by current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty strings so those sections hide; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Adopts a freshly loaded playlist into the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Remapping happens only when the service's playlist is not the local instance but
                // matches the new one; if it matches neither the method returns without handing
                // anything over.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the playing item;
                    // otherwise it is searched in the new list, first by item and then by uri.
                    // Example: service playing X at index 3, X at index 5 in the new list, so the
                    // new current index is 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows can show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Cached playlist files older than one day are reloaded by loadPlaylist; 50 identifies the
     * write-settings activity result.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * These values serve both as permission request codes and as ringtone-type selectors in
     * checkPermissionAndSetRingtone.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_TO_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_TO_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_TO_ALARM = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on them, and the row position travels
     * as the item id.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_AUDIO_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_NOW = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_POSITION = 18;
    private static final int GROUP_ID_DELETE_CACHE = 19;

    private void hideRefreshAction() {
        // Collapses the busy action view and drops any show request still waiting for the menu.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is recorded and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to an expandable playlist, the manager's status decides: EXPANDED runs a
        // new expansion, SAVED reloads from file within the one-day age; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio184831_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the player bar and rows; every broadcast is ignored
     * unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev663676.app659629.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows pause, stops blinking and resets the position so the old
                    // track's time is not shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        resetTimeBlink();

                        // On stop the title is blanked unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isPlaybackDebugEnabled();
                        // refreshControls restarts the progress loop and sets the duration for the
                        // new track.
                        refreshControls();

                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the time label.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so row icons follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev663676.app659629.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label directly, with 0 when the extra is
                // missing.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev663676.app659629.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    isSeekBarDebugEnabled();
                }
            } else if ("com.mivorio.dev663676.app659629.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingDebugEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; text arriving while stopped is
                // blanked when the title is not the placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.mivorio.dev663676.app659629.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev663676.app659629.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED needs no handling here.
                String message = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev663676.app659629.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
     * starts an expansion, and ERROR with ERROR_EXPANDING hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is updated only when bound and holding no playlist or the same one;
                // so in the branch below updateService being true guarantees audioService is not
                // null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap so the saved preferences override whatever the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio184831_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back so the file carries the reapplied modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackDebugEnabled();
                    refreshControls();
                    isSeekBarDebugEnabled();
                    // After loading, a paused session of this playlist resumes the time blink,
                    // matching onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same adoption as for a loaded playlist but without saving, since the manager
                // saved after expanding.
                Playlist expandedPlaylist = Audio184831_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAudioCacheEnabled();
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev663676.app659629.Audio184831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's per-item state with the playlist; it reads
     * the activity's fields from the worker thread and returns whether any item changed.
     */
    final class PrepareCacheTask extends AsyncTask {
        Audio184831 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changedItem = false;
            if (playlist != null && activity.audioCacheService != null) {
                // keepFiles decides whether available items may stay marked; cacheNextTrack allows
                // queued items to start downloading.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean cacheNextTrack = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item so no row matches.
                    AudioItem audioItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; (i < playlistCount && !isCancelled()); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean matchAudioItem = playlistItem.isSameAs(audioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An available item loses its flag when caching is off or its file
                                // is gone; a downloaded item without the flag gets it back if the
                                // file exists, otherwise its state goes to NONE.
                                if (cacheItem.available) {
                                    if (!(keepFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changedItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download when auto-download is on; stale PLAYING or
                                // STREAMING states on items other than the one playing become
                                // STOPPED.
                                if (cacheNextTrack
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.streamType.isLive()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && !(isCurrentPlaylist && matchAudioItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedItem = true;
                                }
                            }

                            // The playing item is marked STREAMING or PLAYING, or PAUSED when
                            // paused, so rows show the service's state.
                            if (isCurrentPlaylist && matchAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState playState;
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(uri, playState);
                                    changedItem = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedItem = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service only the availability checks run; playback
                    // states are left as they are.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount && !isCancelled()); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(keepFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changedItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedItem = true;
                                }
                            }
                        }
                    }
                }
            }
            return changedItem;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changedItem = (Boolean) result;
            if (!isCancelled() && changedItem && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
