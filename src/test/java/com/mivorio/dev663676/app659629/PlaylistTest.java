/*
 * Checks Playlist's own rules without a device: play order under shuffle, how next and previous
 * move for each advance reason and repeat mode, saving and reloading through PlaylistLoader, and
 * M3U expansion from a local HTTP server. tracks() makes track 0 an asset, track 1 a stream and
 * every other track a file, so the saved type of each can be read back.
 */
package com.mivorio.dev663676.app659629;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist's rules: play order, advancing, the saved file and the M3U expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist tracks(int count) {
		String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".wav";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			// Track 0 is an asset and track 1 a "stream", which the saved-file test reads back as
			// live.
			types[i] = i == 0 ? "asset" : i == 1 ? "stream" : "file";
		}
		// The folder given here is what the reloaded playlist must report as folder.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Screen/playlist_1");
		return expander.addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void shuffleAndBackToSequentialKeepsTheCurrentTrack() {
		Playlist playlist = tracks(20);
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling keeps Track 7 current; with 20 tracks the drawn order is taken to differ from
		// file order, so hasSameTracks fails.
		playlist.shuffle();
		assertEquals("Track 7", playlist.getCurrentItem().title);
		assertFalse(playlist.hasSameTracks(tracks(20)));

		// Back to SEQUENTIAL as the screens do it: the mode alone, no new draw.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// Setting the mode alone restores file order, and Track 7 is again at index 7.
		assertTrue(playlist.hasSameTracks(tracks(20)));
		assertEquals(7, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousWrapAndFollowTheRepeatMode() {
		Playlist playlist = tracks(3);
		playlist.setCurrentIndex(2);
		// A MANUAL next from the last index wraps to 0, and previous from 0 wraps back to 2.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		// TRACK_ENDED on the last track under the default repeat mode leaves no current track,
		// index -1.
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 0 when the track ends, but a MANUAL next still moves on to 1.
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void savedFileKeepsPlayOrderCurrentTrackAndModes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = tracks(10);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.shuffle();
		// The index is set after the shuffle, so the reload must keep both 4 and the shuffled
		// order.
		playlist.setCurrentIndex(4);
		new Playlist.PlaylistLoader(playlist).save(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		Playlist read = loader.createPlaylist(context);
		assertTrue(read.hasSameTracks(playlist));
		assertEquals(4, read.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
		assertEquals("Screen/playlist_1", read.folder);
		// Tracks are found by uri because the saved order is shuffled.
		assertTrue(read.getItem(read.indexOfUri("t0.wav")).isAsset());
		assertTrue(read.getItem(read.indexOfUri("t1.wav")).streamType.isLive());
		// Loading fills a nonzero timestamp.
		assertNotEquals(0, loader.timestamp);
	}

	@Test
	public void m3uEntriesBecomeFilesAndLiveStreamsAndAFailedDownloadBuildsNothing() throws Exception {
		// Port 0 on loopback takes a free port, read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Three entries: an EXTINF with duration 123, one with -1, and a bare URL with no
			// EXTINF; the blank line adds no track.
			byte[] body = ("#EXTM3U\n#EXTINF:123,Song A\nhttp://h/a.mp3\n\n#EXTINF:-1,Radio\nhttp://h/live\nhttp://h/bare.mp3\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist playlist = new Playlist.PlaylistExpander("id", "name")
					.addTracks(new String[] { base + "/list.m3u" }, new String[] { "List" }, new String[] { "d" }, new String[] { "playlist" })
					.build();
			// The single "playlist" track is replaced by its three entries.
			assertEquals(3, playlist.size());
			assertEquals("Song A", playlist.getItem(0).title);
			// Duration 123 gives a non-live track; -1 gives a live one.
			assertFalse(playlist.getItem(0).streamType.isLive());
			assertEquals("Radio", playlist.getItem(1).title);
			assertTrue(playlist.getItem(1).streamType.isLive());
			// An entry with no EXTINF line still becomes a track, with the URL as its uri.
			assertEquals("http://h/bare.mp3", playlist.getItem(2).uri);

			// The server answers 404 for missing.m3u, and build then returns null instead of a
			// partial playlist.
			assertNull(new Playlist.PlaylistExpander("id", "name")
					.addTracks(new String[] { base + "/missing.m3u" }, new String[] { "x" }, new String[] { "" }, new String[] { "playlist" })
					.build());
		} finally {
			server.stop(0);
		}
	}
}
