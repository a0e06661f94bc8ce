/*
 * Loads a Cursor in the background from whatever the callback returns, keeps the latest one, and
 * delivers it again when loading restarts. It closes the cursors it drops: on reset, on cancel, or
 * when a newer result replaces them.
 */
package com.Sydavio.Core;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * A cursor loader whose query is any callback; delivers the callback's own Cursor.
 */
public class GenericCursorLoader extends AsyncTaskLoader<Cursor>
{
	public interface LoadCursorCallback
	{
		Cursor LoadData(Context context);
	}

	private final LoadCursorCallback _callback;
	private Cursor _cursor;

	public GenericCursorLoader(Context context, LoadCursorCallback callback)
	{
		super(context);
		_callback = callback;
	}

	@Override
	public Cursor loadInBackground()
	{
		Cursor cursor = _callback.LoadData(getContext());
		if (cursor != null)
			cursor.getCount();	// run the query here, off the main thread
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor)
	{
		// A result that arrives after a reset has no consumer, so it is closed at once.
		if (isReset())
		{
			DbAdapter.closeCursor(cursor);
			return;
		}

		Cursor old = _cursor;
		_cursor = cursor;

		if (isStarted())
			super.deliverResult(cursor);

		// The old cursor is closed only after the new one is delivered. Redelivering the same
		// cached cursor from onStartLoading leaves it open.
		if (old != null && old != cursor)
			DbAdapter.closeCursor(old);
	}

	@Override
	protected void onStartLoading()
	{
		if (_cursor != null)
			deliverResult(_cursor);

		// The loader reloads when content changed while it was stopped, or when nothing is cached
		// yet.
		if (takeContentChanged() || _cursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor)
	{
		DbAdapter.closeCursor(cursor);
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		onStopLoading();
		DbAdapter.closeCursor(_cursor);
		_cursor = null;
	}
}
