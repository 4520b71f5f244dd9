package com.mivorio.dev663676.app659629;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file (an http url) with MediaMetadataRetriever. Run as
 * execute(url). Answers a TrackInfoCallback with the tags, or an InfoTask.InfoListener with
 * PlaylistResult.empty() (a file has no stream status).
 */
public class TrackInfoTask extends InfoTask<String, TrackInfo>
{
	public TrackInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	public TrackInfoTask(InfoListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The form with headers is the one that takes a network url.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		answer(info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			// nothing left to do with it
		}
	}
}
