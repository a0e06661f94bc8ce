/*
 * Supplies list rows for supporting documents from a cursor and fills one image view per row,
 * using either an ImageWorker or a SupportingDocsImageMap as the image source. The constructors
 * record which source is used. getView then reads the row's local_path and project_path columns. A
 * non-empty local path shows the stored image. Otherwise a preview drawable is built from the
 * project path. recycleBitmaps frees images through whichever source was given.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.Sydavio.Core.BitmapUtils.ImageWorker;
import com.Sydavio.Core.Log;

public class ReadOnlySupportingDocsCursorAdapter extends SimpleCursorAdapter
{
	private static final String	TAG	= "ReadOnlySupportingDocsCursorAdapter";
	private Context _context;
	private int _imageViewId;
	/**
	 * -1 marks a column index not yet resolved; getView retries the lookup whenever either index
	 * is still negative.
	 */
	private int _localPathColumnIndex = -1;
	private int _projectPathColumnIndex = -1;
	private SupportingDocsImageMap _imageMap = null;

	private ImageWorker _imageWorker = null;
	
	/**
	 * -1 means no preview background was given, so getView builds a layered preview from
	 * _genericThumbnailId and _notDownloadedDrawableId instead.
	 */
	private int _previewbackgroundDrawableId = -1;
	private int _genericThumbnailId;
	private int _notDownloadedDrawableId;

	public ReadOnlySupportingDocsCursorAdapter(Context context, int layout, Cursor cursor, int imageViewId, ImageWorker imageWorker, int previewbackgroundDrawableId) 
	{
		// The empty from/to arrays make the base adapter bind no columns, so the image view is
		// filled only in getView.
		super(context, layout, cursor, new String[0], new int[0], FLAG_REGISTER_CONTENT_OBSERVER);
		init(context, cursor, imageViewId);
		
		_imageWorker = imageWorker;
		_previewbackgroundDrawableId = previewbackgroundDrawableId;
	}
	
	
	/**
	 * @deprecated Use the
	 *             ReadOnlySupportingDocsCursorAdapter(Context context, int layout, Cursor cursor, int imageViewId, ImageWorker imageWorker, int previewbackgroundDrawableId)
	 *             constructor instead
	 */
	@Deprecated
	public ReadOnlySupportingDocsCursorAdapter(Context context, int layout, Cursor cursor, int imageViewId, ImageWorker imageWorker, int genericThumbnailId, int notDownloadedDrawableId) 
	{
		super(context, layout, cursor, new String[0], new int[0], FLAG_REGISTER_CONTENT_OBSERVER);
		init(context, cursor, imageViewId);
		
		_imageWorker = imageWorker;
		_genericThumbnailId = genericThumbnailId;
		_notDownloadedDrawableId = notDownloadedDrawableId;
	}

	
	/**
	 * @deprecated Use the
	 *             ReadOnlySupportingDocsCursorAdapter(Context context, int layout, Cursor cursor, int imageViewId, ImageWorker imageWorker, int previewbackgroundDrawableId)
	 *             constructor instead
	 */
	@Deprecated
	public ReadOnlySupportingDocsCursorAdapter(Context context, int layout, Cursor cursor, int imageViewId, SupportingDocsImageMap imageMap) 
	{
		super(context, layout, cursor, new String[0], new int[0], FLAG_REGISTER_CONTENT_OBSERVER);
		init(context, cursor, imageViewId);

		_imageMap = imageMap;
	}

	private void init(Context context, Cursor cursor, int imageViewId) {
		_context = context;
		// With a null cursor the indices stay -1 and are resolved later in getView from
		// getCursor().
		if (cursor != null) {
			_localPathColumnIndex = cursor.getColumnIndex("local_path");
			_projectPathColumnIndex = cursor.getColumnIndex("project_path");
		}
		_imageViewId = imageViewId;
	}
	
	public SupportingDocsImageMap getImageMap() {
		return _imageMap;
	}

	public void recycleBitmaps() {
		// The worker takes precedence; the map is recycled only when no worker was supplied.
		if (_imageWorker != null) {
			_imageWorker.clearCache();
		} else if (_imageMap != null) {
			_imageMap.recycleBitmaps();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		try {
			// Set all image views
			Cursor cursor = getCursor();
			if (_localPathColumnIndex < 0 || _projectPathColumnIndex < 0) {
				_localPathColumnIndex = cursor.getColumnIndex("local_path");
				_projectPathColumnIndex = cursor.getColumnIndex("project_path");
			}
			String localPath = cursor.getString(_localPathColumnIndex);
			ImageView imageView = (ImageView) view.findViewById(_imageViewId);
			// A null or empty local_path means there is no local file for the row, so the project
			// path is used to build a preview.
			if (localPath != null && localPath.length() > 0) {
				if (_imageWorker != null) {
					_imageWorker.loadImage(localPath, imageView);
				} else if (_imageMap != null) {
					ImageInfo imageInfo = _imageMap.get(localPath);
					imageView.setImageDrawable(imageInfo.getDrawable());
				}
			} else {
				Drawable drawable = null;
				String projectPath = cursor.getString(_projectPathColumnIndex);
				if (_imageWorker != null) {
					// With a worker, a supplied background drawable replaces the
					// thumbnail-plus-overlay preview entirely.
					if (_previewbackgroundDrawableId != -1) {
						drawable = _context.getDrawable(_previewbackgroundDrawableId);
					} else {
						drawable = SupportingDocsImageMap.createPreviewDrawable(_context, projectPath, _genericThumbnailId, _notDownloadedDrawableId);
					}
				} else if (_imageMap != null) {
					drawable = _imageMap.createPreviewDrawable(_context, projectPath);
				}
				imageView.setImageDrawable(drawable);
			}
			return view;
		} catch (Exception e) {
			// Failures such as a missing column (index -1) or an absent image view are logged
			// here. The row's view is still returned, with its image view left as it was.
			Log.e(TAG, "There was an error getting the supporting docs gallery view", e);
		}
		return view;
	}
}
