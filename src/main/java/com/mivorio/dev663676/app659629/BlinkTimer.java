package com.mivorio.dev663676.app659629;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread (every half second) from start() until stop(). The
 * screens use it to blink the current-time label while playback is paused. Starting a running
 * timer changes nothing.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			if (!running)
				return;
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		if (running)
			return;
		running = true;
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
