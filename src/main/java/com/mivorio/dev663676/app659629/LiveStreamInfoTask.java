package com.mivorio.dev663676.app659629;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a SHOUTcast-style live stream's status page, /7.html on the stream's host and port, whose
 * body is one line "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE", and answers it as a PlaylistResult. Run as execute(streamUrl).
 */
public class LiveStreamInfoTask extends InfoTask<String, PlaylistResult>
{
	/** The status page could not be read. */
	private static final int ERROR_UNREADABLE = -1;
	/** The status page was read but held no status line. */
	private static final int ERROR_BAD_HTML = -3;

	private String url;
	private int error;

	public LiveStreamInfoTask(InfoListener listener)
	{
		super(listener);
	}

	@Override
	protected PlaylistResult doInBackground(String... params)
	{
		url = params[0];
		String page;
		try
		{
			page = readPage(statusPageUrl(url));
		}
		catch (IOException e)
		{
			error = ERROR_UNREADABLE;
			return PlaylistResult.empty();
		}
		PlaylistResult result = parse(page);
		if (result == null)
		{
			error = ERROR_BAD_HTML;
			return PlaylistResult.empty();
		}
		return result;
	}

	@Override
	protected void onPostExecute(PlaylistResult result)
	{
		if (error != 0)
			listener.onError(url, error);
		listener.onInfoLoaded(result);
	}

	/** The status page of a stream: the same host and port, path /7.html. */
	static URL statusPageUrl(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	private static String readPage(URL page) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		// SHOUTcast servers answer the stream itself, not the page, to clients that are not browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** The result from a 7.html page, or null if it holds no status line. */
	static PlaylistResult parse(String page)
	{
		String body = page;
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		if (start >= 0)
		{
			int end = lower.indexOf("</body>", start);
			body = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
		}
		// The song title is last and may itself hold commas.
		String[] fields = body.trim().split(",", 7);
		if (fields.length != 7)
			return null;
		int[] figures = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
				figures[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new PlaylistResult(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6]);
	}
}
