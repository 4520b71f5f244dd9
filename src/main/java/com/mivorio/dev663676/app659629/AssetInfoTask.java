package com.mivorio.dev663676.app659629;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset with MediaMetadataRetriever. Run as execute(assetFd); the
 * descriptor is closed afterwards. Answers a TrackInfoCallback with the tags, or an
 * InfoTask.InfoListener with PlaylistResult.empty() (an asset has no stream status).
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
	public AssetInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	public AssetInfoTask(InfoListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfoTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			TrackInfoTask.release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		answer(info);
	}
}
