/*
 * Holds one membership row that links a team group id to a team member id, stored as column values
 * in the inherited _cv map. It is filled from an existing ContentValues, from a database row, or
 * from server membership info plus the owning project, which supplies the nid and organization
 * fields. Getters read columns by name, setSyncTime records synchronization, and toString and
 * getFullName both show the membership guid.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.JavaUtils;

public class ProjectTeamGroupMember extends Item {
    private static final String TAG = "ProjectTeamGroupMember";


    public ProjectTeamGroupMember(ContentValues cv) {
        super();

        // Keeps the caller's ContentValues object itself rather than a copy, so later setId and
        // setSyncTime calls change that map.
        _cv = cv;
    }  //  constructor


    public ProjectTeamGroupMember(Cursor cursor) {
        super();

        // Reads the current row, calling moveToFirst only when the cursor has not been positioned
        // yet.
        if ((cursor != null) && (cursor.isBeforeFirst())) {
            cursor.moveToFirst();
        }  //  moveToFirst()

        _cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
        _cv.put("guid", cursor.getString(cursor.getColumnIndex("guid")));
        _cv.put("modified_time", cursor.getLong(cursor.getColumnIndex("modified_time")));
        _cv.put("nid_guid", cursor.getString(cursor.getColumnIndex("nid_guid")));
        _cv.put("nid_user_key", cursor.getLong(cursor.getColumnIndex("nid_user_key")));
        _cv.put("organization_guid", cursor.getString(cursor.getColumnIndex("organization_guid")));
        _cv.put("organization_key", cursor.getLong(cursor.getColumnIndex("organization_key")));
        _cv.put("project_team_group_id", cursor.getString(cursor.getColumnIndex("project_team_group_id")));
        _cv.put("project_team_member_id", cursor.getString(cursor.getColumnIndex("project_team_member_id")));
        _cv.put("sync_time", cursor.getLong(cursor.getColumnIndex("sync_time")));

    }  //  constructor


    /**
     * Without _id until setId is called; modified_time and sync_time start at 0.
     */
    public ProjectTeamGroupMember (
            MobileMessages.ProjectTeamGroupMemberInfo info
            , Project project
    ) {
        super();

        _cv.put("guid", JavaUtils.newNonNullString(info.ProjectTeamGroupMemberId));
        _cv.put("modified_time", 0);
        _cv.put("nid_guid", JavaUtils.newNonNullString(project.getNidGuid()));
        _cv.put("nid_user_key", project.getNidUserKey());
        _cv.put("organization_guid", JavaUtils.newNonNullString(project.getOrganizationGuid()));
        _cv.put("organization_key", project.getOrganizationKey());
        // The group and member ids are kept as strings from the server info.
        _cv.put("project_team_group_id", JavaUtils.newNonNullString(info.ProjectTeamGroupId));
        _cv.put("project_team_member_id", JavaUtils.newNonNullString(info.ProjectTeamMemberId));
        _cv.put("sync_time", 0);
    }  //  constructor


    public void setId(long id) {
        _cv.put("_id", id);
    }  //  setId()

    public String getGuid() {
        return _cv.getAsString("guid");
    }  //  getGuid()

    public long getModifiedTime() {
        return _cv.getAsLong("modified_time");
    }  //  getModifiedTime()

    public String getNidGuid() {
        return _cv.getAsString("nid_guid");
    }  //  getNidGuid()

    public String getProjectTeamGroupId() {
        return _cv.getAsString("project_team_group_id");
    }  //  getProjectTeamGroupId()

    public String getProjectTeamMemberId() {
        return _cv.getAsString("project_team_member_id");
    }  //  getProjectTeamMemberId()

    /**
     * Overwrites any earlier sync time.
     */
    public void setSyncTime(long syncTime) {
        if (_cv.containsKey("sync_time")) {
            _cv.remove("sync_time");
        }  //  if

        _cv.put("sync_time", syncTime);
    }  //  setSyncTime()

    @Override
    public String getFullName() {
        return toString();
    }  //  getFullName()

    /**
     * Returns the membership guid, or null when the backing map has none.
     */
    @Override
    public String toString() {
        return getGuid();
    }  //  toString()

}  //  class ProjectTeamGroupMember
