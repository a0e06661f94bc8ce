/*
 * Space stores one space record as named column values in the inherited `_cv` map, and its getters
 * and setters read and write those entries by column name. A space is built either from the
 * current row of a database `Cursor` or from a server `GetSpaceItemsResponseSpaceItem` combined
 * with the `Project` it belongs to. In the second case the organization, user and project fields
 * are copied from the project rather than from the item. `getFullName` and `toString` build
 * display text from the stored name and number.
 */
package com.Sydavio.Core.SydavioItems;

import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.Date;

public class Space extends Item
{
	private static final String TAG = "Space";

    /**
     * Reads every column from the cursor's current row. A cursor that has not been positioned yet
     * is first moved to its first row, so a freshly queried cursor can be passed in directly.
     */
    public Space(Cursor cursor)
    {
		if (cursor != null && cursor.isBeforeFirst())
			cursor.moveToFirst();

		_cv.put("_id",                     cursor.getLong(cursor.getColumnIndex("_id")));
		_cv.put("extended_properties_key", cursor.getLong(cursor.getColumnIndex("extended_properties_key")));
		_cv.put("guid",                    cursor.getString(cursor.getColumnIndex("guid")));
		_cv.put("modified_time",           cursor.getLong(cursor.getColumnIndex("modified_time")));
		_cv.put("name",                    cursor.getString(cursor.getColumnIndex("name")));
		_cv.put("nid_guid",                cursor.getString(cursor.getColumnIndex("nid_guid")));
		_cv.put("nid_user_key",            cursor.getLong(cursor.getColumnIndex("nid_user_key")));
        _cv.put("number",                  cursor.getString(cursor.getColumnIndex("number")));
		_cv.put("organization_guid",       cursor.getString(cursor.getColumnIndex("organization_guid")));
		_cv.put("organization_key",        cursor.getLong(cursor.getColumnIndex("organization_key")));
		_cv.put("project_key",             cursor.getLong(cursor.getColumnIndex("project_key")));
		_cv.put("room_data_sheet_key",     cursor.getLong(cursor.getColumnIndex("room_data_sheet_key")));
		_cv.put("room_data_sheet_path",    cursor.getString(cursor.getColumnIndex("room_data_sheet_path")));
        _cv.put("system_type",             cursor.getString(cursor.getColumnIndex("system_type")));
        _cv.put("type",                    cursor.getString(cursor.getColumnIndex("type")));
		_cv.put("version_number",          cursor.getLong(cursor.getColumnIndex("version_number")));
        _cv.put("sync_time",               cursor.getLong(cursor.getColumnIndex("sync_time")));

	}

	/**
	 * No `_id` or `modified_time` entry is stored here. The two local key columns start at -1 and
	 * `sync_time` at 0, and null strings from the item or project become non-null strings.
	 */
	public Space(MobileMessages.GetSpaceItemsResponseSpaceItem spaceItem, Project project)
	{
		_cv.put("extended_properties_key", -1);
		_cv.put("guid",                   JavaUtils.newNonNullString(spaceItem.Id));
		_cv.put("name",                   JavaUtils.newNonNullString(spaceItem.Name));
		_cv.put("nid_guid",               JavaUtils.newNonNullString(project.getNidGuid()));
		_cv.put("nid_user_key",           project.getNidUserKey());
		_cv.put("number",                 JavaUtils.newNonNullString(spaceItem.Number));
		_cv.put("organization_guid",      JavaUtils.newNonNullString(project.getOrganizationGuid()));
		_cv.put("organization_key",       project.getOrganizationKey());
		_cv.put("project_key",            project.getId());
		_cv.put("room_data_sheet_key",    -1);
        // A null path stays "", and any other path is trimmed before it is stored; for example, "
        // /sheets/a.pdf " becomes "/sheets/a.pdf".
        String roomDataSheetPath = "";
        if (spaceItem.RoomDataSheetPath != null)
            roomDataSheetPath = JavaUtils.newNonNullString(spaceItem.RoomDataSheetPath.trim());
		_cv.put("room_data_sheet_path",   roomDataSheetPath);
		_cv.put("system_type",            JavaUtils.newNonNullString(spaceItem.SystemType));
		_cv.put("type",                   JavaUtils.newNonNullString(spaceItem.SpaceType));
		_cv.put("version_number",         spaceItem.VersionNumber);
        _cv.put("sync_time",              0);

    }

