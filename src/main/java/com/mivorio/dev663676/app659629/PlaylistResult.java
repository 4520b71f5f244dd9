package com.mivorio.dev663676.app659629;

/**
 * The status of a SHOUTcast-style live stream as its server's status page (7.html) reports it:
 * listener figures, stream status, bitrate and the song now playing. LiveStreamInfoTask answers
 * one; empty() is the answer when the page can't be read.
 */
public class PlaylistResult
{
	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the server has a source (online). */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one empty result; callers compare with it by identity. */
	public static PlaylistResult empty()
	{
		return EMPTY;
	}

	/** The title of the song now playing, "" when unknown; never null. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
