/*
 * Maps path strings to ImageInfo entries in a ConcurrentHashMap and builds preview drawables for
 * documents. A preview stacks a thumbnail from MediaUtils under a centred not-downloaded overlay.
 * setLoadingImage stores a placeholder that putWithLoadingImage later puts into new entries.
 * recycleBitmaps frees the recyclable bitmaps held by the entries.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.Sydavio.Core.CommonMedia.MediaUtils;
import com.Sydavio.Core.Log;

import java.util.concurrent.ConcurrentHashMap;

public class SupportingDocsImageMap extends ConcurrentHashMap<String, ImageInfo>
{
	private static final long serialVersionUID = 1L;

	private int			_thumbnailDrawableId;
	private int			_notDownloadedDrawableId;
	private Drawable	_loadingImage;

	public SupportingDocsImageMap(int thumbnailDrawableId, int notDownloadedDrawableId)
	{
		_thumbnailDrawableId = thumbnailDrawableId;
		_notDownloadedDrawableId = notDownloadedDrawableId;
	}

	public void setLoadingImage(Context context, int loadingDrawableId)
	{
		_loadingImage = ContextCompat.getDrawable(context, loadingDrawableId);
	}

	/**
	 * Uses the drawable ids passed to the constructor.
	 */
	public Drawable createPreviewDrawable(Context context, String localPath)
	{
		return createPreviewDrawable(context, localPath, _thumbnailDrawableId, _notDownloadedDrawableId);
	}

	public static Drawable createPreviewDrawable(Context context, String localPath, int thumbnailDrawableId, int notDownloadedDrawableId)
	{
		// The thumbnail becomes layer 0, drawn underneath, and the overlay is layer 1, drawn on
		// top.
		ImageInfo ii = MediaUtils.createThumbnail(localPath, context, thumbnailDrawableId, false);
		BitmapDrawable cloudOverlay = (BitmapDrawable) ContextCompat.getDrawable(context, notDownloadedDrawableId);
		// With CENTER gravity the overlay bitmap keeps its intrinsic size and is centred within
		// the layer bounds instead of being stretched to fill them.
		cloudOverlay.setGravity(Gravity.CENTER);
		Drawable drawables[] = new Drawable[2];
		drawables[0] = ii.getDrawable();
		drawables[1] = cloudOverlay;
		LayerDrawable drawable = new LayerDrawable(drawables);
		return drawable;
	}

	/**
	 * setLoadingImage must run first; otherwise the entry's drawable is null.
	 */
	public void putWithLoadingImage(String key)
	{
		ImageInfo ii = new ImageInfo(_loadingImage, false);
		put(key, ii);
	}

	public void recycleBitmaps()
	{
		try
		{
			for (ImageInfo ii : values())
			{
				try
				{
					// Recycled entries stay in the map. A failure on one entry is logged and the
					// loop goes on to the next.
					if (ii.canRecycleImage())
					{
						BitmapDrawable bd = (BitmapDrawable) ii.getDrawable();
						bd.getBitmap().recycle();
					}
				}
				catch (Exception ex)
				{
					Log.e("SupportingDocsImageMap", "There was an error recycling an image", ex);
				}
			}
		}
		catch (Exception ex)
		{
			com.Sydavio.Core.Log.e("SupportingDocsImageMap", "There was an error recycling images", ex);
		}
	}
}
