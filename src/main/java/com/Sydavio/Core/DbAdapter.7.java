package com.Sydavio.Core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.Sydavio.Core.SydavioItems.Note;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectItem;
import com.Sydavio.Core.SydavioItems.Space;
import com.Sydavio.Core.SydavioItems.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public abstract class DbAdapter {

	public boolean isFileRelatedToNewFieldNotes(String localPath, Date time) {

		final SQLiteDatabase db = getDb();
		Cursor cursor = null;
		try {
			final String query = "select * from " +
							"files inner join related_files " +
								"on files._id = related_files.file_key " +
							"inner join notes " +
								"on notes._id = related_files.pi_key " +
							"where files.local_path = ? AND notes.creation_date >= ?";
			String[] args = { localPath, Long.toString(time.getTime()) };
            cursor = db.rawQuery(query, args);		
			if (cursor != null && cursor.moveToFirst())
				return true;
		}
		finally {
			closeCursor(cursor);
		}
		
		return false;		
	}
	
	public void clearFileLocalPath(String localPath) {
		
        ContentValues initialValues = new ContentValues();
        initialValues.put("local_path", "");
       
        getDb().update("files", initialValues, 
        		"local_path=?", new String[] {localPath});
	}
		
	/*******************
	 * Note			   *
	 *******************/

	public Note getCurrentNote() {
		String currentNote = getGlobal("current_note");
		if ((currentNote == null) ||
				(currentNote.length() == 0))
			return null;
		int idOfCurrentNote = -1;
		try {
			idOfCurrentNote = Integer.parseInt(currentNote);
		}
		catch (Exception ex) {
			Log.w("DbAdapter", "getCurrentNote", ex);
		}
		if (idOfCurrentNote < 0)
			return null;
		try {
			return getNote(idOfCurrentNote);
		}
		catch (Exception ex) {
			Log.e("DbAdapter", "Error getting note with key: " + idOfCurrentNote, ex);
			return null;
		}
	}

	public void removeNotesFromDevice(long[] noteKeys) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("download_to_device", false);
        
		Date timeOnServer = new Date();
        initialValues.put("modified_time", timeOnServer.getTime());

        StringBuilder noteKeysSB = new StringBuilder();
        noteKeysSB.append("_id in (");
        for (long noteKey : noteKeys) {
        	noteKeysSB.append(Long.toString(noteKey));
        	noteKeysSB.append(", ");
        }
        int whereCount = noteKeysSB.length();
        noteKeysSB.delete(whereCount - 2, whereCount);
        noteKeysSB.append(")");
       
        String whereClause = noteKeysSB.toString();
        String[] whereArgs = null;
        getDb().update("notes", initialValues, whereClause, whereArgs);		
	}

	public Cursor getNoteByCreationDate(String spaceGuid, long creationTime) {
		final String whereClause = "creation_date = ? AND space_guid = ?";
		final String[] whereParams = new String[] {
				Long.toString(creationTime),
				spaceGuid
		};
		return getDb().query("notes", null, whereClause, whereParams, null, null, null);
	}
	
	public Note getNote(Note si) {
		return getNote(si.getGuid(), si.getProjectKey());
	}

	public Note getNote(String guid, long projKey) {
		Cursor cursor = null;
		try {
			String noteByProjectQuery =
					"SELECT " + getProjectItemColumnsString(75) +
					" FROM " + getProjectItemTable(75) +
					" INNER JOIN project_items " +
						"ON " + getProjectItemTable(75) +
							".project_item_key" +
							" = " + "project_items" +
							"._id" +
					" WHERE project_items.project_key=? AND " +
					"project_items.guid=?";
			String[] selectionArgs = { Long.toString(projKey),
					guid };
			
			cursor = getDb().rawQuery(noteByProjectQuery, selectionArgs);
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				return new Note(cursor);
			}
		}
		finally {
			closeCursor(cursor);
		}
		
		return null;
	}
	
	public Note getNote(long rowId) {
		Cursor cursor = null;
		try {
			cursor = getNoteCursor(rowId);
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				return new Note(cursor);
			}
		}
		finally {
			closeCursor(cursor);
		}
		
		return null;
	}

	public Cursor getNoteCursor(long rowId) {
		final String table = getProjectItemTable(75);
		final String noteById =
				"SELECT " + getProjectItemColumnsString(75) +
				" FROM " + table +
					" INNER JOIN project_items " +
				"ON " + table +
					".project_item_key" +
					"=" + "project_items" +
					"._id" +
				" WHERE " + table +
					"._id" + "=?";
		String[] selectionArgs =
				{ Long.toString(rowId) };
		
		Cursor cursor = getDb().rawQuery(noteById, selectionArgs);
		return cursor;
	}

	public Cursor getNotes(Project project, Space space) {
		List<String> whereList = new ArrayList<String>();
		List<String> whereArgsList = new ArrayList<String>();
		
		whereList.add("download_to_device=?");
		whereArgsList.add(Integer.toString(1)); // true

		if (project != null) {
			whereList.add("project_items.project_key=?");
			whereArgsList.add(Long.toString(project.getId()));
		}
		
		if (space != null) {
			whereList.add("space_guid=?");
			whereArgsList.add(space.getGuid());
		}
		
		String whereStr = TextUtils.join (" AND ", whereList.toArray());
		String[] whereArgs = null;
		if (whereArgsList.size() > 0) {
			whereArgs = new String[whereArgsList.size()];
			whereArgsList.toArray(whereArgs);
		}
		
		
		String noteByProjectQuery =
				"SELECT " + getProjectItemColumnsString(75) +
				" FROM " + getProjectItemTable(75) +
				" INNER JOIN project_items " +
					"ON " + getProjectItemTable(75) +
						".project_item_key" +
						"=" + "project_items" +
						"._id" +
				" WHERE " + whereStr +
				" ORDER BY number ASC";
		
		return getDb().rawQuery(noteByProjectQuery, whereArgs);
	}
	
	public Cursor getAllNotes(Project project) {
		List<String> whereList = new ArrayList<String>();
		List<String> whereArgsList = new ArrayList<String>();
		
		if (project != null) {
			whereList.add("project_items.project_key=?");
			whereArgsList.add(Long.toString(project.getId()));
		}
		
		String whereStr = TextUtils.join (" AND ", whereList.toArray());
		String[] whereArgs = null;
		if (whereArgsList.size() > 0) {
			whereArgs = new String[whereArgsList.size()];
			whereArgsList.toArray(whereArgs);
		}
		
		
		String noteByProjectQuery =
				"SELECT " + getProjectItemColumnsString(75) +
				" FROM " + getProjectItemTable(75) +
				" INNER JOIN project_items " +
					"ON " + getProjectItemTable(75) +
						".project_item_key" +
						"=" + "project_items" +
						"._id" +
				" WHERE " + whereStr +
				" ORDER BY creation_date DESC";
		
		return getDb().rawQuery(noteByProjectQuery, whereArgs);
	}

	public Cursor getNotes(Project project) {
		List<String> whereList = new ArrayList<String>();
		List<String> whereArgsList = new ArrayList<String>();
		
		whereList.add("download_to_device=?");
		whereArgsList.add(Integer.toString(1)); // true

		if (project != null) {
			whereList.add("project_items.project_key=?");
			whereArgsList.add(Long.toString(project.getId()));
		}
		
		String whereStr = TextUtils.join (" AND ", whereList.toArray());
		String[] whereArgs = null;
		if (whereArgsList.size() > 0) {
			whereArgs = new String[whereArgsList.size()];
			whereArgsList.toArray(whereArgs);
		}
		
		
		String noteByProjectQuery =
				"SELECT " + getProjectItemColumnsString(75) +
				" FROM " + getProjectItemTable(75) +
				" INNER JOIN project_items " +
					"ON " + getProjectItemTable(75) +
						".project_item_key" +
						"=" + "project_items" +
						"._id" +
				" WHERE " + whereStr +
				" ORDER BY creation_date DESC";
		
		return getDb().rawQuery(noteByProjectQuery, whereArgs);
	}

	public Cursor searchNotes(Project project, Space space, String query) {
		if (project == null)
			return null;
		
		String searchString = "%" + query + "%";
		
		List<String> whereList = new ArrayList<String>();
		List<String> whereArgsList = new ArrayList<String>();
		
		whereList.add("download_to_device=?");
		whereArgsList.add(Integer.toString(1)); // true

		whereList.add("project_items.project_key=?");
		whereArgsList.add(Long.toString(project.getId()));
		
		if (space != null) {
			whereList.add("space_guid=?");
			whereArgsList.add(space.getGuid());
		}
			
		if (searchString.length() > 0) {
			whereList.add("(" +
					"name LIKE ? " +
					"OR " +
					"description LIKE ?" +
					")");
			whereArgsList.add(searchString);
			whereArgsList.add(searchString);	
		}		
		
		String whereStr = TextUtils.join (" AND ", whereList.toArray());
		String[] whereArgs = null;
		if (whereArgsList.size() > 0) {
			whereArgs = new String[whereArgsList.size()];
			whereArgsList.toArray(whereArgs);
		}
		
		String noteByProjectQuery =
				"SELECT " + getProjectItemColumnsString(75) +
				" FROM " + getProjectItemTable(75) +
				" INNER JOIN project_items " +
					"ON " + getProjectItemTable(75) +
						".project_item_key" +
						"=" + "project_items" +
						"._id" +
				" WHERE " + whereStr +
				" ORDER BY creation_date DESC";
		
		return getDb().rawQuery(noteByProjectQuery, whereArgs);
	}
	
	public Note getLastModifiedNote(Project project)
	{
		long projectKey = project.getId();
		Cursor cursor = null;
		try
		{
			final String noteByProjectQuery =
					"SELECT " + getProjectItemColumnsString(75) +
					" FROM " + getProjectItemTable(75) +
					" INNER JOIN project_items " +
						"ON " + getProjectItemTable(75) +
							".project_item_key" +
							" = " + "project_items" +
							"._id" +
					" WHERE project_items.project_key=?" +
					" ORDER BY modified_time DESC LIMIT 1";
			final String[] selectionArgs= { Long.toString(projectKey) };
			cursor = getDb().rawQuery(noteByProjectQuery, selectionArgs);
			if ((cursor != null) && (cursor.moveToFirst() == true)) {
				return new Note(cursor);
			}
		}
		finally
		{
			closeCursor(cursor);
		}
		return null;
	}

	public boolean needToRetrieveSupportingDocumentList(final Note note) {
	
		long noteKey = note.getId();
		Log.v("DbAdapter", "About to check to see if there is a need to retrieve supporting documents from the server for note: " + noteKey);
		long noteDocumentVersion = note.getVersionNumber();
		long noteProjectKey = note.getProjectKey();
		
		Cursor cursor = null;
		
		try {
			String whereClause = "project_key= " + noteProjectKey + " AND " +
								"project_item_type_key=75 AND " +
								"pit_key=" + noteKey;
			String orderBy = "version_number ASC ";
			cursor = getDb().query("related_files", null, whereClause, null, null, null, orderBy);
			
			if (cursor == null || !cursor.moveToFirst()) {
				Log.v("DbAdapter", "Need to download the supporting document list - the note has none related files in the client db!");
				return true;
			}		    

	        long currentValue = cursor.getLong(cursor.getColumnIndex("version_number"));
	        
	        if (noteDocumentVersion > currentValue) {
	        	Log.v("DbAdapter", "Need to download the supporting document list - the local supporting document list is stale.");
	        	return true;
	        }
	        else if (noteDocumentVersion == currentValue) {
	        	Log.v("DbAdapter", "No need to download the supporting document list - the related files' version number is the same as the note's.");
	        	return false;
	        }
	        
	        Log.w("DbAdapter", "The local related files' version number is higher than the note's!");
		}
		finally {
			closeCursor(cursor);
			Log.v("DbAdapter", "Done with the check to determine if there is a need to retrieve the note's supporting document list.");
		}
		
		return false;
	}
	
	public void clearRelatedFiles(final Note note) {
		long noteKey = note.getId();
		long noteProjectKey = note.getProjectKey();
		
		Log.v("DbAdapter", "About to clear related files for note: " + noteKey);
		
		String whereClause = "project_key= " + noteProjectKey + " AND " +
							"project_item_type_key=75 AND " +
							"pi_key=" + noteKey;
		
		int deletedCount = getDb().delete("related_files", whereClause, null);
		Log.v("DbAdapter", "Cleared " + deletedCount + " related files for note: " + noteKey);
	}

	public void clearRelatedFiles(final ProjectItem pitem) {
		long pitemKey = pitem.getProjectItemKey();
		long pitemProjectKey = pitem.getProjectKey();
		int pitemType = pitem.getItemType();
		
		Log.v("DbAdapter", "About to clear related files for note: " + pitemKey);
		
		String whereClause = "project_key= " + pitemProjectKey + " AND " +
							"project_item_type_key=" + pitemType + " AND " +
							"pit_key=" + pitemKey;
		
		int deletedCount = getDb().delete("related_files", whereClause, null);
		Log.v("DbAdapter", "Cleared " + deletedCount + " related files for project item: " + pitemKey);
	}

	public Cursor getNotesToBeUploaded(User uploadingUser, long uploadingProjectKey) {
		if (uploadingUser == null)
			return null;
		
		List<String> whereList = new ArrayList<String>();
		List<String> whereArgsList = new ArrayList<String>();
		
		whereList.add("notes.modified_time > notes.upload_time");

		whereList.add("project_items.nid_user_key=?");
		whereArgsList.add(Long.toString(uploadingUser.getNidUserKey(true)));
		
		if (uploadingProjectKey >= 0) {
			whereList.add("project_items.project_key=?");
			whereArgsList.add(Long.toString(uploadingProjectKey));
		}
		
		String whereStr = TextUtils.join (" AND ", whereList.toArray());
		String[] whereArgs = null;
		if (whereArgsList.size() > 0) {
			whereArgs = new String[whereArgsList.size()];
			whereArgsList.toArray(whereArgs);
		}
		
		String noteByProjectQuery =
				"SELECT " + getProjectItemColumnsString(75) +
				" FROM " + getProjectItemTable(75) +
				" INNER JOIN project_items " +
					"ON " + getProjectItemTable(75) +
						".project_item_key" +
						"=" + "project_items" +
						"._id" +
				" WHERE " + whereStr;

		
		return getDb().rawQuery(noteByProjectQuery, whereArgs);
	}

	public static String getProjectItemRelatedFilesInUseSelection(final long itemKeyForSelection, final int itemTypeForSelection) {
		String whereClause = "related_files.pit_key=" + itemKeyForSelection + " AND " +
				"related_files.project_item_type_key" + "=" + itemTypeForSelection + " AND " +
				"related_files.modified_time" + ">" + "related_files.upload_time";
		return whereClause;
	}
	
	public static String getNoteItemsSelection(User uploadingUser, long uploadingProjectKey, boolean includeSpaceSelection, String uploadingSpaceGuid) {
		if (uploadingUser == null)
			return null;

		String sel;
		sel = "projects.nid_user_key=" + uploadingUser.getNidUserKey(true) + " AND " + 
				"projects._id=project_items.project_key" + " AND " + 
				"notes.modified_time > notes.upload_time";

		if (uploadingProjectKey >= 0)
		{
			sel += " AND " + "projects._id=" + uploadingProjectKey;
		}

		if (includeSpaceSelection)
		{
			sel = sel + " AND " + "notes.space_guid=" + DatabaseUtils.sqlEscapeString(uploadingSpaceGuid);
		}
		
		return sel;
	}

	public boolean isSpaceItemInUseByNoteUpload(User uploadingUser, long projectKey, String spaceGuid) 
								throws Exception {
		if (uploadingUser == null)
			throw new Exception("No user defined to check space item in use by pending uploads!");
		
		List<String> whereList = new ArrayList<String>();
		List<String> whereArgsList = new ArrayList<String>();
		
		whereList.add("notes.modified_time > notes.upload_time");

		whereList.add("project_items.nid_user_key=?");
		whereArgsList.add(Long.toString(uploadingUser.getNidUserKey(true)));
		
		if (projectKey >= 0) {
			whereList.add("project_items.project_key=?");
			whereArgsList.add(Long.toString(projectKey));
		}
		
		if (spaceGuid != null && spaceGuid.length() > 0)
		{
			whereList.add("notes.space_guid=?");
			whereArgsList.add(spaceGuid);
		}
		
		String whereStr = TextUtils.join (" AND ", whereList.toArray());
		String[] whereArgs = null;
		if (whereArgsList.size() > 0) {
			whereArgs = new String[whereArgsList.size()];
			whereArgsList.toArray(whereArgs);
		}
		
		String noteByProjectQuery =
				"SELECT " + getProjectItemColumnsString(75) +
				" FROM " + getProjectItemTable(75) +
				" INNER JOIN project_items " +
					"ON " + getProjectItemTable(75) +
						".project_item_key" +
						"=" + "project_items" +
						"._id" +
				" WHERE " + whereStr;
		
		Cursor cursor = null;
		try {
			cursor = getDb().rawQuery(noteByProjectQuery, whereArgs);
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}			
		}
		finally {
			closeCursor(cursor);
		}

		return false;
	}

	public boolean areProjectItemRelatedFilesInUploadUse(final ProjectItem pi) {
		int pitemType = pi.getItemType();
		// Create the table list - project item tables + related files.
		String tables = getProjectItemTables(pitemType) + ", " + "related_files";
		// Projection columns of the project item type
		String[] projectionCols = getProjectItemColumnsArray(pitemType);
		
		// Related files of this item that are still pending upload
		final String whereClause = getProjectItemRelatedFilesInUseSelection(pi.getId(), pitemType);
		Cursor cur = null;
		try
		{
			cur = getDb().query(tables, projectionCols, whereClause, null, null, null, null, null);		
			if ((cur != null) && (cur.moveToFirst() == true))
			{
				// There is at least one related file pending upload.
				return true;
			}
		}
		finally
		{
			closeCursor(cur);
		}

		return false;
	}
	
	/*******************
	 * Project items   *
	 *******************/
	public long insertProjectItem(ProjectItem pi, HashSet<String> questionSet) {
		long rowId = -1;
		try
		{
			this.beginTransaction();

			ContentValues parent = pi.getContentValuesProjectItem();
			pi.setProjectItemKey(this.getDb().insertOrThrow("project_items", null, parent));

			String selectedTableName = getProjectItemTable(pi.getItemType());
			ContentValues contentValues = pi.getContentValues();

			rowId = this.getDb().insertOrThrow(selectedTableName, null, contentValues);
			pi.setId(rowId);
			
			this.setTransactionSuccessful();
		}
		finally
		{
			this.endTransaction();
		}

		return rowId;
	}

	public int updateProjectItem(ProjectItem pi) {
		int rowsUpdated = 0;
		try
		{
			this.beginTransaction();
			
			ContentValues parent = pi.getContentValuesProjectItem();
			long projectItemKey = pi.getProjectItemKey();
			String selectedFldrFileTableName = "project_items";
			this.getDb().update(selectedFldrFileTableName, parent, "_id=?", new String[] {Long.toString(projectItemKey)});

			String selectedTableName = getProjectItemTable(pi.getItemType());
			ContentValues contentValues = pi.getContentValues();

			long rowId = pi.getId();
			int rowsUpdatedSpecificItemType = this.getDb().update(selectedTableName, contentValues, "_id=?", new String[] {Long.toString(rowId)});
			rowsUpdated = rowsUpdatedSpecificItemType;

			this.setTransactionSuccessful();
		}
		finally
		{
			this.endTransaction();
		}

		return rowsUpdated;
	}

	public long saveNote(Note note, HashSet<String> questionSet)
	{
		try
		{
			Note dbNote = getNote(note);
			if(dbNote == null)
				throw new Exception("No Note found.");
		}
		catch(Exception ex)
		{
			long newId = insertProjectItem(note,questionSet);
			return newId;
		}

		updateProjectItem(note);
		return note.getId();
	}


	public boolean deleteProjectItem(final Context context, final ProjectItem pi) {
		boolean success = false;
		long projectItemKey;
		long id = -1;
		String itemType = "<unknown>";
		String tableName;
		try {			
			projectItemKey = pi.getProjectItemKey();
			tableName = getProjectItemTable(pi.getItemType());
			itemType = pi.getItemTypeString(context);
			
			id = pi.getId();
		}
		catch (Exception ex)
		{			
			String strId = (id == -1) ? "<null>" : Long.toString(id); 
			Log.e("DbAdapter", "Error deleting item. itemType=" + itemType + ", id=" + strId, ex);
			return success;
		}
		
		try {
			try {
				this.beginTransaction();
				
				int deletedCount = getDb().delete(tableName, 
						"_id=?", new String[] {Long.toString(id)});
				
				Log.v("DbAdapter", "Deleted a project item. itemType=" + itemType + ", deletedCount=" + deletedCount);						

				success = (deletedCount == 1) ? true : false;
				
				getDb().delete("project_items", 
						"_id=?", new String[] { Long.toString(projectItemKey) } );
				
				deletedCount = getDb().delete("related_files", 
						"pit_key=?", new String[] { Long.toString(id)});			
				
				Log.v("DbAdapter", "Deleted related files. itemType=" + itemType + ", deletedCount=" + deletedCount);						
				
				this.setTransactionSuccessful();
			}
			finally
			{
				this.endTransaction();
			}

			//
			// After deleting the project item we need to delete the orphan file entries and their physical files as well
			//
			Cursor cursor = getDb().rawQuery("SELECT * FROM files "  + 
										"LEFT JOIN related_files " +																				
										"WHERE " + 
										"related_files._id IS NULL", 
					null);

			int fileRowIdIndex = cursor.getColumnIndex("_id");
			int fileLocalPathIndex = cursor.getColumnIndex("local_path");
			
			for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
				long fileKey = cursor.getLong(fileRowIdIndex);

				getDb().delete("files", 
						"_id=?", new String[] { Long.toString(fileKey)});
				
				String localPath = cursor.getString(fileLocalPathIndex);
				try {
					File fileToDelete = new File(localPath);
					fileToDelete.delete();
				}
				catch (Exception ex) {
					Log.e("DbAdapter", "Error deleting file. itemType=" + itemType, ex);
				}
			}
			
			cursor.close();
			return success;
		}
		catch (Exception ex)
		{			
			String strId = (id == -1) ? "<null>" : Long.toString(id); 
			Log.e("DbAdapter", "Error deleting item. itemType=" + itemType + ", id=" + strId, ex);
		}

		return success;
	}

	
	/*******************
	 * Files			   *
	 *******************/
	
	public Cursor getNotesFilesForCleanup(Date creationTimeBefore)
	{
		Cursor filesCursor = getDb().rawQuery("select distinct files.local_path, files._id from files inner join related_files on files._id = related_files.file_key inner join notes on related_files.pi_key = notes._id where notes.creation_date < ? AND files.project_path != \"\" AND files.project_path is not null AND files.local_path != \"\" AND files.local_path is not null order by files.local_path", new String[] {Long.toString(creationTimeBefore.getTime())});
		
		return filesCursor;
	}
	
	public boolean removeDeletedFiles(String projectGuid, long projectKey) {
		                                               
	        
		Cursor cursor = null;
		try {
			ArrayList<String> staleFilePaths = new ArrayList<String>();
			Log.v("DbAdapter", "About to remove file entries that are no longer being referenced for project: " + projectGuid);
			
			String whereClause = "project_guid=? AND " +
					"_id NOT IN " +
					"(" +
					"SELECT file_key" +
					" FROM related_files" +
					" WHERE project_key=?" +  
					")";
			String[] whereArgs = { projectGuid, Long.toString(projectKey) };
			
	        cursor = getDb().query("files", null, whereClause, whereArgs, null, null, null);
	        
			if (cursor != null && cursor.moveToFirst()) {
		        	cursor.moveToFirst();
		        	while (!cursor.isAfterLast()) {
		        		String localPathToDelete = cursor.getString(cursor.getColumnIndex("local_path"));
		        		if (localPathToDelete != null && localPathToDelete.length() != 0)
		        			staleFilePaths.add(localPathToDelete);
		        		cursor.moveToNext();
		        	}
		        	int deletedCount = getDb().delete("files", whereClause, whereArgs);		
		    		Log.v("DbAdapter", "Successfully removed " + deletedCount + " file entries");
		        	
		    		int staleFilePathCount = staleFilePaths.size();
		    		if (staleFilePathCount == 0) {
		    			Log.v("DbAdapter", "No local physical stale files to delete.");
		    			return true;
		    		}
		    		Log.v("DbAdapter", "Need to delete " + staleFilePathCount + " local stale files...");
		    		int successfullyDeleteStaleFiles = 0;
		    		for (int i = 0; i < staleFilePathCount; i++) {
		    			String fileToDelete = staleFilePaths.get(i);
		    			try {
			    			File fileToDeleteFile = new File(fileToDelete);		    				
							boolean success = fileToDeleteFile.delete();
							if (success) {
								Log.v("DbAdapter", "Successfully deleted stale file: " + fileToDelete);
								successfullyDeleteStaleFiles++;
							}
							else {
								Log.e("DbAdapter", "Stale file deletion was not successful for : " + fileToDelete);
							}
		    			}
		    			catch (Exception ex) {
		        			Log.e("DbAdapter", "Unable to delete stale file: " + fileToDelete + " - " + ex.getLocalizedMessage());		    				
		    			}
		    		}

		    		Log.v("DbAdapter", "Deleted " + successfullyDeleteStaleFiles + " stale local files");
					return true;
			}
		}
		catch (Exception ex) {
			Log.e("DbAdapter", "Unable to remove file entries: " + ex.getLocalizedMessage());
			return false;
		}
		finally {
			closeCursor(cursor);
		}

		Log.v("DbAdapter", "No stale files found to be deleted!");
		return true;
	}
}
