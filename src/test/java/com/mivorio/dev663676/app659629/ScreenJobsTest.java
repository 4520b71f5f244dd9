/*
 * Drives each of four screen activities through user jobs under Robolectric, with one run of every
 * test per class returned by screens(). setUp starts a DeviceHost, makes every asset descriptor
 * read as the one tagged data source, marks storage mounted and the phone as GSM, takes the host's
 * AudioService and AudioCacheService, and opens the screen. Tests act through helpers that click
 * views, pick row context-menu entries by group id or select options items, and each of these
 * helpers then calls runServices so the services' work is done before the asserts. The fields
 * controller and activity are replaced by reopen and recreate, and helpers always read the current
 * activity.
 */
package com.mivorio.dev663676.app659629;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of each screen (Audio184808, ...), driven as a user would: the screen is built with
 * Robolectric, its views and menus are clicked, and the real AudioService, AudioCacheService and
 * playlist managers run behind it. The host gives what a device would: media info for
 * MediaPlayer, tags for MediaMetadataRetriever, and the stand-in stream server for remote files,
 * remote playlists and the live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
// ShadowManagedDialogs: the platform's managed dialogs, as on a device.
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowManagedDialogs.class)
public class ScreenJobsTest
{
	/**
	 * Each row gives one run of every test, and the name pattern puts the screen class's text into
	 * the test name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
			{ Audio184808.class },
			{ Audio184810.class },
			{ Audio184812.class },
			{ Audio184831.class },
		});
	}

	/**
	 * Track length in milliseconds that the host gives tracks; the seek bar's max and the
	 * total-time label are compared against it.
	 */
	private static final int DURATION = DeviceHost.TRACK_MILLIS;
	/**
	 * Data-source key for asset tags; setUp maps every asset descriptor to this same key, so one
	 * tags(ASSET_TAGS) call covers all asset rows.
	 */
	private static final String ASSET_TAGS = "asset";

	/**
	 * Screen class for this run, set once by the parameterized runner.
	 */
	private final Class<? extends Activity> screen;
	private Application app;
	private DeviceHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private AudioService player;
	private AudioCacheService cache;

	public ScreenJobsTest(Class<? extends Activity> screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		// The host comes first, since the application and both services are taken from it.
		host = DeviceHost.start();
		app = host.app;
		// Every asset descriptor reads as one data source, which carries the assets' tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> ASSET_TAGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Any type but NONE; withoutTelephonyTheRowMenuOffersNoRingtone switches to NONE to show
		// the ringtone entry (group 1) then drops out.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

		// The host's service instances, read directly by tests for state, position, playlist and
		// cache files.
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		open();
	}

	@After
	public void tearDown()
	{
		// Stopping the host after every test leaves no services or server running into the next
		// one.
		host.stop();
	}

	// ---- the jobs ----

