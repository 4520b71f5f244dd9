package com.mivorio.dev663676.app659629;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (LiveStreamInfoTask, AssetInfoTask, TrackInfoTask): each reads in
 * the background and answers its listener on the main thread. The screens keep the running task
 * as an InfoTask so that they can cancel it.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R>
{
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
