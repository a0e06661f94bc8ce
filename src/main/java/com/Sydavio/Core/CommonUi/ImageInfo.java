package com.Sydavio.Core.CommonUi;

import android.graphics.drawable.Drawable;

/**
 * An image for a list row, and whether its bitmap belongs to us and may be recycled.
 */
public class ImageInfo
{
	private final Drawable _drawable;
	private final boolean _canRecycleImage;

	public ImageInfo(Drawable drawable, boolean canRecycleImage)
	{
		_drawable = drawable;
		_canRecycleImage = canRecycleImage;
	}

	public Drawable getDrawable()
	{
		return _drawable;
	}

	public boolean canRecycleImage()
	{
		return _canRecycleImage;
	}
}