	@Test
	public void listShowsTheTracks()
	{
		// Two checks: each row shows its own item's title, and every title from the screen's
		// resource arrays whose type is not "playlist" appears somewhere among the rows' joined
		// texts.
		int rows = adapter().getItemCount();
		assertTrue(rows > 0);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows; i++)
		{
			String text = texts(row(i));
			assertTrue(text, text.contains(item(i).title));
			shown.add(text);
		}
		// Parallel arrays named after the screen, e.g. Audio184810_track_titles and
		// Audio184810_track_types, matched by index.
		String[] titles = array("track_titles");
		String[] types = array("track_types");
		for (int i = 0; i < titles.length; i++)
			if (!"playlist".equals(types[i]))
				assertTrue(titles[i], String.join("|", shown).contains(titles[i]));
	}

	@Test
	public void tappingARowPlaysIt()
	{
		// The second asset row (n counts from 0), so playback does not simply start on the first
		// track.
		int row = rowOf(AudioItem.StreamType.ASSET, 1);
		row(row).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(item(row).uri, player.getCurrentItem().uri);
		assertTrue(text(R.id.track_title).contains(item(row).title));
		// Total time must be the host's track length passed through the same TimeFormat the screen
		// uses.
		assertEquals(TimeFormat.format(DURATION), text(R.id.time_total));
	}

	@Test
	public void playPauseAndTheTimeBlinksWhilePaused()
	{
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// While paused, the current time must switch between visible and invisible over the next
		// two seconds.
		assertTrue(timeBlinks());
		// Leaving the screen stops the blinking; coming back starts it again.
		controller.pause().stop();
		assertFalse(timeBlinks());
		controller.start().resume();
		// Services are pumped after resuming so the screen has caught up with the paused player
		// before blinking is sampled.
		runServices();
		assertTrue(timeBlinks());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		// After 1.5 s of playing the current time must be shown, so the blinking has ended in the
		// visible state.
		idleFor(1500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
	}

	@Test
	public void previousAndNextMoveTheTrack()
	{
		// Starting on row 0 makes next land on row 1 and prev return to row 0; the list needs at
		// least two rows.
		row(0).performClick();
		runServices();
		click(R.id.next);
		assertEquals(item(1).uri, player.getCurrentItem().uri);
		assertTrue(text(R.id.track_title).contains(item(1).title));
		click(R.id.prev);
		assertEquals(item(0).uri, player.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
	}

	@Test
	public void seekBarAndTimesFollowPlayback()
	{
		row(0).performClick();
		runServices();
		SeekBar bar = (SeekBar)view(R.id.seekbar);
		assertEquals(DURATION, bar.getMax());
		// Advances the main looper's clock three seconds, so the player's position is at least
		// 3000 ms.
		idleFor(3000);
		int position = player.getCurrentPosition();
		assertTrue(position >= 3000);
		String time = text(R.id.time_current);
		// The label may lag a whole second behind the position; at 3020 ms it may read the format
		// of 3020 or of 2020.
		assertTrue(time, time.equals(TimeFormat.format(position)) || time.equals(TimeFormat.format(position - 1000)));

		// Calls the listener as a user drag (fromUser true) to 61000 ms; the player then seeks
		// there and the label reads "1:01".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
		runServices();
		assertTrue(player.getCurrentPosition() >= 61000);
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAreStoredAndRestored()
	{
		// Each indicator tap toggles its mode and toasts it; the first repeat tap gives ONE_TRACK.
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		// reopen builds a fresh activity with no saved instance state, so the checked items prove
		// the modes were stored elsewhere; a second repeat tap then moves from single to all.
		reopen();
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		click(R.id.indicator_repeat);
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStoredAndRestored()
	{
		select(R.id.shuffle_mode_on);
		select(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		reopen();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		// Turning both modes off and reopening shows the off state is stored too, not just
		// defaulted.
		select(R.id.shuffle_mode_off);
		select(R.id.repeat_mode_off);
		reopen();
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void shuffleOffPutsTheRowsBackInOrderAndNextGoesToTheRowBelow()
	{
		// Row uris before any shuffle, the order that shuffle off must bring back.
		List<String> inOrder = uris();
		select(R.id.shuffle_mode_on);
		// A draw may leave the order as it was: shuffle again until it moves.
		for (int i = 0; i < 20 && uris().equals(inOrder); i++)
		{
			select(R.id.shuffle_mode_off);
			select(R.id.shuffle_mode_on);
		}
		assertFalse(uris().equals(inOrder));
		// Plays the row holding the first track of the original order, so that after unshuffling
		// the current index must be 0.
		row(uris().indexOf(inOrder.get(0))).performClick();
		runServices();

		select(R.id.shuffle_mode_off);
		assertEquals(inOrder, uris());
		// The current index follows the playing track back to 0, so next goes to the second track
		// of the original order.
		assertEquals(0, player.getPlaylist().getCurrentIndex());
		click(R.id.next);
		assertEquals(inOrder.get(1), player.getCurrentItem().uri);
	}

	@Test
	public void shareFromTheMenuSendsTheTrackPlaying()
	{
		// The first remote-file row; the shared text must carry both its title and its uri.
		int row = rowOf(AudioItem.StreamType.FILE, 0);
		row(row).performClick();
		runServices();
		select(R.id.share);
		String text = sent();
		assertTrue(text, text.contains(item(row).title));
		assertTrue(text, text.contains(item(row).uri));
	}

	@Test
	public void shareTrackFromTheRowMenuSendsThatTrack()
	{
		int row = rowOf(AudioItem.StreamType.FILE, 0);
		// Group 4 of the row menu is the share entry here; no track need be playing.
		pick(row, 4);
		String text = sent();
		assertTrue(text, text.contains(item(row).title));
		assertTrue(text, text.contains(item(row).uri));
	}

	@Test
	public void refreshExpandsThePlaylistAgain()
	{
		// A fresh options menu; a null item means the screen does not offer refresh.
		MenuItem refresh = menu().findItem(R.id.refresh);
		if (refresh == null)
		{
			// The menu offers refresh only for an expandable playlist.
			String prefix = activity.getClass().getSimpleName() + "_track_";
			// Looks up the screen's track_types and track_files arrays by name; getIdentifier
			// gives 0 for a name that does not exist.
			assertFalse(Playlist.isExpandable(activity, app.getResources().getIdentifier(prefix + "types", "array", app.getPackageName()), app.getResources().getIdentifier(prefix + "files", "array", app.getPackageName())));
			return;
		}
		int rows = adapter().getItemCount();
		activity.onOptionsItemSelected(refresh);
		// Peeked before runServices so the expand intent is checked as the screen sent it.
		Intent expand = shadowOf(app).peekNextStartedService();
		assertTrue(expand.getAction(), expand.getAction().endsWith("action.EXPAND"));
		runServices();
		// After expansion the count equals the count before, so refresh rebuilt the list rather
		// than adding rows, and the last row still shows its title.
		assertEquals(rows, adapter().getItemCount());
		assertTrue(texts(row(rows - 1)).contains(item(rows - 1).title));
	}

	@Test
	public void stopEndsPlayback()
	{
		row(0).performClick();
		runServices();
		// Stop returns the time label to "0:00" and brings back the play button.
		select(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void theListPositionIsKept()
	{
		int last = adapter().getItemCount() - 1;
		recycler().scrollToPosition(last);
		idle();
		// The first fully visible row after scrolling to the end; above 0 only if the list really
		// scrolled.
		int top = ((LinearLayoutManager)recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue("the list must scroll for this test", top > 0);
		reopen();
		LinearLayoutManager layout = (LinearLayoutManager)recycler().getLayoutManager();
		// After reopening, that row must still be in the visible range and the list must not be
		// back at its top.
		assertTrue(layout.findFirstVisibleItemPosition() <= top && top <= layout.findLastVisibleItemPosition());
		assertTrue(layout.findFirstVisibleItemPosition() > 0);
	}

	@Test
	public void trackInfoOnAnAssetShowsItsTagsAndIsKeptAcrossRecreation()
	{
		// Registers the three tags under the shared asset key before asking for info.
		tags(ASSET_TAGS);
		int row = rowOf(AudioItem.StreamType.ASSET, 0);
		// Group 6 is the track-info entry; infoDialog waits for the dialog to load.
		pick(row, 6);
		Dialog info = infoDialog();
		assertShowsTags(info, item(row));

		// Recreate saves and restores instance state; with ShadowManagedDialogs the info dialog
		// comes back, and no progress spinner is left showing.
		controller.recreate();
		activity = controller.get();
		runServices();
		info = infoDialog();
		assertShowsTags(info, item(row));
		assertFalse(spinnerShown());
	}

	@Test
	public void trackInfoOnARemoteFileShowsItsTags()
	{
		int row = rowOf(AudioItem.StreamType.FILE, 0);
		tags(item(row).uri);
		pick(row, 6);
		assertShowsTags(infoDialog(), item(row));
	}

	@Test
	public void trackInfoOnTheLiveStreamShowsTheServersFiguresAndSong() throws IOException
	{
		int row = rowOf(AudioItem.StreamType.STREAM, 0);
		// Opens one listener connection and reads a byte so the server counts it before the info
		// is requested.
		InputStream listener = new URL(item(row).uri).openStream();
		listener.read();
		pick(row, 6);
		Dialog info = infoDialog();
		// Closed only after the dialog has loaded, so the figures include this listener.
		listener.close();
		String title = ((TextView)info.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.contains(item(row).title));
		assertTrue(title, title.contains("Evening Drive"));
		TextView figures = (TextView)info.findViewById(R.id.shoutcast_text);
		assertEquals(View.VISIBLE, figures.getVisibility());
		// The one open listener; the stand-in allows MAX_LISTENERS.
		String shown = figures.getText().toString();
		// The current-listener line takes two figures, both 1 for the single connection above; the
		// peak is 1 as well.
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_peak_listeners, 1)));
		assertTrue(shown, shown.contains(activity.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
		assertFalse(spinnerShown());
	}

	@Test
	public void trackInfoOnAnAssetThatCannotBeOpenedToastsAndLeavesNoSpinner()
	{
		int row = rowOf(AudioItem.StreamType.ASSET, 0);
		// Changing the adapter's item in place makes the asset open fail for every action on this
		// row.
		item(row).uri = "missing.wav";
		pick(row, 6);
		// Audio184808 toasts it; the others show the info dialog without tags.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || infoShown());
		// Reads the dialog's title if the info dialog appeared, else the latest toast; either must
		// name the track.
		String said = infoShown() ? ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString() : ShadowToast.getTextOfLatestToast();
		assertTrue(said, said.contains(item(row).title));
		assertFalse(spinnerShown());
	}

	@Test
	public void setAsRingtoneReachesSetRingtoneService()
	{
		// Both permissions granted so the ringtone path is not stopped by a permission check.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int row = rowOf(AudioItem.StreamType.ASSET, 0);
		pick(row, 1);
		// Searches the intents the host ran, so the service must have been started and pumped.
		Intent intent = started(SetRingtoneService.class);
		assertNotNull("SetRingtoneService was not started", intent);
		// Default -1 makes a missing extra fail rather than match.
		assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra("com.mivorio.dev663676.app659629.SetRingtoneService.RINGTONE_TYPE", -1));
		AudioItem sent = intent.getParcelableExtra("com.mivorio.dev663676.app659629.SetRingtoneService.AUDIO_ITEM");
		assertEquals(item(row).uri, sent.uri);
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheErrorInTheTitleLine()
	{
		int row = rowOf(AudioItem.StreamType.ASSET, 0);
		// Playing a missing asset leaves the player stopped and the title line beginning with the
		// unable-to-play text for that title.
		item(row).uri = "missing.wav";
		row(row).performClick();
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		String title = text(R.id.track_title);
		assertTrue(title, title.startsWith(activity.getString(R.string.unable_to_play, item(row).title)));
	}

	@Test
	public void withoutTelephonyTheRowMenuOffersNoRingtone()
	{
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Builds the row's context menu directly and lists the groups of visible items: group 1
		// must be absent and group 2 present.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(rowOf(AudioItem.StreamType.ASSET, 0)).createContextMenu(menu);
		List<Integer> offered = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				offered.add(menu.getItem(i).getGroupId());
		assertFalse(offered.toString(), offered.contains(1));
		assertTrue(offered.toString(), offered.contains(2));
	}

	@Test
	public void aLiveStreamIsRefusedAsRingtone()
	{
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A stream row's group-1 entry must start no service and toast that a live stream cannot
		// be a ringtone.
		pick(rowOf(AudioItem.StreamType.STREAM, 0), 1);
		assertNull(started(SetRingtoneService.class));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadStoresTheFileAndDeleteRemovesIt()
	{
		int row = rowOf(AudioItem.StreamType.FILE, 0);
		String uri = item(row).uri;
		// Group 12 starts a download; each waitFor round pumps services and checks the cache until
		// the file exists.
		pick(row, 12);
		waitFor(() -> { runServices(); return cache.hasFile(uri); });
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.length() > 44);
		// Download and play, once the player holds this playlist, plays the cached file.
		row(row).performClick();
		runServices();
		String downloaded = activity.getString(R.string.cache_state_downloaded);
		assertTrue(texts(row(row)).contains(downloaded));
		// Group 11 plays the row; the MediaPlayer's data source must be the cached file's path,
		// not the remote uri.
		pick(row, 11);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mediaPlayer()).getDataSource());

		// Group 19 deletes the cached file; waitFor pumps until the cache reports it gone.
		pick(row, 19);
		waitFor(() -> { runServices(); return !cache.hasFile(uri); });
		assertFalse(file.exists());
		// Playback is stopped before the row's label is checked again.
		select(R.id.stop);
		assertFalse(texts(row(row)).contains(downloaded));
	}

	// ---- the host: services, looper, stand-ins ----

	private void open()
	{
		// setup() takes the activity through create, start, resume and visible; services are then
		// pumped so the screen's state has settled.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		runServices();
	}

	private void reopen()
	{
		// The old activity is fully destroyed and services pumped before the new one is built from
		// nothing.
		controller.pause().stop().destroy();
		runServices();
		open();
	}

	private void idle()
	{
		// Runs tasks already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(long millis)
	{
		// Moves the main looper's clock forward, running every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs every service the app started, as the system would, until none is left. */
	private void runServices()
	{
		host.pump();
	}

	/** Waits for work on background threads (info tasks, downloads), running the main looper. */
	private void waitFor(BooleanSupplier done)
	{
		// At most 500 rounds with a 20 ms park, roughly ten seconds of real time before failing.
		for (int i = 0; i < 500; i++)
		{
			idle();
			if (done.getAsBoolean())
				return;
			// A real-time park gives background threads time to progress between looper runs.
			LockSupport.parkNanos(20_000_000L);
		}
		fail("timed out");
	}

	/** Whether the current time shows and hides over the next two seconds. */
	private boolean timeBlinks()
	{
		// Four samples 500 ms apart cover two seconds; both VISIBLE and INVISIBLE must be seen,
		// and GONE counts as neither.
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++)
		{
			idleFor(500);
			seen.add(view(R.id.time_current).getVisibility());
		}
		return seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE);
	}

	private void tags(String source)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	// ---- the screen: views, rows, menus, dialogs ----

	private View view(int id)
	{
		View view = activity.findViewById(id);
		// The resource entry name is the failure message, identifying which view is missing.
		assertNotNull(activity.getResources().getResourceEntryName(id), view);
		return view;
	}

	private String text(int id)
	{
		return ((TextView)view(id)).getText().toString();
	}

	private void click(int id)
	{
		// performClick returns true only when a click listener ran.
		assertTrue(view(id).performClick());
		runServices();
	}

	private RecyclerView recycler()
	{
		// audio_main's list is the app's DetachingRecyclerView.
		return (DetachingRecyclerView)view(R.id.recycler);
	}

	private PlaylistAdapter adapter()
	{
		return (PlaylistAdapter)recycler().getAdapter();
	}

	private AudioItem item(int row)
	{
		return adapter().getItem(row);
	}

	private View row(int row)
	{
		// Scrolling and idling binds the row; findViewHolderForAdapterPosition gives null for a
		// row not laid out.
		recycler().scrollToPosition(row);
		idle();
		RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(row);
		assertNotNull("row " + row, holder);
		return holder.itemView;
	}

	/** The tracks' uris, in the rows' order. */
	private List<String> uris()
	{
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < adapter().getItemCount(); i++)
			uris.add(item(i).uri);
		return uris;
	}

	/** The n-th row (from 0) of the given kind. */
	private int rowOf(AudioItem.StreamType type, int n)
	{
		// n-- counts down only on matching rows; for n = 1 the first match tests 1 == 0 and leaves
		// n at 0, so the second match returns.
		for (int i = 0; i < adapter().getItemCount(); i++)
			if (item(i).streamType == type && n-- == 0)
				return i;
		throw new AssertionError("no " + type + " row");
	}

	private String[] array(String name)
	{
		// Resource names are the screen class's simple name, an underscore and the given name.
		int id = activity.getResources().getIdentifier(screen.getSimpleName() + "_" + name, "array", activity.getPackageName());
		return activity.getResources().getStringArray(id);
	}

	/** The texts of a view and its children, joined with "|". */
	private static String texts(View view)
	{
		// A hidden TextView counts as empty text; a ViewGroup adds each child's text followed by
		// "|", and any other view gives "".
		if (view instanceof TextView)
			return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : "";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				all.append(texts(((ViewGroup)view).getChildAt(i))).append('|');
		return all.toString();
	}

	/** Long-press menu of a row: picks the entry of the given group, as a user would. */
	private void pick(int row, int group)
	{
		// Built as a long-press would build it; the first item of the given group is selected.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				assertTrue(activity.onContextItemSelected(menu.getItem(i)));
				runServices();
				return;
			}
		}
		fail("row " + row + " offers no entry of group " + group);
	}

	/** The options menu as the screen builds and prepares it. */
	private MediaPlayer mediaPlayer()
	{
		try
		{
			// Reads AudioService's private field "player" by reflection to reach its MediaPlayer.
			Field field = AudioService.class.getDeclaredField("player");
			field.setAccessible(true);
			return (MediaPlayer)field.get(player);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private Menu menu()
	{
		// A fresh menu each call, created then prepared, so checked items show the screen's
		// current modes.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id)
	{
		// A null item fails, naming the resource, instead of sending null to the screen.
		MenuItem item = menu().findItem(id);
		assertNotNull(activity.getResources().getResourceEntryName(id), item);
		activity.onOptionsItemSelected(item);
		runServices();
	}

	/** The text of the ACTION_SEND the screen started. */
	private String sent()
	{
		// getNextStartedActivity removes the intent it returns, so each call sees the next one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Intent started(Class<?> service)
	{
		// Returns the first intent ran by the host whose component class matches, or null if none
		// did.
		for (Intent intent : host.ran)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		return null;
	}

	private Dialog infoDialog()
	{
		// Info loads on a background thread, so the dialog is waited for before it is read.
		waitFor(ScreenJobsTest::infoShown);
		return ShadowDialog.getLatestDialog();
	}

	private static boolean infoShown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog with title_text counts, which leaves out progress dialogs.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private boolean spinnerShown()
	{
		// Any showing ProgressDialog, not only the latest dialog, counts as a spinner.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	/** The title always shows; artist, album and year show the host's tags, except on Audio184808, which hides them. */
	private void assertShowsTags(Dialog info, AudioItem item)
	{
		String title = ((TextView)info.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.contains(item.title));
		int[] ids = { R.id.artist_text, R.id.album_text, R.id.year_text };
		String[] tags = { "Tag Artist", "Tag Album", "1999" };
		for (int i = 0; i < ids.length; i++)
		{
			TextView view = (TextView)info.findViewById(ids[i]);
			// Audio184808 must hide all three; other screens must show each with exactly the tag
			// text, and a hidden view compares as null.
			if (screen == Audio184808.class)
				assertTrue(tags[i], view.getVisibility() != View.VISIBLE);
			else
				assertEquals(tags[i], view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
		}
	}
}
