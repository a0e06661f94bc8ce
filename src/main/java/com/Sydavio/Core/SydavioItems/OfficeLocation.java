/*
 * Holds one office location as a map of column values, built from an existing map, from a database
 * cursor row, or from a web service location record together with the owning user and organization
 * identifiers. The address is stored as separate street, city, state, postal code and country
 * columns, which getAddress and getAddressFormatted pass on to location and UI helpers to rebuild.
 * The primary flag is kept as 1 or 0. toString and getFullName both return the location name.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.Utilities.LocationUtils;

/**
 * Represents an office location that user has access to
 */

public class OfficeLocation extends Item {

	private static final String TAG="OfficeLocation";

	public OfficeLocation(ContentValues cv) {
		// The given map is used directly, not copied, so later changes through either reference
		// are seen by both.
		_cv=cv;
	}

	public OfficeLocation(Cursor cursor){

		// Moves to the first row only when the cursor has not been positioned yet; a cursor
		// already on a row is read where it stands.
		if(cursor != null && cursor.isBeforeFirst()) {
			cursor.moveToFirst();
		}

		_cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
		_cv.put("address_city", cursor.getString(cursor.getColumnIndex("address_city")));
		_cv.put("address_country", cursor.getString(cursor.getColumnIndex("address_country")));
		_cv.put("address_postal_code", cursor.getString(cursor.getColumnIndex("address_postal_code")));
		_cv.put("address_state", cursor.getString(cursor.getColumnIndex("address_state")));
		_cv.put("address_street", cursor.getString(cursor.getColumnIndex("address_street")));
		_cv.put("address_type", cursor.getString(cursor.getColumnIndex("address_type")));
		_cv.put("company_id", cursor.getString(cursor.getColumnIndex("company_id")));
		_cv.put("fax_number", cursor.getString(cursor.getColumnIndex("fax_number")));
		_cv.put("guid", cursor.getString(cursor.getColumnIndex("guid")));
		_cv.put("location_name", cursor.getString(cursor.getColumnIndex("location_name")));
		_cv.put("nid_guid", cursor.getString(cursor.getColumnIndex("nid_guid")));
		_cv.put("nid_user_key", cursor.getLong(cursor.getColumnIndex("nid_user_key")));
		_cv.put("organization_guid", cursor.getString(cursor.getColumnIndex("organization_guid")));
		_cv.put("organization_key", cursor.getLong(cursor.getColumnIndex("organization_key")));
		_cv.put("phone_number", cursor.getString(cursor.getColumnIndex("phone_number")));
		_cv.put("primary_location", cursor.getLong(cursor.getColumnIndex("primary_location")));
		_cv.put("sync_time", cursor.getLong(cursor.getColumnIndex("sync_time")));
	}

	/**
	 * Location fields come from the service record, while the user and organization guid and key
	 * come from the caller and are stored as given.
	 */
	public OfficeLocation(MobileMessages.OfficeLocationInfo officeLocationInfo, String nidGuid, long nidUserKey, String orgGuid, long orgKey) {

		_cv.put("address_city", JavaUtils.newNonNullString(officeLocationInfo.City));
		_cv.put("address_country", JavaUtils.newNonNullString(officeLocationInfo.Country));
		_cv.put("address_postal_code", JavaUtils.newNonNullString(officeLocationInfo.Zip));
		_cv.put("address_state", JavaUtils.newNonNullString(officeLocationInfo.State));
		_cv.put("address_street", JavaUtils.newNonNullString(officeLocationInfo.Address));
		_cv.put("address_type", JavaUtils.newNonNullString(officeLocationInfo.AddressType));
		_cv.put("company_id", JavaUtils.newNonNullString(officeLocationInfo.CompanyId));
		_cv.put("fax_number", JavaUtils.newNonNullString(officeLocationInfo.FaxNumber));
		_cv.put("guid", JavaUtils.newNonNullString(officeLocationInfo.OfficeLocationId));
		_cv.put("location_name", JavaUtils.newNonNullString(officeLocationInfo.LocationName));
		_cv.put("nid_guid", JavaUtils.newNonNullString(nidGuid));
		_cv.put("nid_user_key", nidUserKey);
		_cv.put("organization_guid", JavaUtils.newNonNullString(orgGuid));
		_cv.put("organization_key", orgKey);
		_cv.put("phone_number", JavaUtils.newNonNullString(officeLocationInfo.PhoneNumber));
		// The boolean is stored as 1 or 0, and getPrimaryLocation turns any nonzero value back
		// into true.
		_cv.put("primary_location", officeLocationInfo.PrimaryLocation ? 1 : 0);
		// sync_time starts at 0 until setSyncTime records a sync.
		_cv.put("sync_time",0);
	}

	public void setId(long id) {
		_cv.put("_id", id);
	}

	public Address getAddress() {
		// Columns are passed in the order street, city, state, postal code, country, the same
		// order getAddressFormatted uses.
		return LocationUtils.getAddress(
				_cv.getAsString("address_street"),
				_cv.getAsString("address_city"),
				_cv.getAsString("address_state"),
				_cv.getAsString("address_postal_code"),
				_cv.getAsString("address_country"));
	}

	public String getAddressFormatted() {
		return UiUtils.getAddressFormatted(
				_cv.getAsString("address_street"),
				_cv.getAsString("address_city"),
				_cv.getAsString("address_state"),
				_cv.getAsString("address_postal_code"),
				_cv.getAsString("address_country")
				);
	}

	public String getCompanyId() {
		return _cv.getAsString("company_id");
	}

	public String getFaxNumber(){
		return _cv.getAsString("fax_number");
	}

	public String getGuid() {
		return _cv.getAsString("guid");
	}

	public String getLocationName() {
		return _cv.getAsString("location_name");
	}

	public String getNidGuid(){
		return _cv.getAsString("nid_guid");
	}

	public String getPhoneNumber(){
		return _cv.getAsString("phone_number");
	}

	public boolean getPrimaryLocation(){
		return _cv.getAsLong("primary_location") !=0;
	}


	// Sync time
	public void setSyncTime(long syncTime){
		// put would replace an existing value anyway, so the remove only clears the key first.
		if(_cv.containsKey("sync_time")) {
			_cv.remove("sync_time");
		}

		_cv.put("sync_time", syncTime);
	}

	@Override
	public String getFullName(){
		// Delegates to toString, so the full name is the location name.
		return toString();
	}


	@Override
	public  String toString() {return getLocationName();}
}
