package com.mivorio.dev663676.app659629;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for a SHOUTcast-style live stream server and web host, which can't be had here. Plain
 * Java, on the loopback only. It serves:
 * - /stream: a WAV file from the media folder, looped at its own pace, as audio/wav, to each
 *   listener connection while it stays open (at most MAX_LISTENERS at once, 503 beyond);
 * - /7.html: the SHOUTcast status line "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *   UNIQUELISTENERS,BITRATE,SONGTITLE", from the figures it has: its open /stream connections,
 *   the most at once, its maximum, the distinct client addresses seen, the WAV's bitrate in kbps
 *   from its header, and the title it streams;
 * - /files/<name>: the files of the media folder (remote track files), 404 for anything else.
 * Settings (system properties): stream.server.port (8765), stream.server.media (stubs/media),
 * stream.server.file (Evening_Drive.wav), stream.server.title (from the file name: "Evening Drive").
 */
public class StreamServer
{
	public static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final ExecutorService executor;
	private final File mediaDir;
	private final String title;
	private final byte[] header;
	private final byte[] samples;
	private final int bytesPerSecond;
	private final int bitrate;

	private final Set<String> clients = new HashSet<>();
	private int listeners;
	private int peakListeners;
	private volatile boolean stopped;

	private StreamServer(int port) throws IOException
	{
		mediaDir = new File(System.getProperty("stream.server.media", "stubs/media"));
		String fileName = System.getProperty("stream.server.file", "Evening_Drive.wav");
		String name = fileName.replaceFirst("\\.[^.]*$", "").replace('_', ' ');
		title = System.getProperty("stream.server.title", name);

		byte[] wav = Files.readAllBytes(new File(mediaDir, fileName).toPath());
		// The canonical 44-byte header: byte rate at 28, data chunk size at 40.
		bytesPerSecond = littleEndian(wav, 28);
		bitrate = bytesPerSecond * 8 / 1000;
		header = Arrays.copyOf(wav, 44);
		samples = Arrays.copyOfRange(wav, 44, 44 + littleEndian(wav, 40));
		// A stream has no end: both sizes are set to the largest value.
		for (int i : new int[] { 4, 40 })
			Arrays.fill(header, i, i + 4, (byte)0xff);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					serve(exchange);
				}
				finally
				{
					exchange.close();
				}
			}
		});
		server.start();
	}

	/** Starts a server on the loopback; port 0 takes any free port. */
	public static StreamServer start(int port) throws IOException
	{
		return new StreamServer(port);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		stopped = true;
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException
	{
		StreamServer server = start(Integer.getInteger("stream.server.port", 8765));
		System.out.println("Stream server on http://localhost:" + server.getPort() + "/ (stream, 7.html, files/)");
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/stream"))
			stream(exchange);
		else if (path.equals("/7.html"))
			send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
		else if (path.startsWith("/files/") && path.indexOf('/', "/files/".length()) < 0
				&& new File(mediaDir, path.substring("/files/".length())).isFile())
		{
			File file = new File(mediaDir, path.substring("/files/".length()));
			send(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		}
		else
			exchange.sendResponseHeaders(404, -1);
	}

	private synchronized String statusPage()
	{
		return "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + clients.size()
				+ "," + bitrate + "," + title + "</body></html>";
	}

	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			if (listeners >= MAX_LISTENERS)
			{
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", title);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(header);
			// A tenth of a second at a time, at the file's own pace, looping, until the listener
			// goes away (the write fails) or the server stops.
			int chunk = Math.max(2, bytesPerSecond / 10 / 2 * 2);
			int offset = 0;
			while (!stopped)
			{
				int count = Math.min(chunk, samples.length - offset);
				out.write(samples, offset, count);
				out.flush();
				offset = (offset + count) % samples.length;
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the listener went away, or the server stopped
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".wav"))
			return "audio/wav";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (name.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}

	private static int littleEndian(byte[] bytes, int at)
	{
		return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
	}
}
