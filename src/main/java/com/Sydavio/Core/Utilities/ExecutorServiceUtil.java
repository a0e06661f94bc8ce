package com.Sydavio.Core.Utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.Sydavio.Core.Log;

public class ExecutorServiceUtil
{
	private static final String TAG = "ExecutorServiceUtil";

	/**
	 * Stops accepting tasks, waits for running ones, then cancels what is left.
	 * @param pool may be null (nothing to shut down).
	 */
	public static void shutdownAndAwaitTermination(ExecutorService pool)
	{
		if (pool == null)
			return;

		pool.shutdown();
		try
		{
			if (!pool.awaitTermination(60, TimeUnit.SECONDS))
			{
				pool.shutdownNow();
				if (!pool.awaitTermination(60, TimeUnit.SECONDS))
					Log.e(TAG, "Pool did not terminate");
			}
		}
		catch (InterruptedException ie)
		{
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
