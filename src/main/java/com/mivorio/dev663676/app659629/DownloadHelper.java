package com.mivorio.dev663676.app659629;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/*
 * DownloadHelper: downloads a url over HTTP into a file. The body goes to a temporary file
 * beside the target, which is renamed to the target only when complete, so a cancelled or
 * failed download never leaves a partial file under the final name.
 */
public class DownloadHelper {

	public interface Listener {
		int getProgressInterval();

		void setTotalBytes(long totalBytes);

		// Returns true to stop the download.
		boolean onProgress(long progressBytes);
	}

	private static final int TIMEOUT_MILLIS = 30000;

	// Downloads fromUri into toFile, asking for acceptHeader; a Content-Type listed in
	// unacceptableMimeTypes or a status other than 2xx is an IOException. Returns quietly,
	// leaving no file, when the listener asks to stop.
	public static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File tempFile = new File(toFile.getAbsolutePath() + ".part");
		try {
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String mimeType = connection.getContentType();
			if (mimeType != null) {
				int semicolon = mimeType.indexOf(';');
				mimeType = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			String contentLength = connection.getHeaderField("Content-Length");
			long totalBytes = -1;
			try {
				totalBytes = contentLength != null ? Long.parseLong(contentLength.trim()) : -1;
			} catch (NumberFormatException e) {
			}
			listener.setTotalBytes(totalBytes);
			long interval = Math.max(1, listener.getProgressInterval());

			boolean stopped = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(tempFile);
				try {
					byte[] buffer = new byte[16384];
					long progressBytes = 0;
					long nextReport = interval;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						if (progressBytes >= nextReport) {
							nextReport = progressBytes + interval;
							if (listener.onProgress(progressBytes)) {
								stopped = true;
								break;
							}
						}
					}
					// A download shorter than one interval is asked once, before it takes its name.
					if (!stopped && listener.onProgress(progressBytes)) {
						stopped = true;
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (stopped) {
				tempFile.delete();
				return;
			}
			if (!tempFile.renameTo(toFile)) {
				throw new IOException("Unable to rename " + tempFile + " to " + toFile);
			}
		} finally {
			tempFile.delete();
			connection.disconnect();
		}
	}
}
