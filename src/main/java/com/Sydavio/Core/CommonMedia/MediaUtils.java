package com.Sydavio.Core.CommonMedia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.Sydavio.Core.CommonUi.ImageInfo;

import java.io.File;

public class MediaUtils
{
	private static final int THUMBNAIL_SIZE = 128;

	/**
	 * A thumbnail of the image at localPath, or the generic drawable for anything that is not an image.
	 */
	public static ImageInfo createThumbnail(String localPath, Context context, int genericThumbnailDrawableId, boolean unused)
	{
		Bitmap bitmap = loadBitmapWithMaxSize(context, new File(localPath), THUMBNAIL_SIZE);
		if (bitmap != null)
			return new ImageInfo(new BitmapDrawable(context.getResources(), bitmap), true);

		return new ImageInfo(context.getDrawable(genericThumbnailDrawableId), false);
	}

	/**
	 * Decodes an image file so that its longer side is at most about maxSize; null if it is not an image.
	 */
	public static Bitmap loadBitmapWithMaxSize(Context context, File file, int maxSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize)
			sampleSize *= 2;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static void scanMediaFileUsingIntent(Context context, File file)
	{
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
}
