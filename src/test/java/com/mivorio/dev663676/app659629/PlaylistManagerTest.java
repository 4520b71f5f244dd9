/*
 * Runs each screen's playlist-manager IntentService through expand, fresh load, stale load and
 * missing file, plus an unreadable file and an expand after a cancel. A receiver on the
 * LocalBroadcastManager collects the manager's broadcasts; handle() clears them, calls
 * onHandleIntent by reflection on the test thread and idles the main looper, so every broadcast
 * has arrived before assertions. Expansion always reads Audio184808's resource arrays, whose
 * remote M3U is fetched from the server on port 8765 started once for the class. check() takes
 * each manager's static setter and getter as method references, because their names differ from
 * class to class.
 */
package com.mivorio.dev663676.app659629;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each playlist manager expands Audio184808's arrays (with its remote M3U) and hands them to the player, saves, loads, ages and misses the file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P is the package prefix of every action; E prefixes the manager's extra keys.
	 */
	private static final String P = "com.mivorio.dev663676.app659629.";
	private static final String E = P + "PlaylistManager.extra.";
	/**
	 * Shared by all tests and null when that port was already taken.
	 */
	private static StreamServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last handle().
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@BeforeClass
	public static void startServer() {
		try {
			server = StreamServer.start(8765);
		} catch (IOException alreadyServed) {
			// another run's stand-in serves the same files on this port
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * One test per manager; only the class, screen name and accessor pair change.
	 */
	@Test public void manager184807() throws Exception { check(Audio184807_PlaylistManager.class, "Audio184807", Audio184807_PlaylistManager::setCurrentPlaylist, Audio184807_PlaylistManager::getCurrentPlaylist); }
	@Test public void manager184808() throws Exception { check(Audio184808_PlaylistManager.class, "Audio184808", Audio184808_PlaylistManager::setLastPlaylist, Audio184808_PlaylistManager::getLastPlaylist); }
	@Test public void manager184810() throws Exception { check(Audio184810_PlaylistManager.class, "Audio184810", Audio184810_PlaylistManager::setCurrentPlaylist, Audio184810_PlaylistManager::getCurrentPlaylist); }
	@Test public void manager184812() throws Exception { check(Audio184812_PlaylistManager.class, "Audio184812", Audio184812_PlaylistManager::setLoadedPlaylist, Audio184812_PlaylistManager::getLoadedPlaylist); }
	@Test public void manager184814() throws Exception { check(Audio184814_PlaylistManager.class, "Audio184814", Audio184814_PlaylistManager::setCurrentPlaylist, Audio184814_PlaylistManager::getCurrentPlaylist); }
	@Test public void manager184816() throws Exception { check(Audio184816_PlaylistManager.class, "Audio184816", Audio184816_PlaylistManager::setCurrentPlaylist, Audio184816_PlaylistManager::getCurrentPlaylist); }
	@Test public void manager184831() throws Exception { check(Audio184831_PlaylistManager.class, "Audio184831", Audio184831_PlaylistManager::setCurrentPlaylist, Audio184831_PlaylistManager::getCurrentPlaylist); }

	/** A file that can't be read as a playlist is a failed load: ERROR_LOADING is broadcast and stays stored. */
	@Test
	public void unreadableFileIsAnErrorLoading() throws Exception {
		IntentService manager = start(Audio184816_PlaylistManager.class, "Audio184816");
		// Written under the name the LOAD intent asks for, so the load finds a file but no
		// playlist in it.
		FileOutputStream out = app.openFileOutput("Audio184816_playlist.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		handle(manager, load("Audio184816", 0));
		// The failure shows both in the broadcast's STATUS extra and in the status the manager
		// keeps.
		assertEquals("ERROR_LOADING", last("Audio184816", "PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio184816_PlaylistManager.getStatus(app));
	}

	/** An EXPAND that arrives after a CANCEL ends as CANCELLED_EXPANDING, not ERROR_EXPANDING. */
	@Test
	public void cancelledExpandStaysCancelled() throws Exception {
		IntentService manager = start(Audio184808_PlaylistManager.class, "Audio184808");
		Audio184808_PlaylistManager.setLastPlaylist(skeleton("Audio184808"));
		// CANCEL is sent through onStartCommand before the EXPAND is handled directly.
		manager.onStartCommand(new Intent(P + "Audio184808.PlaylistManager.action.CANCEL"), 0, 1);
		handle(manager, expand("Audio184808"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio184808_PlaylistManager.readStatus(app));
		// The cancelled expand sends exactly one broadcast.
		assertEquals(1, received.size());
	}

	private void check(Class<? extends IntentService> cls, String screen, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) throws Exception {
		IntentService manager = start(cls, screen);
		// A created player holding the same skeleton, so the test can see the expand replace it
		// there too.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		Playlist skeleton = skeleton(screen);
		setPlaylist.accept(skeleton);
		player.get().setPlaylist(skeleton);
		String file = screen + "_playlist.json";

		// With SAVE_AFTER_EXPANDING, the expand writes the JSON file under the FILENAME extra.
		handle(manager, expand(screen));
		assertTrue(app.getFileStreamPath(file).exists());
		Playlist expanded = getPlaylist.get();
		assertEquals(screen, last(screen, "PLAYLIST_EXPANDED").getStringExtra(E + "PLAYLIST_ID"));
		// two assets, then the M3U's remote file and live stream
		assertEquals(4, expanded.size());
		assertEquals("Remote Track", expanded.getItem(2).title);
		assertTrue(expanded.getItem(3).streamType.isLive());
		// the player holding the skeleton takes over the expanded playlist
		assertSame(expanded, player.get().getPlaylist());
		// Destroyed here; the later steps use only the manager's stored playlist and file.
		player.destroy();

		// Clearing the stored playlist makes the next getter result come only from the file load.
		setPlaylist.accept(null);
		// A 60000 ms maximum age easily covers a file written moments ago.
		handle(manager, load(screen, 60000));
		assertNotNull(last(screen, "PLAYLIST_LOADED"));
		Playlist loaded = getPlaylist.get();
		assertEquals(expanded.id, loaded.id);
		for (int i = 0; i < expanded.size(); i++) {
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
			assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
			assertEquals(expanded.getItem(i).streamType, loaded.getItem(i).streamType);
		}

		// Sleeping 20 ms makes the file older than the 10 ms maximum age of the next load, so the
		// load reports STALE.
		Thread.sleep(20);
		handle(manager, load(screen, 10));
		assertEquals("STALE", last(screen, "PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));

		// With the file deleted, the same load reports NOT_FOUND.
		assertTrue(app.deleteFile(file));
		handle(manager, load(screen, 60000));
		assertEquals("NOT_FOUND", last(screen, "PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
	}

	private IntentService start(Class<? extends IntentService> cls, String screen) {
		IntentFilter filter = new IntentFilter();
		// One action per broadcast kind, named as P + screen + ".PlaylistManager.broadcast." +
		// kind.
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
		}
		// Adding DEFAULT lets broadcasts that carry that category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// create() runs onCreate only; intents then reach the manager through handle() or
		// onStartCommand.
		return Robolectric.buildIntentService(cls).create().get();
	}

	/** The screens' skeleton: no tracks yet, the screen's name as id (as Audio184808 builds it). */
	private static Playlist skeleton(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.path = screen + "/playlist";
		expander.id = screen;
		return expander.build();
	}

	private Intent expand(String screen) {
		Intent intent = new Intent(P + screen + ".PlaylistManager.action.EXPAND");
		// Every manager is given Audio184808's arrays, whatever screen it serves, so every check
		// expects the same four tracks.
		intent.putExtra(E + "FILES_RES_ID", R.array.Audio184808_track_files);
		intent.putExtra(E + "TITLES_RES_ID", R.array.Audio184808_track_titles);
		intent.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio184808_track_descriptions);
		intent.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio184808_track_types);
		intent.putExtra(E + "FILENAME", screen + "_playlist.json");
		intent.putExtra(E + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent load(String screen, long maxAgeMillis) {
		Intent intent = new Intent(P + screen + ".PlaylistManager.action.LOAD");
		intent.putExtra(E + "FILENAME", screen + "_playlist.json");
		intent.putExtra(E + "MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	private void handle(IntentService manager, Intent intent) throws Exception {
		received.clear();
		// getDeclaredMethod finds only the manager class's own declaration, so each manager must
		// declare onHandleIntent itself; it is protected, hence setAccessible.
		Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(manager, intent);
		// LocalBroadcastManager delivers through the main looper, so received fills only after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first broadcast of this kind since the last handle(), or null. */
	private Intent last(String screen, String broadcast) {
		for (Intent intent : received) {
			if (intent.getAction().equals(P + screen + ".PlaylistManager.broadcast." + broadcast)) {
				return intent;
			}
		}
		// assertFalse with true always fails, naming the missing kind and listing what did arrive;
		// the return is never reached.
		assertFalse("no " + broadcast + " in " + received, true);
		return null;
	}
}
