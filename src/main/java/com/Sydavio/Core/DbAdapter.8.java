package com.Sydavio.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import com.Sydavio.Core.SydavioItems.ActionItem;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectFile;
import com.Sydavio.Core.SydavioItems.PunchListItem;
import com.Sydavio.Core.SydavioItems.Space;
import com.Sydavio.Core.SydavioItems.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public abstract class DbAdapter {

    /**
    * Removes local copies of files that are no longer referenced by any project.
    * @return true unless an error occurred.
    */
    public boolean removeDeletedFiles() {
        Cursor cursor = null;
        try {
            ArrayList<String> filesToBeDeleted = new ArrayList<String>();
            // remove all physical files that are no longer being used
            Log.v("DbAdapter","About to remove file entries that are no longer being referenced for all projects...");
            String whereClause = "_id NOT IN (SELECT file_key FROM related_files)";
            cursor = getDb().query("files", null, whereClause, new String[0], null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String toBeDeleted = cursor.getString(cursor.getColumnIndex("local_path"));
                    // add only non-empty paths
                    if (toBeDeleted != null && toBeDeleted.length() != 0) {
                        filesToBeDeleted.add(toBeDeleted);
                    }
                    cursor.moveToNext();
                }
                int numberOfFilesRemoved = getDb().delete("files", whereClause, new String[0]);
                Log.v("DbAdapter","Successfully removed "+numberOfFilesRemoved+" file entries");
                int numFiles = filesToBeDeleted.size();
                if (numFiles == 0) {
                    Log.v("DbAdapter","No local physical stale files to delete.");
                    return true;
                }
                Log.v("DbAdapter","Need to delete "+numFiles+" local stale files...");
                int actualNumberOfFilesDeleted = 0;
                for (int i = 0; i< numFiles; i++) {
                    String path = filesToBeDeleted.get(i);
                    try {
                        File f = new File(path);
                        if (f.delete()) {
                            Log.v("DbAdapter","Successfully deleted stale file: "+path);
                            actualNumberOfFilesDeleted++;
                        }
                        else {
                            Log.e("DbAdapter","Stale file deletion was not successful for : "+path);
                        }
                    }
                    catch (Exception e) {
                        Log.e("DbAdapter","Unable to delete stale file: "+path+" - "+e.getLocalizedMessage());
                    }
                }
                Log.v("DbAdapter","Deleted "+actualNumberOfFilesDeleted+" stale local files");
            }
            else {
                Log.v("DbAdapter","No stale files found to be deleted!");
            }
        }
        catch (Exception e) {
            Log.e("DbAdapter","Unable to remove file entries: "+e.getLocalizedMessage());
            return false;
        }
        finally {
            closeCursor(cursor);
        }
        return true;
    }

    // deletes related file records of project items that are no longer present
    public boolean removeDeletedRelatedFiles(long projectKey) {
        try {
            Log.v("DbAdapter","About to remove related files for project items with no supporting documents for project: "+projectKey);
            int count = getDb().delete("related_files", "project_key=? AND pit_key NOT IN (SELECT _id FROM project_items WHERE project_key=?)",
                    new String[] { Long.toString(projectKey), Long.toString(projectKey) });
            Log.v("DbAdapter","Successfully removed "+count+" related files for project items with no supporting documents.");
            return true;
        }
        catch (Exception e) {
            Log.e("DbAdapter","Unable to remove related files for project items with no supporting documents: "+e.getLocalizedMessage());
            return false;
        }
    }

    // deletes synced related file records of notes without supporting documents
    public boolean removeDeletedNotesRelatedFiles(long projectKey) {
        try {
            Log.v("DbAdapter","About to remove related files for notes with no supporting documents for project: "+projectKey);
            String whereClause = new StringBuilder()
                    .append("modified_time < sync_time AND ")
                    .append("project_key=? AND ")
                    .append("project_item_type_key=? AND ")
                    .append(" NOT (modified_time > upload_time) AND ")
                    .append("pi_key IN (SELECT _id FROM notes WHERE supporting_docs_count=?)")
                    .toString();
            int count = getDb().delete("related_files", whereClause,
                    new String[] { Long.toString(projectKey), Integer.toString(75),
                    Integer.toString(0) });
            Log.v("DbAdapter","Successfully removed "+count+" related files for notes with no supporting documents.");
            return true;
        }
        catch (Exception e) {
            Log.e("DbAdapter","Unable to remove related files for notes with no supporting documents: "+e.getLocalizedMessage());
            return false;
        }
    }

    /** Gets the unique project paths of the files of the given project that have no pending upload.
     * @param projectGuid the guid of the project
     * @return ArrayList<String>
     */
    public ArrayList<String> getUniqueProjectFilePaths(String projectGuid) {
        Log.v("DbAdapter","About to get all project files locally for project: "+projectGuid);
        final String projectFilesSelection = "project_guid = "+DatabaseUtils.sqlEscapeString(projectGuid)+" AND NOT (modified_time > upload_time)";
        ArrayList <String> localPaths = new ArrayList<String>();
        HashSet <String> uniquePaths = new HashSet<String>();
        Cursor cursor = null;
        try {
            cursor = getDb().query("files", null, projectFilesSelection, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String localPath = new ProjectFile(cursor).getProjectPath();
                // skip null or empty paths
                if (localPath != null && localPath.length() != 0) {
                    String uniquePath = localPath.toLowerCase();
                    if (uniquePaths != null && uniquePaths.contains(uniquePath) == false) {
                        uniquePaths.add(uniquePath);
                        localPaths.add(localPath);
                    }
                }
            }
        }
        finally {
            closeCursor(cursor);
        }
        return localPaths;
    }

    public ActionItem getActionItem(ActionItem actionItem) {
        return getActionItem(actionItem.getGuid(), actionItem.getProjectKey());
    }

    public ActionItem getActionItem(String guid, long projectKey) {
        Cursor cursor = null;
        try {
            final String table = getProjectItemTable(2);
            final String columns = getProjectItemColumnsString(2);
            final String projectItemTable = "project_items";
            final String projectItemPk = "_id";
            final String projectItemKey = "project_item_key";
            String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
                    + table+"."+projectItemKey+" = "+projectItemTable+"."+projectItemPk
                    + " WHERE "+projectItemTable+".project_key=?"
                    + " AND "+projectItemTable+".guid=?";
            // fetch the action item
            cursor = getDb().rawQuery(sql, new String[] { Long.toString(projectKey), guid });
            if (cursor != null && cursor.moveToFirst()) {
                return new ActionItem(cursor);
            }
            return null;
        }
        finally {
            closeCursor(cursor);
        }
    }

    public Cursor getActionItem(final long projectItemKey) {
        final String table = getProjectItemTable(2);
        final String columns = getProjectItemColumnsString(2);
        final String projectItemTable = "project_items";
        final String projectItemPk = "_id";
        final String pik = "project_item_key";
        final String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
            +table+"."+pik+"="+projectItemTable+"."+projectItemPk
            +" WHERE "+table+"._id=?";
        final String [] querySelectionArgs = new String[ ] { Long.toString(projectItemKey) };
        return getDb().rawQuery(sql, querySelectionArgs);
    }

    /**
     * Gets the action items.
     * @return Cursor
     */
    public Cursor getActionItems(Project project) {
        ArrayList<String> selectionClauses = new ArrayList<String>();
        ArrayList<String> selectionArgsAsArray = new ArrayList<String>();
        // create the selection
        // project key
        if (project != null) {
            selectionClauses.add("project_items.project_key=?");
            selectionArgsAsArray.add(Long.toString(project.getId()));
        }
        String selection = TextUtils.join(" AND ", selectionClauses.toArray());
        // convert the array to be passed in
        String[] selectionArgs = null;
        if (selectionArgsAsArray.size() > 0) {
            selectionArgs = new String[selectionArgsAsArray.size()];
            selectionArgsAsArray.toArray(selectionArgs);
        }
        final String table = getProjectItemTable(2);
        final String columns = getProjectItemColumnsString(2);
        final String projectItemTable = "project_items";
        final String projectItemPk = "_id";
        final String pik = "project_item_key";
        final String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
            +table+"."+pik+"="+projectItemTable+"."+projectItemPk
            +" WHERE "+selection+" ORDER BY creation_date DESC";
        return getDb().rawQuery(sql, selectionArgs);
    }

    /**
     * Gets Action items that weren't successfully uploaded to the server earlier but regardless available on db.
     * SELECT * FROM action_items, project_items
    WHERE action_items.modified_time > action_items.upload_time
    AND action_items.project_item_key = project_items._id
    AND project_items.nid_user_key = ?
     */
    public Cursor getActionItemsToBeUploaded(User user, long projectKey) {
        if (user == null) {
            return null;
        }
        final String table = getProjectItemTable(2);
        final String projectItemTable = "project_items";
        final String projectItemKey = "project_item_key";
        final String projectItemPk = "_id";
        ArrayList<String> selectionClauses = new ArrayList<String>();
        ArrayList<String> selectionArgsAsArray = new ArrayList<String>();
        selectionClauses.add("action_items.modified_time > action_items.upload_time");
        selectionClauses.add("project_items.nid_user_key=?");
        // add the user id
        selectionArgsAsArray.add(Long.toString(user.getNidUserKey(true)));

        if (projectKey >= 0) {
            selectionClauses.add(projectItemTable+".project_key=?");
            selectionArgsAsArray.add(Long.toString(projectKey));
        }
        String selection = TextUtils.join(" AND ", selectionClauses.toArray());
        String[] selectionArgs = null;
        if (selectionArgsAsArray.size() > 0) {
            selectionArgs = new String[selectionArgsAsArray.size()];
            selectionArgsAsArray.toArray(selectionArgs);
        }
        String columns = getProjectItemColumnsString(2);
        final String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
            +table+"."+projectItemKey+"="+projectItemTable+"."+projectItemPk
            +" WHERE "+selection;
        return getDb().rawQuery(sql, selectionArgs);
    }

    /** Inserts the given new action item to the DB.
     */
    public long insertActionItem(ActionItem actionItem, HashSet<String> contactGuids) {
        try {
            // start DB transaction
            beginTransaction();
            // first, insert the project item
            long actionItemKey = insertProjectItem(actionItem, contactGuids);
            // fetch common fields
            long projectKey = actionItem.getProjectKey();
            String nidGuid = actionItem.getNidGuid();
            long nidUserKey = actionItem.getNidUserKey();
            String organizationGuid = actionItem.getOrgGuid();
            long organizationKey = actionItem.getOrgKey();
            // save contact references: AssignedBy
            saveContact(actionItem.getAssignedBy(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    projectKey, actionItemKey, "ActionItemAssignedBy", contactGuids);
            // save contact references: AssignedTo
            saveContacts(actionItem.getAssignedTo(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    projectKey, actionItemKey, "ActionItemAssignedTo", contactGuids);
            // save contact references: Creator
            saveContact(actionItem.getCreator(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    projectKey, actionItemKey, "ActionItemCreator", contactGuids);
            // commit DB transaction
            setTransactionSuccessful();
            return actionItemKey;
        }
        finally {
            // end DB transaction
            endTransaction();
        }
    }

    /**
     * Updates the given the action item.
     * @param actionItem the action item object to be updated in the local database.
     */
    public int updateActionItem(ActionItem actionItem) {
        try {
            // start DB transaction
            beginTransaction();
            // first, make update to the project item
            int count = updateProjectItem(actionItem);

            long actionItemKey = actionItem.getId();
            // fetch common fields
            String nidGuid = actionItem.getNidGuid();
            long nidUserKey = actionItem.getNidUserKey();
            String organizationGuid = actionItem.getOrgGuid();
            long organizationKey = actionItem.getOrgKey();

            // delete existing ContactObj for ActionItemAssignedBy
            String where = String.format("%s = ? and %s = ? and %s = ?",
                    "project_key", "item_type", "item_key");
            getDb().delete("related_contacts", where,
                    new String[] {Long.toString(actionItem.getProjectKey()), "ActionItemAssignedBy",
                                    Long.toString(actionItem.getId()) });
            // add/update a new ContactObj for ActionItemAssignedBy
            saveContact(actionItem.getAssignedBy(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    actionItem.getProjectKey(), actionItemKey, "ActionItemAssignedBy", null);

            // delete existing ContactObj for ActionItemAssignedTo
            getDb().delete("related_contacts", where,
                    new String[] {Long.toString(actionItem.getProjectKey()), "ActionItemAssignedTo",
                                    Long.toString(actionItem.getId()) });
            // add/update a new ContactObj for ActionItemAssignedTo
            saveContacts(actionItem.getAssignedTo(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    actionItem.getProjectKey(), actionItemKey, "ActionItemAssignedTo", null);

            // delete existing ContactObj for ActionItemCreator
            getDb().delete("related_contacts", where,
                    new String[] {Long.toString(actionItem.getProjectKey()), "ActionItemCreator",
                                    Long.toString(actionItem.getId()) });
            // add/update a new ContactObj for ActionItemCreator
            saveContact(actionItem.getCreator(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                   actionItem.getProjectKey(), actionItemKey, "ActionItemCreator", null);
            // commit DB transaction
            setTransactionSuccessful();
            return count;
        }
        finally {
            // end DB transaction
            endTransaction();
        }
    }

    /**
     * Updates the given action item if it already exists in the local database,
     * else inserts it as a new one.
     * @param actionItem the action item object to be saved (update or inserted) to the local database.
     */
    public long saveActionItem(ActionItem actionItem, HashSet<String> contactGuids) {
        try {
            // check if action item already exist?
            ActionItem _actionItem = getActionItem(actionItem);
            if (_actionItem == null) {
                throw new Exception("Action Item not found.");
            }
        }
        catch (Exception e) {
            // adding a new action item
            return insertActionItem(actionItem, contactGuids);
        }
        // existing action item
        updateActionItem(actionItem);
        return actionItem.getId();
    }


    /** Gets the available types of punch list items for the given project
     * @param project Project
     * @return Cursor
     */
    public Cursor getPunchListItemTypes(Project project) {
        String [] selectionArgs = new String[ ] { Long.toString(project.getId()) };
        final String where = "project_key=? and list_type=9";
        return getDb().query(true, "project_settings", null, where, selectionArgs, null, null, null, null);
    }

    /** Gets the punch list item for the given capture date
     * @param spaceGuid the guid of the space associated with this punch list item
     * @param capturedDate the date on which the punch list item was captured.
     * @return Cursor
     */
    public Cursor getPunchListItemByCaptureDate(String spaceGuid, long capturedDate) {
        String whereClause = "captured_date = ? AND space_guid = ?";
        return getDb().query("punch_list_items", null, whereClause, new String[] {Long.toString(capturedDate), spaceGuid }, null, null, null);
    }

    public PunchListItem getPunchListItem(PunchListItem punchListItem) {
        return getPunchListItem(punchListItem.getGuid(), punchListItem.getProjectKey());
    }

    public PunchListItem getPunchListItem(String guid, long projectKey) {
        Cursor cursor = null;
        try {
            final String table = getProjectItemTable(17);
            final String columns = getProjectItemColumnsString(17);
            final String projectItemTable = "project_items";
            final String projectItemPk = "_id";
            final String projectItemKey = "project_item_key";
            String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
                    + table+"."+projectItemKey+" = "+projectItemTable+"."+projectItemPk
                    + " WHERE "+projectItemTable+".project_key=?"
                    + " AND "+projectItemTable+".guid=?";
            // fetch the punch list item
            cursor = getDb().rawQuery(sql, new String[] { Long.toString(projectKey), guid });
            if (cursor != null && cursor.moveToFirst()) {
                return new PunchListItem(cursor);
            }
            return null;
        }
        finally {
            closeCursor(cursor);
        }
    }

    public Cursor getPunchListItem(final long projectItemKey) {
        final String table = getProjectItemTable(17);
        final String columns = getProjectItemColumnsString(17);
        final String projectItemTable = "project_items";
        final String projectItemPk = "_id";
        final String pik = "project_item_key";
        final String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
            +table+"."+pik+"="+projectItemTable+"."+projectItemPk
            +" WHERE "+table+"._id=?";
        final String [] querySelectionArgs = new String[ ] { Long.toString(projectItemKey) };
        return getDb().rawQuery(sql, querySelectionArgs);
    }

    /**
     * Gets the punch list items.
     * @return Cursor
     */
    public Cursor getPunchListItems(Project project, Space space, ArrayList<Integer> statusTypes, String word) {
        String whereClause = "project_key="+project.getId();
        // a null space applies no space filter
        if (space != null) {
            whereClause += " and space_guid="+DatabaseUtils.sqlEscapeString(space.getGuid());
        }
        // null status types apply no status filter
        if (statusTypes != null) {
            ArrayList<String> filterParts = new ArrayList<String>();
            for (int statusType : statusTypes) {
                final String statusTypePart = "status_type="+statusType;
                filterParts.add(statusTypePart);
            }
            whereClause += " and ("+TextUtils.join(" OR ", filterParts)+")";
        }
        if (word != null) {
            String typeClause = "UPPER(type)="+DatabaseUtils.sqlEscapeString(word.toUpperCase());
            whereClause += " and "+typeClause;
        }
        return getDb().query(true, "punch_list_items", null, whereClause, null,
                null, null, "id ASC", null);
    }

    /**
     * Gets the punch list items of the given project.
     * @return Cursor
     */
    public Cursor getPunchListItems(Project project) {
        ArrayList<String> selectionClauses = new ArrayList<String>();
        ArrayList<String> selectionArgsAsArray = new ArrayList<String>();
        // create the selection
        // project key
        if (project != null) {
            selectionClauses.add("project_items.project_key=?");
            selectionArgsAsArray.add(Long.toString(project.getId()));
        }
        String selection = TextUtils.join(" AND ", selectionClauses.toArray());
        // convert the array to be passed in
        String[] selectionArgs = null;
        if (selectionArgsAsArray.size() > 0) {
            selectionArgs = new String[selectionArgsAsArray.size()];
            selectionArgsAsArray.toArray(selectionArgs);
        }
        final String table = getProjectItemTable(17);
        final String columns = getProjectItemColumnsString(17);
        final String projectItemTable = "project_items";
        final String projectItemPk = "_id";
        final String pik = "project_item_key";
        final String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
            +table+"."+pik+"="+projectItemTable+"."+projectItemPk
            +" WHERE "+selection+" ORDER BY captured_date DESC";
        return getDb().rawQuery(sql, selectionArgs);
    }

    /**
     * Filters the punch list items.
     * @return Cursor
     */
    public Cursor searchPunchListItems(Project project, Space space, ArrayList<Integer> statusTypes, String searchTerms, String word) {
        String whereClause = "project_key="+project.getId();
        // the search terms only apply together with a space
        if (space != null) {
            // element
            final String searchValueA = DatabaseUtils.sqlEscapeString("%"+searchTerms+"%");
            whereClause += " and space_guid="+DatabaseUtils.sqlEscapeString(space.getGuid())+
                                    " and (element LIKE "+searchValueA+
                                    " OR description LIKE "+searchValueA+")";
        }
        // null status types apply no status filter
        if (statusTypes != null) {
            ArrayList<String> filterParts = new ArrayList<String>();
            for (int statusType : statusTypes) {
                final String statusTypePart = "status_type="+statusType; 
                filterParts.add(statusTypePart);
            }
            whereClause += " and ("+TextUtils.join(" OR ", filterParts)+")";
        }
        if (word != null) {
            String typeClause = "type="+DatabaseUtils.sqlEscapeString(word);
            whereClause += " and "+typeClause;
        }
        return getDb().query(true, "punch_list_items", null, whereClause, null, null, null, "id ASC", null);
    }

    /**
     * Gets the punch list item that was last modified in the given project.
     * @return Cursor
     */
    public Cursor getLastModifiedPunchListItem(Project project) {
        long projectKey = project.getId();
        Cursor cursor = getDb().query("punch_list_items", null, "project_key=?",
                new String[] {Long.toString(projectKey) }, null, null, "modified_time DESC",
                "1");
        return cursor;
    }

    /**
     * Gets the punch list items with non-zero supporting docs in the given project.
     * @return Cursor
     */
    public Cursor getPunchListItemsWithSupportingDocs(Project project) {
        long projectKey = project.getId();
        Cursor cursor = getDb().query("punch_list_items", null, "project_key=? and "+
                                      "supporting_docs_count>0",
                new String[] {Long.toString(projectKey) }, null, null, "supporting_docs_count ASC", null);
        return cursor;
    }

    /**
     * Gets the number of punch list items in the given project matching the supplied filter criteria
     * @return the number of matching punch list items
     */
    public int getPunchListItemsCount(Project project, Space space, int statusType) {
        // build where clause filter on punch list items
        StringBuilder wherePart = new StringBuilder("project_key="+project.getId());
        if (space != null) {
            String escapedGuid = DatabaseUtils.sqlEscapeString(space.getGuid());
            wherePart.append(" and space_guid="+escapedGuid);
        }
        if (statusType > 0) {
            wherePart.append(" and status_type="+statusType);
        }
        String rawQuery = "select count(_id) as count from punch_list_items where "+wherePart+";";
        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery(rawQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                int colIdx = cursor.getColumnIndex("count");
                int value = cursor.getInt(colIdx);
                return value;
            }
            else {
                return 0;
            }
        }
        finally {
            closeCursor(cursor);
        }
    }

    public static String [] getPunchListItemsProjection() {
        // pull everything back
        return new String [] { "punch_list_items.*" };
    }

    public static String getPunchListItemsSelection(User user, long projectKey) {
        if (user == null) {
            return null;
        }
        String selection = "projects.user_key="+user.getId()+" AND "+
        "projects._id=punch_list_items.project_key"
        +" AND punch_list_items.modified_time > punch_list_items.upload_time";
        if (projectKey >= 0) {
            selection += " AND projects._id="+projectKey;
        }
        return selection;
    }

    /**
     * Gets Punch list Items that weren't successfully uploaded to the server earlier but regardless available on db.
     * SELECT * FROM punch_list_items, project_items
            WHERE punch_list_items.modified_time > punch_list_items.upload_time
            AND punch_list_items.project_item_key = project_items._id
            AND project_items.nid_user_key = ?
     */
    public Cursor getPunchListItemsToBeUploaded(User user, long projectKey) {
        if (user == null) {
            return null;
        }
        final String table = getProjectItemTable(17);
        final String projectItemTable = "project_items";
        final String projectItemKey = "project_item_key";
        final String projectItemPk = "_id";
        ArrayList<String> selectionClauses = new ArrayList<String>();
        ArrayList<String> selectionArgsAsArray = new ArrayList<String>();
        selectionClauses.add("punch_list_items.modified_time > punch_list_items.upload_time");
        selectionClauses.add("project_items.nid_user_key=?");
        // add the user id
        selectionArgsAsArray.add(Long.toString(user.getNidUserKey(true)));

        if (projectKey >= 0) {
            selectionClauses.add(projectItemTable+".project_key=?");
            selectionArgsAsArray.add(Long.toString(projectKey));
        }
        String selection = TextUtils.join(" AND ", selectionClauses.toArray());
        String[] selectionArgs = null;
        if (selectionArgsAsArray.size() > 0) {
            selectionArgs = new String[selectionArgsAsArray.size()];
            selectionArgsAsArray.toArray(selectionArgs);
        }
        String columns = getProjectItemColumnsString(17);
        final String sql = "SELECT "+columns+" FROM "+table+" INNER JOIN "+projectItemTable+" ON "
            +table+"."+projectItemKey+"="+projectItemTable+"."+projectItemPk
            +" WHERE "+selection;
        return getDb().rawQuery(sql, selectionArgs);
    }

    /** This method is replaced by #insertPunchListItem(PunchListItem, HashSet<String>)
     * @deprecated
     */
    @Deprecated
    public long insertPunchListItem(PunchListItem punchListItem, String nidGuid, long nidUserKey, String organizationGuid, long organizationKey, HashSet<String> contactGuids) {
        ContentValues values = punchListItem.getContentValues();
        long punchListItemKey = getDb().insertOrThrow("punch_list_items", null, values);
        punchListItem.setId(punchListItemKey);
        long projectKey = punchListItem.getProjectKey();
        // save contact references: AssignedTo
        saveContacts(punchListItem.getAssignedTo(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                projectKey, punchListItemKey, "PunchListItemAssignedTo", contactGuids);
        // save contact reference for CapturedBy
        saveContact(punchListItem.getCapturedBy(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                projectKey, punchListItemKey, "PunchListItemCapturedBy", contactGuids);
        // save contact reference for TeamMembers
        saveContacts(punchListItem.getTeamMembers(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                projectKey, punchListItemKey, "PunchListItemTeamMembers", contactGuids);
        return punchListItemKey;
    }

    /** Inserts the given new punch list item to the DB.
     */
    public long insertPunchListItem(PunchListItem punchListItem, HashSet<String> contactGuids) {
        try {
            // start DB transaction
            beginTransaction();
            // first, insert the project item
            long punchListItemKey = insertProjectItem(punchListItem, contactGuids);
            // fetch common fields
            long projectKey = punchListItem.getProjectKey();
            String nidGuid = punchListItem.getNidGuid();
            long nidUserKey = punchListItem.getNidUserKey();
            String organizationGuid = punchListItem.getOrgGuid();
            long organizationKey = punchListItem.getOrgKey();
            // save contact references: AssignedTo
            saveContacts(punchListItem.getAssignedTo(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    projectKey, punchListItemKey, "PunchListItemAssignedTo", contactGuids);
            // save contact reference for CapturedBy
            saveContact(punchListItem.getCapturedBy(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    projectKey, punchListItemKey, "PunchListItemCapturedBy", contactGuids);
            // save contact reference for TeamMembers
            saveContacts(punchListItem.getTeamMembers(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    projectKey, punchListItemKey, "PunchListItemTeamMembers", contactGuids);
            // commit DB transaction
            setTransactionSuccessful();
            return punchListItemKey;
        }
        finally {
            // end DB transaction
            endTransaction();
        }
    }

    /** This method is replaced by #updatePunchListItem(PunchListItem punchListItem)
     * @param punchListItem the punchListItem object to be updated in the local database.
     * @deprecated
     */
    @Deprecated
    public int updatePunchListItem(PunchListItem punchListItem, String nidGuid, long nidUserKey, String organizationGuid, long organizationKey) {
        try {
            // start DB transaction
            beginTransaction();

            // update the item
            ContentValues values = punchListItem.getContentValues();
            long punchListItemKey = punchListItem.getId();
            String updateWhereClause = "_id="+punchListItemKey;
            int count = getDb().update("punch_list_items", values, updateWhereClause, null);
            
            // delete existing ContactObj for PunchListItemAssignedTo
            String deleteWhereClause = String.format("%s = ? and %s = ? and %s = ?",
                    "project_key", "item_type", "item_key");
            getDb().delete("related_contacts", deleteWhereClause,
                    new String[] {Long.toString(punchListItem.getProjectKey()), "PunchListItemAssignedTo",
                                    Long.toString(punchListItem.getId()) });
            
            // add/update a new ContactObj for PunchListItemAssignedTo
            saveContacts(punchListItem.getAssignedTo(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    punchListItem.getProjectKey(), punchListItemKey, "PunchListItemAssignedTo", null);
            
            // commit DB transaction
            setTransactionSuccessful();
            return count;
        }
        finally {
            // end DB transaction
            endTransaction();
        }
    }

    /**
     * Updates the given the punch list item.
     * @param punchListItem the punchListItem object to be updated in the local database.
     */
    public int updatePunchListItem(PunchListItem punchListItem) {
        try {
            // start DB transaction
            beginTransaction();

            // update the item
            int count = updateProjectItem(punchListItem);

            // fetch common fields
            String nidGuid = punchListItem.getNidGuid();
            long nidUserKey = punchListItem.getNidUserKey();
            String organizationGuid = punchListItem.getOrgGuid();
            long organizationKey = punchListItem.getOrgKey();

            // delete existing ContactObj for PunchListItemAssignedTo
            String deleteWhereClause = String.format("%s = ? and %s = ? and %s = ?",
                    "project_key", "item_type", "item_key");
            getDb().delete("related_contacts", deleteWhereClause,
                    new String[] {Long.toString(punchListItem.getProjectKey()), "PunchListItemAssignedTo",
                                    Long.toString(punchListItem.getId()) });
            // add/update a new ContactObj for PunchListItemAssignedTo
            saveContacts(punchListItem.getAssignedTo(), nidGuid, nidUserKey, organizationGuid, organizationKey,
                    punchListItem.getProjectKey(), punchListItem.getId(), "PunchListItemAssignedTo", null);
            // commit DB transaction
            setTransactionSuccessful();
            return count;
        }
        finally {
            // end DB transaction
            endTransaction();
        }
    }

    /**
     * Updates the given punch list item if it already exists in the local database,
     * else inserts it as a new one. This method is replaced by
     * #savePunchListItem(PunchListItem, HashSet<String>)
     * @param punchListItem the punchListItem object to be saved (update or inserted) to the local database.
     * @deprecated
     */
    @Deprecated
    public long savePunchListItem(PunchListItem punchListItem, String nidGuid, long nidUserKey, String organizationGuid, long organizationKey, HashSet<String> contactGuids) {
        try {
            // check if punch list item already exist?
            PunchListItem _punchListItem = getPunchListItem(punchListItem);
            if (_punchListItem == null) {
                throw new Exception("Punch List Item not found.");
            }
        }
        catch (Exception e) {
            // adding a new punch list item
            return insertPunchListItem(punchListItem, nidGuid, nidUserKey, organizationGuid, organizationKey, contactGuids);
        }
        // existing punch list item
        updatePunchListItem(punchListItem, nidGuid, nidUserKey, organizationGuid, organizationKey);
        return punchListItem.getId();
    }
    
    /**
     * Updates the given punch list item if it already exists in the local database,
     * else inserts it as a new one.
     * @param punchListItem the punchListItem object to be saved (update or inserted) to the local database.
     */
    public long savePunchListItem(PunchListItem punchListItem, HashSet<String> contactGuids) {
        try {
            // check if punch list item already exist?
            PunchListItem _punchListItem = getPunchListItem(punchListItem);
            if (_punchListItem == null) {
                throw new Exception("Punch List Item not found.");
            }
        }
        catch (Exception e) {
            // adding a new punch list item
            return insertPunchListItem(punchListItem, contactGuids);
        }
        // existing punch list item
        updatePunchListItem(punchListItem);
        return punchListItem.getId();
    }

}
