package com.mivorio.dev663676.app659629;

/**
 * The tags of a track file as AssetInfoTask and TrackInfoTask read them. A tag the file lacks is "".
 */
public class TrackInfo
{
	public String artist = "";
	public String album = "";
	public String year = "";
}
