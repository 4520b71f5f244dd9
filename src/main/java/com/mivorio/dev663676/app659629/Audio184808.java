/*
 * Shows one fixed playlist as a list with player controls, and drives playback through a bound
 * AudioService. The track list comes from one of two places. It is built at once from string-array
 * resources, or, for an expandable playlist, it is loaded or expanded by
 * Audio184808_PlaylistManager, which answers with local broadcasts. The field `playlist` is the
 * activity's own view of the tracks, and `audioService` is the player. The two are kept in step:
 * on connect, on each playlist broadcast, and whenever the user plays a row. Shuffle and repeat
 * are stored in shared preferences, and those stored values win over the in-memory ones. Lifecycle
 * order matters. onStart binds the service and registers the receivers. onStop saves the playlist,
 * unbinds and unregisters, so every later callback must cope with a null service or null views.
 */
package com.mivorio.dev663676.app659629;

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
 * Serves as the click listener for its own control buttons and as the row-click and
 * row-context-menu listener for its PlaylistAdapter. refreshPlaylistView passes `this` to the
 * adapter for all three roles.
 */
public class Audio184808
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Ids for the managed dialogs. Both are created in onCreateDialog and refilled in
	 * onPrepareDialog each time showDialog is called.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Action codes for the set-sound menu entries. They also serve as permission request codes, so
	 * onRequestPermissionsResult can switch on them. They are not RingtoneManager types:
	 * setSoundWithPermission maps them to those types.
	 */
	private static final int SET_AS_RINGTONE = 1;
	private static final int SET_AS_NOTIFICATION = 2;
	private static final int SET_AS_ALARM = 3;

	private	static boolean enabled = true;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending set-sound action.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Inflated in onCreateDialog. Read both by onPrepareDialog, to fill the sections, and by
	 * onSaveInstanceState, to record the scroll offset.
	 */
	private View trackInfoView;

	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist. It can be swapped for the service's own object when the two match
	 * (onServiceConnected), or for the manager's last playlist after a load or expand broadcast.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Static, so one checker serves every instance of this activity when isParentReachable is
	 * asked.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
	/**
	 * Mirrors the text last shown as the track title. It is compared against the no_track string
	 * to decide whether the title may be replaced, and it is saved across recreation.
	 */
	private String statusText;

	protected RecyclerView recyclerView;

	/**
	 * -1 means not resolved yet. onCreate fills it once from AppInfo, and it is later used as the
	 * fallback share text.
	 */
	int appNameRes = -1;

	/**
	 * The pending action and row survive an asynchronous round trip: a permission dialog, the
	 * system settings screen or the runtime permission callback. -1 in either field means nothing
	 * is pending, and every outcome resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarTheme, which onCreate calls with -1 before the
	 * icons are first tinted.
	 */
	private int primaryColor = -0x20000001;
	private int accentIconColor = -0x20000001;

	/**
	 * Set only in onServiceConnected. It is cleared in onStop after unbinding and in
	 * onServiceDisconnected.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again. Cleared only in onStop.
	 */
	private boolean bindRequestedFlag = false;
	private boolean cacheServiceBound;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which selections
	 * onContextItemSelected honours.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheApi pendingRequest;

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, then updates
	 * the icon, then the stored preference. When SHUFFLE is chosen, the service copy is shuffled
	 * only if hasSameTracks reports false, or if there is no activity playlist. The toast is
	 * skipped for a null or empty message, which is what the menu path passes.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needToShuffle;
				if (playlist != null)
					needToShuffle = !servicePlaylist.hasSameTracks(playlist);
				else
					needToShuffle = true;

				if (needToShuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum constant's name. loadSavedShuffleMode reads it back with
				// valueOf, so the stored string must stay an exact constant name.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call made right after this
				// already sees the new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The mode is shown by both icon and tint. OFF uses the plain repeat icon in the dimmer accent
	 * color. ONE_TRACK switches to the repeat-one icon in the primary color. ALL_TRACKS uses the
	 * plain icon in the primary color. A missing view makes this a no-op.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null)
			return;

		switch (repeatMode)
		{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local playlist. It then persists the mode
	 * under REPEAT_MODE, where loadSavedRepeatMode and getRepeatMode read it back.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Expects a RingtoneManager type, not a SET_AS code, since getSoundTypeName throws for any
	 * other value. Checks run in order: external storage is mounted, a playlist exists, the index
	 * is valid, the track is not a live stream, and a ringtone needs telephony. Each failure shows
	 * its own toast.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(Audio184808.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem audioItem;
			if (playlist.isValidIndex(trackIndex))
			{
				audioItem = playlist.getItem(trackIndex);
			}
			else
			{
				audioItem = null;
			}

			if (audioItem != null)
			{
				if (audioItem.streamType.isLive())
				{
					Toast.makeText(Audio184808.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(Audio184808.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The actual write is left to SetRingtoneService. It receives the item, the
					// playlist folder and the type, and reports back through the broadcasts that
					// SetRingtoneReceiver listens for.
					Intent intent = new Intent(Audio184808.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(Audio184808.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio184808.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes a SET_AS code. It stores the code and row first, because with the permission missing
	 * the answer arrives later in another callback. When the app may already write external
	 * storage, the code is mapped to a RingtoneManager type right away and the pending state is
	 * cleared.
	 */
	private void setSoundWithPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog comes first only when the platform says one should be shown. OK
			// then issues the same request, while Cancel or dismissal drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingType as the request code. That is the same SET_AS
								// value that `type` held when the dialog opened, and
								// onRequestPermissionsResult switches on it.
								ActivityCompat.requestPermissions(Audio184808.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
				case SET_AS_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_AS_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_AS_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared even for an unknown code, so a stale action can never fire later.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
	 * skeleton playlist, with name, load policy, current modes and this class's name as id, is
	 * handed over through setLastPlaylist before the service starts. The manager is told to save
	 * after expanding. The result comes back as PLAYLIST_EXPANDED, which hides the refresh
	 * progress that this method shows.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio184808_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio184808/playlist_1";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio184808_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILES_RES_ID", R.array.Audio184808_track_files);
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio184808_track_titles);
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio184808_track_descriptions);
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio184808_track_types);
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184808_playlist.json");
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON playlist, as long as it is no older than
	 * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
	 * one falls back to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.action.LOAD", null, this, Audio184808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184808_playlist.json");
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to the display name used in the error toasts. Any other value
	 * throws IllegalArgumentException, so callers must map SET_AS codes first.
	 */
	private String getSoundTypeName(int type)
	{
		int soundTypeNameRes;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeNameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeNameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeNameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeNameRes);
	}

	private void setTrackTitle(final String title)
	{
		// statusText is updated even when the view is missing, so the saved instance state still
		// holds the latest title.
		statusText = title;
		// The view is looked up lazily. onStop and playTrack null titleView, which forces a fresh
		// lookup here.
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTime(final String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTime(final String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int textColor)
	{
		// -1 means no swatch was found. Only then is the controls bar left with its layout
		// background. The theme colors are applied either way.
		if (swatchRgb != -1)
		{
			toolbarColor = swatchRgb;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Picks the color for text and for main icons, then a secondary color for the shuffle and
	 * repeat indicators. With textColor -1, primary comes from the toolbar theme's text color
	 * and stays unchanged if that theme attribute is 0. The accent starts equal to primary and
	 * becomes the theme's secondary text color when a toolbar theme exists.
	 */
	private void applyToolbarTheme(int textColor)
	{
		int themeResource;
		if (textColor == -1)
		{
			// Without a swatch color, take the color from the toolbar theme.
			themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResource));
		}
		else
		{
			primaryColor = textColor;
		}
		accentIconColor = primaryColor;

		// The attribute is looked up again because the first lookup only ran in the -1 branch.
		if ((themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)) != 0)
		{
			accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResource), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	private boolean shareMenuVisible = true;

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);

		return result;
	}

	/**
	 * Returns true when there is no TelephonyManager at all. Only a reported PHONE_TYPE_NONE gives
	 * false, which hides the ringtone entry and rejects ringtone requests.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			result = false;

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the write-settings screen. If the grant was given, the pending action goes
		// on to the storage permission step. Otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingType, pendingTrackIndex);
			}
			else
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the dialog state and list state that onCreate reads back. Restoring happens in
	 * onCreate, not in onRestoreInstanceState, so both sides must use the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A non-null item means a track-info fetch was in progress. onCreate uses its return to
		// reload the playlist with max age 0.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is taken live only while the info dialog is up. Otherwise
				// nothing is written, and onCreate falls back to 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Uses the activity-private preferences, which are separate from getAppPrefs. With no saved
	 * value, the list scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (-1) happens when no row is fully visible, for example an empty list,
			// and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// The player state and current track are stored next to the list position
						// in the same private preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shared by every audio activity of the app under one file name, so shuffle and repeat
	 * settings carry across them.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.mivorio.dev663676.app659629.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getAppPrefs();
		// With no stored value the default is SEQUENTIAL. The result is null only when no
		// preferences object is returned.
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// A stored preference always wins. The playlist, the service and finally SEQUENTIAL are
		// used only when loadSavedShuffleMode gives null.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		return shuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getAppPrefs();
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	/**
	 * Same precedence as getShuffleMode: the stored preference, then the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;

		return repeatMode;
	}

	/**
	 * True only when the service is bound and is playing a playlist that matches this activity's.
	 * Seeking, control buttons and every AudioServiceReceiver update depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the UI, restores the saved state, and chooses how the playlist arrives. If the
	 * manager is idle, an expandable playlist is loaded asynchronously, and any other playlist is
	 * built at once from resources. If the manager is already busy, only the flags are set, and
	 * its broadcast will supply the playlist. The service is not bound here but in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio184808_activity_title);
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated layout with the id from its own layout file, instead
			// of giving it the stub's id.
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null)
				controls.setVisibility(View.GONE);
		}

		// The buttons are cached. updatePlayPauseButtons also fills these fields lazily if it runs
		// first.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain this RecyclerView. It is used without a null check here and in
		// several later methods.
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameResId(this);

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was cut off by recreation. It forces a fresh playlist
			// load below.
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen before the service connects, so
			// refreshPlaybackUi sees a non-null statusText and keeps it.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no auto-play. A valid index is consumed once, by refreshPlaylistView or
			// onServiceConnected, whichever runs with both playlist and service present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		if (!Audio184808_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio184808_track_types, R.array.Audio184808_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// A max age of 0 forces a reload while a track-info dialog is involved. Otherwise
				// A saved playlist up to one day old is reused.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// For a playlist that cannot be expanded, the four resource arrays are turned into
				// a playlist at once, and the list is drawn without waiting for any service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio184808/playlist_1";
				expander.fromResources(this, R.array.Audio184808_track_files, R.array.Audio184808_track_titles, R.array.Audio184808_track_descriptions, R.array.Audio184808_track_types);
				expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation these flags already came from the bundle, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio184808_track_types, R.array.Audio184808_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows the refresh progress while an expansion started earlier is still running.
			if (Audio184808_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 selects the theme-derived colors, until onToolbarSwatchReady supplies a real swatch.
		applyToolbarTheme(-1);
	}

	private int lastRotation = -1;

	@Override
	public void onStart()
	{
		super.onStart();
		// Re-read on each start so a preference changed elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service when needed. The reference arrives
		// later in playbackConnection.onServiceConnected.
		if (!serviceBound && !bindRequestedFlag)
		{
			bindRequestedFlag = true;
			Intent intent = new Intent("com.mivorio.dev663676.app659629.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// all three, which keeps registrations paired one-to-one with stops.
		if (audioServiceReceiver == null)
		{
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

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev663676.app659629.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs before the connection callback, so it uses whatever audioService already holds:
		// null on a first start, or the reference kept since an earlier bind.
		refreshPlaybackUi();
	}

	/**
	 * Resets the controls to the service's current state. The seek bar is looked up again every
	 * time because onStop nulls it. When the service is playing this playlist, the bar is enabled
	 * and sized to the track duration, and the times are filled in. Otherwise everything is reset
	 * to "0:00" and no_track and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when nothing meaningful is shown. An error
					// message or restored title stays until the service reports new text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					// -1 from the service means no position is known, so the bar and the label
					// show zero.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					String totalTimeStr;
					if (duration != -1)
					{
						totalTimeStr = TimeFormat.format(duration);
					}
					else
					{
						totalTimeStr = "0:00";
					}
					setTotalTime(totalTimeStr);

					// Starts the once-a-second progressUpdater chain only while audio is actually
					// playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Installed on each call, replacing the previous listener. Only changes made by
				// the user seek, and only when the service is playing this playlist. The time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);

							final String current = TimeFormat.format(progress);
							setCurrentTime(current);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinkAndShowTime();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the seek bar's thread and re-posts itself every 1000 ms while isPlaying is true. The
	 * chain ends when playback stops, when the service reference is null, or once onStop has
	 * nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int currentPos = audioService.getCurrentPosition();

				if (currentPos != -1)
				{
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormat.format(currentPos));
				}
				else
				{
					// Here currentPos is -1. The label shows 0:00 instead of formatting a negative
					// time.
					seekBar.setProgress(currentPos);
					setCurrentTime("0:00");
				}

				// Call it again in 1 second while playback is running.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Stops the paused-state blinking and forces the time label visible, since a tick may have
	 * left it hidden.
	 */
	private void stopBlinkAndShowTime()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is written back to its JSON file on every stop, unless a save is
		// already running.
		if (playlistExpandable && !Audio184808_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// cancel(true) lets CacheSyncTask's loop end early, because it checks isCancelled on each
		// row.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Clears both flags so the next onStart binds again, also when the bind has not arrived
		// yet. audioService itself is kept until onDestroy.
		if (serviceBound || bindRequestedFlag)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequestedFlag = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulls the cached views so the next lookups find them again after a restart.
		titleView = null;
		seekBar = null;

		// The blinking starts again when the service reconnects.
		stopBlinkAndShowTime();
		hideRefreshAction();
	}

	/**
	 * requestCode is the SET_AS code passed to requestPermissions. On a grant, the matching
	 * RingtoneManager type is applied to pendingTrackIndex. Other codes go to the superclass. The
	 * pending action is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SET_AS_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_AS_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_AS_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio184808_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * True for a non-null url that differs from lastFailedUrl. For a live stream, false skips the
	 * network lookup and shows the info dialog with an empty result.
	 */
	private boolean isNewFailedUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Receives the metadata result from an info task and shows the track-info dialog. The task and
	 * item are cleared first, so cancelling the progress dialog cannot cancel a finished task. The
	 * UI work is posted to the handler so it runs on the thread that created the activity.
	 */
	private void showTrackInfo(final AudioItem audioItem, final PlaylistResult result)
	{
		metadataTask = null;
		trackInfoItem = null;

		if (handler == null)
			return;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(TRACK_INFO_PROGRESS_DIALOG);
				String shoutcastStatus;

				// Null and the empty result take the else branch. That branch shows only the
				// playlist title and hides the stream status section.
				if (result != null && result != PlaylistResult.empty())
				{
					String sep = System.getProperty("line.separator");
					// A known song title is added below the item title after a blank line. For
					// example, "Morning Show" and "Song A" give "Morning Show", an empty line,
					// then "Song A".
					if (result.getSongTitle().length() > 0)
						trackTitle = audioItem.title + sep + sep + result.getSongTitle();
					else
						trackTitle = audioItem.title;

					// The status line says online for any non-zero status. It then lists current
					// and limit listeners, peak, max and bitrate, one per line.
					shoutcastStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep + getString(R.string.metadata_max_listeners, result.maxListeners) + sep + getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackTitle = audioItem.title;
					shoutcastStatus = "";
				}

				trackShoutcast = shoutcastStatus;
				// Artist, album and year are blanked, so onPrepareDialog hides those sections for
				// every result.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";

				trackDescription = audioItem.description;
				// A new dialog always starts scrolled to the top. Only a restored dialog uses a
				// saved offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(SHOW_TRACK_INFO_DIALOG);
				isNewFailedUrl(audioItem.uri);
			}
		});
	}

	/**
	 * The track-info state below is package-visible and written to the instance state. That lets a
	 * dialog that was showing, or a fetch that was running, survive recreation.
	 */
	volatile String lastFailedUrl;
	boolean showingTrackInfo;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackDescription;
	String trackShoutcast;
	int trackInfoScrollY;

	/**
	 * Non-null while a metadata fetch is pending. onContextItemSelected sets it before showing the
	 * progress dialog, and onPrepareDialog reads it to start the fetch.
	 */
	AudioItem trackInfoItem;
	InfoTask metadataTask;

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Requires a bound cache service, a non-empty file name, and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one callback, which tells them apart by the `which` argument.
		new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, callback)
		    .setNegativeButton(android.R.string.cancel, callback)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();

	}

	/**
	 * Records the pending action, then offers the system screen where the user can let the app
	 * change system settings. The result comes back to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS. Cancel or dismissal drops the action.
	 */
	private void showWriteSettingsDialog(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: scheme opens the settings page for this application
								// only.
								intent.setData(Uri.parse("package:com.mivorio.dev663676.app659629"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Managed dialogs are created once per id and reused. Content that changes between showings
	 * therefore belongs in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			case SHOW_TRACK_INFO_DIALOG:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clearing the flag on OK or cancel keeps the dialog from being
							// reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner stops the background fetch and forgets the item.
						// showTrackInfo is then never reached for it.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;

							Audio184808.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * For the info dialog, fills each section from the track fields. For the progress dialog,
	 * starts the metadata fetch, since this runs on every showDialog call.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case SHOW_TRACK_INFO_DIALOG:
			{
				// Each optional section (heading, divider line and text) is shown only when its
				// value is non-empty and hidden otherwise. The dialog is reused, so sections
				// hidden before must be shown again here.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = ((TextView)trackInfoView.findViewById(R.id.title_text));
					if (titleText != null)
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				// Picks the task by item kind. Live streams use LiveStreamInfoTask on the url.
				// Assets use AssetInfoTask on a file descriptor. Anything else uses TrackInfoTask
				// on the url. Every path reports through showTrackInfo.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.streamType.isLive())
					{
						if (isNewFailedUrl(audioItem.uri))
						{
							trackInfoItem = audioItem;
							InfoTask.InfoListener liveListener = new InfoTask.InfoListener()
							{
								@Override
								public void onInfoLoaded(PlaylistResult result)
								{
									showTrackInfo(audioItem, result);
								}

								// A stream whose status page failed is not asked again.
								@Override
								public void onError(String url, int code)
								{
									if (code == -3 || code == -1)
										lastFailedUrl = url;
								}
							};
							LiveStreamInfoTask liveTask = new LiveStreamInfoTask(liveListener);
							metadataTask = liveTask;
							liveTask.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, PlaylistResult.empty());
						}
					}
					else
					{
						trackInfoItem = audioItem;

						InfoTask.InfoListener listener = new InfoTask.InfoListener()
						{
							@Override
							public void onInfoLoaded(PlaylistResult result)
							{
								showTrackInfo(audioItem, result);
							}
						};

						if (audioItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;

							try
							{
								String url = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is joined in front of the url. For
								// example, folder "audio" and url "a.mp3" give the asset path
								// "audio/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									url = folder + "/" + url;
								}
								// openFd throws IOException when no such asset exists. The catch
								// then clears the fetch state and shows a toast.
								assetTask.execute(getAssets().openFd(url));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								metadataTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(TRACK_INFO_PROGRESS_DIALOG);
											Toast.makeText(Audio184808.this, getString(R.string.could_not_find_metadata_for, audioItem.title), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							TrackInfoTask trackTask = new TrackInfoTask(listener);
							metadataTask = trackTask;
							trackTask.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// A null item means the dialog came back without a pending fetch, for example
					// after recreation, so the user gets a toast saying no metadata is available.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
								Toast.makeText(Audio184808.this, getString(R.string.error_no_metadata_available), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon, or removed from the menu
		// entirely.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is cached only when the refresh entry stays in the menu. If
		// showRefreshAction ran before the menu existed, progressWhenReady applies it now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entry that matches the stored mode, so the submenus reflect changes
		// made with the indicator buttons.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// Any other repeat value falls to the OFF entry.
				switch (repeatMode)
				{
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The shuffle cases leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat changes are accepted only when a playlist exists. Otherwise the item falls
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			// Text priority: first the service's now-playing text plus a shareable url, then the
			// activity playlist's current item, and finally the app name.
			case R.id.share:
				// Share the track playing; fall back to the app name.

				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, currentTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Joins the title with whichever of album, artist and year are non-empty. For example, title
	 * "T", album "A" and artist "B" give "T (A, B)", and a shareable url is then added after a
	 * space. A missing title falls back to the url. A non-empty result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (audioItem.hasShareableUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				nowPlaying = title;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				nowPlaying = audioItem.uri;
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are checked. The manager's last status chooses between
		// expanding again (EXPANDED) and reloading a saved file up to one day old (SAVED).
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio184808_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.action.SAVE", null, this, Audio184808_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.FILENAME", "Audio184808_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE action
		// starts. The service reads it from there, not from the intent.
		Audio184808_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause, so restoreListPosition finds the latest value even if the process
		// is killed afterwards.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index, such as a row no longer attached to the adapter, is ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always gives the activity playlist to the service and starts from its
				// current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service is playing this playlist, it moves the track. Otherwise only the
			// local selection moves and the list is redrawn, without starting playback.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode. The toast confirms
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode())
			{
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
	 * Attaches the playlist to the adapter, creating the adapter on first use with this activity
	 * as every listener. It then restores the scroll position and runs any pending auto-play.
	 * Auto-play starts only when the service is stopped, or is paused on a different playlist, so
	 * a session already playing this playlist is not restarted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio184808));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isStopped = audioService.isStopped();
				boolean pausedOnOtherPlaylist = audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());

				if (isStopped || pausedOnOtherPlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is used once, even when the service state means no track was
				// started.
				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean isStopped = audioService.isStopped();
				boolean pausedOnOtherPlaylist = audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (isStopped || pausedOnOtherPlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending, the method returns before refreshPending is reset.
				return;
			}

			refreshPending = false;
		}
	}

	private boolean retainingInstance;

	private CacheSyncTask cacheTask;

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The menu is built only for a valid row. Each entry uses its group id as the action code
		// and its item id as the row index, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(0x06, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, which matches the check in setAsSound.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(0x04, index, 0, R.string.audio_context_menu_share);
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// An item id of -1 carries no row index, so the superclass handles it.
		if (id == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Track info: the item is stored and the progress dialog is shown. onPrepareDialog
			// starts the fetch.
			case 0x06:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			}
			// Changing a system sound needs the write-settings grant first. Once that is given,
			// setSoundWithPermission goes on to the storage permission.
			case SET_AS_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(SET_AS_RINGTONE, id);
					else
						showWriteSettingsDialog(SET_AS_RINGTONE, id);
				}
				break;
			}
			case SET_AS_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(SET_AS_NOTIFICATION, id);
					else
						showWriteSettingsDialog(SET_AS_NOTIFICATION, id);
				}
				break;
			}
			case SET_AS_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(SET_AS_ALARM, id);
					else
						showWriteSettingsDialog(SET_AS_ALARM, id);
				}
				break;
			}
			// Shares the row's track, using the app name when the built text is empty.
			case 0x04:
			{
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			// Downloads the row and plays it when cached. A PLAY intent carrying the row index,
			// playlist id, manager prefix, title and a pending reload of the playlist file is
			// wrapped in a PendingIntent for the cache service to fire. Each PendingIntent gets a
			// fresh IdGenerator request code, so earlier ones are not reused. Live streams are
			// never downloaded.
			case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
			{
				// Download the selected track and play it once it is cached.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.streamType.isLive())
						{
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev663676.app659629.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_MANAGER_PREFIX", Audio184808_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev663676.app659629.extra.TITLE", title);
							Intent loadIntent = Audio184808_PlaylistManager.createLoadIntent(this, "Audio184808_playlist.json");
							playIntent.putExtra("com.mivorio.dev663676.app659629.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingPlayback = PendingIntent.getService(this, requestId, playIntent, 0);
							if (pendingPlayback != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent that carries the autoplay
								// PendingIntent.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, pendingPlayback);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY_INTENT", pendingPlayback);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Plain download without autoplay, using the same path choice between a bound service
			// and an intent.
			case PlaylistAdapter.GROUP_DOWNLOAD:
			{
				// Download the selected track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.streamType.isLive())
						{
							Intent intent;
							if (cacheService != null)
							{
								cacheService.downloadFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev663676.app659629.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			// Cancelling needs a bound cache service. Otherwise nothing happens.
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
			{
				// Cancels download of the selected track.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case PlaylistAdapter.GROUP_PLAY:
			case PlaylistAdapter.GROUP_RESUME:
			{
				// Play (already present) or resume the selected track.
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service is playing this playlist and the row is its
			// current track. A stale menu on another row is then ignored.
			case PlaylistAdapter.GROUP_PAUSE:
			{
				// Pause the selected track.
				// Make sure the current track is from the playlist, and that it matches the
				// requested item (check the ID).
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case PlaylistAdapter.GROUP_STOP:
			{
				// Stop the selected track.
				// Make sure the current track is from the playlist, and that it matches the
				// requested item (check the ID).
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Reset: for the current track, playback seeks to 0 and the stored progress is zeroed.
			// For any other row, only the stored progress is zeroed, which needs the cache
			// service. The list is redrawn only if something changed.
			case PlaylistAdapter.GROUP_RESET_PROGRESS:
			{
				// Reset the selected track.
				boolean statusChanged = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getTrackKey(id), 0);
						statusChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackKey(id), 0);
						statusChanged = true;
					}

					if (statusChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is not bound.
			case PlaylistAdapter.GROUP_DELETE_CACHED_FILE:
			{
				// Removes cache of the selected track.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						Intent intent;
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev663676.app659629.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev663676.app659629.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private boolean refreshPending;

	@Override
	public void onDestroy()
	{
		// A fetch still running is cancelled so its result is never posted to this instance.
		// Unbinding already happened in onStop.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	private int autoPlayTrack = -1;

	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean progressWhenReady;
	private MenuItem refreshItem;

	/**
	 * Applies the refresh progress to the cached menu item right away. If the menu is not built
	 * yet, progressWhenReady defers it, and onCreateOptionsMenu applies it later. The flag is also
	 * saved across recreation.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			// Menu not created yet; show it once it is.
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later onCreateOptionsMenu does not bring the progress
	 * back.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	/**
	 * Each tick toggles the current-time label between visible and invisible. It is started when
	 * playback pauses and stopped through stopBlinkAndShowTime.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created during construction, on the thread that builds the activity. Runnables posted by
	 * background tasks therefore touch views on that thread.
	 */
	private final Handler handler = new Handler();

	private PlayerType lastPlayerType;

	private int toolbarColor;

	private boolean blinkVisible = false;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * On connect: takes the service from its binder, redraws the controls, and starts blinking if
	 * playback is paused on this playlist. The playlists are then reconciled, and a pending
	 * auto-play or refresh play is run. onServiceDisconnected only clears serviceBound and keeps
	 * the reference.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets the activity playlist, with autoplay off, so
				// pressing play has something to start.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// No tracks in service playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// A matching service playlist replaces the activity's. Both sides then share
					// one object, and its current index and state stay in step.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Sets the current index first, because the adapter item and the service both read it. Nothing
	 * is started unless the adapter has an item at that index and a service reference exists. If
	 * that reference is kept but unbound, the same PLAY intent is used to bind again.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev663676.app659629.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces setTrackTitle to find the title view again before the next update.
			titleView = null;
			if (!serviceBound)
			{
				bindRequestedFlag = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * On connect, selects the shared cache file and merges this activity's own cache file into it.
	 * Disconnect drops the service and the pending request along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio184808_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio184808.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingRequest = null;
			cacheService = null;
		}
	};

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.prepare() runs before the playlists are compared.
				Playlist.prepare();
				// When the service still holds the activity's old playlist, no reselection is
				// needed. For any other playlist, the service's playlist must match the new one,
				// or the method returns without handing anything over.
				if (!servicePlaylist.isSame(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item really playing.
					// For example, index 3 holding a different item after reordering triggers a
					// search, first by item and then by url. If both searches give -1, the new
					// playlist's own index is kept.
					if (currentTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						// Wrong item is selected; find it.
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// Copies the player state, so the adapter can show the playing row in the new
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Turns the service's local broadcasts into UI updates. Every broadcast is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev663676.app659629.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.STATE");
				intent.getIntExtra("com.mivorio.dev663676.app659629.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// On stop, the bar and time are reset and blinking ends. The title is blanked
					// unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinkAndShowTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Paused shows the play button and starts the time label blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkAndShowTime();
						break;
					// While preparing, the pause button shows and the title switches to the new
					// track, before any position is known.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinkAndShowTime();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Redraws the rows after any state change so each row's playing indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev663676.app659629.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev663676.app659629.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format((position)));
				}
			}
			else if ("com.mivorio.dev663676.app659629.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. A stopped service that still has a title shown gets a
				// blank title instead of stale text.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
					nowPlaying = "";
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev663676.app659629.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE");
				// Errors are shown in the title line, not as a toast.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev663676.app659629.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into playlist swaps. LOADED and EXPANDED both take
	 * the manager's last playlist, apply the stored modes, sync it to the service and redraw.
	 * NOT_LOADED falls back to expanding. Only an ERROR_EXPANDING status hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked against the previous playlist before it is replaced. The new playlist
				// goes to the service only if the service had none, or was using one that matched
				// the old playlist.
				boolean setToService = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						setToService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio184808_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again. The expanded branch skips this, because
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();

					if (setToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean setToService = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
						setToService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio184808_PlaylistManager.getLastPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (setToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager returned no playlist, so the progress never stays
				// stuck.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev663676.app659629.Audio184808.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev663676.app659629.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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
	 * SHUFFLE keeps the current drawable and only tints it with the primary color. The other modes
	 * restore the shuffle icon in the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of the two buttons is visible. Pause shows only when playback is on and the
		// service is playing this playlist.
		boolean playingPlaylist = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses one Toast, so rapid toggles replace its text instead of queueing a separate toast for
	 * each.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the instance is retained across a configuration change. onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Brings the cache state of each playlist track in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and list this task reads and updates.
		 */
		Audio184808 activity;

		/**
		 * Reconciles each track's cache record with the files and the player. A record marked
		 * available loses that mark when caching is off or the file is gone. A DOWNLOADED record
		 * gets it back if the file exists, and otherwise drops to NONE. Queued items are
		 * downloaded when auto-download is on. PLAYING or STREAMING on any non-current row becomes
		 * STOPPED. The current row gets STREAMING, PLAYING or PAUSED. Returns whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// item, so isSameAs marks no row as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.available)
								{
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setFlag(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.streamType.isLive())
										activity.cacheService.downloadFile(audioItem.uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (playingPlaylist && isCurrent)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newStatus = CacheItem.CacheState.STREAMING;
									else
										newStatus = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// stored status.
									if (!activity.audioService.isPaused())
										continue;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only file availability is reconciled. Playback statuses
					// are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.available)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.cacheService.setFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setFlag(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when the task finished uncancelled and changed at least one
			// record.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
