/*
 * Drives the player service directly under Robolectric with a fresh DeviceHost per test, whose
 * media player reports every data source as TRACK_MILLIS long, so moving the main looper's clock
 * by that much ends a track. send() hands an intent to onStartCommand and idle() runs the looper
 * work that is due, so assertions see the player after it has reacted. One test follows the end of
 * a track through each repeat mode; the other checks that a play request for an unknown playlist
 * first starts its loader and plays only once onPlaylistLoaded delivers it.
 */
package com.mivorio.dev663676.app659629;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix of the extra keys the player reads, completed as in X + "extra.TRACK_INDEX".
	 */
	private static final String X = "com.mivorio.dev663676.app659629.";
	/**
	 * Length the shadow player gives every track (125000 ms), so idling this long finishes one
	 * track.
	 */
	private static final int MILLIS = DeviceHost.TRACK_MILLIS;

	private DeviceHost host;
	private AudioService service;

	@Before
	public void setUp() throws IOException
	{
		// DeviceHost reads this through Integer.getInteger and falls back to 8765, so clearing it
		// right after start() keeps other tests on the fixed port.
		System.setProperty("stream.server.port", "0"); // no stream played here; any free port
		host = DeviceHost.start();
		System.clearProperty("stream.server.port");
		// The same instance the host binds for AudioService, so binds and these direct calls reach
		// one player.
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Asset tracks titled "Tone 1", "Tone 2", … in file order; the titles are passed as
	 * descriptions too.
	 */
	private static Playlist playlist(String id, String... files)
	{
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			titles[i] = "Tone " + (i + 1);
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander(id, "Audio184808/playlist_1").addTracks(files, titles, titles, types).build();
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, service, AudioService.class);
		// A negative index sends the action without any track extra.
		if (trackIndex >= 0)
			intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		// idle(0) runs only work already due, so no playback time passes here.
		idle(0);
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void aFinishedTrackFollowsTheRepeatMode()
	{
		Playlist playlist = playlist("p", "tone_1.wav", "tone_2.wav");
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// MILLIS + 100 passes the end of track 1 by 100 ms; ONE_TRACK restarts it, so the index
		// stays 1 and the position is back near the start.
		idle(MILLIS + 100);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < MILLIS / 2);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The restarted track 1 ends again within this MILLIS, and ALL_TRACKS wraps from the last
		// index to 0.
		idle(MILLIS);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Tone 1", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Under OFF, track 0 ends, then track 1 ends with nothing after it, so two lengths plus
		// slack reach the stopped state.
		idle(2 * MILLIS + 100);
		assertTrue(service.isStopped());
	}

	@Test
	public void downloadAndPlayLoadsAnUnknownPlaylistThenPlaysItsTrack()
	{
		Context app = host.app;
		Intent load = new Intent("load", null, app, Audio184808_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
		play.putExtra(X + "extra.TRACK_INDEX", 1);
		play.putExtra(X + "extra.PLAYLIST_ID", "other");
		play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		idle(0);
		// The PendingIntent's service start is recorded by Robolectric, while the player stays
		// stopped because it has no playlist "other" yet.
		assertEquals("load", shadowOf(host.app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// The loaded playlist comes in through the static callback; the pending TRACK_INDEX 1 is
		// then played, hence "Tone 2".
		AudioService.onPlaylistLoaded(playlist("other", "tone_1.wav", "tone_2.wav"));
		idle(0);
		assertEquals("other", service.getPlaylist().id);
		assertEquals("Tone 2", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
