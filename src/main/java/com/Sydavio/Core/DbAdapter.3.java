package com.Sydavio.Core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import com.Sydavio.Core.SydavioItems.Company;
import com.Sydavio.Core.SydavioItems.OfficeLocation;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.OrganizationSuggestion;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroup;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroupMember;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Utilities.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DbAdapter {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Project Team Group Members: Methods
    //

    public long insertProjectTeamGroupMember(ProjectTeamGroupMember projectTeamGroupMember) {
        ContentValues initialValues = projectTeamGroupMember.getContentValues();
        long id = getDb().insert("project_team_group_members",
                null, initialValues);
        projectTeamGroupMember.setId(id);
        return id;
    }

    public int updateProjectTeamGroupMember(ProjectTeamGroupMember
                                                    projectTeamGroupMember) {
        ContentValues updateValues = projectTeamGroupMember.getContentValues();
        return getDb().update("project_team_group_members", updateValues,
                "nid_guid=? AND guid=?",
                new String[]{projectTeamGroupMember.getNidGuid(),
                projectTeamGroupMember.getGuid()});
    }

    public long saveProjectTeamGroupMember(ProjectTeamGroupMember projectTeamGroupMember) {
        Cursor cursor = null;
        try {
            cursor = getProjectTeamGroupMemberCursor(projectTeamGroupMember);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("Project Team Group Member not found." );
            }
        } catch (Exception ex) {
            // If the entry doesn't exist, then don't return 'null', instead
            // insert the entry.
            return insertProjectTeamGroupMember(projectTeamGroupMember);
        } finally {
            closeCursor(cursor);
        }
        return updateProjectTeamGroupMember(projectTeamGroupMember);
    }

    public ProjectTeamGroupMember getProjectTeamGroupMember(String memberGuid, String nidGuid) {
        Cursor cursor = null;
        try {
            cursor = getProjectTeamGroupMemberCursor(nidGuid, memberGuid);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ProjectTeamGroupMember projectTeamGroupMember = new ProjectTeamGroupMember(cursor);
            return projectTeamGroupMember;
        } finally {
            closeCursor(cursor);
        }
    }

    public Cursor getProjectTeamGroupCursor(ProjectTeamGroup projectTeamGroup) {
        return getProjectTeamGroupCursor(projectTeamGroup.getNidGuid(),
                projectTeamGroup.getGuid());
    }

    public Cursor getProjectTeamGroupCursor(String nidGuid, String projectTeamGuid) {
        final boolean distinct = true;
        Cursor cursor = getDb().query(distinct, "project_team_groups", null,
                "nid_guid=? AND guid=?",
                new String[]{nidGuid, projectTeamGuid}, null, null, null, null);
        return cursor;
    }

    public long insertProjectTeamGroup(ProjectTeamGroup projectTeamGroup) {
        ContentValues initialValues = projectTeamGroup.getContentValues();
        long id = getDb().insert("project_team_groups",
                null, initialValues);
        projectTeamGroup.setId(id);
        return id;
    }

    public int updateProjectTeamGroup(ProjectTeamGroup projectTeamGroup) {
        ContentValues updateValues = projectTeamGroup.getContentValues();
        return getDb().update("project_team_groups", updateValues,
                "nid_guid=? AND guid=?",
                new String[]{projectTeamGroup.getNidGuid(), projectTeamGroup.getGuid()});
    }

    public long saveProjectTeamGroup(ProjectTeamGroup projectTeamGroup) {
        Cursor cursor = null;
        try {
            cursor = getProjectTeamGroupCursor(projectTeamGroup);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("Project Team Group not found." );
            }
        } catch (Exception ex) {
            // If the entry doesn't exist, then don't return 'null', instead
            // insert the entry.
            return insertProjectTeamGroup(projectTeamGroup);
        } finally {
            closeCursor(cursor);
        }
        return updateProjectTeamGroup(projectTeamGroup);
    }

    public ProjectTeamGroup getProjectTeamGroup(String projectTeamGuid, String nidGuid) {
        Cursor cursor = null;
        try {
            cursor = getProjectTeamGroupCursor(nidGuid, projectTeamGuid);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ProjectTeamGroup projectTeamGroup = new ProjectTeamGroup(cursor);
            return projectTeamGroup;
        } finally {
            closeCursor(cursor);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Errors: Methods for errors table
    //

    public boolean errorExists(final com.Sydavio.Core.SydavioItems.Error err) {
        return errorExists(err.getOperation(), err.getErrorItemType(),
                err.getProjectId(), err.getItemId());
    }

    /**
     * Checks for the presence of the specified error.
     *
     * @param opType operation type
     * @param itemType item type
     * @param projectId key of the project to which the item belongs
     * @param itemId key of the item
     * @return true if the error exists
     */
    public boolean errorExists(final int opType, final int itemType,
                               final long projectId, final long itemId) {
        Cursor cursor = null;
        try {
            cursor = getError(opType, itemType, projectId, itemId);
            if (cursor != null  &&  cursor.moveToFirst()) {
                return true;
            }

            return false;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Deletes the errors of a project file from the Error table.
     *
     * @param opType operation type
     * @param projectId key of the project to which the file belongs
     * @param itemId key of the project file
     */
    public void deleteErrorForProjectFile(final int opType, final long projectId,
                                      final long itemId) {
        Cursor cursor = null;
        try {
            // Item type 4 is a project file
            cursor = getError(opType, 4, projectId, itemId);
            if (cursor != null  &&  cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex("_id");
                cursor.moveToFirst();
                while (! cursor.isAfterLast()) {
                    deleteError(cursor.getInt(index));
                    cursor.moveToNext();
                }
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Checks for the presence of the specified error.
     *
     * @param opType operation type
     * @param itemType item type
     * @param projectId key of the project to which the item belongs
     * @param itemId key of the item
     * @return cursor containing all columns (* select) of the Error table
     *         representing the indicated error, or null if not found
     */
    public Cursor getError(final int opType, final int itemType, final long projectId, final long itemId)  {
        Cursor cursor = null;
        String where = String.format("%s=? AND %s=? AND %s=? AND %s=?",
                "download", "item_type", "project_key",
                "item_key");

        boolean success = false;
        try {
            cursor = getDb().query("errors", null,
                    where,
                    new String[]{Integer.toString(opType), Integer.toString(itemType),
                            Long.toString(projectId), Long.toString(itemId)},
                    null, null, null);

            success = cursor.moveToFirst();
            if (cursor.moveToPosition(1)) {
                Log.e("DbAdapter", String.format(Locale.US,
                        "Error: More than one error row found for " +
                                "(opType=%d, itemType=%d, projectId=%d, itemId=%d",
                        opType, itemType, projectId, itemId));
            }

        } finally {
            if (! success) {
                closeCursor(cursor);
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Inserts the error into the Error table.
     *
     * @param err error to be inserted
     * @return row id of the inserted error, or -1 if the error already exists
     */
    public long insertError(final com.Sydavio.Core.SydavioItems.Error err) {
        if (errorExists(err)) {
            Log.w("DbAdapter", "Error already exists; not inserting: " + err.toString());
            return -1;
        }

        return insertError(err.getContentValues());
    }

    /**
     * Inserts a new row into the errors table.
     *
     * @param initialValues Content values to be inserted as a new row in the database.
     * @return The ID of the inserted row.
     */
    private long insertError(ContentValues initialValues) {
        return getDb().insertOrThrow("errors", null, initialValues);
    }

    private String internalGetErrorsDownloadWhereString(long projectId) {
        return "download=1 AND project_key=" + projectId;
    }

    public Cursor getErrorsDownload(long projectId) {
        String[] columns = {"errors.*",
                "projects.user_key"};
        String where = internalGetErrorsDownloadWhereString(projectId);
        return getDb().query("errors, projects",
                columns,
                where,
                null,
                "errors._id", null,
                "user_key, project_key, modified_time");
    }

    /**
     * Removes the download errors of the given project.
     *
     * @param projectId ID of the project whose download errors are removed
     * @return the number of entries deleted, or -1 on failure
     */
    public int removeErrorsDownload(long projectId) {
        int numDeleted = -1;

        try {
            numDeleted = getDb().delete("errors",
                    internalGetErrorsDownloadWhereString(projectId), null);
            Log.v("DbAdapter", "Removed " + numDeleted + " project download errors.");
        }
        catch (Exception ex) {
            Log.w("DbAdapter", "Unable to clear project download errors: " +
                    ex.getLocalizedMessage());
        }

        return numDeleted;
    }

    public Cursor getErrorsUpload(User user, long projectId) {
        if (user == null  ||  user.getId() < 0) {
            return null;
        }

        String[] columns = {"errors.*",
                "projects.user_key"};
        ArrayList<String> whereStrings = new ArrayList<>();
        ArrayList<String> whereArgs = new ArrayList<>();

        whereStrings.add("download=?");
        whereArgs.add(Integer.toString(0));

        whereStrings.add("project_key=projects._id");

        whereStrings.add("projects.nid_user_key=?");
        whereArgs.add(Long.toString(user.getNidUserKey(true)));

        if (projectId >= 0) {
            // We have a project ID so we want just the errors for that project
            whereStrings.add("project_key=?");
            whereArgs.add(Long.toString(projectId));
        }

        String where = TextUtils.join( " AND ", whereStrings.toArray());

        String[] args = null;
        if (whereArgs.size() > 0) {
            args = new String[whereArgs.size()];
            whereArgs.toArray(args);
        }

        return getDb().query("errors, projects",
                columns,
                where,
                args,
                "errors._id", null,
                "user_key, project_key, modified_time");
    }

    /**
     * Delete the specified error.
     *
     * @param rowId ID of the error to be deleted
     * @return number of rows deleted
     */
    public int deleteError(long rowId) {
        String where = "_id=" + rowId;

        Log.w("DbAdapter", "Deleting error: " + rowId);

        return getDb().delete("errors", where, null);
    }

    /**
     * Delete all download errors of a project.
     *
     * @param projectId ID of the project whose errors we want to delete
     * @return number of rows deleted
     */
    public int deleteDownloadErrors(long projectId) {
        String where = "project_key=" + projectId + " AND " +
                "download=1";

        Log.w("DbAdapter", "Deleting download errors: " + projectId);

        return getDb().delete("errors", where, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Global Core Data: Company Methods
    //

    public Cursor getCompanyCursor(Company company) {
        return getCompanyCursor(company.getNidGuid(), company.getOrganizationGuid(),
                company.getGuid());
    }

    public Cursor getCompanyCursor(String nidGuid, String organizationGuid, String guid) {
        final boolean distinct = true;
        Cursor c = getDb().query(distinct, "company", null,
                "nid_guid=? AND guid=? AND organization_guid=?",
                new String[]{nidGuid, guid, organizationGuid}, null, null, null, null);
        return c;
    }

    public long insertCompany(Company company) {
        ContentValues initialValues = company.getContentValues();
        long id = getDb().insert("company", null, initialValues);
        company.setId(id);
        return id;
    }

    public int updateCompany(Company company) {
        ContentValues updateValues = company.getContentValues();
        return getDb().update("company", updateValues,
                "nid_guid=? AND guid=? AND organization_guid=?",
                new String[]{company.getNidGuid(), company.getGuid(),
                        company.getOrganizationGuid()});
    }

    public long saveCompany(Company company) {
        Cursor cursor = null;
        try {
            cursor = getCompanyCursor(company);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("Company not found." );
            }
        } catch (Exception ex) {
            // If the entry doesn't exist, then don't return 'null', instead
            // insert the entry.
            return insertCompany(company);
        } finally {
            closeCursor(cursor);
        }
        return updateCompany(company);
    }

    public Company getCompany(String guid, String nidGuid, String organizationGuid) {
        Cursor cursor = null;
        if (guid == null || guid.length() == 0) {
            return null;
        }
        try {
            cursor = getCompanyCursor(nidGuid, organizationGuid, guid);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Company company = new Company(cursor);
            return company;
        } finally {
            closeCursor(cursor);
        }
    }

    public Company getCompanyByName(String name, String nidGuid, String organizationGuid) {
        Cursor cursor = null;
        if (name == null || name.length() == 0) {
            return null;
        }
        try {
            boolean distinct = true;
            cursor = getDb().query(distinct, "company", null,
                    "nid_guid=? AND name=? AND organization_guid=?",
                    new String[]{nidGuid, name, organizationGuid},
                    null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Company company = new Company(cursor);
            return company;
        } finally {
            closeCursor(cursor);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Global Core Data: Office Location Methods
    //

    public Cursor getOfficeLocationCursor(OfficeLocation officeLocation) {
        return getOfficeLocationCursor(officeLocation.getNidGuid(),
                officeLocation.getGuid());
    }

    public Cursor getOfficeLocationCursor(String nidGuid, String officeLocationGuid) {
        final boolean distinct = true;
        Cursor cursor = getDb().query(distinct,
                "office_location", null,
                "nid_guid=? AND guid=?",
                new String[]{nidGuid, officeLocationGuid}, null, null, null, null);
        return cursor;
    }

    public long insertOfficeLocation(OfficeLocation officeLocation) {
        ContentValues initialValues = officeLocation.getContentValues();
        long id = getDb().insert("office_location",
                null, initialValues);
        officeLocation.setId(id);
        return id;
    }

    public int updateOfficeLocation(OfficeLocation officeLocation) {
        ContentValues updateValues = officeLocation.getContentValues();
        return getDb().update("office_location", updateValues,
                "nid_guid=? AND guid=?",
                new String[]{officeLocation.getNidGuid(), officeLocation.getGuid()});
    }

    public long saveOfficeLocation(OfficeLocation officeLocation) {
        Cursor cursor = null;
        try {
            cursor = getOfficeLocationCursor(officeLocation);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("Office Location not found." );
            }
        } catch (Exception ex) {
            // If the entry doesn't exist, then don't return 'null', instead
            // insert the entry.
            return insertOfficeLocation(officeLocation);
        } finally {
            closeCursor(cursor);
        }
        return updateOfficeLocation(officeLocation);
    }

    public OfficeLocation getOfficeLocation(String officeLocationGuid, String nidGuid) {
        Cursor cursor = null;
        try {
            cursor = getOfficeLocationCursor(nidGuid, officeLocationGuid);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            OfficeLocation officeLocation = new OfficeLocation(cursor);
            return officeLocation;
        } finally {
            closeCursor(cursor);
        }
    }

    public Cursor getOfficeLocations(String companyId, String nidGuid) {
        final boolean distinct = true;
        Cursor cursor = getDb().query(distinct,
                "office_location", null,
                "nid_guid=? AND company_id=?",
                    new String[]{nidGuid, companyId}, null, null, null, null);
        return cursor;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Global Core Data: Organization Methods
    //

    public Cursor getOrganizationCursor(Organization organization) {
        final boolean distinct = true;
        Cursor cursor = getDb().query(distinct, "organizations", null,
                "nid_guid=? AND guid=?",
                new String[]{organization.getNidGuid(), organization.getGuid()},
                null, null, null, null);
        return cursor;
    }

    public long insertOrganization(Organization organization) {
        ContentValues initialValues = organization.getContentValues();
        long id = getDb().insert("organizations", null,  initialValues);
        organization.setId(id);
        return id;
    }

    public int updateOrganization(Organization organization) {
        ContentValues updateValues = organization.getContentValues();
        return getDb().update("organizations", updateValues,
                "nid_guid=? AND guid=?",
                new String[]{organization.getNidGuid(), organization.getGuid()});
    }

    public long saveOrganization(Organization organization) {
        Cursor cursor = null;
        try {
            cursor = getOrganizationCursor(organization);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("Organization not found." );
            }
        } catch (Exception ex) {
            // If the entry doesn't exist, then don't return 'null', instead
            // insert the entry.
            return insertOrganization(organization);
        } finally {
            closeCursor(cursor);
        }
        return updateOrganization(organization);
    }

    public Organization getOrganization(long id) {
        Cursor cursor = null;
        try {
            boolean distinct = true;
            cursor = getDb().query(distinct, "organizations", null,
                    "_id=?",
                    new String[]{Long.toString(id)},
                    null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Organization organization = new Organization(cursor);
            return organization;
        } finally {
            closeCursor(cursor);
        }
    }

    public Organization getOrganization(String host) {
        Cursor cursor = null;
        try {
            String selection = "auth_url LIKE ?";
            String[] selectionArgs = new String[]{"http%" + "://" + host + "/%"};
            boolean distinct = true;
            cursor = getDb().query(distinct, "organizations", null, selection,
                    selectionArgs, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Organization organization = new Organization(cursor);
            return organization;
        } finally {
            closeCursor(cursor);
        }
    }

    public Organization getOrganization(String nidGuid, String organizationGuid) {
        Cursor cursor = null;
        if (nidGuid == null || nidGuid.length() == 0) {
            return null;
        }
        if (organizationGuid == null || organizationGuid.length() == 0) {
            return null;
        }
        try {
            boolean distinct = true;
            cursor = getDb().query(distinct, "organizations", null,
                    "nid_guid=? AND guid=?",
                    new String[]{nidGuid, organizationGuid}, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Organization organization = new Organization(cursor);
            return organization;
        } finally {
            closeCursor(cursor);
        }
    }

    public Cursor getOrganizations(String nidGuid, List<String> whereStrings,
                                   List<String> whereArgs) {
        ArrayList<String> whereStringList = new ArrayList<>();
        ArrayList<String> whereArgsList = new ArrayList<>();

        if (nidGuid != null  &&  nidGuid.length() > 0) {
            whereStringList.add("nid_guid=?");
            whereArgsList.add(nidGuid);
        }

        if (whereStrings != null  &&  whereStrings.size() > 0) {
            whereStringList.addAll(whereStrings);
            whereArgsList.addAll(whereArgs);
        }

        // Build the where string
        String whereString = TextUtils.join( " AND ", whereStringList.toArray());

        // Build the arguments
        String[] args = null;
        if (whereArgsList.size() > 0) {
            args = new String[whereArgsList.size()];
            whereArgsList.toArray(args);
        }

        boolean distinct = true;
        Cursor cursor = getDb().query(distinct, "organizations", null, whereString,
                args, null, null, "name", null);
        return cursor;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Global Core Data: Delete Methods
    //

    /**
     * Delete any organizations that have not been sync'd. For every organization
     * deleted, the projects, global data, project team data and users belonging
     * to that organization are also deleted.
     *
     * @param context used to access project support document directory
     * @param nidUserKey user key used to identify the organization
     * @param syncTime number of milliseconds (time) since January 1, 1970,
     *                  00:00:00.0 (Coordinated Universal Time), which represents
     *                  the time of the last sync
     * @return number of deleted rows
     */
    public int deleteOrganizationsNotSynced(Context context, String nidUserKey, long syncTime) {
        Cursor cursor = getItemsNotSynced("organizations", nidUserKey, null, syncTime);
        if (cursor == null || !cursor.moveToFirst()) {
            return 0;
        }
        int count = 0;
        Cursor cursorProjects = null;
        try {
            // For each organization that has not been sync'd ...
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Organization organization = new Organization(cursor);
                String orgGuidProj = organization.getGuid();
                // Find all projects that belong to the organization and delete them
                cursorProjects = getProjectsNid(nidUserKey, null, null, false, false,
                        orgGuidProj, null, null, null);
                for ( ; cursorProjects != null && cursorProjects.moveToNext(); ) {
                    Project project = new Project(cursorProjects);
                    File projectSupportDocsFolder =
                            FileSystemUtils.getSupportingDocsFolderForProject(context, project);
                    deleteProject(context, project.getId(), true,
                            true, projectSupportDocsFolder,
                            false);
                }
                // Delete the global data, project team data and users
                // that belong to the organization.
                long syncTimeNever = Long.MAX_VALUE;
                int span;
                span = deleteGlobalData(nidUserKey, orgGuidProj, syncTimeNever);
                span += deleteProjectTeamData(nidUserKey, orgGuidProj, syncTimeNever);
                deleteItems("users", nidUserKey, orgGuidProj);
                count += span;
            }
        } finally {
            closeCursor(cursorProjects);
            closeCursor(cursor);
        }
        // Delete the organizations not yet sync'd
        return count + deleteItemsNotSynced("organizations", nidUserKey, null, syncTime);
    }

    /**
     * Delete the items from any "global" table that have not been sync'd.
     *
     * @param nidUserKey user key used to identify the organization
     * @param syncTime number of milliseconds (time) since January 1, 1970,
     *                  00:00:00.0 (Coordinated Universal Time), which represents
     *                  the time of the last sync
     * @return number of deleted items
     */
    public int deleteGlobalData(String nidUserKey, String organizationGuid, long syncTime) {
        Log.i("DbAdapter", "deleteGlobalData, syncTime=" + syncTime);
        // A sync time of 0 deletes nothing.
        if (syncTime == 0) {
            Log.e("DbAdapter", "Not deleting global data; sync time was 0");
            return 0;
        }
        int count = 0;
        String table;
        String nidGuid = nidUserKey;
        String guid = organizationGuid;
        table = "office_location";
        count = deleteItemsNotSynced(table, nidGuid, guid, syncTime);
        table = "company";
        count += deleteItemsNotSynced(table, nidGuid, guid, syncTime);
        count += deleteOldContacts(nidUserKey, organizationGuid, syncTime);
        return count;
    }

    /**
     * Delete the items from any project team table that have not been sync'd.
     *
     * @param nidUserKey user key used to identify the organization
     * @param syncTime number of milliseconds (time) since January 1, 1970,
     *                  00:00:00.0 (Coordinated Universal Time), which represents
     *                  the time of the last sync
     * @return number of deleted items
     */
    public int deleteProjectTeamData(String nidUserKey, String orgGuid, long syncTime) {
        Log.i("DbAdapter", "deleteProjectTeamData, syncTime=" + syncTime);
        // A sync time of 0 deletes nothing.
        if (syncTime == 0) {
            Log.e("DbAdapter", "Not deleting project team information; sync time was 0");
            return 0;
        }
        int count = 0;
        String table = "project_team_members";
        String nidGuid = nidUserKey;
        String guid = orgGuid;
        count = deleteItemsNotSynced(table, nidGuid, guid, syncTime);
        table = "project_team_group_members";
        count += deleteItemsNotSynced(table, nidGuid, guid, syncTime);
        table = "project_team_groups";
        count += deleteItemsNotSynced(table, nidGuid, guid, syncTime);
        return count;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Global Core Data: Organization Suggestion Methods
    //

    public Cursor getOrganizationSuggestionCursor(OrganizationSuggestion organizationSuggestion) {
        final boolean distinct = true;
        Cursor cursor = getDb().query(distinct, "organization_suggestions", null,
                "nid_guid=? AND guid=?",
                new String[]{organizationSuggestion.getNidGuid(),
                        organizationSuggestion.getGuid()}, null, null, null, null);
        return cursor;
    }

    public Cursor getOrganizationSuggestionsCursor(String nidGuid) {
        final boolean distinct = true;
        String orderBy = "name";
        Cursor cursor = getDb().query(distinct,
                "organization_suggestions", null,
                "nid_guid=?",
                new String[]{nidGuid}, null, null, orderBy, null);
        return cursor;
    }

    public long insertOrganizationSuggestion(OrganizationSuggestion organizationSuggestion) {
        ContentValues initialValues = organizationSuggestion.getContentValues();
        long id = getDb().insert("organization_suggestions",
                null, initialValues);
        organizationSuggestion.setId(id);
        return id;
    }

    public int updateOrganizationSuggestion(OrganizationSuggestion
                                                    organizationSuggestion) {
        ContentValues updateValues = organizationSuggestion.getContentValues();
        return getDb().update("organization_suggestions", updateValues,
                "nid_guid=? AND guid=?",
                new String[]{organizationSuggestion.getNidGuid(),
                        organizationSuggestion.getGuid()});
    }

    public long saveOrganizationSuggestion(OrganizationSuggestion organizationSuggestion) {
        Cursor cursor = null;
        try {
            cursor = getOrganizationSuggestionCursor(organizationSuggestion);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new Exception("Organization Suggestion not found.");
            }
        } catch (Exception ex) {
            // If the entry doesn't exist, then don't return 'null', instead
            // insert the entry.
            return insertOrganizationSuggestion(organizationSuggestion);
        } finally {
            closeCursor(cursor);
        }
        return updateOrganizationSuggestion(organizationSuggestion);
    }

    public OrganizationSuggestion getOrganizationSuggestion(String nidGuid, String organizationSuggestionGuid) {
        Cursor cursor = null;
        if (nidGuid == null || nidGuid.length() == 0) {
            return null;
        }
        if (organizationSuggestionGuid == null || organizationSuggestionGuid.length() == 0) {
            return null;
        }
        try {
            boolean distinct = true;
            cursor = getDb().query(distinct, "organization_suggestions", null,
                    "nid_guid=? AND guid=?",
                    new String[]{nidGuid, organizationSuggestionGuid},
                    null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            OrganizationSuggestion organizationSuggestion = new OrganizationSuggestion(cursor);
            return organizationSuggestion;
        } finally {
            closeCursor(cursor);
        }
    }
    public int deleteOrganizationSuggestions(String nidGuid) {
        String where = "nid_guid=" +
                DatabaseUtils.sqlEscapeString(nidGuid);

        Log.w("DbAdapter", "Deleting Organization Suggestions: " + nidGuid);

        return getDb().delete("organization_suggestions", where, null);
    }

    ////
    // Sets the given sync time in the database for all entries of
    // the table which have the specified user key and match the selection.
    //
    public void updateSyncTime(String tableName, String nidGuid,
                               String selection, List<String> selectionArgs,
                               long syncTime) {
        ContentValues values = new ContentValues();

        values.put("sync_time", syncTime);

        // Build the where string
        ArrayList<String> whereStringList = new ArrayList<>();
        ArrayList<String> whereArgsList = new ArrayList<>();

        if (nidGuid != null  &&  nidGuid.length() > 0) {
            whereStringList.add("nid_guid=?");
            whereArgsList.add(nidGuid);
        }
        if (selection != null  &&  selection.length() > 0) {
            whereStringList.add(selection);
            whereArgsList.addAll(selectionArgs);
        }

        String where = TextUtils.join( " AND ", whereStringList.toArray());

        String[] args = null;
        if (whereArgsList.size() > 0) {
            args = new String[whereArgsList.size()];
            whereArgsList.toArray(args);
        }

        getDb().update(tableName, values, where, args);
    }

    public void updateSyncTimeProjectItem(String tableName, String nidGuid,
                               String selection, List<String> selectionArgs,
                               long syncTime) {
        ContentValues values = new ContentValues();

        values.put("sync_time", syncTime);

        // Build the where string
        ArrayList<String> whereStringList = new ArrayList<>();
        ArrayList<String> whereArgsList = new ArrayList<>();

        if (nidGuid != null  &&  nidGuid.length() > 0) {
            whereStringList.add("nid_guid=?");
            whereArgsList.add(nidGuid);
        }
        if (selection != null  &&  selection.length() > 0) {
            whereStringList.add(selection);
            whereArgsList.addAll(selectionArgs);
        }
        String where =
                "project_item_key IN " +
                        "(" +
                            "SELECT " +
                            "_id" +
                            " FROM " +
                            "project_items" +
                            " WHERE " +
                        TextUtils.join( " AND ", whereStringList.toArray()) +
                        ")";

        String[] args = null;
        if (whereArgsList.size() > 0) {
            args = new String[whereArgsList.size()];
            whereArgsList.toArray(args);
        }

        getDb().update(tableName, values, where, args);
    }

}