	public String getGuid()
    {
        return _cv.getAsString("guid");
    }

	public long getVersionNumber()
	{
		return _cv.getAsLong("version_number");
	}

	public void setVersionNumber(long version)
	{
		if (_cv.containsKey("version_number"))
		{
			_cv.remove("version_number");
		}
		_cv.put("version_number", version);
	}

	/**
	 * `modified_time` holds epoch milliseconds, because `setModified` stores `Date.getTime()`, so
	 * this round-trips to an equal `Date`.
	 */
	public Date getModifiedDate()
	{
		long timestamp = getModified();
		Date date = new Date(timestamp);

		return date;
	}
	/**
	 * Unboxes the stored `Long`, so this needs a `modified_time` entry to be present.
	 */
	public long getModified()
	{
		return _cv.getAsLong("modified_time");
	}

	public void setModified(Date date)
	{
		if (_cv.containsKey("modified_time"))
		{
			_cv.remove("modified_time");
		}
		_cv.put("modified_time", date.getTime());
	}

	public String getName()
	{
		return _cv.getAsString("name");
	}

	public void setName(String name)
    {
		if (_cv.containsKey("name"))
			_cv.remove("name");
		_cv.put("name", name);
	}

    public String getNumber()
    {
		return _cv.getAsString("number");
	}

    public void setNumber(String number)
	{
		if (_cv.containsKey("number"))
			_cv.remove("number");
        _cv.put("number", number);
    }

	public void setSystemType(String _systemType)
	{
		if (_cv.containsKey("system_type"))
			_cv.remove("system_type");
		_cv.put("system_type", _systemType);
	}

	public void setType(String _type)
	{
		if (_cv.containsKey("type"))
			_cv.remove("type");
		_cv.put("type" , _type);
	}

	/**
	 * Picks the richest form available: number "101" and name "Lobby" give "101 - Lobby". A name
	 * alone gives "Lobby". Otherwise the number is returned as stored, which may itself be empty
	 * or null.
	 */
	@Override
	public String getFullName()
	{
		String name = this.getName();
		String number = this.getNumber();

		String fullname = "";

		if (name != null && name.length() > 0 && number != null && number.length() > 0)
		{
			fullname = number + " - " + name;
		}
		else if (name != null && name.length() > 0)
		{
			fullname = name;

		}
		else
		{
			fullname = number;
		}

		return fullname;

	}

	/**
	 * `project_key` is taken from `Project.getId()` when a space is built from a server item.
	 */
	public long getProjectKey()
	{
		return _cv.getAsLong("project_key");
	}

	public String getRoomDataSheetPath()
	{
		return _cv.getAsString("room_data_sheet_path");
	}

	/**
	 * Unlike the other setters, this one writes straight over any existing entry without first
	 * checking for it.
	 */
	public void setRoomDataSheetKey(long fileKey)
	{
		_cv.put("room_data_sheet_key", fileKey);
	}

	public String getSystemType()
	{
		return _cv.getAsString("system_type");
	}
    public String getType()
    {
        return _cv.getAsString("type");
    }

	/**
	 * The server-item constructor sets this to 0, and this setter is the only way shown to change
	 * it afterwards.
	 */
	public void setSyncTime(long syncTime)
	{
		if (_cv.containsKey("sync_time"))
			_cv.remove("sync_time");

		_cv.put("sync_time", syncTime);
	}

	/**
	 * Falls back to the default object text only when `_cv` is null. Otherwise it shows the bare
	 * name, not the `getFullName` form.
	 */
	@Override
	public String toString()
	{
		if (_cv != null)
			return this.getName();
		else
			return super.toString();
	}
}
