package com.mivorio.dev663676.app659629;

import android.content.Context;

/**
 * The user's podcast playback settings. Only the player type is asked for, and the app has a
 * single player.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
