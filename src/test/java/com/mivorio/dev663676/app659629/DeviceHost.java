package com.mivorio.dev663676.app659629;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, for the tests and the start: one running instance per
 * service class, bound for the screens' bind intents and handed each started intent (an
 * IntentService does its work on its own worker thread, which is waited for), media info for every
 * data source that Robolectric's MediaPlayer opens, and the live-stream stand-in on this machine.
 * Nothing of the app's own is done here.
 */
public class DeviceHost
{
	public static final int TRACK_MILLIS = 125000;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** Every started intent that pump() handed on, in order. */
	public final List<Intent> ran = new ArrayList<>();
	private final Intent cacheBind = new Intent(app, AudioCacheService.class);
	private StreamServer server;
	private int startId;

	/** Media info for any data source, the stream server, and binders for the two bind intents. */
	public static DeviceHost start() throws IOException
	{
		DeviceHost host = new DeviceHost();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
		host.server = StreamServer.start(Integer.getInteger("stream.server.port", 8765));
		// Every bind of the player gets it, whatever the action of the bind intent.
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, AudioService.class), host.service(AudioService.class).onBind(new Intent()));
		Intent cacheBind = host.cacheBind;
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), host.service(AudioCacheService.class).onBind(cacheBind));
		return host;
	}

	public void stop()
	{
		for (Service service : services.values())
			service.onDestroy();
		if (server != null)
			server.stop();
	}

	/** The running instance of a service class, created on first use as the system would. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls)
	{
		Service service = services.get(cls);
		if (service == null)
		{
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	private Service service(Intent intent)
	{
		try
		{
			return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper and hands every started intent to its service until nothing is left,
	 * waiting for each IntentService's worker to finish its queue.
	 */
	public void pump()
	{
		for (int round = 0; round < 200; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			// Robolectric lists binds among the started intents; the cache's bind starts nothing.
			if (intent.filterEquals(cacheBind))
				continue;
			ran.add(intent);
			Service service = service(intent);
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService)
				shadowOf(workerLooper((IntentService) service)).idle();
		}
	}

	private static Looper workerLooper(IntentService service)
	{
		try
		{
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
