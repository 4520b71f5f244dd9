/*
 * Tests the download cache end to end against a local HTTP server that serves a 64 KiB track, an
 * HTML page and a slow 8 MiB file that pauses until the test releases it. setUp registers the
 * cache file, starts the server and records the ERROR and CANCELLED broadcasts in a list that the
 * tests inspect. drive must be called after each action, because the started services only run
 * when it polls for them, and waitFor repeats drive until the background download reaches the
 * expected state. The three tests cover storing and reloading a download, cancelling a running and
 * a queued download, and refusing an HTML answer.
 */
package com.mivorio.dev663676.app659629;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// The download cache, driven the way the program joins it: AudioCacheService starts FileDownloader
// and its loader and saver; a tiny HTTP server stands in for the track host.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Package prefix shared by every action and extra name used below.
	 */
	private static final String P = "com.mivorio.dev663676.app659629.";
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * 8 << 20 is 8,388,608 bytes (8 MiB); the slow handler sends 3 MiB, then waits, then sends the
	 * remaining 5 MiB.
	 */
	private static final int SLOW_SIZE = 8 << 20;

	/**
	 * Filled from Random(1), so its contents are the same on every run and can be compared byte
	 * for byte.
	 */
	private final byte[] track = new byte[65536];
	/**
	 * Counted down once the first 3 MiB of the slow file have been flushed, which shows the
	 * download is really under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Holds back the rest of the slow file until the test counts it down, or for at most 10
	 * seconds.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String base;
	private FileDownloader downloader;
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered before any service starts, as the program does; the restart test registers it
		// again.
		AudioCacheService.registerCache(CACHE_FILE, null);
		new Random(1).nextBytes(track);
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets the blocked slow handler keep other requests from waiting behind it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(track);
			}
		});
		server.createContext("/page.html", exchange -> {
			byte[] page = "<html>not found</html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.createContext("/slow.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The full length is declared up front, so the client sees a partial body while the
			// handler is held back.
			exchange.sendResponseHeaders(200, SLOW_SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[3 << 20]);
				out.flush();
				slowStarted.countDown();
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(new byte[SLOW_SIZE - (3 << 20)]);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The receiver's filter includes CATEGORY_DEFAULT, so it only matches broadcasts that
		// carry that category and no other.
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Releasing the latch lets a still-blocked slow handler finish before the server stops.
		slowRelease.countDown();
		server.stop(0);
	}

	// Runs the services that were started: FileDownloader as one long-lived IntentService (its
	// queue on its worker thread), the loader and saver once each, then delivers the broadcasts.
	private void drive() {
		Intent intent;
		// Pending main-thread work runs first, since it may start services.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())) {
				// A single FileDownloader instance is kept so later starts, cancels included,
				// reach the service that holds the running download; startId increases with each
				// start.
				if (downloader == null) {
					downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
				}
				downloader.onStartCommand(intent, 0, ++startId);
			} else if (name.equals(AudioCacheLoader.class.getName())) {
				// The loader and saver are built fresh and their onHandleIntent is called
				// directly, so their work is done when the call returns.
				Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			}
			// Idling after each service delivers its broadcasts and posts any services it started
			// before the next poll.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of 10 ms sleep plus a drive, about 5 seconds of sleep, before the
		// final assert fails with "timed out".
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			drive();
		}
		assertTrue("timed out", condition.call());
	}

	private AudioCacheService startCacheService() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.selectFile(CACHE_FILE);
		// Drives the services that selectFile started before the test uses the cache.
		drive();
		return service;
	}

	private int count(String action, String fromUri) {
		int n = 0;
		for (Intent intent : broadcasts) {
			// Counts only broadcasts with this action whose FROM_URI extra names the given url.
			n += intent.getAction().equals(action) && fromUri.equals(intent.getStringExtra(P + "extra.FROM_URI")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void downloadIsStoredKeptAfterRestartAndPlayedFromCache() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		service.selectFile(CACHE_FILE);
		drive();
		final String url = base + "/track.wav";
		assertTrue(service.download(url, false, false, null));
		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
		assertTrue(service.getCacheItem(url).available);
		assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		// The cache record file is written to the app's files directory.
		assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

		// A new process: the cache comes back from audio_cache.dat.
		controller.destroy();
		// Runs whatever services the destroy started, before the cache is registered and started
		// again.
		drive();
		AudioCacheService.registerCache(CACHE_FILE, null);
		AudioCacheService restarted = startCacheService();
		CacheItem item = restarted.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.available);
		assertTrue(new File(restarted.getFilePath(item.fileName)).exists());

		// Download and play of the cached track plays it at once, with no download notification.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), 0);
		assertTrue(restarted.download(url, false, true, play));
		drive();
		// The last broadcast sent is the test's PLAY intent, so the PendingIntent was fired.
		assertEquals(P + "test.PLAY", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		// No service was started, so no new download was queued for the cached track.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(restarted).getLastForegroundNotification());
	}

	@Test
	public void cancelStopsTheRunningAndTheQueuedDownloadOnly() throws Exception {
		final AudioCacheService service = startCacheService();
		final String slow = base + "/slow.wav";
		// The query strings make the cache treat these as two separate tracks while the server
		// answers both with the same handler.
		final String queued = base + "/track.wav?queued";
		final String next = base + "/track.wav?next";
		service.download(slow, false, false, null);
		service.download(queued, false, false, null);
		service.download(next, false, false, null);
		drive();
		// The slow download must be running before the cancels, so that one cancel hits a running
		// job and the other a queued one.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		waitFor(() -> service.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);

		// The queued track is cancelled before the running one.
		service.cancelDownload(queued);
		service.cancelDownload(slow);
		drive();
		// The slow handler is released only after the cancels, so its remaining bytes arrive after
		// the cancel.
		slowRelease.countDown();
		// The third track finishing shows the queue moves on after both cancels.
		waitFor(() -> service.getCacheItem(next).state == CacheItem.CacheState.DOWNLOADED);

		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(slow).state);
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(queued).state);
		File slowFile = new File(service.getFilePath(slow));
		assertFalse(slowFile.exists());
		// No leftover partial file remains next to the target file.
		assertFalse(new File(slowFile.getPath() + ".part").exists());
		assertFalse(new File(service.getFilePath(queued)).exists());
		assertEquals(1, count(P + "FileDownloader.broadcast.CANCELLED", slow));
		assertEquals(1, count(P + "FileDownloader.broadcast.CANCELLED", queued));
		// A cancel with no extras (cancel all) is no download: no crash, no error.
		downloader.onHandleIntent(new Intent(P + "FileDownloader.action.CANCEL"));
		drive();
		for (Intent intent : broadcasts) {
			assertFalse(intent.getAction().equals(P + "FileDownloader.broadcast.ERROR"));
		}
	}

	@Test
	public void anHtmlAnswerIsRefusedWithError() throws Exception {
		final AudioCacheService service = startCacheService();
		final String url = base + "/page.html";
		service.downloadFile(url);
		// The HTML page is served with status 200, so the text/html content type is what makes the
		// download fail.
		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);
		assertFalse(service.hasFile(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		// The error message names the content type that was refused.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
	}
}
