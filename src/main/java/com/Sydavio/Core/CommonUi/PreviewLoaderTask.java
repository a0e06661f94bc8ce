/*
 * Loads one image file as a preview drawable on a background thread and hands it to a listener on
 * the UI thread. doInBackground first decodes the file as a bitmap bounded by _imageMaxSize. When
 * that yields nothing, it falls back to MediaUtils.createThumbnail with the generic thumbnail id.
 * The static updatePreview swaps a drawable into an ImageView and can recycle the bitmap it
 * replaces.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.Sydavio.Core.CommonMedia.MediaUtils;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.io.File;

public class PreviewLoaderTask extends AsyncTask<File, Void, ImageInfo>
{
	private static final String TAG = "ImageLoadTask";
	private OnImageLoadedListener _imageLoadedListener;
	private Context _context;
	private int _imageMaxSize = 256;
	private int _genericThumbnailId;

	public PreviewLoaderTask(OnImageLoadedListener imageLoadedListener, Context context, int genericThumbnailId)
	{
		_imageLoadedListener = imageLoadedListener;
		_context = context;
		_genericThumbnailId = genericThumbnailId;
	}

	@Override
	protected ImageInfo doInBackground(File... files)
	{
		JavaUtils.setCurrentThreadName(TAG, "PreviewLoaderTask");
		// The task must be executed with exactly one file; anything else yields null.
		if (files == null || files.length != 1)
		{
			Log.w(TAG, "Invalid parameters: exactly one file must be passed to the ImageLoadTask");
			return null;
		}

		File imageFile = files[0];
		ImageInfo result = null;

		try
		{
			Bitmap bitmap = MediaUtils.loadBitmapWithMaxSize(_context, imageFile, _imageMaxSize);
			if (bitmap != null)
			{
				Drawable image = new BitmapDrawable(_context.getResources(), bitmap);
				result = new ImageInfo(image, true);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Unable to load image: " + imageFile.toString(), ex);
		}
		catch(OutOfMemoryError ex)
		{
			// OutOfMemoryError is not an Exception, so it needs its own catch. After logging, the
			// code requests garbage collection and continues to the thumbnail fallback.
			Log.e(TAG, "OutOfMemoryError trying to load image; trying to continue: " + imageFile.toString());
			System.gc();
		}

		// result is still null when the decode returned no bitmap, threw, or ran out of memory.
		if (result == null)
		{
			try
			{
				ImageInfo imageInfo = MediaUtils.createThumbnail(imageFile.getAbsolutePath(), _context, _genericThumbnailId, false);
				return imageInfo;
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Unable to create thumbnail: " + imageFile.toString(), ex);
				return null;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(ImageInfo result)
	{
		try
		{
			// If doInBackground returned null, result.getDrawable() throws inside this try, so the
			// listener is not called and the error is only logged.
			if (_imageLoadedListener != null) _imageLoadedListener.onImageLoaded(PreviewLoaderTask.this, result.getDrawable(), result.canRecycleImage());
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Error updating image in supporting docs gallery", ex);
		}
	}

	/**
	 * Update the given ImageView with the new image drawable and recycle the old image if the user specifies it. Passing
	 * true in the recycleOldImage parameter is only appropriate when we're sure we won't be switching back to that image
	 * soon. If in doubt, don't recycle the image.
	 */
	public static void updatePreview(ImageView previewImageView, Drawable drawable, boolean recycleOldImage)
	{
		Drawable currentDrawable = previewImageView.getDrawable();
		// The new drawable is set before the old bitmap is recycled, so the view never holds a
		// recycled bitmap.
		previewImageView.setImageDrawable(drawable);

		// Clean up the old image if necessary
		if (recycleOldImage && currentDrawable != null && currentDrawable instanceof BitmapDrawable)
		{
			BitmapDrawable currentBitmapDrawable = (BitmapDrawable) currentDrawable;
			Bitmap currentBitmap = currentBitmapDrawable.getBitmap();
			if (currentBitmap != null) currentBitmap.recycle();
		}
	}

	public interface OnImageLoadedListener
	{
		public void onImageLoaded(PreviewLoaderTask task, Drawable result, boolean canRecycleImage);
	}
}
