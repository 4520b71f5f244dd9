package com.mivorio.dev663676.app659629;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (LiveStreamInfoTask, AssetInfoTask, TrackInfoTask): each reads in
 * the background and answers its listener on the main thread. The screens keep the running task
 * as an InfoTask so that they can cancel it.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/** Where the answer goes: a tag reader answers a callback, or a listener with no stream status. */
	final TrackInfoCallback callback;
	final InfoListener listener;

	InfoTask(InfoListener listener)
	{
		this.callback = null;
		this.listener = listener;
	}

	InfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
		this.listener = null;
	}

	/** A tag reader's answer, on the main thread: the tags, or no stream status for a listener. */
	void answer(TrackInfo info)
	{
		if (callback != null)
			callback.onTrackInfo(info);
		else
			listener.onInfoLoaded(PlaylistResult.empty());
	}

	/** Receives a task's result on the main thread. */
	public interface InfoListener
	{
		/** The live stream's status, or PlaylistResult.empty() when there is none. */
		void onInfoLoaded(PlaylistResult result);

		/**
		 * The status page could not be read (code -1) or held no status line (code -3); url is
		 * the stream url the task was given. Called before onInfoLoaded(PlaylistResult.empty()).
		 */
		default void onError(String url, int code)
		{
		}
	}
}
