/*
 * Wraps one related-file row as named entries in the inherited _cv map: the cursor constructor
 * copies ten columns in, and the getters and setters read or replace single entries by column
 * name. The deleted flag is kept as the integer 0 or 1. Modified and upload times are kept as
 * epoch milliseconds and turned back into Date objects on request. getFullName and toString build
 * log-style descriptions from these same entries.
 */
package com.Sydavio.Core.SydavioItems;

import android.database.Cursor;

import java.util.Date;
import java.util.Locale;

public class RelatedFile extends Item
{
    private static final String TAG = "RelatedFile";

	public RelatedFile(Cursor cursor)
	{
		// A cursor that has not been moved yet is placed on its first row. A cursor that is
		// already positioned is read where it stands, so callers walking through rows keep their
		// position.
		if (cursor != null && cursor.isBeforeFirst())
			cursor.moveToFirst();

		_cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
		_cv.put("deleted", cursor.getInt(cursor.getColumnIndex("deleted")));
		_cv.put("file_key", cursor.getLong(cursor.getColumnIndex("file_key")));
		_cv.put("modified_time", cursor.getLong(cursor.getColumnIndex("modified_time")));
		_cv.put("pi_key", cursor.getLong(cursor.getColumnIndex("pi_key")));
		_cv.put("pit_key", cursor.getLong(cursor.getColumnIndex("pit_key")));
		_cv.put("project_item_type_key", cursor.getInt(cursor.getColumnIndex("project_item_type_key")));
		_cv.put("project_key", cursor.getLong(cursor.getColumnIndex("project_key")));
		_cv.put("sync_time", cursor.getLong(cursor.getColumnIndex("sync_time")));
		_cv.put("upload_time", cursor.getLong(cursor.getColumnIndex("upload_time")));

	}

	@Override
	public String getFullName()
	{
		// Locale.US keeps the id digits in plain Western form whatever the device locale. For id
		// 42, type 16 and deleted 1 this gives "ID: 42, RelatedFileType: Space item's room data
		// sheet, Deleted: 1".
		return String.format(Locale.US, "ID: %d, RelatedFileType: %s, Deleted: %s", this.getId(), this.getRelatedFileTypeString(), this.getDeletedInt());
	}

	public long getProjectKey()
	{
		return _cv.getAsLong("project_key");
	}

	public long getFileKey()
	{
		return _cv.getAsLong("file_key");
	}

	public long getProjectItemKey()
	{
		return _cv.getAsLong("pi_key");
	}

	public long getProjectItemTableKey()
	{
		return _cv.getAsLong("pit_key");
	}

	public void setDeleted(boolean deleted)
	{
		if (_cv.containsKey("deleted"))
		{
			_cv.remove("deleted");
		}
		// Stored as 1 or 0 so that getDeleted, which compares getDeletedInt with zero, reads it
		// back as the same boolean.
		if (deleted)
			_cv.put("deleted", 1);
		else
			_cv.put("deleted", 0);
	}

	public boolean getDeleted()
	{
		return getDeletedInt() != 0;
	}

	public int getRelatedFileType()
	{
		return _cv.getAsInteger("project_item_type_key");
	}

	public void setModified(Date date)
	{
		if (_cv.containsKey("modified_time"))
		{
			_cv.remove("modified_time");
		}
		// Date.getTime gives epoch milliseconds, the same unit that getModifiedDate passes back
		// into new Date.
		_cv.put("modified_time", date.getTime());
	}

	public long getModified()
	{
		return _cv.getAsLong("modified_time");
	}

	public Date getModifiedDate()
	{
		long timestamp = getModified();
		Date date = new Date(timestamp);

		return date;
	}

	public void setUpload(Date date)
	{
		if (_cv.containsKey("upload_time"))
		{
			_cv.remove("upload_time");
		}
		_cv.put("upload_time", date.getTime());
	}

	public long getUpload()
	{
		return _cv.getAsLong("upload_time");
	}

	public Date getUploadDate()
	{
		long timestamp = getUpload();
		Date date = new Date(timestamp);

		return date;
	}

	private String getRelatedFileTypeString()
	{
		String relatedFileType = null;

		int id = getRelatedFileType();
		// Two type codes map to each description. Any code outside the eight listed, for example
		// 5, yields "Unknown".
		switch (id)
		{
			case 1:
			case 16:
			{
				relatedFileType = "Space item's room data sheet";
				break;
			}

			case 0:
			case 17:
			{
				relatedFileType = "Supporting document to a Punch List item";
				break;
			}

			case 3:
			case 10:
			{
				relatedFileType = "Supporting document to an Email item";
				break;
			}

			case 2:
			case 75:
			{
				relatedFileType = "Supporting document to a Field Note item";
				break;
			}

			default:
			{
				relatedFileType = "Unknown";
				break;
			}

		}

		return relatedFileType;
	}

	private int getDeletedInt()
	{
		return _cv.getAsInteger("deleted");
	}

	public long getSyncTime()
	{
		return _cv.getAsLong("sync_time");
	}

	public void setSyncTime(long syncTime)
	{
		if (_cv.containsKey("sync_time"))
			_cv.remove("sync_time");

		_cv.put("sync_time", syncTime);
	}

	@Override
	public String toString()
	{
		if (_cv != null)
			return this.getFullName() + ", key=" + this.getId() + ", ProjectKey=" + this.getProjectKey() + ", FileKey=" + this.getFileKey() +
			       ", ProjectItemKey=" + this.getProjectItemKey() + ", ProjectItemTableKey=" + this.getProjectItemTableKey() + ", RelatedFileType=" +
			       this.getRelatedFileType();
		else
			return super.toString();
	}

}
