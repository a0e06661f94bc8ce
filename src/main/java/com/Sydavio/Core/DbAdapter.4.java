package com.Sydavio.Core;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectFile;
import com.Sydavio.Core.SydavioItems.ProjectItem;
import com.Sydavio.Core.SydavioItems.RelatedFile;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Utilities.FileSystemUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DbAdapter
{
	private static boolean _deleteProjectSuccess;

    public Cursor getItemsNotSynced(String table, String nidGuid, String orgGuid, long syncTime) {
        List<String> args = new ArrayList<String>();
        StringBuilder sel = new StringBuilder("sync_time<?");
        args.add(Long.toString(syncTime));

        if (nidGuid != null && nidGuid.length() > 0) {
            sel.append(" AND nid_guid=?");
            args.add(nidGuid);

            if (orgGuid != null && orgGuid.length() > 0) {
                sel.append(" AND organization_guid=?");
                args.add(orgGuid);
            }
        }

        String[] selectionArgs = null;
        if (args.size() > 0) {
            selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);
        }

        return getDb().query(true, table, null,
                sel.toString(),
                selectionArgs, null, null, null, null);
    }

    public int deleteItemsNotSynced(String table, String nidGuid, String orgGuid, long syncTime) {
        List<String> args = new ArrayList<String>();
        StringBuilder sel = new StringBuilder("sync_time<?");
        args.add(Long.toString(syncTime));

        if (nidGuid != null && nidGuid.length() > 0) {
            sel.append(" AND nid_guid=?");
            args.add(nidGuid);

            if (orgGuid != null && orgGuid.length() > 0) {
                sel.append(" AND organization_guid=?");
                args.add(orgGuid);
            }
        }

        String[] selectionArgs = null;
        if (args.size() > 0) {
            selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);
        }

        int rowsDeleted = getDb().delete(table, sel.toString(), selectionArgs);
        if (rowsDeleted > 0) {
            Log.w("DbAdapter", "Deleted " + rowsDeleted + " item(s) not sync'ed from table " + table + " and NID " + nidGuid + ": " + syncTime);
        }

        return rowsDeleted;
    }

    public int deleteItems(String table, String nidGuid, String orgGuid) {
		List<String> whereClauses = new ArrayList<String>();
        List<String> whereArgs = new ArrayList<String>();
		
		if (nidGuid != null && nidGuid.length() > 0) {
			whereClauses.add("nid_guid=?");
            whereArgs.add(nidGuid);
		}

		if (orgGuid != null && orgGuid.length() > 0) {
			whereClauses.add("organization_guid=?");
            whereArgs.add(orgGuid);
		}

        String selection = TextUtils.join(" AND ", whereClauses.toArray());
        String[] whereArgsArray = null;
        if(whereArgs.size()>0){
            whereArgsArray = new String[whereArgs.size()];
            whereArgs.toArray(whereArgsArray);
        }

        int rowsDeleted = getDb().delete(table, selection, whereArgsArray);
        if (rowsDeleted > 0) {
            Log.w("DbAdapter", "Deleted " + rowsDeleted + " item(s) from table " + table + ", NID " + nidGuid + ", and orgGuid " + orgGuid);
        }

        return rowsDeleted;
	}

	public Cursor getItemsNotSynced(String table, long lastSyncTime, long projectKey) {
		StringBuilder sel = new StringBuilder("sync_time<?");
		List<String> selArgs = new ArrayList<String>();
		selArgs.add(Long.toString(lastSyncTime));

		if (projectKey >= 0)
		{
			sel.append(" AND project_key=?");
			selArgs.add(Long.toString(projectKey));
		}

		String[] selectionArgs = null;
		if (selArgs.size() > 0)
		{
			selectionArgs = new String[selArgs.size()];
			selArgs.toArray(selectionArgs);
		}

		return getDb().query(table, null, sel.toString(), selectionArgs, null, null, null);
	}

	public Cursor getProjectItemsNotSynced(int itemType, long lastSyncTime, long projectKey) {
		List<String> args = new ArrayList<String>();

		StringBuilder sel = new StringBuilder("sync_time<?");
		args.add(Long.toString(lastSyncTime));

		if (projectKey >= 0)
		{
			sel.append(" AND project_key=?");
			args.add(Long.toString(projectKey));
		}

		String[] selectionArgs = null;
		if (args.size() > 0)
		{
			selectionArgs = new String[args.size()];
			args.toArray(selectionArgs);
		}

		String projItemTable = getProjectItemTable(itemType);
		String q = "SELECT " + getProjectItemColumnsString(itemType) + " FROM " + projItemTable
				+ " INNER JOIN project_items ON " + projItemTable + ".project_item_key=project_items._id" + " WHERE "
				+ sel;

		Cursor cursor = getDb().rawQuery(q, selectionArgs);
		return cursor;
	}

	public Cursor getProjectCursor(Project project) {
		String guid = project.getGuid();
		long userKey = project.getUserKey();
 return getDb().query(true, "projects", null, "user_key=? AND guid=?",
                new String[] { Long.toString(userKey), guid }, null, null, null, null);
    }

	public Project getProject(Project project, long nid) {
		return getProject(project.getGuid(), nid);
	}

	public Project getProject(String guid, long nid) {
		Cursor cursor = null;
		try
		{
			cursor = getDb().query(true, "projects", null, "user_key=? AND guid=?",
					new String[] { Long.toString(nid), guid }, null, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				return new Project(cursor);
			}

			Log.w("DbAdapter", "No project found for guid: " + guid + " and user id: " + Long.toString(nid));
		} finally
		{
			closeCursor(cursor);
		}
		return null;
	}

	public Project getProject(String guid, String nidGuid) {
		Cursor cursor = null;
		try
		{
			cursor = getDb().query(true, "projects", null, "nid_guid=? AND guid=?",
					new String[] { nidGuid, guid }, null, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				return new Project(cursor);
			}

			Log.w("DbAdapter", "No project found for guid: " + guid + " and NID guid: " + nidGuid);
		} finally
		{
			closeCursor(cursor);
		}
		return null;
	}

	public Project getProject(long key) {
		Cursor cursor = null;
		try
		{
			cursor = getDb().query(true, "projects", null, "_id=?",
					new String[] { Long.toString(key) }, null, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				return new Project(cursor);
			}

			Log.e("DbAdapter", "No item found for row: " + key);

		} finally
		{
			closeCursor(cursor);
		}

		return null;
	}


	public Cursor getProjects(User user, boolean downloadedOnly) {
		if (user == null) return null;
        String selection = "user_key=" + user.getId();
        if (downloadedOnly) {
            selection = selection + " and downloaded=100";
        }

        return getDb().query(true, "projects", null, selection, null, null, null, "name ASC", null);
	}


	public Cursor getProjectsNid(String nidGuid, List<String> allowedProjectGuids, List<String> sqlWhereDenyList,
                                 boolean onlyDownloadedProjects, boolean onlySyncedProjects, String orgGuid,
                                 String searchQuery, List<String> sqlOrderByList, String sqlLimit) {
        if (nidGuid == null || nidGuid.length() == 0) {
            return null;
        }

        List<String> whereListSelectionArgs = new ArrayList<String>();
        List<String> projectSqlColumns = new ArrayList<String>();
        projectSqlColumns.add("projects.*");

        if (allowedProjectGuids != null && !allowedProjectGuids.isEmpty()) {
            projectSqlColumns.addAll(allowedProjectGuids);
        }

        String projectQueryColumns = TextUtils.join(", ", projectSqlColumns.toArray());
        List<String> whereClauses = new ArrayList<String>();
        whereClauses.add("projects.nid_guid=" + DatabaseUtils.sqlEscapeString(nidGuid));
        if (onlyDownloadedProjects) {
            whereClauses.add("projects.downloaded=100");
        }

        if (onlySyncedProjects) {
            whereClauses.add("(users.app = ? OR projects.is_favorite = ? OR (users.app = ? AND users.internal = ?))");
            whereListSelectionArgs.add("projectcloud");
            whereListSelectionArgs.add("1");
            whereListSelectionArgs.add("nix");
            whereListSelectionArgs.add("0");
        }

        if (orgGuid != null && orgGuid.length() > 0) {
            whereClauses.add("projects.organization_guid=" + DatabaseUtils.sqlEscapeString(orgGuid));
        }

        if (searchQuery != null && searchQuery.length() > 0) {
            String sql = DatabaseUtils.sqlEscapeString('%' + searchQuery + '%');
            whereClauses.add("(projects.name LIKE " + sql + " OR projects.number LIKE " + sql + ")");
        }

        if (sqlWhereDenyList != null && sqlWhereDenyList.size() > 0) {
            whereClauses.addAll(sqlWhereDenyList);
        }

        String withClauses = TextUtils.join(" AND ", whereClauses.toArray());
        List<String> sqlOrderByClauses = new ArrayList<String>();

        if (sqlOrderByList != null && !sqlOrderByList.isEmpty()) {
            sqlOrderByClauses.addAll(sqlOrderByList);
        } else {
            sqlOrderByClauses.add("projects.nid_guid ASC");
            sqlOrderByClauses.add("projects.my_project_display_order ASC");
            sqlOrderByClauses.add("projects.name ASC");
        }

        String orderBy = TextUtils.join(", ", sqlOrderByClauses.toArray());

        String query = "SELECT DISTINCT " + projectQueryColumns + " FROM projects"
                + " INNER JOIN users ON users._id = projects.user_key "
                + " INNER JOIN organizations ON organizations._id = projects.organization_key "
                + (withClauses != null && withClauses.length() > 0 ? " WHERE " + withClauses : "")
                + (orderBy != null && orderBy.length() > 0 ? " ORDER BY " + orderBy : "")
                + (sqlLimit != null && sqlLimit.length() > 0 ? " LIMIT " + sqlLimit : "");

        return getDb().rawQuery(query, JavaUtils.toStringArray(whereListSelectionArgs));
    }

	public Cursor getRecentProjects(User user, boolean downloadedOnly, int maxNumProjects) {
        if (user == null) return null;
        String selection = "user_key=" + user.getId() + " AND last_accessed > 0";
        if (downloadedOnly) {
            selection = selection + " and downloaded=100";
        }
        return getDb().query(true, "projects", null, selection, null, null, null, "last_accessed DESC", Integer.toString(maxNumProjects));
    }

	public Cursor searchProjects(User user, boolean downloadedOnly, String searchQuery) {
		if (user == null) return null;

        String selection = "user_key=" + user.getId();
        if (downloadedOnly) {
            selection += " and downloaded=100";
        }
        if (searchQuery != null && searchQuery.length() > 0) {
            String sql = DatabaseUtils.sqlEscapeString('%' + searchQuery + '%');
            selection += " and (name LIKE " + sql + " OR number LIKE " + sql + ")";
        }

        return getDb().query(true, "projects", null, selection, null, null, null, "name ASC", null);
	}

	public Cursor getAllProjects(boolean downloadedOnly) {
		String sel = downloadedOnly ? "downloaded=100" : null;
		return getDb().query("projects", null, sel, null, null, null, null);
	}

	public boolean getCancelProjectDownload(Project project) {
		Cursor cursor = null;
		try
		{
			cursor = getDb().query(true, "projects", null,
					"user_key=" + project.getUserKey() + " AND guid=" + DatabaseUtils.sqlEscapeString(project.getGuid()), null,
					null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				int downloadedCol = cursor.getColumnIndex("downloaded");
				if (cursor.getLong(downloadedCol) == -99L) { return true; }
				return false;
			}
			Log.e("DbAdapter", "Canceling download; No item found for row: " + project.getGuid());
		} finally
		{
			closeCursor(cursor);
		}

		// Item deleted... true
		return true;
	}

	public void setProjectDownloadState(String projectGuuid, long userKey, int downloadProgress) {
        String sel = "user_key=" + userKey + " AND guid=" + DatabaseUtils.sqlEscapeString(projectGuuid);
        ContentValues values = new ContentValues();
        values.put("downloaded", downloadProgress);
        getDb().update("projects", values, sel, null);
    }

	public long insertProject(Project project) {
		ContentValues values = project.getContentValues();
		long projectKey = getDb().insert("projects", null, values);

		project.setId(projectKey);

		// Handle contacts
		String nidGuid = project.getNidGuid();
		long nidUserKey = project.getNidUserKey();
		String orgGuid = project.getOrganizationGuid();
		long orgKey = project.getOrganizationKey();

		// Get contacts, and save them with projectKey
		saveContact(project.getMainContact(), nidGuid, nidUserKey, orgGuid, orgKey, projectKey, -1,
				"ProjectMainContact", null);
		saveContact(project.getPrincipalInCharge(), nidGuid, nidUserKey, orgGuid, orgKey, projectKey, -1,
				"ProjectPrincipalInCharge", null);
		saveContact(project.getProjectManager(), nidGuid, nidUserKey, orgGuid, orgKey, projectKey, -1,
				"ProjectProjectManager", null);

		return projectKey;
	}

	public int updateProject(Project project) {
		ContentValues values = project.getContentValues();
		long user_key = project.getUserKey();
		String guid = project.getGuid();
  return getDb().update("projects", values, "user_key=? AND guid=?",
                new String[] { Long.toString(user_key), guid });
    }

	/**
	 * Inserts the project if no row with its user key and guid exists, otherwise updates that row.
	 * 
	 * @param project
	 * @return the new row id when inserted, or the number of updated rows when updated
	 */
	public long saveProject(Project project) {
		Cursor cursor = null;
		try
		{
			cursor = getProjectCursor(project);
			if (cursor == null || !cursor.moveToFirst())
			{
				throw new Exception("Project not found.");
			}
		} catch (Exception ex)
		{
			// Project not found
			return insertProject(project);
		} finally
		{
			closeCursor(cursor);
		}

		return updateProject(project);
	}

	public boolean deleteProject(Context callingForm, final long projectId, final boolean deleteProjectRow, final boolean deleteFiles,
			final File supportingDocsFolderForProject, boolean checkForUploads) {
		try
		{
			Log.w("DbAdapter", "deleteProject: " + projectId);
			boolean uploadsPending = (checkForUploads) ? doItemsNeedToBeUploaded(null, projectId) : false;

			_deleteProjectSuccess = false;

			if (uploadsPending)
			{
				Log.w("DbAdapter", "deleteProject: " + "Warning user about pending uploads...");

				// we need to get the project name to show it to the user
				Project p = getProject(projectId);

				// first, we need to warn the user about the uploads pending
				UiUtils.displayOptionsDialog(callingForm, android.R.drawable.ic_dialog_alert,
						R.string.warnUploadsPendingDialogTitle, callingForm.getString(R.string.warnUploadsPendingDialogText, p.getFullName()),
						R.string.warnUploadsPendingDialogOk, R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The user chose to delete the project, with uploads pending
								Log.e("DbAdapter", "deleteProject: User decided to delete project even though there are pending uploads.");
								Log.e("DbAdapter", "deleteProject: This is not an error, but could lead to data loss.");

								_deleteProjectSuccess = deleteProject(projectId, deleteProjectRow, deleteFiles, supportingDocsFolderForProject);

							}
						}, null);
			} else
			{
				// No pending uploads.
				_deleteProjectSuccess = deleteProject(projectId, deleteProjectRow, deleteFiles, supportingDocsFolderForProject);
			}
		} catch (Exception e)
		{
			Log.e("DbAdapter", "Error deleting project", e);
			UiUtils.displayError("DbAdapter", callingForm.getString(R.string.deleteProjectErrorMessage), callingForm, e);
		}

		return _deleteProjectSuccess;
	}

	public boolean deleteProject(final long projectId, final boolean deleteProjectRow, final boolean deleteFiles,
			final File supportingDocsFolderForProject) {

		beginTransaction();
		try
		{
			try
			{
                Project projectToDelete = getProject(projectId);
                Project currentProject = getCurrentProject();
                if(currentProject != null && currentProject.getGuid().equals(projectToDelete.getGuid())){
                    setCurrentProject((Cursor)null, true);
                }
			} catch (Exception e)
			{
				Log.w("DbAdapter", "Error trying to check/clear the current project.", e);
			}

			String[] whereArgs = new String[] { Long.toString(projectId) };

			getDb().delete("email_items", "project_key=?", whereArgs);
			getDb().delete("email_items", "project_key=?", whereArgs);

			getDb().delete("extended_property_names", "project_key=?", whereArgs);
			getDb().delete("extended_property_values", "project_key=?", whereArgs);
			getDb().delete("discussions", "project_key=?", whereArgs);
			getDb().delete("punch_list_items", "project_item_key IN (SELECT _id FROM project_items WHERE project_key=?)", whereArgs);
			getDb().delete("notes", "project_item_key IN (SELECT _id FROM project_items WHERE project_key=?)", whereArgs);
			getDb().delete("action_items", "project_item_key IN (SELECT _id FROM project_items WHERE project_key=?)", whereArgs);
			getDb().delete("project_items", "project_key=?", whereArgs);

			getDb().delete("related_contacts", "project_key=?", whereArgs);

			getDb().delete("spaces", "project_key=?", whereArgs);
			getDb().delete("descriptions", "project_key=?", whereArgs);
			getDb().delete("elements", "project_key=?", whereArgs);

			getDb().delete("project_settings", "project_key=?", whereArgs);

			if (deleteProjectRow)
			{
				// Delete project row
				getDb().delete("projects", "_id=?", whereArgs);

			} else
			{
				// Else, reset download related columns
				ContentValues values = new ContentValues();
				values.put("downloaded", 0);
				values.put("download_time", 0);
				values.put("server_timestamp", 0);

				getDb().update("projects", values, "_id=?", whereArgs);
			}

			getDb().delete("errors", "project_key=?", whereArgs);

			deleteUnusedContacts();

			if (deleteFiles)
			{
				// Related files
				String q = "DELETE FROM " + "files WHERE _id IN " + "(SELECT files._id FROM files "
						+ "INNER JOIN related_files ON files._id = related_files.file_key WHERE related_files.project_key = " + projectId + ")";

				getDb().execSQL(q);

				if (supportingDocsFolderForProject != null)
				{
					boolean folderExists = supportingDocsFolderForProject.exists();
					boolean isFolder = supportingDocsFolderForProject.isDirectory();

					if (folderExists && isFolder)
					{
						FileSystemUtils.deleteDirectory(supportingDocsFolderForProject);
					}
				}
			}

			// Related files
			getDb().delete("related_files", "project_key=?", whereArgs);
			setTransactionSuccessful();
		} finally
		{
			if (inTransaction())
			{
				endTransaction();
			}
		}

		return true;
	}

	public Cursor getSupportingDocsCursor(long nid, int typeKey) {
		return getDb().rawQuery("SELECT files.* FROM files INNER JOIN related_files ON" +
                " files._id = related_files.file_key WHERE related_files.project_item_type_key=?" +
                " AND related_files.pi_key=? AND related_files.deleted=0",
				new String[] { Integer.toString(typeKey), Long.toString(nid) });
	}

	public Cursor getSupportingDocsCursorProjectItem(long pitKey, int typeKey) {
        return getDb().rawQuery("SELECT files.* FROM files INNER JOIN related_files ON files._id = " +
                "related_files.file_key WHERE related_files.project_item_type_key=? AND" +
                " related_files.pit_key=? AND related_files.deleted=0 ORDER BY files.modified_time DESC",
                new String[] { Integer.toString(typeKey), Long.toString(pitKey) });
    }

    public Cursor getSupportingDocsCursor(ProjectItem projectItem) {
        long guid = projectItem.getProjectItemKey();
        int typeKey = projectItem.getItemType();

        return getSupportingDocsCursorProjectItem(guid, typeKey);
    }

    @SuppressWarnings("SameParameterValue")
	private Cursor getRelatedFileCursor(long guid, int typeKey, String projectPath) {
		return getDb().rawQuery("SELECT related_files.* FROM related_files INNER JOIN files ON " +
                "files._id = related_files.file_key WHERE related_files.project_item_type_key=?" +
                " AND related_files.pi_key=? AND related_files.deleted = 0 AND files.project_path=? ;", new String[] {
				Integer.toString(typeKey), Long.toString(guid), projectPath });
	}

    private Cursor getRelatedFileCursor(ProjectItem projectItem, String projectPath) {
        long pitKey = projectItem.getProjectItemKey();
        int typeKey = projectItem.getItemType();

        return getDb().rawQuery("SELECT related_files.* FROM related_files INNER JOIN files ON " +
                "files._id = related_files.file_key WHERE related_files.project_item_type_key=?" +
                " AND related_files.pit_key=? AND related_files.deleted = 0 AND files.project_path=? ;",
                new String[] { Integer.toString(typeKey), Long.toString(pitKey), projectPath });
    }

    public RelatedFile getRelatedFile(long guid, int typeKey, String projectPath) {
		Cursor cursor = null;
		try
		{
			cursor = getRelatedFileCursor(guid, typeKey, projectPath);

			if (cursor != null && cursor.moveToFirst())
			{
				int relatedFileCount = cursor.getCount();
				if (relatedFileCount != 1)
				{
					Log.w("DbAdapter", "Unexpected related file count: " + relatedFileCount + " for file: " + projectPath);
				}
				return new RelatedFile(cursor);
			} else
			{
				return null;
			}
		} finally
		{
			closeCursor(cursor);
		}
	}

    public RelatedFile getRelatedFile(ProjectItem projectItem, String projectPath) {
        Cursor cursor = null;
        try
        {
            cursor = getRelatedFileCursor(projectItem, projectPath);

            if (cursor != null && cursor.moveToFirst())
            {
                int relatedFileCount = cursor.getCount();
                if (relatedFileCount != 1)
                {
                    Log.w("DbAdapter", "Unexpected related file count: " + relatedFileCount + " for file: " + projectPath);
                }
                return new RelatedFile(cursor);
            } else
            {
                return null;
            }
        } finally
        {
            closeCursor(cursor);
        }
    }

    private Cursor getFileCursor(long guid, int typeKey, String projectPath) {
        return getDb().rawQuery("SELECT files.* FROM files INNER JOIN related_files ON files." +
                "_id = related_files.file_key WHERE related_files.project_item_type_key = ?" +
                " AND related_files.pit_key = ? AND related_files.deleted = 0 AND" +
                " files.project_path = ? ;", new String[] { Integer.toString(typeKey), Long.toString(guid), projectPath });
    }

    public ProjectFile getProjectFile(ProjectItem projectItem, String projectPath) {
		Cursor cursor = null;
		try
		{
			cursor = getFileCursor(projectItem.getProjectItemKey(), projectItem.getItemType(), projectPath);

			if (cursor != null && cursor.moveToFirst())
			{
				int fileCount = cursor.getCount();
				if (fileCount != 1)
				{
					Log.w("DbAdapter", "Unexpected file count: " + fileCount + " for file: " + projectPath);
				}
				return new ProjectFile(cursor);
			} else
			{
				return null;
			}
		} finally
		{
			closeCursor(cursor);
		}
	}

	public Cursor getAllFilesInProject(String projectGuid) {
		String whereClause = "project_guid=?";
		String[] whereArgs = new String[] { projectGuid };

		return getDb().query("files", null, whereClause, whereArgs, null, null, null);
	}

	/**
	 * Gets the unique RowId key of the file with the given local file path
	 * 
	 * @param sourceProject must not be null
	 * @param localFilePath
	 * @return key or -1 if not found
	 * @throws Exception
	 *             invalid params
	 */
	public long getFileIdByLocalFilePath(Project sourceProject, String localFilePath) throws Exception {
		return getFileIdByPath(sourceProject, localFilePath, false);
	}

	/**
	 * Gets the unique RowId key of the file with the given project file path
	 * 
	 * @param sourceProject must not be null
	 * @param projectFilePath
	 * @return key or -1 if not found
	 * @throws Exception
	 *             invalid params
	 */
	public long getFileIdByProjectFilePath(Project sourceProject, String projectFilePath) throws Exception {
		return getFileIdByPath(sourceProject, projectFilePath, true);
	}

	/**
	 * Gets the unique RowId key of the file with the given file path
	 * 
	 * @param sourceProject must not be null
	 * @param filePathToSearchFor The file path to search for
	 * @param searchProjectFilePath - if true, then search for the filePathToSearchFor against the project_path database column, otherwise search
	 *            against the local_path path column
	 * @return key or -1 if not found
	 * @throws Exception
	 *             invalid params
	 */
	private long getFileIdByPath(Project sourceProject, String filePathToSearchFor, boolean searchProjectFilePath) throws Exception {
		Cursor cursor = null;

		// Validate parameters
		if (sourceProject == null) { throw new Exception("Invalid null project!"); }
		else if (filePathToSearchFor == null) { throw new Exception("Invalid file path!"); }

		filePathToSearchFor = filePathToSearchFor.trim();
		if (filePathToSearchFor.length() == 0) { throw new Exception("Invalid empty file path!"); }

		try
		{
			String filePathColumnToSearch = searchProjectFilePath ? "project_path" : "local_path";

			// Format the key portion of the select clause
			String selection = String.format("%s=?", filePathColumnToSearch);
			String[] selectionArgs = new String[] { filePathToSearchFor };

			cursor = getDb().query("files", null, selection, selectionArgs, null, null, null);

			// If none found, return -1
			if (cursor == null || !cursor.moveToFirst()) { return -1; }

			cursor.moveToFirst();

			long key = cursor.getLong(cursor.getColumnIndex("_id"));
			return key;
		} finally
		{
			closeCursor(cursor);
		}
	}

	

    public static String[] getProjectFilesProjection(){
        return new String[]{
            "files.*",
            "related_files._id AS related_files__id",
            "related_files.project_key AS related_files_project_key",
            "related_files.pi_key AS related_files_pi_key",
            "related_files.pit_key AS related_files_pit_key",
            "related_files.modified_time AS related_files_modified_time",
            "related_files.upload_time AS related_files_upload_time",
            "related_files.deleted AS related_files_deleted"
        };
    }

    public static String getRelatedFilesSelection(long projectKey, long filesRowKey, boolean getDeleted){
        return "related_files.file_key=" + filesRowKey + " AND " +
                "related_files" + "." + "project_key" + "=" + projectKey + " AND " +
                "related_files" + "." + "deleted" + (getDeleted?"=1":"=0");
    }
}
