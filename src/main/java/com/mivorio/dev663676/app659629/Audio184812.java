/*
 * Drives a screen that lists audio tracks in a RecyclerView under a control bar (play, pause,
 * previous, next, seek bar, shuffle and repeat indicators), while playback itself runs in a bound
 * AudioService and per-track download state lives in a bound AudioCacheService. The playlist is
 * either built straight from resource arrays in onCreate or loaded and expanded by
 * Audio184812_PlaylistManager. That manager's local broadcasts replace currentPlaylist, pass it to
 * the service through syncServicePlaylist and refresh the list. Service bindings and the three
 * broadcast receivers are set up in onStart and released in onStop, and AudioService broadcasts
 * keep the control bar in step with playback state and position. Shuffle and repeat choices are
 * written to shared preferences and win when read back, and the per-track context menu leads into
 * ringtone permission flows, sharing, downloads and a track-info dialog.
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
 * Listens to its own control buttons, to row clicks and to row context-menu creation from
 * PlaylistAdapter, which is handed this object three times when the adapter is built in
 * refreshPlaylistView.
 */
public class Audio184812
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Managed-dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog; GETTING_TRACK_INFO is shown first and starts the lookup, and TRACK_INFO
     * displays its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three values serve as context-menu group ids in onCreateItemContextMenu, as
     * runtime-permission request codes and as the selector in setSoundWithPermission, so each one
     * names both the action and the sound type it leads to.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Cache file that AudioCacheService is pointed at in cacheConnection before the sync task
     * runs.
     */
    private static final String FILE_NAME = "audio_cache.dat";

    /**
     * Launch-intent extra holding the index of a track to start automatically; -1 when absent.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final ParentChecker parentChecker = new ParentChecker();

    private static boolean enabledByDefault = true;

    /**
     * Builds the event name at run time: "Audio" is lowercased to "audio" and then "_event" is
     * appended, giving "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        name = name.toLowerCase();
        name += "_event";
        return name;
    }

    /**
     * Assigned in onCreate before any other use. Several methods call recyclerView.getAdapter()
     * without a null check, so the field must stay non-null for the life of the activity.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Looked up lazily by setCurrentTime, setTotalTime and setTrackTitle. titleView is reset to
     * null in playTrack and onStop, and updatePlaybackUi treats a null titleView as a title that
     * still has to be written.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it, and it is kept across recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;

    /**
     * Track-info dialog state. These fields are filled by showTrackInfo, written to the
     * saved-state bundle, restored in onCreate and rendered by onPrepareDialog, so the dialog
     * reappears with the same text after recreation.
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
     * Item whose info is being fetched; non-null between the context-menu request and the result,
     * and saved so a lookup can be restarted after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    InfoTask infoTask;
    /**
     * Stream URL that isNewFailedUrl compares against to skip a repeat live-stream lookup. It is
     * volatile so a write from another thread is seen by the main thread; it is also carried
     * through the saved-state bundle.
     */
    volatile String lastFailedUrl;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Playlist shown by the list. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and
     * onServiceConnected may swap it for the service's own equal instance so both sides share one
     * object.
     */
    private Playlist currentPlaylist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private AudioCacheApi audioCacheApi;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Auto-play requests that wait until both the service and the playlist are available;
     * onServiceConnected or refreshPlaylistView consumes them once and clears them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Action code and track index waiting on a permission answer; -1 in both means nothing is
     * pending. They survive the round trip to the permission prompt or the settings screen and are
     * cleared on every way out.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the view is absent. Comparisons against
     * the no_track string decide whether a broadcast may overwrite the title, and the value is
     * saved across recreation.
     */
    private String statusText;

    /**
     * Null until the menu is created or when the refresh item was removed; start and stop of the
     * spinner check it.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    /**
     * Stays -1 until onCreate resolves the app name resource; used for share text when no track
     * text exists.
     */
    int appNameRes = -1;
    /**
     * True when the track resources need the playlist manager to expand them. It makes onStop save
     * the playlist, onRestart reload or re-expand it, and is kept in the saved state.
     */
    private boolean playlistIsExpandable;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Chooses icon and tint from the mode: SEQUENTIAL shows the shuffle icon in secondaryColor,
     * SHUFFLE keeps the current icon and uses primaryColor, and any other value falls back to the
     * shuffle icon in secondaryColor. SRC_IN keeps the icon's alpha and replaces its color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, refreshes the
     * indicator, persists it under PLAYLIST_MODE and shows an optional toast. Because
     * getPlaylistMode reads the stored value first, the commit is what makes the choice stick.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service playlist is reshuffled only when hasSameTracks says it differs from
            // currentPlaylist. Where the two match, for example after onServiceConnected made them
            // the same object, the shuffle just done above is not repeated.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!servicePlaylist.hasSameTracks(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor, and any other value the repeat icon in
     * secondaryColor. For ALL_TRACKS the filter set inside the case is replaced by the
     * primaryColor filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity playlist, updates the indicator, then
     * persists it under REPEAT_MODE, the key getSavedRepeatMode reads before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Builds share text for one item. With title "Song", no album, artist "Band" and year "1999"
     * the details become "Song (Band, 1999)"; an item with a shareable URL then gets " " plus its
     * uri appended. Without a title the uri alone is used. The result goes into the listening_to
     * format string, or is "" when nothing was found.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (audioItem.hasShareableUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Starting tint values, replaced by applyToolbarColors from onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the per-track menu entries and the toolbar share action; they are private and
     * not reassigned in this class, so every option currently appears.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Second step of the ringtone flow, after write-settings access. It records the pending
     * action, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog when the
     * platform suggests one) or, when already granted, dispatches on requestCode right away. A
     * requested permission answers in onRequestPermissionsResult with the same code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The anonymous listener reads pendingRequestCode, which
                                        // holds the same value as requestCode; declining or
                                        // dismissing the rationale clears both pending fields.
                                        ActivityCompat.requestPermissions(Audio184812.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread; showTrackInfo and onPrepareDialog use it to show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE reports a device
     * without telephony.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Write-settings access needs granting only from API level 23 on; earlier releases report
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when the type is RINGTONE. Each failure ends with a toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type; its outcome comes back
     * as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneForTrack(int position, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneSupport() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry stores the track position as its item id and the action as its group id. Group 6
     * is track info (only for a non-null item), groups 1 to 3 reuse the permission constants, and
     * group 4 is share. onContextItemSelected reads both back, so the numbers here and there must
     * match.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneSupport()) {
                menu.add(PERMISSION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(PERMISSION_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(PERMISSION_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Binding callback for AudioService. It keeps the service reference, refreshes the bar,
     * restarts the blink when this playlist is paused, reconciles the two playlists, then runs any
     * waiting auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;

            // serviceRef.get() can yield null, which is why later steps check audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. If the service holds an equal playlist,
                // the activity adopts the service's instance and points the adapter at it, so
                // index changes made by the service show up in the list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over autoPlayFirst. Both flags are
                // cleared so the auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * The adapter row position equals the playlist index, so the item is looked up through the
     * adapter. The playlist is handed to the service, and a play intent carrying TRACK_INDEX
     * starts it. When the service is not yet bound, the same intent is used to bind; otherwise the
     * bar is refreshed at once. titleView is dropped so the next title write looks the view up
     * again.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, Audio184812.this, audioService.getClass());
            i.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", position);

            startService(i);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maximum age passed to the playlist manager: one day normally, and 0 when onCreate finds
     * track info showing or pending.
     */
    private static final long EXPIRES_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final long NEVER_EXPIRES = 0;

    /**
     * Binding callback for AudioCacheService. It selects FILE_NAME and merges the second cache
     * file before starting CacheSyncTask, so the task reads the cache after both steps.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile(FILE_NAME);
            audioCacheService.mergeCache("Audio184812_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio184812.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Set from the bindService result in onStart and again on connection; onStop unbinds only when
     * it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * The runnable flips the current-time view between visible and invisible on each tick, so the
     * elapsed time blinks while paused.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops the blink and forces the time view visible so it is not left hidden mid-blink. Nothing
     * happens when the view was never looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service once per second while it plays, reposting itself on the seek bar and
     * stopping once isPlaying is false. A position of -1 shows "0:00"; the bar clamps the negative
     * progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String positionStr;
                    if (position != -1) {
                        seekBar.setProgress(position);

                        positionStr = TimeFormat.format(position);
                        setCurrentTime(positionStr);
                    } else {
                        seekBar.setProgress(position);

                        positionStr = "0:00";
                        setCurrentTime(positionStr);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static entry points that take the activity explicitly. showStreamInfo forwards to the
     * private showTrackInfo, and the others reset or clear track-info state.
     */
    static void showStreamInfo(Audio184812 audio, AudioItem item, PlaylistResult result) {
        audio.showTrackInfo(item, result);
    }

    static void resetTrackInfoScroll(Audio184812 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearInfoTask(Audio184812 audio) {
        audio.infoTask = null;
    }

    static void clearPendingItem(Audio184812 audio) {
        audio.trackInfoItem = null;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * path the service resolves on disk.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * statusText is stored even when no view exists, so later comparisons and the saved state
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private AudioService audioService;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing. The activity field must be set before execute. It returns
     * true when any record changed, and onPostExecute then redraws the list. isCancelled is
     * checked per item, so the cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio184812 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean doUpdate = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaysCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // item, so no track in this list is treated as playing.
                    AudioItem servicePlaylistItem = servicePlaysCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = activity.currentPlaylist.size();

                    for (int i = 0; (i < totalItems) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            boolean servicePlaysTrack = audioItem.isSameAs(servicePlaylistItem);

                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // An "available" flag survives only when caching is on and the
                                // file exists. A DOWNLOADED record without the flag gets the flag
                                // back if the file exists, or is reset to NONE if not.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(filename, false);
                                        doUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    doUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading when auto-download is on and the
                                // item is downloadable and not live. A PLAYING or STREAMING record
                                // for a track the service is not playing from this list becomes
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaysCurrent || !servicePlaysTrack)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    doUpdate = true;
                                }
                            }

                            // The track the service is on gets STREAMING, PLAYING or PAUSED. In
                            // any other service state the record is left alone, and continue skips
                            // the doUpdate flag.
                            if (servicePlaysCurrent && servicePlaysTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(filename, newState);
                                doUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk check runs; the continue statements skip
                    // records that need no change, so doUpdate reports real changes only.
                    int totalItems = activity.currentPlaylist.size();

                    for (int i = 0; (i < totalItems) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(filename, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                doUpdate = true;
                            }
                        }
                    }
                }
            }

            return doUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only for an uncancelled run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts. Every broadcast is ignored unless the service is playing
     * this activity's playlist, so a different playlist never drives this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev663676.app659629.broadcast.STATE_CHANGED".equals(action)) {
                String stateParam = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateParam);

                switch (playbackState) {
                    // Preparing shows the service's title and the pause button and resets the
                    // position to zero. Stopped resets the bar, shows play and clears a real title
                    // while keeping the no_track text. Playing rebuilds the whole bar. Paused
                    // shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // Row icons depend on the playback state, so the list is redrawn after every state
                // change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev663676.app659629.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached; onStop nulls it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev663676.app659629.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev663676.app659629.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and the current
                // title is a real one, the new text is blanked instead: with statusText "Song A"
                // and state Stopped, the title becomes "".
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }

                setTrackTitle(newText);
            } else if ("com.mivorio.dev663676.app659629.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev663676.app659629.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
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
     * Hands a newly loaded playlist to the service and carries over its position. If the service
     * still holds the activity's previous playlist object, index matching is skipped. If it holds
     * another playlist that is not equal to the new one, the method returns and the service keeps
     * that playlist. A null service playlist is simply replaced.
     */
    private void syncServicePlaylist(Playlist newCurrentPlaylist) {
        if (audioService != null && newCurrentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isSame(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(newCurrentPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted when it points at the service's
                    // current item. Otherwise the item is searched in the new playlist, by item
                    // and then by uri. Example: service index -1 with current item X at position 5
                    // of the new playlist gives index 5; an item found nowhere leaves -1, and the
                    // index is then left unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            currentIndex = newCurrentPlaylist.indexOf(selectedItem);
                            if (currentIndex == -1) {
                                currentIndex = newCurrentPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newCurrentPlaylist.isValidIndex(currentIndex)) {
                        newCurrentPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newCurrentPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newCurrentPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist manager broadcasts, which deliver playlists through the manager's static
     * loaded-playlist slot rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it records whether the service
                // was on the old set or had none; the modes are read from the stored preferences
                // first and applied to the new playlist.
                boolean servicePlaysCurrentSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Audio184812_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved straight back to the manager, after the stored
                    // modes were applied to it.
                    savePlaylistToManager();

                    if (servicePlaysCurrentSet) {
                        if (audioService != null) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.startIndex = 0;
                        }
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resource tracks, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
                // asked the manager to save after expanding; it also stops the spinner even when
                // no playlist came back.
                boolean servicePlaysCurrentSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Audio184812_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaysCurrentSet) {
                        if (audioService != null) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must name a PlaylistStatus; only ERROR_EXPANDING has an effect,
                    // ending the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Binds to AudioService with the START action and to AudioCacheService, then registers the
     * three local receivers. The null checks keep a second onStart without onStop from binding or
     * registering twice. localBroadcastManager is set in onCreate, which runs first. The final
     * updatePlaybackUi shows the idle bar until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.mivorio.dev663676.app659629.audio.action.START", null, Audio184812.this, AudioService.class);
            i.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app659629.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev663676.app659629.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, both services are unbound, the receivers are
     * unregistered, the cached views are dropped, and the blink and spinner stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio184812_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToManager();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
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

        titleView = null;
        seekBar = null;
        stopBlink();
        stopRefreshProgress();
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. Without a menu it only raises
     * startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu is not created yet, so start the progress once it is
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scroll position lives in getPreferences, a file private to this activity and separate from
     * getPrefs; only the list index is read back here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVE_LIST_INDEX, listIndex);

                    if (currentPlaylist != null) {
                        editor.putString(SAVE_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(SAVE_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored value wins. getSavedRepeatMode returns OFF when the key is absent and null only
     * when no preferences object exists, so the playlist and service fallbacks apply only in that
     * last case. A fresh install therefore reads OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode; a fresh install reads SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null)
                    playlistMode = audioService.getShuffleMode();
                else
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            // valueOf throws if the stored string is not a ShuffleMode name, so only names written
            // by setPlaylistMode should be stored here.
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev663676.app659629.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String SAVE_LIST_INDEX = "listIndex";
    private static final String SAVE_PLAYER_STATE = "playerState";
    private static final String SAVE_CURRENT_TRACK = "currentTrack";

    /**
     * True when the service holds a playlist equal to currentPlaylist, whether or not it is
     * currently playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Puts a placeholder playlist with the current modes and an id equal to this class's name into
     * the manager's loaded slot, then sends EXPAND with the resource array ids and the JSON file
     * name, asking the manager to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio184812_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio184812/playlist_3";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio184812_PlaylistManager.setLoadedPlaylist(expander.build());
        actionIntent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID", R.array.Audio184812_track_files);
        actionIntent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio184812_track_titles);
        actionIntent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio184812_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio184812_track_types);
        actionIntent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184812_playlist.json");
        actionIntent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll. Auto-play starts only when the service is stopped, or paused on a different
     * playlist, so current playback is not interrupted. The flags are cleared either way. Without
     * a bound service they stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio184812.this, this, this, currentPlaylist, R.layout.audio_list_row_audio184812);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreScrollPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean alreadyPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call super.
    }

    /**
     * Keys for the saved-state bundle; EXTRA_GETTING_TRACK_INFO holds the pending AudioItem
     * parcelable.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_FAILED_URL = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * A null url is never new; otherwise true when it differs from lastFailedUrl.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Asks the manager to load the JSON file, passing the maximum age; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long expiresMilliseconds) {
        Intent i = new Intent("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.LOAD", null, this, Audio184812_PlaylistManager.class);
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184812_playlist.json");
        i.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMilliseconds);
        startService(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean needsPlaylistRefresh = false;
        setToolbarTitle(R.string.Audio184812_activity_title);

        // Swaps the stub for the music_controls layout; with an inflated id of NO_ID the inflated
        // view keeps the id from its own layout.
        ViewStub placeHolder = (ViewStub) findViewById(R.id.music_controls);
        if (placeHolder != null) {
            placeHolder.setLayoutResource(R.layout.music_controls);
            placeHolder.setInflatedId(View.NO_ID);
            View inflated = placeHolder.inflate();
            if (inflated == null) {
                placeHolder.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(EXTRA_LAST_FAILED_URL);

            // A pending lookup from before recreation sets needsPlaylistRefresh, which makes the
            // load below pass a maximum age of 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                needsPlaylistRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            this.playlistIsExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Read the track to autoplay from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is loading or expanding, no new request is sent; the broadcast it will
        // send delivers the playlist.
        if (!Audio184812_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio184812_track_types, R.array.Audio184812_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long expiresMilliseconds = EXPIRES_MILLISECS;
                // While track info is showing or pending, NEVER_EXPIRES is passed instead of one
                // day.
                if (this.showingTrackInfo || needsPlaylistRefresh) {
                    expiresMilliseconds = NEVER_EXPIRES;
                }

                startPlaylistLoad(expiresMilliseconds);
            } else {
                // A playlist that needs no expansion is built at once from the resource arrays and
                // shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio184812/playlist_3";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio184812_track_files,
                        R.array.Audio184812_track_titles,
                        R.array.Audio184812_track_descriptions,
                        R.array.Audio184812_track_types);
                loaded.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                currentPlaylist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            // The spinner reappears if an expansion is still running.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio184812_track_types, R.array.Audio184812_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // A playlist is currently expanding so we display the refresh spinner
            if (Audio184812_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set the audio stream to be controlled with the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Audio184812.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    private int mDisplayRotation = -1;

    /**
     * Hands currentPlaylist over through the manager's static slot and sends SAVE; the
     * PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylistToManager() {
        Intent actionIntent = new Intent("com.mivorio.dev663676.app659629.Audio184812.PlaylistManager.action.SAVE", null, Audio184812.this, Audio184812_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184812_playlist.json");
        Audio184812_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(actionIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio184812_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing;
     * otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(EXTRA_LAST_FAILED_URL, lastFailedUrl);
        savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(EXTRA_TRACK_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The shuffle entries leave handled false, so the base class also sees them. The repeat
     * entries count as handled only when a playlist exists, and refresh saves the scroll before
     * re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (currentPlaylist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (currentPlaylist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (currentPlaylist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio184812.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio184812.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text, unless it is no_track, plus the current
            // item's shareable URI. Otherwise it uses the playlist's current item, and as a last
            // resort the app name. Example: a service title "Song" with URI u gives the
            // listening_to text for "Song" followed by " u".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio184812.this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Only expandable playlists react: the ad is refreshed, an EXPANDED status leads to a new
     * expansion, and a SAVED status to a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus statusNow = Audio184812_PlaylistManager.getStatus(this);
            if (statusNow == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (statusNow == PlaylistStatus.SAVED) {
                startPlaylistLoad(EXPIRES_MILLISECS);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Closing the info
     * dialog clears showingTrackInfo so it is not brought back after recreation. Cancelling the
     * progress dialog cancels the lookup and removes the dialog so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Clears the task and pending item, then posts to the main-thread handler. There it removes
     * the progress dialog, builds the title (item title, a blank line, then the stream's song
     * title) and the listener statistics, and shows the info dialog, which onPrepareDialog fills.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        infoTask = null;

        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;

                    // PlaylistResult.empty() is compared by reference, so only that exact object
                    // means no stream data.
                    if (result != null && result != PlaylistResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String resultTitle = result.getSongTitle();
                        trackInfoTitle = resultTitle.length() > 0 ? item.title + newLine + newLine + resultTitle : item.title;
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Share becomes an always-visible action or is removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio184812.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens; SHUFFLE is
     * assumed unless the mode is SEQUENTIAL.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.shuffle_mode_on;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }

                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, each section (heading, divider, text) is hidden when its field is
     * empty. The saved scroll is applied in a post once the description is set, because the view
     * has not been laid out yet. For the progress dialog, the lookup is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View headingView;
                View lineView;
                TextView textView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream is queried only when its URL differs from lastFailedUrl; otherwise
                // the dialog goes straight to an empty result.
                if (audioItem.streamType.isLive()) {
                    if (isNewFailedUrl(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Audio184812TrackResultListener listener = new Audio184812TrackResultListener(this, audioItem);
                        LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(listener);
                        infoTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, PlaylistResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    Audio184812TrackInfoHandler listener = new Audio184812TrackInfoHandler(this, audioItem);

                    // Assets are opened from the playlist folder, giving "folder/uri"; an
                    // IOException clears the pending state and posts the fallback display. Other
                    // items are looked up by uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;

                        try {
                            String filename = audioItem.uri;
                            String folder = currentPlaylist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio184812TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        TrackInfoTask trackInfoTask = new TrackInfoTask(listener);
                        infoTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after recreation without one, the error
                // handler is posted instead.
                if (handler != null) {
                    handler.post(new Audio184812TrackInfoErrorHandler(this));
                }
            }
        }
    }

    /**
     * Item id -1 goes to the base class; any other id is the track position set in
     * onCreateItemContextMenu, and the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
        } else {
            return super.onContextItemSelected(item);
        }

        final int position = item.getItemId();
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need write-settings access (shown through a
            // dialog when missing) and then storage permission in setSoundWithPermission.
            case PERMISSION_SET_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                    }
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                    }
                }
                break;

            case PERMISSION_SET_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(Audio184812.this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        // A fresh request code per download keeps each PendingIntent distinct; an
                        // equal intent with the same code would reuse the earlier one with its old
                        // extras.
                        int requestCode = IdGenerator.next();

                        PendingIntent pendingIntent;
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev663676.app659629.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_MANAGER_PREFIX", Audio184812_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio184812_PlaylistManager.createLoadIntent(this, "Audio184812_playlist.json");
                        // The play intent carries a second PendingIntent that reloads the saved
                        // playlist file.
                        intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent goes to the
                            // same service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case PlaylistAdapter.GROUP_DOWNLOAD: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                if (currentPlaylist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_RESUME: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service is on this playlist and the tapped row is
            // its current track.
            case PlaylistAdapter.GROUP_PAUSE: {
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio184812.this, audioService.getClass()));
                }
                break;
            }

            case PlaylistAdapter.GROUP_STOP: {
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio184812.this, audioService.getClass()));
                }
                break;
            }

            // For the track the service is on, playback also seeks to 0. For other tracks only the
            // stored progress is reset, which needs the cache service. Rows are redrawn when
            // anything changed.
            case PlaylistAdapter.GROUP_RESET_PROGRESS: {
                boolean changed = false;
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getTrackKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getTrackKey(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case PlaylistAdapter.GROUP_DELETE_CACHED_FILE: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 6: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. It records the
     * pending action and, on OK, opens the system write-settings screen for this package. The
     * answer comes back to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev663676.app659629"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The settings screen reports no useful result code, so access is re-checked with
     * canWriteSettings. When it was granted, the flow continues into the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, such as an interrupted request, counts as denial. The pending
     * fields are cleared after every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 means no swatch color; otherwise it becomes the control bar background, and the text
     * color (or -1) drives applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBarColor, int titleBarTextColor) {
        if (colorBarColor != -1) {
            swatchColor = colorBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(titleBarTextColor);
    }

    private int swatchColor;

    /**
     * With -1, the primary color comes from the toolbar theme's text color, or stays as it was
     * when the theme attribute is absent. The secondary color is derived from that theme and the
     * primary color, or equals the primary. The buttons and times take the primary color, and both
     * indicators the secondary.
     */
    private void applyToolbarColors(int titleBarTextColor) {
        if (titleBarTextColor == -1) {
            int sectionTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (sectionTheme != 0) {
                int defaultTitleBarTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, sectionTheme));
                primaryColor = defaultTitleBarTextColor;
            }
        } else {
            primaryColor = titleBarTextColor;
        }

        secondaryColor = primaryColor;
        int sectionTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (sectionTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, sectionTheme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        play = (ImageView) findViewById(R.id.prev);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.next);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.indicator_shuffle);
        if (play != null) {
            play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.indicator_repeat);
        if (play != null) {
            play.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Re-finds the seek bar on every call. When the service is missing or on another playlist, the
     * bar is reset to idle with the no_track title. Otherwise it is enabled and sized to the
     * duration, the title is set only when none is shown, and the positions are filled in. Polling
     * starts while playing, and the seek listener is installed.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int totalTime = audioService.getDuration();
                seekBar.setMax(totalTime);

                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String timeText;

                if (position != -1) {
                    seekBar.setProgress(position);

                    timeText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTime(timeText);

                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration != -1) {
                    timeText = TimeFormat.format(duration);
                }

                setTotalTime(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service is on this playlist; the
                    // time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when playing and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean displayPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (displayPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast so quick repeated toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio184812.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Play hands the playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go to the service when it is on this playlist, and otherwise
     * only move the selection in the list. Shuffle toggles between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                        Intent i = new Intent(audioService.getPlayAction(), null, Audio184812.this, audioService.getClass());
                        int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                        i.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", index);
                        i.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
                        startService(i);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio184812.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audio184812.this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, Audio184812.this, audioService.getClass()));
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio184812.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio184812.this, audioService.getClass()));
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio184812.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();

                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        playlistMode = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }
}
