package com.mivorio.dev663676.app659629;

/**
 * Receives the tags read by AssetInfoTask or TrackInfoTask, on the main thread.
 */
public interface TrackInfoCallback
{
	/** info is null when the tags could not be read. */
	void onTrackInfo(TrackInfo info);
}
