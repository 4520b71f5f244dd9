package com.mivorio.dev663676.app659629;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as minutes and seconds, "m:ss" (for example "0:00" or
 * "12:05"). Unknown (negative) times show as "0:00".
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	public static String format(int millis)
	{
		int seconds = millis < 0 ? 0 : millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
