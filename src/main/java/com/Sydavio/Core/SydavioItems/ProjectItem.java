/*
 * Keeps a project item's own columns in a second ContentValues map, apart from the base item's
 * _cv. A subclass fills that map in one of three ways: it starts empty, takes defaults plus
 * ownership keys from a Project, or copies one Cursor row through initialize. When the cursor
 * carries a project_item_key, that key becomes the item's id and the row's _id stays in _cv.
 * getItemTypeString turns three numeric type codes into localized labels.
 * getContentValuesProjectItem returns either the map itself or the result of
 * DbAdapter.getContentValues with some keys left out.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.R;

import java.util.List;
import java.util.Locale;

public abstract class ProjectItem extends Item {
	
	private static final String TAG = "ProjectItem";

	/**
	 * Project-item columns. getId, setId and clearId act on this map's _id, not on the _id held in
	 * _cv.
	 */
	protected ContentValues _cvProjectItem;
	
	public ProjectItem()
	{
		_cvProjectItem = new ContentValues(16);	
	}
	
	public ProjectItem(Cursor cur)
	{
		_cvProjectItem = new ContentValues(16);
		initialize(cur);
	}

	/**
	 * Gives the item's own fields empty or zero defaults and copies the ownership keys and
	 * project_key from proj, so proj must not be null. No _id is put here, so getId returns -1
	 * until setId is called.
	 */
	public ProjectItem(Project proj)
	{
		_cvProjectItem = new ContentValues(16);	

		_cvProjectItem.put("guid", "");
		_cvProjectItem.put("name", "");
		_cvProjectItem.put("number", "");
		_cvProjectItem.put("version_number", 0);
		_cvProjectItem.put("item_type", 0);
		_cvProjectItem.put("category_filter_mask", 0);

		_cvProjectItem.put("nid_guid", proj.getNidGuid());
		_cvProjectItem.put("nid_user_key", proj.getNidUserKey());

		_cvProjectItem.put("organization_guid", proj.getOrganizationGuid());
		_cvProjectItem.put("organization_key", proj.getOrganizationKey());
		_cvProjectItem.put("project_key", proj.getId());
	}

	/**
	 * On a null cursor this only logs, leaving _cvProjectItem empty. getId then returns -1.
	 */
	private void initialize(Cursor cur) {
		
		if (cur == null)
		{
			Log.e(TAG, "Cursor null in ProjectItem constructor.");
			return;
		}
		
		if (cur.isBeforeFirst())
			cur.moveToFirst();

		// Only the current row is copied; a count other than one is logged but still accepted.
		int count = cur.getCount();
		if (count != 1)
			Log.w(TAG, "Defect? cursor.getCount()=" + count);

		// The cursor may carry a separate project_item_key column.
		// If it exists, that value is used as the project item id;
		// otherwise the _id is used.

		long _id = cur.getLong(cur.getColumnIndex("_id"));
		// -1 marks the column as absent, and any stored key below zero is handled the same way, so
		// the _id branch is taken.
		long projectItemKey = -1;
		if (cur.getColumnIndex("project_item_key") >= 0)
			projectItemKey = cur.getLong(cur.getColumnIndex("project_item_key"));

		// Example: a row with _id 7 and project_item_key 42 gives _cv _id 7 and _cvProjectItem _id
		// 42, so getId and getProjectItemKey both return 42.
		if (projectItemKey >= 0)
		{
			// We have a ProjectItemKey...
			// keep the _id in the local hash and
			// use the ProjectItemKey as the project item's id
			_cv.put("_id", _id);

			// Note: We keep the project_item_key in the hash so
			// that we don't have to keep re-calculating it.
			_cv.put("project_item_key", projectItemKey);

			_cvProjectItem.put("_id", projectItemKey);
		}
		else
		{
			// No project_item_key exists;
			// .. then the _id was the value used to query -- 
			// ..	So use the _id!
			_cv.put("_id", _id);
			_cvProjectItem.put("_id", _id);
		}

		// Copy the project item fields
		_cvProjectItem.put(
				  "category_filter_mask"
				, cur.getLong(cur.getColumnIndexOrThrow("category_filter_mask")));
		// These reads, like the one just above, use getColumnIndexOrThrow, so each column is
		// required and a missing one throws IllegalArgumentException. The optional
		// project_item_key is checked first instead.
		_cvProjectItem.put(
				  "guid"
				, cur.getString(cur.getColumnIndexOrThrow("guid")));
		_cvProjectItem.put(
				  "item_type"
				, cur.getLong(cur.getColumnIndexOrThrow("item_type")));
		_cvProjectItem.put(
				  "name"
				, cur.getString(cur.getColumnIndexOrThrow("name")));
		_cvProjectItem.put(
				  "nid_guid"
				, cur.getString(cur.getColumnIndexOrThrow("nid_guid")));
		_cvProjectItem.put(
				  "nid_user_key"
				, cur.getLong(cur.getColumnIndexOrThrow("nid_user_key")));
		_cvProjectItem.put(
				  "number"
				, cur.getString(cur.getColumnIndexOrThrow("number")));
		_cvProjectItem.put(
				  "organization_guid"
				, cur.getString(cur.getColumnIndexOrThrow("organization_guid")));
		_cvProjectItem.put(
				  "organization_key"
				, cur.getLong(cur.getColumnIndexOrThrow("organization_key")));
		_cvProjectItem.put(
				  "project_key"
				, cur.getLong(cur.getColumnIndexOrThrow("project_key")));
		_cvProjectItem.put(
				  "version_number"
				, cur.getLong(cur.getColumnIndexOrThrow("version_number")));
	}

	@Override
	public long getId()
	{
		// Returns -1 after clearId, or when the item was built empty or from a Project and setId
		// was never called.
		if (!_cvProjectItem.containsKey("_id"))
		{
			return -1;
		}
		return _cvProjectItem.getAsLong("_id");
	}
	/** Clears the _id. */
	public void clearId()
	{
		_cvProjectItem.remove("_id");
	}
	public void setId(long key)
	{
		_cvProjectItem.put("_id", key);
	}
	public long getCategoryFilterMask() {
		return _cvProjectItem.getAsLong("category_filter_mask");
	}

	public void setCategoryFilterMask(long categoryFilterMask) {
		_cvProjectItem.put("category_filter_mask", categoryFilterMask);
	}

	public String getGuid() {
		return _cvProjectItem.getAsString("guid");
	}
	public void setGuid(String pi_guid) {
		_cvProjectItem.put("guid", pi_guid);
	}

	public int getItemType() {
		// setItemType and initialize store a long; getAsInteger narrows it to int.
		return _cvProjectItem.getAsInteger("item_type");
	}
	public String getItemTypeString(Context context)
	{
		return getItemTypeString(context, _cvProjectItem.getAsInteger("item_type"));
	}

	/**
	 * Get the name of the Item type at the given index
	 * @param context
	 * @param item_type The item type number
	 * @return The Item type that should be displayed for the given index
	 */
	public static String getItemTypeString(Context context, int item_type)
	{
		String item;
		// Only codes 75, 17 and 2 have labels. Any other code, including the 0 default from the
		// Project constructor, yields the unknown string.
		if (item_type == 75)
		{
			item = context.getString(R.string.note);
		}
		else if (item_type == 17)
		{
			item = context.getString(R.string.punchListItem);
		}
		else if (item_type == 2)
		{
			item = context.getString(R.string.actionItem);
		}
		else // If all else fails, we have no idea what type of item this is
		{
			item = context.getString(R.string.unknown);
		}

		return item;
	}
	public static String getItemTypeString(Context context, long itemType, int quantity)
	{
		String item;
		if (itemType == 75)
		{
			// The quantity both picks the plural form and fills the number into it. For example,
			// code 17 with quantity 3 gives the punchListItems form for three, formatted with 3.
			// Unknown codes ignore the quantity.
			item = context.getResources().getQuantityString(R.plurals.fieldNotes, quantity, quantity);
		}
		else if (itemType == 17)
		{
			item = context.getResources().getQuantityString(R.plurals.punchListItems, quantity, quantity);
		}
		else if (itemType == 2)
		{
			item = context.getResources().getQuantityString(R.plurals.actionItems, quantity, quantity);
		}
		else // If all else fails, we have no idea what type of item this is
		{
			item = context.getString(R.string.unknown);
		}

		return item;
	}
	public void setItemType(long item_type) {
		_cvProjectItem.put("item_type", item_type);
	}

	public String getName() {
		return _cvProjectItem.getAsString("name");
	}
	public void setName(String name) {
		_cvProjectItem.put("name", name);
	}

	public String getNidGuid() {
		return _cvProjectItem.getAsString("nid_guid");
	}
	public void setNidGuid(String nid_guid) {
		_cvProjectItem.put("nid_guid", nid_guid);
	}

	public long getNidUserKey() {
		return _cvProjectItem.getAsLong("nid_user_key");
	}
	public void setNidUserKey(long nid_user_key) {
		_cvProjectItem.put("nid_user_key", nid_user_key);
	}

	public String getNumber() {
		return _cvProjectItem.getAsString("number");
	}
	public void setNumber(String number) {
		_cvProjectItem.put("number", number);
	}

	public String getOrgGuid() {
		return _cvProjectItem.getAsString("organization_guid");
	}
	public void setOrgGuid(String org_guid) {
		_cvProjectItem.put("organization_guid", org_guid);
	}
	
	public long getOrgKey() {
		return _cvProjectItem.getAsLong("organization_key");
	}
	public void setOrgKey(long org_key) {
		_cvProjectItem.put("organization_key", org_key);
	}

	public long getProjectItemKey()
	{
		// Prefers the key cached in _cv by initialize or setProjectItemKey. setProjectItemKey does
		// not change getId, which reads only _cvProjectItem.
		if (_cv.containsKey("project_item_key"))
		{
			return _cv.getAsLong("project_item_key");
		}
		else
		{
			// Fall back to the project item's _id
			if (!_cvProjectItem.containsKey("_id"))
			{
				return -1;
			}
			return _cvProjectItem.getAsLong("_id");
		}
	}

	public void setProjectItemKey(long project_item_key)
	{
		_cv.put("project_item_key", project_item_key);
	}

	public long getProjectKey() {
		return _cvProjectItem.getAsLong("project_key");
	}
	public void setProjectKey(long project_key) {
		_cvProjectItem.put("project_key", project_key);
	}

	public long getVersionNumber() {
		return _cvProjectItem.getAsLong("version_number");
	}
	public void setVersionNumber(long version_number) {
		_cvProjectItem.put("version_number", version_number);
	}
	
	@Override
	public String toString()
	{
		String str;
		if (_cvProjectItem != null)
		{
			// Locale.US keeps number formatting the same on every device. getId prints -1 when no
			// _id is set.
			str = String.format(Locale.US, "%s: %d, %s: %s, %s: %d, %s: %d, %s: %s, %s: %s"
					, "_id", getId()
					, "guid", getGuid()
					, "project_key", getProjectKey()
					, "item_type", getItemType()
					, "number", getNumber()
					, "name", getName());
		}
		else
		{
			str = super.toString();
		}
		return str;
	}

	public ContentValues getContentValuesProjectItem(List<String> excludeKeys)
	{
		// Leaves the keys named in excludeKeys out of the values handed back by
		// DbAdapter.getContentValues.
		return DbAdapter.getContentValues(_cvProjectItem, excludeKeys);
	}

	public ContentValues getContentValuesProjectItem()
	{
		// Returns the live map rather than a copy, so a caller's puts or removes change this item
		// directly.
		return _cvProjectItem;
	}
}
