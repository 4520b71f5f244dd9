package com.mivorio.dev663676.app659629;

/**
 * How the app plays a track. The app has one player, which streams (or plays a cached or
 * bundled file) through AudioService.
 */
public enum PlayerType
{
	STREAM
}
