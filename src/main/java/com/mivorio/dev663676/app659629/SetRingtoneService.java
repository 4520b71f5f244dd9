/*
 * Runs as an IntentService, so each request is handled on its worker thread one after another.
 * onHandleIntent reads the track, its asset folder and the sound type from extras, then copies the
 * file, registers the copy in MediaStore and sets it as the default for that type, in that order.
 * Any IOException or RuntimeException along the way turns into an ERROR broadcast whose message is
 * the exception's text. The result goes out only through LocalBroadcastManager.
 */
package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (an asset of its
 * playlist folder, or a remote file) to the public folder for that kind of sound, registers the
 * copy in MediaStore and makes it the default; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of the extra keys and of both result actions, so senders and receivers must use the
	 * same string.
	 */
	private static final String PREFIX = "com.mivorio.dev663676.app659629.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type is treated as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// register reads the finished file's length, so the copy must be complete before it
			// runs; a missing item fails in copy with a NullPointerException and is reported as
			// ERROR.
			Uri uri = register(copy(item, folder, type), item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR");
			// The error text is the exception's toString, which includes its class name and
			// message.
			result.putExtra("com.mivorio.dev663676.app659629.extra.ERROR_MESSAGE", e.toString());
		}
		// A local receiver matches only if every category of the intent is in its filter, so
		// receivers must list CATEGORY_DEFAULT.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// Copies the track into Ringtones, Notifications or Alarms on external storage.
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// TYPE_NOTIFICATION and TYPE_ALARM get their own folders; every other value, TYPE_RINGTONE
		// included, lands in Ringtones.
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		// The folder may not exist yet on a fresh device; a failed mkdirs aborts before any stream
		// is opened.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		// The copy keeps the uri's last segment as its name, e.g. "pack/bell.mp3" becomes
		// "bell.mp3", so a later track with the same name overwrites it.
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name);
		InputStream in;
		// For assets the folder is joined in front of the uri, e.g. folder "pack" and uri
		// "bell.mp3" open "pack/bell.mp3"; a null or empty folder opens the uri as is.
		if (item.isAsset())
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		else
			in = new URL(item.uri).openStream();
		// Both streams are closed whether the copy finishes or throws.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		return file;
	}

	// Inserts the copy in MediaStore as a sound of the given kind, replacing an older entry.
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		// An empty or missing title falls back to the file name so the sound picker still shows a
		// label.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		// The type is guessed from the file's extension; an unknown extension is stored as
		// audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// For the three standard types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Removing any row with the same path first means setting the same file again leaves a
		// single MediaStore entry.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri uri = resolver.insert(table, values);
		// A null insert result becomes an IOException and so an ERROR broadcast.
		if (uri == null)
			throw new IOException("MediaStore refused " + path);
		return uri;
	}
}
