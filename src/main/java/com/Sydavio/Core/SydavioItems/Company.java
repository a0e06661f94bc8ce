/*
 * Holds one company's columns in the ContentValues map _cv. The map is either an existing one, a
 * web-service CompanyInfo record tagged with the caller's nid and organization identifiers, or the
 * current row of a database cursor. Getters read the keys back, with boolean flags stored as 1 or
 * 0 and turned back into booleans on read. The company name serves as both toString and the full
 * name.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.JavaUtils;

public class Company extends Item {

    private static final String TAG = "Company";

    /**
     * Keeps the given map itself instead of a copy, so later changes made through either reference
     * are shared.
     */
    public Company(ContentValues contentValues) {
        _cv = contentValues;
    }

    /**
     * String fields are made non-null, flags are encoded as 1 or 0, and sync_time starts at 0. No
     * _id is set until setId is called.
     */
    public Company(MobileMessages.CompanyInfo companyInfo,
                   String nidGuid, long nidUserKey, String organizationGuid,
                   long organizationKey) {
        _cv.put("discipline_list", JavaUtils.newNonNullString(companyInfo.DisciplineList));
        _cv.put("guid", JavaUtils.newNonNullString(companyInfo.CompanyId));
        _cv.put("has_office_locations", (companyInfo.HasOfficeLocations) ? 1 : 0);
        _cv.put("name", JavaUtils.newNonNullString(companyInfo.CompanyName));
        _cv.put("nid_guid", JavaUtils.newNonNullString(nidGuid));
        _cv.put("nid_user_key", nidUserKey);
        _cv.put("note_text", JavaUtils.newNonNullString(companyInfo.NoteText));
        _cv.put("organization_guid", JavaUtils.newNonNullString(organizationGuid));
        _cv.put("organization_key", organizationKey);
        _cv.put("show_in_company_lists", (companyInfo.ShowInCompanyLists) ? 1 : 0);
        _cv.put("spec_section_list", JavaUtils.newNonNullString(companyInfo.SpecSectionList));
        _cv.put("sync_time", 0);
        _cv.put("web_url", JavaUtils.newNonNullString(companyInfo.WebUrl));
    }

    /*
     * Constructors
     */

    public Company(Cursor cursor) {
        // If the given cursor is valid and the position of the cursor is before the first record
        if ((cursor != null) && (cursor.isBeforeFirst()))
            // Force cursor to move to the first
            cursor.moveToFirst();

        // Now populate
        _cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
        // Reads whatever row the cursor is on; it is moved only when it sits before the first row.
        // Flags are read as longs to match the 1/0 encoding.
        _cv.put("discipline_list", cursor.getString(cursor.getColumnIndex("discipline_list")));
        _cv.put("guid", cursor.getString(cursor.getColumnIndex("guid")));
        _cv.put("has_office_locations", cursor.getLong(cursor.getColumnIndex("has_office_locations")));
        _cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
        _cv.put("nid_guid", cursor.getString(cursor.getColumnIndex("nid_guid")));
        _cv.put("nid_user_key", cursor.getLong(cursor.getColumnIndex("nid_user_key")));
        _cv.put("note_text", cursor.getString(cursor.getColumnIndex("note_text")));
        _cv.put("organization_guid", cursor.getString(cursor.getColumnIndex("organization_guid")));
        _cv.put("organization_key", cursor.getLong(cursor.getColumnIndex("organization_key")));
        _cv.put("show_in_company_lists", cursor.getLong(cursor.getColumnIndex("show_in_company_lists")));
        _cv.put("spec_section_list", cursor.getString(cursor.getColumnIndex("spec_section_list")));
        _cv.put("sync_time", cursor.getLong(cursor.getColumnIndex("sync_time")));
        _cv.put("web_url", cursor.getString(cursor.getColumnIndex("web_url")));
    }

    /*
     * Methods that override Item
     */
    public void setId(long id) { _cv.put("_id", id); }

    /*
     * Ride-through Methods
     */

    public String getDisciplineList() {
        return _cv.getAsString("discipline_list");
    }

    public String getGuid() {
        return _cv.getAsString("guid");
    }

    /**
     * Any nonzero stored value counts as true.
     */
    public boolean getHasOfficeLocations() {
        return (_cv.getAsLong("has_office_locations") != 0);
    }

    public String getName() {
        return _cv.getAsString("name");
    }

    public String getNidGuid() {
        return _cv.getAsString("nid_guid");
    }

    public String getNoteText() {
        return _cv.getAsString("note_text");
    }

    public String getOrganizationGuid() {
        return _cv.getAsString("organization_guid");
    }

    public boolean getShowInCompanyLists() {
        return (_cv.getAsLong("show_in_company_lists") != 0);
    }

    public String getSpecSectionList() {
        return _cv.getAsString("spec_section_list");
    }

    /**
     * Replaces any earlier sync time with the given value.
     */
    public void setSyncTime(long syncTime) {
        if (_cv.containsKey("sync_time"))
            _cv.remove("sync_time");
        _cv.put("sync_time", syncTime);
    }

    public String getWebUrl() {
        return _cv.getAsString("web_url");
    }

    /**
     * The full name is simply the company name, taken through toString.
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
