package com.mivorio.dev663676.app659629;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that one pending
 * request never replaces another.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
