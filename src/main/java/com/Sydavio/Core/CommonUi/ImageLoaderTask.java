/*
 * Replaces each entry of the caller's map, keyed by path, with a thumbnail built by
 * MediaUtils.createThumbnail on a background thread. After each entry it publishes progress, so
 * onProgressUpdate tells the adapter on the UI thread to refresh while the remaining thumbnails
 * are still being made.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.Sydavio.Core.CommonMedia.MediaUtils;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoaderTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "ImageLoaderTask";
	private ConcurrentHashMap<String, ImageInfo> _imageMap;
	private BaseAdapter _adapter;
	private Context _context;
	private int _genericThumbnailId;

	public ImageLoaderTask(ConcurrentHashMap<String, ImageInfo> imageMap, BaseAdapter adapter, Context context, int genericThumbnailId)
	{
		super();
		Log.d(TAG, "ImageLoaderTask size=" + imageMap.size());
		_imageMap = imageMap;
		_adapter = adapter;
		_context = context;
		_genericThumbnailId = genericThumbnailId;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		JavaUtils.setCurrentThreadName(TAG, "ImageLoaderTask doInBackground size=" + _imageMap.size());
		int thumbnailsCreated = 0;
		try
		{
			// ConcurrentHashMap enumeration is weakly consistent, so the map can change during the
			// walk without a ConcurrentModificationException.
			Enumeration<String> keys = _imageMap.keys();
			while (keys.hasMoreElements())
			{
				String nextKey = "<unknown>";
				// A failure on one key is logged and the loop moves on to the next. nextKey keeps
				// its placeholder if fetching the key itself fails.
				try
				{
					nextKey = keys.nextElement();
					ImageInfo imageInfo = MediaUtils.createThumbnail(nextKey, _context, _genericThumbnailId, false);
						// replace only updates a key that is still present, so an entry removed in
						// the meantime is not put back.
						_imageMap.replace(nextKey, imageInfo);
						publishProgress((Void) null);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "There was an error creating a thumbnail for: " + nextKey, ex);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "There was an error creating thumbnails", ex);
		}
		Log.d(TAG, "ImageLoaderTask doInBackground thumbnailsCreated=" + thumbnailsCreated);

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values)
	{
		try
		{
			super.onProgressUpdate(values);
			_adapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Error updating progress", ex);
		}
	}
}
