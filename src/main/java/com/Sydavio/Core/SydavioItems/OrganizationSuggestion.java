/*
 * Holds one suggested organization connection as a ContentValues row kept in _cv. A row can come
 * from ready ContentValues, from the current row of a database cursor, or from a user-info and
 * suggestion message pair. Getters and setters then read and write typed fields in that same row.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.JavaUtils;

public class OrganizationSuggestion extends Item {
	@SuppressWarnings("unused")
	private static final String TAG = "OrganizationSuggestion";
	
	/**
	 * Keeps the passed ContentValues object itself as the row, so later setters write into the
	 * caller's object.
	 */
	public OrganizationSuggestion(final ContentValues cv) {
		_cv = cv;
	}

	/**
	 * A cursor still before its first row is first moved onto row one. The constructor then copies
	 * the twelve columns named by getSearchConnectionColumns, so the query must have selected
	 * those columns.
	 */
	public OrganizationSuggestion(final Cursor cursor) {
		if (null != cursor && cursor.isBeforeFirst()) {
			cursor.moveToFirst();
		}
		
		_cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
		_cv.put("app", cursor.getString(cursor.getColumnIndex("app")));
		_cv.put("app_version", cursor.getString(cursor.getColumnIndex("app_version")));
		_cv.put("auth_url", cursor.getString(cursor.getColumnIndex("auth_url")));
		_cv.put("claimed", cursor.getInt(cursor.getColumnIndex("claimed")));
		_cv.put("enterprise_subscription", cursor.getInt(cursor.getColumnIndex("enterprise_subscription")));
		_cv.put("guid", cursor.getString(cursor.getColumnIndex("guid")));
		_cv.put("host_role", cursor.getString(cursor.getColumnIndex("host_role")));
		_cv.put("host_username", cursor.getString(cursor.getColumnIndex("host_username")));
		_cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
		_cv.put("nid_guid", cursor.getString(cursor.getColumnIndex("nid_guid")));
		_cv.put("nid_user_key", cursor.getLong(cursor.getColumnIndex("nid_user_key")));
	}

	/**
	 * String fields go through newNonNullString, and claimed is stored as 1 or 0.
	 * enterprise_subscription starts at 0, while _id, app_version, host_role and host_username
	 * stay unset until written later, such as _id through setId.
	 */
	public OrganizationSuggestion(final MobileMessages.UserInfo1000 ui, final MobileMessages.SuggestedConnectionInfo1000 suggestion, final long nidUserKey){
		_cv.put("app", JavaUtils.newNonNullString(suggestion.app));
		_cv.put("auth_url",  JavaUtils.newNonNullString(suggestion.auth_url));
		_cv.put("claimed",  (suggestion.claimed ? 1 : 0));
		_cv.put("enterprise_subscription",  0);
		_cv.put("guid",  JavaUtils.newNonNullString(suggestion.id));
		_cv.put("name",  JavaUtils.newNonNullString(suggestion.name));
		_cv.put("nid_guid",  JavaUtils.newNonNullString(ui.id));
		_cv.put("nid_user_key",  nidUserKey);
	}

	/**
	 * This projection lists the same columns, in the same order, that the cursor constructor
	 * reads.
	 */
	public static String[] getSearchConnectionColumns() {
		return new String[] {"_id", "app", "app_version", "auth_url", "claimed", "enterprise_subscription", "guid", "host_role", "host_username", "name",  "nid_guid", "nid_user_key"};
	}

	public void setId(final long key) {
		_cv.put("_id", key);
	}
	
	public String getApp() {
		return _cv.getAsString("app");
	}
	
	public String getAuthUrl() {
		return _cv.getAsString("auth_url");
	}
	
	/**
	 * Any nonzero integer counts as claimed, for example 1 gives true and 0 gives false.
	 */
	public boolean getClaimed() {
		return _cv.getAsInteger("claimed") != 0;
	}
	
	public void setClaimed(final boolean claimed) {
		_cv.put("claimed", claimed ? 1 : 0);
	}
	
	public long getEnterpriseSubscription() {
		return _cv.getAsInteger("enterprise_subscription");
	}
	
	public String getGuid() {
		return _cv.getAsString("guid");
	}
	
	public String getName() {
		return _cv.getAsString("name");
	}	

	public String getNidGuid() {
		return _cv.getAsString("nid_guid");
	}
	
	/**
	 * The full name is simply the name, reached through toString.
	 */
	@Override
	public String getFullName() {
		return toString();
	}
	
	@Override
	public String toString() {
		return getName();
	}	
}
