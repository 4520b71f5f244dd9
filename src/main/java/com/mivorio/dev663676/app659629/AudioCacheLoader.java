package com.mivorio.dev663676.app659629;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * AudioCacheLoader: reads a cache file from the app's private files into a new AudioCacheMap,
 * registers it with AudioCacheService under the file's name, then broadcasts LOADED (or
 * FILE_NOT_FOUND, ERROR) with the file name and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "com.mivorio.dev663676.app659629.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false);
		String result;
		if (filename == null || filename.length() == 0) {
			result = "ERROR";
		} else {
			try {
				AudioCacheService.registerCache(filename, readCache(this, filename));
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	// Reads the app-private file into a new map; FileNotFoundException when there is none.
	static AudioCacheMap readCache(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			map.readFrom(in);
		} finally {
			in.close();
		}
		return map;
	}
}
