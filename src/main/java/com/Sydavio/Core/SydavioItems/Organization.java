/*
 * Holds one organization the user can access, as a map of column values built from an existing
 * map, a database cursor row, a web service connection record with its user, or an organization
 * suggestion. The suggestion path copies the suggestion's own column values, mapping its claimed
 * flag to connected. Besides plain getters and setters, it decides whether the enterprise
 * subscription is still paid by comparing the stored value with the current time in seconds. It
 * also pulls the host name out of the auth URL. toString and getFullName return the organization
 * name.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.net.URL;

/**
 * Represents an organization that user has access to
 */

public class Organization extends Item {

	private final static String TAG = "Organization";

	/**
	 * The given map is used directly, not copied, so changes through either reference are shared.
	 */
	public Organization(ContentValues cv) {_cv=cv;}

	public Organization(Cursor cursor){

		// Moves to the first row only when the cursor has not been positioned; otherwise the
		// current row is read.
		if(cursor != null && cursor.isBeforeFirst()) {
			cursor.moveToFirst();
		}

		_cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
		_cv.put("app", cursor.getString(cursor.getColumnIndex("app")));
		_cv.put("app_version", cursor.getString(cursor.getColumnIndex("app_version")));
		_cv.put("auth_url", cursor.getString(cursor.getColumnIndex("auth_url")));
		// connected is stored as an int here and read back with getAsInteger, unlike the long
		// columns around it.
		_cv.put("connected", cursor.getInt(cursor.getColumnIndex("connected")));
		_cv.put("enterprise_subscription",  cursor.getLong(cursor.getColumnIndex("enterprise_subscription")));
		_cv.put("guid", cursor.getString(cursor.getColumnIndex("guid")));
		_cv.put("host_role", cursor.getString(cursor.getColumnIndex("host_role")));
		_cv.put("host_username", cursor.getString(cursor.getColumnIndex("host_username")));
		_cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
		_cv.put("nid_guid", cursor.getString(cursor.getColumnIndex("nid_guid")));
		_cv.put("nid_user_key", cursor.getLong(cursor.getColumnIndex("nid_user_key")));
		_cv.put("sync_time", cursor.getLong(cursor.getColumnIndex("sync_time")));
	}

	/**
	 * nid_guid comes from the user record and the local user key from the caller; every other
	 * column comes from the connection record.
	 */
	public Organization(MobileMessages.UserInfo1000 user, MobileMessages.ConnectionInfo1000 organization, long nidUserKey) {

		_cv.put("app", JavaUtils.newNonNullString(organization.app));
		_cv.put("app_version", JavaUtils.newNonNullString(organization.app_version));
		_cv.put("auth_url", JavaUtils.newNonNullString(organization.auth_url));
		_cv.put("connected", organization.connected ? 1 : 0);
		_cv.put("enterprise_subscription", organization.enterprise_subscription);
		_cv.put("guid", JavaUtils.newNonNullString(organization.getGuid()));
		_cv.put("host_role", JavaUtils.newNonNullString(organization.host_role));
		_cv.put("host_username", JavaUtils.newNonNullString(organization.host_username));
		_cv.put("name", JavaUtils.newNonNullString(organization.name));
		_cv.put("nid_guid", JavaUtils.newNonNullString(user.id));
		_cv.put("nid_user_key", nidUserKey);
		_cv.put("sync_time",0);
	}

	public Organization(OrganizationSuggestion organizationSuggestion) {

		ContentValues OSValues = organizationSuggestion.getContentValues();

		_cv.put("app", JavaUtils.newNonNullString(OSValues.getAsString("app")));
		_cv.put("app_version", JavaUtils.newNonNullString(OSValues.getAsString("app_version")));
		_cv.put("auth_url", JavaUtils.newNonNullString(OSValues.getAsString("auth_url")));
		// The suggestion's claimed value becomes this organization's connected flag.
		_cv.put("connected", OSValues.getAsInteger("claimed"));
		_cv.put("enterprise_subscription", OSValues.getAsLong("enterprise_subscription"));
		_cv.put("guid", JavaUtils.newNonNullString(OSValues.getAsString("guid")));
		_cv.put("host_role", JavaUtils.newNonNullString(OSValues.getAsString("host_role")));
		_cv.put("host_username", JavaUtils.newNonNullString(OSValues.getAsString("host_username")));
		_cv.put("name", JavaUtils.newNonNullString(OSValues.getAsString("name")));
		_cv.put("nid_guid", JavaUtils.newNonNullString(OSValues.getAsString("nid_guid")));
		_cv.put("nid_user_key", OSValues.getAsLong("nid_user_key"));
		_cv.put("sync_time", 0);
	}

	public void setId(long id) {
		_cv.put("_id", id);
	}

	public String getApp(){
		return _cv.getAsString("app");
	}

	public String getAppVersion(){
		return _cv.getAsString("app_version");
	}

	public String getAuthUrl(){
		return _cv.getAsString("auth_url");
	}

	public void setAuthUrl(String authUrl) {
		_cv.put("auth_url", authUrl);
	}

	// Getter and setter for the connected state of the organization
	public boolean getConnected() {
		// Any nonzero value means connected; setConnected only writes 1 or 0.
		return _cv.getAsInteger("connected") != 0;
	}

	public void setConnected(boolean connected) {
		_cv.put("connected", connected ? 1 : 0);
	}

	public long getEnterpriseSubscription(){
		return _cv.getAsLong("enterprise_subscription");
	}

	public String getGuid(){
		return _cv.getAsString("guid");
	}

	public String getHostRole(){
		return _cv.getAsString("host_role");
	}

	public String getHostUsername() { return _cv.getAsString("host_username"); }

	public void setHostUsername(String username) {
		_cv.put("host_username", username);
	}

	public boolean isPaidEnterpriseSubscription(){
		// The stored value is compared in the same units as DateTimeUtils.getTimeInSeconds, and
		// equality counts as paid: stored 1000 with now 999 or 1000 gives true, now 1001 gives
		// false.
		if (_cv.getAsLong("enterprise_subscription") >= DateTimeUtils.getTimeInSeconds()) {
			return true;
		} else {
			return false;
		}
	}

	public String getName(){
		return _cv.getAsString("name");
	}

	public String getNidGuid() {
		return _cv.getAsString("nid_guid");
	}

	public long getNidUserKey() {
		return _cv.getAsLong("nid_user_key");
	}

	public String getServerNameFromAuthUrl() {
		return getServerNameFromAuthUrl(getAuthUrl());
	}

	/**
	 * Returns only the host part of the URL, without scheme, port or path. A null or malformed URL
	 * makes the constructor throw, and the empty string is returned.
	 */
	public static String getServerNameFromAuthUrl(String authUrl) {
		String ret = "";

		try {
			URL pathURL = new URL(authUrl);
			ret = pathURL.getHost();
		}
		catch (Exception e) {
		}

		return ret;
	}

	// Sync time
	public long getSyncTime(){
		return _cv.getAsLong("sync_time");
	}

	public void setSyncTime(long syncTime){
		// Overwrites any earlier sync time.
		_cv.put("sync_time",syncTime);
	}

	@Override
	public String getFullName() {
		// Delegates to toString, so the full name is the organization name.
		return toString();
	}

	@Override
	public String toString() {
		return getName();
	}
}
