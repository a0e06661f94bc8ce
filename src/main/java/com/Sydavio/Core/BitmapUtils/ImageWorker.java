package com.Sydavio.Core.BitmapUtils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads images into ImageViews off the main thread, keeping recent ones in memory.
 * Subclasses say how an image is made from its data (e.g. a file path).
 */
public abstract class ImageWorker
{
	/**
	 * With the default entry size of one, this cache holds at most 32 bitmaps, whatever their size
	 * in bytes.
	 */
	private final LruCache<String, Bitmap> _cache = new LruCache<String, Bitmap>(32);

	protected abstract Bitmap processBitmap(Object data);

	public void loadImage(final Object data, final ImageView imageView)
	{
		final String key = String.valueOf(data);
		Bitmap cached = _cache.get(key);
		if (cached != null)
		{
			imageView.setTag(key);
			imageView.setImageBitmap(cached);
			return;
		}

		// The tag marks which data the view is waiting for, so a task started for earlier data
		// will not overwrite it.
		imageView.setTag(key);
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params)
			{
				return processBitmap(data);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				if (bitmap == null)
					return;
				_cache.put(key, bitmap);
				// A view reused for other data has a different tag by now, so the bitmap is cached
				// but not shown in it.
				if (key.equals(imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void clearCache()
	{
		_cache.evictAll();
	}
}
