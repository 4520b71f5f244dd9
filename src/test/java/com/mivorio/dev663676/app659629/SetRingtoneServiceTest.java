/*
 * Runs SetRingtoneService against a DeviceHost and an in-memory media provider. setAs sends one
 * intent with item, folder and type extras and pumps the host until the service has run, while a
 * local receiver records each RINGTONE_SET or ERROR action it broadcasts in results. assertDefault
 * follows the system default of a kind to its provider row and checks that the row's file holds
 * the expected bytes and its kind flag is 1.
 */
package com.mivorio.dev663676.app659629;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Prefix of the service's extra names and broadcast actions.
	 */
	private static final String P = "com.mivorio.dev663676.app659629.SetRingtoneService.";

	/** Stand-in for the system's media provider: rows of values in memory. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Rows by id in ascending order; ids start at 1.
		 */
		final Map<Long, ContentValues> rows = new TreeMap<>();

		@Override public boolean onCreate() { return true; }

		@Override public Uri insert(Uri uri, ContentValues values)
		{
			// Ids are count plus one, so they stay unique only because delete never removes a row.
			long id = rows.size() + 1;
			rows.put(id, new ContentValues(values));
			return ContentUris.withAppendedId(uri, id);
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// One row for the uri's id, holding only the requested columns in projection order.
			MatrixCursor cursor = new MatrixCursor(projection);
			ContentValues row = rows.get(ContentUris.parseId(uri));
			List<Object> values = new ArrayList<>();
			for (String column : projection)
				values.add(row.get(column) instanceof Boolean ? ((Boolean) row.get(column) ? 1 : 0) : row.get(column)); // as SQLite stores it
			cursor.addRow(values);
			return cursor;
		}

		@Override public String getType(Uri uri)
		{
			ContentValues row = rows.get(ContentUris.parseId(uri));
			// The stored MIME type, or null for an id with no row.
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private DeviceHost host;
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() throws IOException
	{
		System.setProperty("stream.server.port", "0"); // no stream played here; any free port
		host = DeviceHost.start();
		// Cleared once the host has started, so no later test reads a leftover value.
		System.clearProperty("stream.server.port");
		// Registered under authority "media", which assertDefault routes its queries to.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// An intent matches only if the filter holds each of its categories, so DEFAULT is listed
		// alongside both actions.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	private void setAs(AudioItem item, String folder, int type)
	{
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", folder);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// pump runs the started service, so its broadcast has arrived by the time setAs returns.
		host.app.startService(intent);
		host.pump();
	}

	// The default of the kind points at a MediaStore entry marked for that kind whose file holds the bytes.
	private void assertDefault(int type, String flag, byte[] bytes) throws IOException
	{
		// The default uri for the kind as stored in settings; its authority is rewritten to
		// "media" so the query reaches the provider above.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		assertNotNull(uri);
		uri = uri.buildUpon().encodedAuthority("media").build();
		try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null))
		{
			cursor.moveToFirst();
			assertArrayEquals(bytes, Files.readAllBytes(new File(cursor.getString(0)).toPath()));
			// The flag column reads 1 because query turns a stored true into 1.
			assertEquals(1, cursor.getInt(1));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns 0 or -1, then closes the stream.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void anAssetTrackBecomesTheDefaultOfEachKind() throws IOException
	{
		// Asset folder of the first playlist; the expected bytes are read from the same file the
		// service gets.
		String folder = "Audio184808/playlist_1";
		byte[] bytes = readAll(host.app.getAssets().open(folder + "/tone_1.wav"));
		AudioItem item = new AudioItem("Low tone", "tone_1.wav", "", AudioItem.StreamType.ASSET);
		setAs(item, folder, RingtoneManager.TYPE_RINGTONE);
		setAs(item, folder, RingtoneManager.TYPE_NOTIFICATION);
		setAs(item, folder, RingtoneManager.TYPE_ALARM);
		// One broadcast per call, three in all; the last is RINGTONE_SET.
		assertEquals(3, results.size());
		assertEquals(P + "RINGTONE_SET", results.get(2));
		assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, bytes);
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, bytes);
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, bytes);
	}

	@Test
	public void aRemoteFileIsDownloadedAndAMissingOneReportsError() throws IOException
	{
		final byte[] bytes = "RIFF-remote-track".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, read back when the base uri is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/remote.wav", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
			setAs(new AudioItem("Remote", base + "remote.wav", "", AudioItem.StreamType.FILE), null, RingtoneManager.TYPE_RINGTONE);
			assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, bytes);
			// No context serves gone.wav, so the server answers not found; the second broadcast
			// must be ERROR.
			setAs(new AudioItem("Gone", base + "gone.wav", "", AudioItem.StreamType.FILE), null, RingtoneManager.TYPE_ALARM);
			assertEquals(P + "ERROR", results.get(1));
		}
		finally
		{
			server.stop(0);
		}
	}
}
