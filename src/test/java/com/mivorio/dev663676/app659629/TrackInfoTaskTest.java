/*
 * Runs the live-stream and track-tag info tasks as the screens do and records every listener or
 * callback answer, in arrival order, in one list that each test then checks. The helper that
 * finishes a task waits on its background result and then runs the main looper, so answers posted
 * to the main thread are in the list before the assertions. Stream sources are either a
 * StreamServer or a local JDK HttpServer on a free loopback port.
 */
package com.mivorio.dev663676.app659629;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The track-info tasks as the screens run them: execute, then the answer on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/**
	 * Results are stored as objects and errors as "code url" strings, so one list shows both and
	 * their order.
	 */
	private final List<Object> answers = new ArrayList<>();
	private StreamServer server;

	private final InfoTask.InfoListener liveListener = new InfoTask.InfoListener()
	{
		@Override
		public void onInfoLoaded(PlaylistResult result)
		{
			answers.add(result);
		}

		@Override
		public void onError(String url, int code)
		{
			answers.add(code + " " + url);
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback()
	{
		@Override
		public void onTrackInfo(TrackInfo info)
		{
			answers.add(info);
		}
	};

	@After
	public void stopServer()
	{
		// Null when a test made no server or stopped its own.
		if (server != null)
			server.stop();
	}

	private void finish(InfoTask<?, ?> task) throws Exception
	{
		// get() blocks until the background work ends; only then does idling the main looper
		// deliver the answers it posted.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverDownGivesTheErrorWithTheStreamUrlThenEmpty() throws Exception
	{
		// Port 0 takes a free port; stopping the server right after reading it leaves a URL that
		// nothing answers on.
		server = StreamServer.start(0);
		String stream = "http://localhost:" + server.getPort() + "/stream";
		server.stop();
		// Cleared so the @After method does not stop it a second time.
		server = null;

		LiveStreamInfoTask task = new LiveStreamInfoTask(liveListener);
		task.execute(stream);
		finish(task);

		assertEquals(2, answers.size());
		assertEquals("-1 " + stream, answers.get(0));
		// assertSame requires empty() to hand back the same instance every time.
		assertSame(PlaylistResult.empty(), answers.get(1));
	}

	@Test
	public void pageWithoutStatusLineGivesBadHtmlCodeThenEmpty() throws Exception
	{
		// A host whose /7.html is an ordinary page, not a status line.
		final byte[] page = Files.readAllBytes(new File("stubs/media/error.html").toPath());
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		host.createContext("/7.html", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		host.start();
		// The host serves only /7.html; the expected code -3 rests on the task reading that page
		// from the stream URL's host and port and finding no status line.
		String stream = "http://localhost:" + host.getAddress().getPort() + "/;stream.mp3";
		try
		{
			LiveStreamInfoTask task = new LiveStreamInfoTask(liveListener);
			task.execute(stream);
			finish(task);
		}
		finally
		{
			// Stopped here rather than in @After because this host is a local variable.
			host.stop(0);
		}

		assertEquals(2, answers.size());
		assertEquals("-3 " + stream, answers.get(0));
		assertSame(PlaylistResult.empty(), answers.get(1));
	}

	@Test
	public void unreadableFileGivesNullInfo() throws Exception
	{
		String url = "http://localhost:8765/files/missing.wav";
		// The shadow throws for this exact data source, a URL with empty headers, so no server is
		// contacted on port 8765.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
				new IllegalArgumentException("no such file"));

		TrackInfoTask task = new TrackInfoTask(tagCallback);
		task.execute(url);
		finish(task);

		assertEquals(1, answers.size());
		// A failed read gives exactly one answer, a null TrackInfo, and no separate error call.
		assertEquals(null, answers.get(0));
	}
}
