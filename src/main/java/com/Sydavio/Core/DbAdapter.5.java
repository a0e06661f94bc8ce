package com.Sydavio.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectFile;
import com.Sydavio.Core.SydavioItems.ProjectItem;
import com.Sydavio.Core.SydavioItems.RelatedFile;
import com.Sydavio.Core.SydavioItems.Space;
import com.Sydavio.Core.SydavioItems.User;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public abstract class DbAdapter {

	//
	// Files
	//

    public static String getProjectFilesSelection(User user, long projectId, boolean pendingTransfersOnly) {
    	String selection = "projects.nid_guid=" + DatabaseUtils.sqlEscapeString(user.getNidGuid(true));
    	selection += " AND " + "projects._id=related_files.project_key AND related_files.file_key=files._id";
    	
    	if (pendingTransfersOnly) {
    		selection += " AND ";
    		selection += "(files.modified_time > files.upload_time OR related_files.modified_time > related_files.upload_time)";
    	}
    	else
    		selection += " AND " + "files.modified_time > files.upload_time";
		if (projectId>=0)
			selection += " AND projects._id=" + projectId;
    	
    	return selection;
    }

    public Cursor getFilesToBeUploaded(User user, long projectId) {
        String tables = getProjectFilesTables();
        String[] projection = getProjectFilesProjection();
        String selection = getProjectFilesSelection(user, projectId, true/*pendingTransfersOnly*/);
        
        return getDb().query(tables, projection, selection, null, null, null, null, null);
    }
    
    public int getFilesToUploadCount(User user) {
        Cursor cursor = null;
        String tables = getProjectFilesTables();
        String[] projection = getProjectFilesProjection();
        String selection = getProjectFilesSelection(user, -1, false);
        
        try {
            cursor = getDb().query(tables, projection, selection, null, "local_path", null, null, null);
            return cursor.getCount();
        }
        finally {
            closeCursor(cursor);
        }
    }

    public long insertFile(String localFilepath, long localModifiedTime, String projFilepath, long projModifiedTime, long projLength, String projGUID) {
        Cursor cursor = null;
        long fileId = -1;

        try {
            if (localFilepath!=null && localFilepath.length()>0)
                cursor = getDb().query("files", new String[] { "_id" }, String.format("%s=? AND %s=?", "local_path", "project_guid"), new String[] { localFilepath, projGUID }, null, null, null);
            else
                cursor = getDb().query("files", new String[] { "_id" }, String.format("%s=? AND %s=?", "project_path", "project_guid"), new String[] { projFilepath, projGUID }, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("local_path", localFilepath);
                initialValues.put("project_length", projLength);
                initialValues.put("project_modified_time", projModifiedTime);
                initialValues.put("project_path", projFilepath);
                initialValues.put("project_guid", projGUID);
                if (localModifiedTime > 0)
                    initialValues.put("modified_time", localModifiedTime);
                fileId = getDb().insertOrThrow("files", null, initialValues);
            }
            else {
                cursor.moveToFirst();
                fileId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        }
        finally {
            closeCursor(cursor);
        }
        return fileId;
    }

    public long relateFile(long projectId, long fileId, long piId, int pitId, long existingDownloadTime) {
        return relateFile(projectId, fileId, piId, pitId, existingDownloadTime, -1);
    }
    
    public long relateFile(long projectId, long fileId, long piId, int pitId, long existingDownloadTime, long versionNumber) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("project_item_type_key", pitId);
        contentValues.put("file_key", fileId);
        contentValues.put("project_key", projectId);
        contentValues.put("pi_key", piId);
        contentValues.put("pit_key", -1);
        contentValues.put("modified_time", existingDownloadTime);
        contentValues.put("version_number", versionNumber);
        return getDb().insertOrThrow("related_files", null, contentValues);
    }
    
    public long relateFile(ProjectItem projectItem, long fileId, long dateTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("project_item_type_key", projectItem.getItemType());
        contentValues.put("file_key", fileId);
        contentValues.put("project_key", projectItem.getProjectKey());
        contentValues.put("pi_key", projectItem.getId());
        contentValues.put("pit_key", projectItem.getProjectItemKey());
        contentValues.put("modified_time", dateTime);
        contentValues.put("version_number", projectItem.getVersionNumber());
        return getDb().insertOrThrow("related_files", null, contentValues);
    }

    public int unrelateFile(long fileKey, ProjectItem projectItem) {
    	ContentValues args = new ContentValues();
	    args.put("deleted", true);
	    Date now = new Date();
	    args.put("modified_time", now.getTime());
	    return getDb().update("related_files", args, "file_key=? AND pit_key=? AND project_item_type_key=?", new String[] { Long.toString(fileKey), Long.toString(projectItem.getProjectItemKey()), Integer.toString(projectItem.getItemType()) });
    }

    public ProjectFile getFileByProjectPath(String projectFilePath) {
        Cursor cursor = null;
        try {
            cursor = getDb().query("files", null, "project_path" + "=?", new String[] { projectFilePath }, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new ProjectFile(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }

    public ProjectFile getFileByKey(long key) {
        Cursor cursor = null;
        try {
            cursor = getDb().query("files", null, "_id" + "=?", new String[] { Long.toString(key) }, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            if (!cursor.moveToFirst())
                return null;
            return new ProjectFile(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }

    public void updateProjectFile(ProjectFile file) {
        ContentValues args = file.getContentValues();

        getDb().update("files", args, String.format("%s=?", "_id"), new String[] { Long.toString(file.getId()) });
    }

    public void updateRelatedFile(RelatedFile relatedFile) {
        ContentValues args = relatedFile.getContentValues();

        getDb().update("related_files", args, String.format("%s=?", "_id"), new String[] { Long.toString(relatedFile.getId()) });
    }

    public int deleteRelatedFile(long projectId, long relatedFileDbId) {
        String[] whereArgs = new String[] { Long.toString(projectId), Long.toString(relatedFileDbId) };
        int rowsAffected = getDb().delete("related_files", "project_key=? AND _id=?", whereArgs);
        if (rowsAffected != 1)
            Log.w( "DbAdapter", "Unexpected deleted count: " + rowsAffected + " for related file deletion (expected value is one).");
        return rowsAffected;
    }

    public int deleteRelatedFiles(long projectId) {
        Log.w( "DbAdapter", "Deleting related files for project: " + projectId);
        String[] whereArgs = new String[] { Long.toString(projectId) };
        return getDb().delete("related_files", "project_key=?", whereArgs);
    }
    
    /* Current Space */
    public int setCurrentSpace(Cursor space) {
        if (space == null)
        	return setGlobal("current_space", null);
        else
        	return setCurrentSpace(space.getString(space.getColumnIndex("guid")));
    }

    public int setCurrentSpace(String spaceGuid) {
        if (spaceGuid == null)
            return setGlobal("current_space", null);
        else
            return setGlobal("current_space", spaceGuid);
    }

    public Space getCurrentSpace() {
        String newCurrentSpaceId = getGlobal("current_space");
        if (newCurrentSpaceId == null || newCurrentSpaceId.length() == 0)
            return null;
        else
            return getSpace(newCurrentSpaceId, getCurrentProject().getId());
    }

    public Space getSpace(Space other) {
        return getSpace(other.getGuid(), other.getProjectKey());
    }
    
    public Space getSpace(final String spaceGuid, final long projectId) {
        Cursor cursor = null;
        try {
            cursor = getDb().query(/*distinct=*/true, "spaces", null,
                /*where=*/"project_key=? AND guid=?", /*args*/new String[] { Long.toString(projectId), spaceGuid }, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst())
                return null;
            return new Space(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }

    public Space getSpace(final long spaceKey) {
        Cursor cursor = null;
        try {
            cursor = getDb().query(/*distinct=*/true, "spaces", null,
                /*where=*/"_id=?", /*args*/new String[] { Long.toString(spaceKey) }, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst())
                return null;
            return new Space(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }

    public Cursor getSpaceCursor(String spaceGuid, long projectId) {
        return getDb().query(/*distinct=*/true, "spaces", null, "project_key=? AND guid=?", new String[] { Long.toString(projectId), spaceGuid }, null, null, null, null);
    }

    public Cursor getAllSpaces(long projectId) {
        return getDb().query("spaces", null, "project_key" + "=" + projectId, null, null, null, null);
    }

    // Checks each space of projectId against keepSpaceGuids; nothing is deleted.
    public void removeObsoleteSpaces(long projectId, HashSet<String> keepSpaceGuids) {
        Cursor spaceCursor = null;
        try {
            spaceCursor = getAllSpaces(projectId);
            while (spaceCursor != null && spaceCursor.moveToNext()) {
                Space testSpace = new Space(spaceCursor);
                keepSpaceGuids.contains(testSpace.getGuid());
            }
        }
        finally {
            closeCursor(spaceCursor);
        }
    }

    public Cursor getSpaces(Project project, String spaceFilter, long[] spaceFilterIds, String[] spaceFilterCategories) {
        if (spaceFilterIds.length > 0)
            return getSpacesFiltered(project.getId(), spaceFilterIds, spaceFilterCategories, spaceFilter);
        else if (spaceFilter != null && spaceFilter.length() > 0)
            return searchSpaces(project, spaceFilter);
        else
            return getSpaces(project);
    }

    public Cursor getSpaces(Project project) {
        String where = "project_key" + "=" + project.getId();
        return getSpaces(where);
    }

    public Cursor searchSpaces(Project project, String searchString) {
        // string has to be passed in apostrophes (')
        searchString = DatabaseUtils.sqlEscapeString("%" + searchString + "%");

        String where = "project_key" + "=" + project.getId() + " and (" + "name" + " LIKE " + searchString + " OR " + "number" + " LIKE " + searchString + ")";
        return getSpaces(where);
    }

    protected Cursor getSpaces(String where) {
        String orderBy = " order by " + "number" + " asc";
        String query = "select * from " + "spaces" +  " where " + where + orderBy;
        Cursor cursor = getDb().rawQuery(query, null);
        return cursor;
    }

    public Cursor getSpacesWithRoomDataSheets(Project project) {
        long projectId = project.getId();

        String[] columns = null;
        String where = "project_key" + "=? and length(" + "room_data_sheet_path" +  ")>0";
        String[] whereArgs = new String[] { Long.toString(projectId) };
        String groupBy = null;
        String having = null;
        String orderBy = null;

        return getDb().query("spaces", columns, where, whereArgs, groupBy, having, orderBy);
    }

    public int getSpacesCount(Project project) {
        Cursor cursor = null;
        int count = 0;
        try {
            long projectId = project.getId();

            String query = "select count(_id) as count from spaces where project_key=? ;";
            cursor = getDb().rawQuery(query, new String[] { Long.toString(projectId) });

            if (cursor == null || !cursor.moveToFirst())
                return 0;

            int countColumnIndex = cursor.getColumnIndex("count");
            count = cursor.getInt(countColumnIndex);
            return count;
        }
        finally {
            closeCursor(cursor);
        }
    }

    public long insertSpace(Space space) {
        ContentValues initialValues = space.getContentValues();
        return getDb().insert("spaces", null, initialValues);
    }

    public int updateSpace(Space space) {
        ContentValues initialValues = space.getContentValues();
        String spaceId = space.getGuid();
        String where = "project_key=? AND guid=?";
        int updatedRowsCount = getDb().update("spaces", initialValues, where, new String[] { Long.toString(space.getProjectKey()), spaceId });

        if (updatedRowsCount != 1) {
            Log.e("DbAdapter", "Unexpected update count: " + updatedRowsCount + " in UpdatedSpace!");
        }

        return updatedRowsCount;
    }

    public long saveSpace(Space space) {
        try {
            Space earlierSpace = getSpace(space);
            if (earlierSpace == null) {
                // no space found: the catch below inserts it
                throw new Exception("Space not found.");
            }
        } catch (Exception ex) {
            return insertSpace(space);
        }
        return updateSpace(space);

    }

    public ProjectFile getRoomDataSheetForSpace(Space space) {

        String spacesTable = "spaces";
        String filesTable = "files";

        String query = String.format("SELECT * FROM %1$s INNER JOIN %3$s ON %3$s.%6$s = %1$s.%2$s WHERE %3$s.%7$s = ?", filesTable, // 1
                "_id", // 2
                spacesTable, // 3
                "local_path", // 4
                "project_path", // 5
                "room_data_sheet_key", // 6
                "_id");// 7

        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery(query, new String[] { Long.toString(space.getId()) });
            if (!cursor.moveToFirst())
                return null;
            return new ProjectFile(cursor);
        }
        finally {
            closeCursor(cursor);
        }
    }
    
    
    /* Extended Property Names */
    
    /**
     * Inserts an extended property name
     * @param projectKey The PROJECT key of the extended property name
     * @param propertyName The extended property name
     * @param propertyDefaultValue The extended property default value, null is allowed
     * @return the new row id, or -1 if the insertion failed
     */
    public long insertExtendedPropertyName(long projectKey, String propertyName, String propertyDefaultValue) {
        Log.v("DbAdapter", String.format(Locale.US, "About to insert a new extended property propertyName=%s and defaultValue=%s for projectKey %d...", propertyName, propertyDefaultValue, projectKey));
        
        ContentValues initialValues = new ContentValues();
        
        initialValues.put("name", propertyName);
        initialValues.put("default_value", propertyDefaultValue);
        initialValues.put("project_key", projectKey);
        
        Date now = new Date();
        initialValues.put("download_time", now.getTime());
        
        long result =  getDb().insert("extended_property_names", null, initialValues);
        
        if (result == -1) {
            Log.e("DbAdapter", "Extended property insertion failed!");
        }
        
        return result;
    }
    
    /**
     * Updates an existing extended property name
     * @param propertyNameId The extended property row id
     * @param projectKey The PROJECT row id of the extended property
     * @param propertyName The new property name
     * @param propertyDefaultValue The new property default value. 
     * @return If the update is successful, return true
     */
    public boolean updateExtendedPropertyName(long propertyNameId, long projectKey, String propertyName, String propertyDefaultValue) {
        Log.v("DbAdapter", "About to update extended property " + propertyNameId + "...");
        ContentValues initialValues = new ContentValues();
        // row id
        initialValues.put("_id", propertyNameId);
        
        // name
        initialValues.put("name", propertyName);
        
        // default value
        initialValues.put("default_value", propertyDefaultValue);
        
        // project key
        initialValues.put("project_key", projectKey);
        
        // download time
        Date now = new Date();
        initialValues.put("download_time", now.getTime());

        // Where clause
        String where = "_id=?";
        int updatedRowsCount = getDb().update("extended_property_names", initialValues, where, new String[] { Long.toString(propertyNameId) });
        
        // Check for success/failure
        if (updatedRowsCount != 1) {
            Log.v("DbAdapter", "Extended property update failed - the returned count for update is " + updatedRowsCount);
            return false;
        }
        else {
            Log.v("DbAdapter", "Extended property update has been successful!");
            return true;
        }
    }
    
    /**
     * Returns the count for total number of extended property names for a specific PROJECT
     * @param projectKey The key for the PROJECT
     * @return the count for total number of extended property names for a specific PROJECT
     */
    public int getExtendedPropertyNamesCount(long projectKey) {
        String[] columns = {"_id"};
        String where = "project_key=?";
        String[] whereArgs = {Long.toString(projectKey)};
        Cursor cursor = null;
        
        try {
            cursor = getDb().query("extended_property_names", columns, where, whereArgs, null, null, null);
            return cursor.getCount();
        } finally {
            closeCursor(cursor);
        }
    }
    
    
    /**
     * Returns the most recent (newest) value in DOWNLOAD_TIME column for extended property names for a specific PROJECT
     * @param projectKey The key for the PROJECT
     * @return the most recent (newest) value in DOWNLOAD_TIME column for extended property names for a specific PROJECT, or 0 if there is none
     */
    public long getExtendedPropertyNameMostRecentDownloadTime(long projectKey) {
        String where = "project_key=?";
        String[] selectionArgs = {Long.toString(projectKey)};
        String orderBy = String.format("%s %s", "download_time", "DESC");
        
        Cursor cursor = null;
        
        // Querying
        try {
            cursor = getDb().query("extended_property_names", null, where, selectionArgs, null, null, orderBy);
             // Check that at least one row exists
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
                }
            return cursor.getLong(cursor.getColumnIndex("download_time"));
        } finally {
            closeCursor(cursor);
        }
    }
    
    
    /**
     * Returns the LEAST recent (oldest) value in DOWNLOAD_TIME column for extended property VALUES for a specific PROJECT.
     * @param projectKey The key for the PROJECT
     * @return the LEAST recent (oldest) value in DOWNLOAD_TIME column for extended property VALUES for a specific PROJECT, or 0 if there is none
     */
    public long getExtendedPropertyValueLeastRecentDownloadTime(long projectKey) {
        String where = "project_key=?";
        String[] selectionArgs = {Long.toString(projectKey)};
        String orderBy = String.format("%s %s", "download_time", "ASC");
        
        Cursor cursor = null;
        try {
            cursor = getDb().query("extended_property_values", null, where, selectionArgs, null, null, orderBy);
            // Check that at least one row exists
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
                }
            return cursor.getLong(cursor.getColumnIndex("download_time"));
        } finally {
            closeCursor(cursor);
        }
    
    }
    
    /**
     * Deletes the extended property names of a PROJECT beyond the first numRowsToKeep rows (by row id). 
     * When extended property names are removed, all extended property values referencing the removed property names are also removed.
     * @param projectKey The PROJECT key of the extended property.
     * @param numRowsToKeep The number of extended property names to keep
     * @return The number of extended property names that are removed
     * @throws Exception if fewer rows exist than numRowsToKeep
     */
    public int deleteExtendedPropertyNames(long projectKey, int numRowsToKeep) throws Exception {
        Cursor cursorForGettingIdToKeep = null;
        long lastIdToKeep = 0;
        
        Log.v("DbAdapter", "About to cleanup extended properties by keeping " + numRowsToKeep + " rows...");
        
        try {
            if (numRowsToKeep > 0) {
                String[] columns = { "_id", "name", "default_value" };
                String[] whereArgs = { Long.toString(projectKey) };
                String where = "project_key" + " = ?";
                String orderBy = "_id" + " ASC";
                cursorForGettingIdToKeep = getDb().query("extended_property_names", columns, where, whereArgs, null, null, orderBy);

                int i = 0;
                while (cursorForGettingIdToKeep != null && cursorForGettingIdToKeep.moveToNext()) {
                    if (++i == numRowsToKeep) { // 1 based count for i
                        lastIdToKeep = cursorForGettingIdToKeep.getLong(cursorForGettingIdToKeep.getColumnIndex("_id"));
                        break;
                    }
                }

                if (lastIdToKeep == 0)
                    throw new Exception("Logical error occurred: number of rows to keep for extended properties is larger than the existing number of rows!");
            }
        }
        finally {
            closeCursor(cursorForGettingIdToKeep);
        }

        String where = "_id" + "> " + lastIdToKeep + " AND " + "project_key" + "= " + projectKey; 
        int rowsDeleted = getDb().delete("extended_property_names", where, null);
        if (rowsDeleted == 0) {
            Log.e("DbAdapter", "Logical error occurred: zero rows are deleted for extended property cleanup!");
        }
        else {
            // After deleting property names, we need also to delete the space values that correspond to the deleted property names
            Log.v("DbAdapter", "Removed " + rowsDeleted + " property names that are no longer needed!");
            
            String valueWhere = "extended_property_name_key" + "> " + lastIdToKeep + " AND " + "project_key" + "= " + projectKey; 
            Log.v("DbAdapter", "About to remove all space items' extended property values that are referencing the removed extended property names...");
            int numValueRowsDeleted = getDb().delete("extended_property_values", valueWhere, null);
            Log.v("DbAdapter", "Removed " + numValueRowsDeleted + " space items' extended property value rows that are referencing the removed extended property names.");
        }
        
        return rowsDeleted;
    }
    
    /**
     * This call checks whether a specified extended property item, which is identified by its property index, has a record in database.
     * If we cannot retrieve a row for the propertyIndex from the existing extended property names, a new row is inserted.
     * If the retrieved row has a different property name or default value, that row is updated.
     * @return If a row is inserted or updated for the extended property item detail, returns true. Otherwise, returns false. 
     */
    public boolean insertOrUpdateExtendedPropertyNameIfNecessary(long projectKey, int propertyIndex, String propertyName, String propertyDefaultValue) throws Exception {
        boolean found = false;
        boolean changed = false;
        long existingRowId = -1; 
        Cursor cursor = null;
        try {
            Log.v("DbAdapter", String.format(Locale.US, "About to check extended property propertyIndex=%d with propertyName=%s and defaultValue=%s...", propertyIndex, propertyName, propertyDefaultValue));
            String[] columns = { "_id", "name", "default_value" };
            String[] whereArgs = { Long.toString(projectKey) };
            String where = "project_key" + "=?";
            String orderBy = "_id" + " ASC";
            cursor = getDb().query("extended_property_names", columns, where, whereArgs, null, null, orderBy);
            
            int i = 0;
            
            int nameColumnIndex = cursor.getColumnIndex("name");
            int valueColumnIndex = cursor.getColumnIndex("default_value");
            
            while (cursor != null && cursor.moveToNext()) {
                if (i == propertyIndex) {
                    found = true;
                    existingRowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(nameColumnIndex);
                    String value = cursor.getString(valueColumnIndex);
                    if (!(name.equals(propertyName) && value.equals(propertyDefaultValue)))
                        changed = true;

                    break;
                }
                
                i++;
            }
        }
        finally {
            closeCursor(cursor);
        }
        
        boolean inserted = false;
        
        if (!found) {
            if (insertExtendedPropertyName(projectKey, propertyName, propertyDefaultValue) != -1)
                inserted = true;
            else
                throw new Exception("Unable to insert a new extended property!");
        }
        else
            if (changed) {
                if (updateExtendedPropertyName(existingRowId, projectKey, propertyName, propertyDefaultValue))
                    inserted = true;
                else
                    throw new Exception("Unable to update an existing extended property!");
            }
            else {
                Log.v("DbAdapter", "No insertion or update for the extended property is needed.");
            }
        
        return inserted;
    }
    
    /**
     * Checks the existence of the input 'propName' in 'extended property names' and obtain the extended property name id. 
     * Checks for existence of value record for the input property/space pair in 'extended property values'.
     * If a record exists in the value table, updates the value entry. Otherwise, inserts a new record.
     * @param projectKey The PROJECT key of the extended property
     * @param spaceKey The SPACE key of the extended property
     * @param propName The extended property name
     * @param newValue The new value for the extended property
     */
    public void setExtendedPropertyValue(long projectKey, long spaceKey, String propName, String newValue){
        Log.v("DbAdapter", String.format(Locale.US, "About to set extended value for projectKey: %d, spaceKey: %d, propName: '%s', propValue: '%s'", projectKey, spaceKey, propName, newValue));
        
	    long extPropName = -1;
	    boolean useDefaultValue = false;
	    
	    Cursor ptCursor = null;
	    try {
			    ptCursor = getDb().query(
			        "extended_property_names",
			        new String[] {"_id", "default_value"}, 
			        "name" + "=? AND " + "project_key" + "=?", 
			        new String[] {propName, Long.toString(projectKey)}, 
			        null, null, null);
			    
	            int columnIdIndex = ptCursor.getColumnIndex("_id");
			    		    
			    if (!ptCursor.moveToFirst()) {
			        Log.w("DbAdapter", String.format("No extended property '%s' defined for project '%s'", propName, projectKey));
			        return;
			    }
			      
			    extPropName = ptCursor.getLong(columnIdIndex);
			    
			    if (newValue != null && newValue.length() != 0)
			    	useDefaultValue = false;
			    else {
			    	useDefaultValue = true;
        			int columnDefaultValueIndex = ptCursor.getColumnIndex("default_value");
	                newValue = ptCursor.getString(columnDefaultValueIndex);
	            }
	    }
	    finally {
			closeCursor(ptCursor);
		}
			    
	    boolean cachedValueExists = false;
		// extPropName now holds the row id of the property name
        Cursor valCursor = null;
        try {
			    valCursor = getDb().query(
					"extended_property_values",
			        new String[] {"_id"}, 
			        "extended_property_name_key" + "=? AND " + "space_key" + "=?", 
			        new String[] {Long.toString(extPropName), Long.toString(spaceKey)}, 
			        null, null, null);

			if (valCursor != null && valCursor.moveToFirst())
				cachedValueExists = true;
		}
        finally {
			closeCursor(valCursor);
		}
				    
        ContentValues initialValues = new ContentValues();
        initialValues.put("extended_property_name_key", extPropName);
        initialValues.put("value", newValue);
        initialValues.put("space_key", spaceKey);
        initialValues.put("project_key", projectKey);
        initialValues.put("is_default_value", useDefaultValue);

        Date now = new Date();
        initialValues.put("download_time", now.getTime());
        
        if (cachedValueExists) {
            int affectedRows = getDb().update("extended_property_values", initialValues, "extended_property_name_key" + "=? AND " + "space_key" + "=?", new String[] {Long.toString(extPropName), Long.toString(spaceKey)});
            Log.v("DbAdapter", "updated " + affectedRows + " space item's extended property value " + newValue);
        } else {
            getDb().insert("extended_property_values", null, initialValues); 
            
            Log.v("DbAdapter", "inserted a space item's extended property value " + newValue);
        }
    }
}
