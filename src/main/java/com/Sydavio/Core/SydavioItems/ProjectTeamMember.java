/*
 * Holds one project team member record as a ContentValues map of column names to values, for
 * storage in and reading from a database table. The map can be adopted as given, copied column by
 * column from the current row of a Cursor, or built from a web service team member message plus
 * the owning Project, which supplies the nid, organization and project keys. The nix_user and
 * primary_contact flags are stored as 1 or 0 and read back as non-zero tests. getFullName and
 * toString both return the guid.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.JavaUtils;

public class ProjectTeamMember extends Item{
    private static final String TAG = "ProjectTeamMember";

    /**
     * Keeps the given map itself as the backing store, so later changes made through either
     * reference are seen by both.
     */
    public ProjectTeamMember(ContentValues cv) {
        _cv = cv;
    }

    /**
     * Reads the cursor's current row, first moving to the first row if the cursor has not yet been
     * positioned. Every column named below must be in the query's projection, because each is
     * looked up by name.
     */
    public ProjectTeamMember(Cursor cursor) {
        if (cursor != null && cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        _cv.put("_id",
                cursor.getLong(cursor.getColumnIndex("_id")));
        _cv.put("contact_id",
                cursor.getString(cursor.getColumnIndex("contact_id")));
        _cv.put("guid",
                cursor.getString(cursor.getColumnIndex("guid")));
        _cv.put("modified_time",
                cursor.getLong(cursor.getColumnIndex("modified_time")));
        _cv.put("nid_guid",
                cursor.getString(cursor.getColumnIndex("nid_guid")));
        _cv.put("nid_user_key",
                cursor.getLong(cursor.getColumnIndex("nid_user_key")));
        _cv.put("nix_user",
                cursor.getLong(cursor.getColumnIndex("nix_user")));
        _cv.put("organization_guid",
                cursor.getString(cursor.getColumnIndex("organization_guid")));
        _cv.put("organization_key",
                cursor.getLong(cursor.getColumnIndex("organization_key")));
        _cv.put("primary_contact",
                cursor.getLong(cursor.getColumnIndex("primary_contact")));
        _cv.put("project_key",
                cursor.getLong(cursor.getColumnIndex("project_key")));
        _cv.put("sync_time",
                cursor.getLong(cursor.getColumnIndex("sync_time")));
    }

    /**
     * Contact id and guid come from the message, while the nid guid, nid user key, organization
     * keys and project key are copied from the project. The modified and sync times start at 0.
     */
    public ProjectTeamMember(MobileMessages.ProjectTeamMemberInfo projectTeamMemberInfo,
                             Project project) {
        _cv.put("contact_id",
                JavaUtils.newNonNullString(projectTeamMemberInfo.ContactId));
        _cv.put("guid",
                JavaUtils.newNonNullString(projectTeamMemberInfo.ProjectTeamMemberId));
        _cv.put("modified_time", 0 );

        _cv.put("nid_guid", JavaUtils.newNonNullString(project.getNidGuid()));
        _cv.put("nid_user_key", project.getNidUserKey());

        // Flags are stored as integers so they fit an integer column, e.g. true is stored as 1.
        _cv.put("nix_user",
                (projectTeamMemberInfo.NixUser) ? 1 : 0 );

        _cv.put("organization_guid",
                JavaUtils.newNonNullString(project.getOrganizationGuid()));
        _cv.put("organization_key", project.getOrganizationKey());

        _cv.put("primary_contact",
                (projectTeamMemberInfo.PrimaryContact) ? 1 : 0 );

        _cv.put("project_key", project.getId());
        _cv.put("sync_time", 0);

    }

    public void setId(long id) { _cv.put("_id", id); }

    public String getContactId() { return _cv.getAsString("contact_id"); }

    public String getGuid() { return _cv.getAsString("guid"); }

    public long getModifiedTime() {
        return _cv.getAsLong("modified_time");   }

    public String getNidGuid() { return _cv.getAsString("nid_guid"); }

    /**
     * Any non-zero value reads as true, so a stored 1 gives true and 0 gives false.
     */
    public boolean getNixUser() {
        return (_cv.getAsLong("nix_user") != 0);
    }

    public boolean getPrimaryContact() {
        return (_cv.getAsLong("primary_contact") != 0);
    }


    public long getProjectKey() {
        return _cv.getAsLong("project_key");
    }



    /**
     * Replaces any sync time already stored with syncDate.
     */
    public void setSyncTime( long syncDate ) {

        if (_cv.containsKey("sync_time"))
            _cv.remove("sync_time");
        _cv.put("sync_time", syncDate );
    }

    @Override
    public String getFullName() {
        return this.toString();
    }

    /**
     * The guid doubles as the display text, and getFullName returns the same value.
     */
    @Override
    public String toString() {
        return this.getGuid();
    }
}
