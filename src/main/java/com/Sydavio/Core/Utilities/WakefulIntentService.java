package com.Sydavio.Core.Utilities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake while its work runs:
 * {@link #sendWakefulWork} takes a partial wake lock and starts the service,
 * {@link #onHandleIntent} runs {@link #doWakefulWork} and then releases the lock.
 */
public abstract class WakefulIntentService extends IntentService
{
	private static final String LOCK_NAME = "com.Sydavio.Core.Utilities.WakefulIntentService";

	private static PowerManager.WakeLock _lockStatic = null;

	protected abstract void doWakefulWork(Intent intent);

	public WakefulIntentService(String name)
	{
		super(name);
		setIntentRedelivery(true);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (_lockStatic == null)
		{
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			_lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			_lockStatic.setReferenceCounted(true);
		}

		return _lockStatic;
	}

	public static void sendWakefulWork(Context context, Intent intent)
	{
		getLock(context).acquire();
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PowerManager.WakeLock lock = getLock(this);
		// A redelivered intent lost the lock taken by sendWakefulWork.
		if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0)
			lock.acquire();

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld())
				lock.release();
		}
	}
}
