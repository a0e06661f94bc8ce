package com.Sydavio.Core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import com.Sydavio.Core.SydavioItems.Discussion;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectItem;
import com.Sydavio.Core.SydavioItems.User;
import java.util.Date;
import java.util.HashSet;

/**
 * This is a base class for SQLite Database interaction.
 */
public abstract class DbAdapter {
	private static DbHelper _dbHelper = null;

	public static class Apps
	{
		public static final String Nix = "nix";
		public static final String ProjectCloud = "projectcloud";
		public static final String SydavioId = "nid";
	}

	public class Globals
	{
		public static final String DATABASE_CREATE_GLOBALS =
		        "create table "
		                + Globals.TABLE_NAME      + " (_id integer primary key autoincrement, "
		                + Globals.CURRENT_PLI     + " text, "
		                + Globals.CURRENT_PROJECT + " text, "
		                + Globals.CURRENT_SPACE   + " text, "
		                + Globals.CURRENT_USER    + " text, "
		                + Globals.LAST_INTERACTION_TIME + " integer DEFAULT 0" + ");";

		public static final String DATABASE_CREATE_GLOBALS_001_01 = "alter table " + Globals.TABLE_NAME + " add column " + Globals.CURRENT_NOTE + " text;";
		public static final String DATABASE_CREATE_GLOBALS_001_02 = "alter table " + Globals.TABLE_NAME + " add column " + Globals.CURRENT_CONTACT + " text;";
		public static final String DATABASE_CREATE_GLOBALS_001_03 = "alter table " + Globals.TABLE_NAME + " add column " + Globals.CURRENT_ORGANIZATION + " text;";

		public static final String DATABASE_CREATE_GLOBALS_005_01 = "alter table " + Globals.TABLE_NAME + " add column " + Globals.CURRENT_EMAIL_ITEM + " text;";
		

		public static final String CURRENT_PLI       = "current_pli";
		public static final String CURRENT_PROJECT   = "current_project";

		public static final String CURRENT_NOTE      = "current_note";
		public static final String CURRENT_CONTACT   = "current_contact";
		public static final String CURRENT_ORGANIZATION   = "current_organization";
		
		public static final String CURRENT_EMAIL_ITEM = "current_email_item";
		
		public static final String CURRENT_SPACE     = "current_space";

		public static final String CURRENT_USER      = "current_user";

		public static final String LAST_INTERACTION_TIME = "last_interaction_time";

		public static final String TABLE_NAME = "globals";
	}

	public static class Projects
	{
		public static class DownloadState
		{
			public static final int DOWNLOADED = 100;
			public static final int CANCELING = -99;
			public static final int ERROR_DURING_DOWNLOAD = -1;
			public static final int CANCELED = -2;
			public static final int DOWNLOAD_PENDING = 0;

			public static boolean isDownloaded(int downloadState)
			{
				return     (downloadState != CANCELING)
						&& (   (downloadState < 0)
								|| (downloadState == DOWNLOADED) );
			}

		}

		public static final String DATABASE_CREATE_PROJECTS =
		        "create table "
		            + Projects.TABLE_NAME + " (_id integer primary key autoincrement, "
		            + Projects.ADDRESS_CITY + " text, "
		            + Projects.ADDRESS_COUNTRY + " text, "
		            + Projects.ADDRESS_POSTAL_CODE + " text, "
		            + Projects.ADDRESS_STATE + " text, "
		            + Projects.ADDRESS_STREET + " text, "
		            + Projects.CLIENT + " text, "
		            + Projects.CLIENT_PROJECT_NUMBER   + " text, "
		            + Projects.DESCRIPTION + " text, "
		            + Projects.DOWNLOAD_STATE + " integer, "
		            + Projects.DOWNLOAD_ROOM_DATA_SHEETS + " integer, "
		            + Projects.DOWNLOAD_SUPPORTING_DOCS + " integer, "
		            + Projects.DOWNLOAD_TIME + " integer, "
		            + Projects.FOLDER + " text, "
		            + Projects.GUID + " text not null, "
		            + Projects.LATITUDE_FROM_SETTINGS + " text, "
		            + Projects.LONGITUDE_FROM_SETTINGS + " text, "
		            + Projects.MODIFIED_TIME + " integer DEFAULT 0, "
		            + Projects.NAME + " text not null COLLATE NOCASE, "
		            + Projects.NUMBER + " text COLLATE NOCASE, "
		            + Projects.PROJECT_IMAGE_PATH + " text, "
		            + Projects.SERVER + " text, "
		            + Projects.UPLOAD_TIME + " integer DEFAULT 0, "
		            + Projects.USER_KEY + " integer" + ");";

		public static final String DATABASE_CREATE_PROJECTS_001 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.SUPPORTED_SERVER_VERSION + " integer DEFAULT 0;";

		public static final String DATABASE_CREATE_PROJECTS_002_01 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.LATITUDE_CALCULATED + " real DEFAULT 0;";
		public static final String DATABASE_CREATE_PROJECTS_002_02 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.LONGITUDE_CALCULATED + " real DEFAULT 0;";
		public static final String DATABASE_CREATE_PROJECTS_002_03 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.FAVORITE_DISPLAY_ORDER + " integer DEFAULT 2147483647;";
		public static final String DATABASE_CREATE_PROJECTS_002_04 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.PROJECT_CODE + " text;";
		public static final String DATABASE_CREATE_PROJECTS_002_05 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.DISTANCE_IN_METERS_CALCULATED + " real DEFAULT " + Projects.DISTANCE_IN_METERS_MAX + ";";
		public static final String DATABASE_CREATE_PROJECTS_002_06 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.LAST_ACCESSED + " integer DEFAULT 0;";
		public static final String DATABASE_CREATE_PROJECTS_003_01 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.SERVER_TIMESTAMP + " integer DEFAULT 0;";
		public static final String DATABASE_CREATE_PROJECTS_003_02 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.NID_GUID + " text;";
		public static final String DATABASE_CREATE_PROJECTS_003_03 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.ORGANIZATION_GUID + " text;";
		public static final String DATABASE_CREATE_PROJECTS_003_04 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.URL + " text;";
		public static final String DATABASE_CREATE_PROJECTS_003_05 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.IS_FAVORITE + " integer DEFAULT 0;";
		public static final String DATABASE_CREATE_PROJECTS_003_06 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.PROJECT_EMAIL_ADDRESS + " text;";
		public static final String DATABASE_CREATE_PROJECTS_003_07 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.ENTERPRISE_SUBSCRIPTION + " integer DEFAULT 0;";
		public static final String DATABASE_CREATE_PROJECTS_003_08 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.NID_USER_KEY + " integer;";
		public static final String DATABASE_CREATE_PROJECTS_003_09 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.ORGANIZATION_KEY + " integer;";
		public static final String DATABASE_CREATE_PROJECTS_004_01 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.NEED_TO_ACCEPT_TERMS_AND_CONDITIONS + " integer DEFAULT 0;";
		public static final String DATABASE_CREATE_PROJECTS_004_02 = "alter table " + Projects.TABLE_NAME + " add column " + Projects.TERMS_AND_CONDITIONS + " text;";


		/** Default value of distance_in_meters_calculated. */
		public static final double DISTANCE_IN_METERS_MAX = 1E09;
		public static final String TABLE_NAME    = "projects";

		public static final String ADDRESS_CITY   = "address_city";
		public static final String ADDRESS_COUNTRY = "address_country";
		public static final String ADDRESS_POSTAL_CODE = "address_postal_code";
		public static final String ADDRESS_STATE = "address_state";
		public static final String ADDRESS_STREET = "address_street";
		public static final String CLIENT = "client";
		public static final String CLIENT_PROJECT_NUMBER = "client_project_number";
		public static final String DESCRIPTION = "description";
		public static final String DOWNLOAD_STATE = "downloaded";
		public static final String DOWNLOAD_ROOM_DATA_SHEETS = "download_room_data_sheets";
		public static final String DOWNLOAD_SUPPORTING_DOCS = "download_supporting_docs";
		public static final String DOWNLOAD_TIME  = "download_time";
		public static final String FOLDER        = "folder";
		public static final String GUID          = "guid";
		public static final String LATITUDE_CALCULATED  = "latitude_calculated";
		public static final String LONGITUDE_CALCULATED = "longitude_calculated";
		public static final String LATITUDE_FROM_SETTINGS       = "latitude";
		public static final String LONGITUDE_FROM_SETTINGS      = "longitude";

		/** The default value of this field is DISTANCE_IN_METERS_MAX.
		 */
		public static final String DISTANCE_IN_METERS_CALCULATED = "distance_in_meters_calculated";

		public static final String MODIFIED_TIME = "modified_time";
		public static final String NAME 	     = "name";
		public static final String NUMBER        = "number";
		public static final String NOTE_COUNT    = "note_count";
		public static final String PROJECT_IMAGE_PATH      = "project_image_path";
		public static final String SERVER        = "server";
		public static final String UPLOAD_TIME   = "upload_time";
		public static final String USER_KEY      = "user_key";
		public static final String SUPPORTED_SERVER_VERSION = "supported_server_version";
		public static final String PROJECT_CODE = "project_code";
		public static final String LAST_ACCESSED = "last_accessed";
		public static final String FAVORITE_DISPLAY_ORDER = "my_project_display_order";

		public static final String SERVER_TIMESTAMP = "server_timestamp";
		public static final String NID_GUID = "nid_guid";
		public static final String ORGANIZATION_GUID = "organization_guid";
		public static final String URL = "url";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String PROJECT_EMAIL_ADDRESS = "project_email_address";
		public static final String ENTERPRISE_SUBSCRIPTION = "enterprise_subscription";
		public static final String NID_USER_KEY = "nid_user_key";
		public static final String ORGANIZATION_KEY = "organization_key";
		public static final String NEED_TO_ACCEPT_TERMS_AND_CONDITIONS = "need_to_accept_terms_and_conditions";
		public static final String TERMS_AND_CONDITIONS = "terms_and_conditions";
		
		
	}

	public static String getProjectItemTable(int typeID)
	{
		String returnTable = null;

		switch (typeID)
		{
		case 2:
			returnTable = "action_items";
			break;

		case 201498:
			returnTable = "discussions";
			break;

		case 75:
			returnTable = "notes";
			break;

		case 17:
			returnTable = "punch_list_items";
			break;
			
		default:
			returnTable = "project_items";
			break;
		}

		return returnTable;
	}

	public static String getPunchListItemsTables()
	{
		return "punch_list_items" + ", " + "projects";
	}

	public static String getDiscussionTables()
	{
		return "discussions" + ", " + "projects";
	}

	public static String getProjectFilesTables()
	{
		return  "files"
		      + ", "
		      + "related_files"
		      + ", "
		      + "projects";
	}

	public static String getUploadedDeletedRelatedFilesSelection()
	{
		return "related_files.deleted=1 AND "
		     + "related_files.upload_time > "
		     + "related_files.modified_time";
	}

	public Cursor getDiscussionLogs(ProjectItem item)
	{
		Cursor returnCursor = getDb().query(true, "discussions",
											null,
											"project_key=? and pli_key=?", new String[]{Long.toString(item.getProjectKey()),Long.toString(item.getId())},
											null, null,
											"time DESC",
											null);
		return returnCursor;
	}

	public Cursor getLastModifiedDiscussion(Project project)
	{
		return getDb().query(true, "discussions",
										  null,
										  "project_key=?",
										  new String[]{Long.toString(project.getId())},
										  null,
										  null,
										  "modified_time DESC",
										  "1");
	}

	public Cursor getDiscussionCursor(Discussion discussion)
	{
		return getDiscussionCursor(discussion.getId());
	}

	public Cursor getDiscussionCursor(long key)
	{
		return getDb().query(true,
									"discussions",
									null,
									"_id=?", new String[]{Long.toString(key)},
									null, null,
									null,
									null);
	}

	public Discussion getDiscussion(Discussion discussion)
	{
		return getDiscussion(discussion.getId());
	}

	public Discussion getDiscussion(long id)
	{
		Discussion returnValue = null;
		Cursor c = null;
		try
		{
			c = getDiscussionCursor(id);

			if ( (c != null) && c.moveToFirst() )
			{
				returnValue = new Discussion(c);
			}
		}
		finally
		{
			closeCursor(c);
		}

		return returnValue;
	}

	public Discussion getDiscussionUsingExternalKey(long externalKey, long projectKey)
	{
		Discussion returnValue = null;
		Cursor c = null;
		try
		{
			c = getDb().query(true,
										"discussions",
										null,
										"external_key=? AND project_key=?", new String[]{Long.toString(externalKey),Long.toString(projectKey)},
										null, null,
										null,
										null);

			if ( (c != null) && c.moveToFirst() )
			{
				returnValue = new Discussion(c);
			}
		}
		finally
		{
			closeCursor(c);
		}

		return returnValue;
	}

	/**
	 * Determine if any database items need to be uploaded
	 *
	 * @param projectId
	 * @return true if if at least 1 project item has been modified after its upload_time, false otherwise.
	 */
	public abstract boolean doItemsNeedToBeUploaded(User currentUser, long projectId);

	public static String[] getDiscussionProjection()
	{
		return new String[]{"discussions" + ".*"};
	}

	public static String getDiscussionSelection(User user, long projectId)
	{
		String selection =
			  "projects.user_key=" + user.getId()
			+ " AND "
			+ "projects._id=discussions.project_key"
			+ " AND " + "discussions.modified_time > "  + "discussions.upload_time";

		if (projectId >= 0)
		{
			selection = selection + " AND " + "projects._id=" + projectId;
		}

		return selection;
	}

	public Cursor getDiscussionsToBeUploaded(User user, long projectId)
	{
		String[] projection = getDiscussionProjection();
		String selection = getDiscussionSelection(user, projectId);

		Cursor cursor =
			getDb().query(DbAdapter.getDiscussionTables(),
								   projection,
								   selection,
								   null,
								   null,
								   null,
								   null,
								   null);

		return cursor;
	}

	@Deprecated
	public long insertDiscussion(Discussion discussion, String nid_guid, long nid_user_key, String organization_guid, long organization_key, HashSet<String> contacts_affected)
	{
		/* Insert the Discusion First */

		ContentValues contentValues = discussion.getContentValues();
		long returnValue = getDb().insertOrThrow("discussions",null,contentValues);
		discussion.setId(returnValue);

		saveContact(discussion.getAuthor(), nid_guid, nid_user_key, organization_guid, organization_key, discussion.getProjectKey(), returnValue, "DiscussionAuthor", contacts_affected) ;
		
		return returnValue;
	}

	public long insertDiscussion(Discussion discussion, ProjectItem item, HashSet<String> contacts_affected)
	{
		/* Insert the Discusion First */

		ContentValues contentValues = discussion.getContentValues();
		long returnValue = getDb().insertOrThrow("discussions",null,contentValues);
		discussion.setId(returnValue);

		
		String nid_guid = item.getNidGuid();
		long nid_user_key = item.getNidUserKey();
		String organization_guid = item.getOrgGuid();
		long organization_key = item.getOrgKey(); 
		
		saveContact(discussion.getAuthor(), nid_guid, nid_user_key, organization_guid, organization_key, discussion.getProjectKey(), returnValue, "DiscussionAuthor", contacts_affected) ;

		return returnValue;
	}

	public int updateDiscussion(Discussion discussion)
	{
		int returnValue = 0;

		ContentValues contentValues = discussion.getContentValues();
		long id  = discussion.getId();

		returnValue = getDb().update("discussions",
											  contentValues,
											  "_id=" + id,
											  null);

		return returnValue;
	}

	@Deprecated
	public long saveDiscussion(Discussion discussion, String nid_guid, long nid_user_key, String organization_guid, long organization_key, HashSet<String> contacts_affected)
	{
		Cursor c = null;
		long _id = discussion.getId();

		try
		{
			c = getDiscussionCursor(discussion);

			if ((c != null) && c.moveToFirst())
			{
			}
			else
			{
				throw new Exception("Discussion not found.");
			}
		}
		catch (Exception e)
		{
			_id = insertDiscussion(discussion, nid_guid, nid_user_key, organization_guid, organization_key, contacts_affected);
			return _id;
		}
		finally
		{
			closeCursor(c);
		}

		updateDiscussion(discussion);

		return discussion.getId();
	}

	public long saveDiscussion(Discussion discussion, ProjectItem item, HashSet<String> contacts_affected)
	{
		Cursor c = null;
		long _id = discussion.getId();

		try
		{
			c = getDiscussionCursor(discussion);

			if ((c != null) && c.moveToFirst())
			{
			}
			else
			{
				throw new Exception("Discussion not found.");
			}
		}
		catch (Exception e)
		{
			_id = insertDiscussion(discussion, item, contacts_affected);
			return _id;
		}
		finally
		{
			closeCursor(c);
		}

		updateDiscussion(discussion);

		return discussion.getId();
	}

	public int deleteDiscussion(Discussion discussion)
	{
		Log.w("DbAdapter", "Deleting Discussion: " + discussion.getFullName());

		String whereArgs[] = {Long.toString(discussion.getExternalKey())};
		int count = getDb().delete("discussions", "external_key=?", whereArgs);

		return count;
	}

	public Cursor getRelatedFiles(long punchListItemID)
    {
		String sql = "SELECT related_files.* "
                   + "FROM punch_list_items "
                   + "INNER JOIN related_files "
                   + "ON punch_list_items._id = related_files.pi_key"
                   + " WHERE punch_list_items._id = ?";

		Cursor c = getDb().rawQuery(sql, new String[]{Long.toString(punchListItemID)});
		return c;
    }
	
	public Cursor getElements(Project project)
	{
		return getDb().query(true, 
							 "elements", 
							 null, 
							 "project_key=?", 
							 new String[]{Long.toString(project.getId())}, 
							 null, 
							 null, 
							 "upper(name)", 
							 null);
	}
	
	public Cursor getRecentElements(Project project, int count)
	{
		return getDb().query(true, 
							 "elements", 
							 null, 
							 "last_used>0 AND " + 
							 "project_key=?", 
							 new String[]{Long.toString(project.getId())}, 
							 null, 
							 null, 
							 "last_used DESC", 
							 Integer.toString(count));
	}
	
	public String getElement(long elementId)
	{
		String element = null;
		
		Cursor c = null;
		
		try
		{
			c = getDb().query(false, 
							  "elements", 
							  null, 
							  "_id=?", new String[]{Long.toString(elementId)}, 
							  null, 
							  null, 
							  null, 
							  null);

			if ( (c != null) && (c.moveToFirst()) )
			{
				element = c.getString(c.getColumnIndex("name")); 
			}
		}
		finally
		{
			closeCursor(c);
		}
		
		return element;
	}
	
	public Cursor searchElements(Project project, String searchString)
	{
		// Bound as a selection argument, so no SQL quoting is needed
		String search = "%" + searchString + "%";
		return getDb().query(true, 
							 "elements", 
							 null, 
							 "project_key=? and (" + 
							 "name LIKE ?)", 
							 new String[]{Long.toString(project.getId()), search}, 
							 null, 
							 null, 
							 null, 
							 null);
	}
	
	public long getElementId(Project project, String name)
	{
		long elementId = -1;

		if (name == null)
		{
			return elementId;
		}

		String where = String.format("%s=? AND UPPER(%s) LIKE ?", 
				                     "project_key", 
				                     "name");
        
		Cursor cursor = null;
		
		try
		{
		
	        cursor = getDb().query("elements", 
	                               null, 
	                               where, 
	                               new String[] { Long.toString(project.getId()), name.toUpperCase() }, 
	                               null, 
	                               null, 
	                               null);
	
	        if (!cursor.moveToFirst())
	        {
	        	elementId = -1;
	        }
	        else
	        {
	            cursor.moveToFirst();
	            elementId = cursor.getLong(cursor.getColumnIndex("_id"));
	
	        }
		}
		finally
		{
			closeCursor(cursor);
		}

        return elementId;
	}
	
	public long insertElement(long projectId, String name)
	{
		return insertElement(projectId, name, -1);
	}
	
	public long insertElement(long projectId, String name, long externalId)
	{
		ContentValues elementValues = new ContentValues();
		elementValues.put("external_key", externalId);
		elementValues.put("modified_time", 0);
		elementValues.put("name", name);
		elementValues.put("project_key", projectId);

		long elementId = getDb().insertOrThrow("elements", null, elementValues);
		
		return elementId;
	}
	
	public Cursor getDescriptions(Project project, long elementId)
	{
		if (elementId > -1)
		{
			return getDb().query(true, 
								 "descriptions", 
								 null, 
								 "element_key=?", 
								 new String[]{Long.toString(elementId)}, 
								 null, 
								 null, 
								 "upper(text)", 
								 null);
		}
		else
		{
			return getDb().rawQuery("SELECT * FROM descriptions WHERE project_key = ? GROUP BY text ORDER BY upper(text)",
									new String[] {Long.toString(project.getId())});
		}
	}
	
	public Cursor getRecentDescriptions(Project project, long elementId, int count)
	{
		if (elementId > -1)
		{
			return getDb().query(true, 
								 "descriptions", 
								 null, 
								 "element_key=? AND " +
								 "last_used>0", 
								 new String[]{Long.toString(elementId)}, 
								 null, 
								 null, 
								 "last_used DESC", 
								 Integer.toString(count));
		}
		else
		{
			return getDb().query(true, 
								 "descriptions", 
								 null, 
								 "project_key=? AND " +
								 "last_used>0",
								 new String[]{Long.toString(project.getId())}, 
								 null, 
								 null, 
								 "last_used DESC", 
								 Integer.toString(count));
		}
	}
	
	
	
	public Cursor searchDescriptions(Project project, long elementId, String searchString)
	{
		String search = DatabaseUtils.sqlEscapeString("%" + searchString + "%");
		
		String selection;
		
		if (elementId > -1)
		{
			selection = "element_key=" + elementId + " and (" + 
						"text LIKE " + search + ")";
		}
		else
		{
			selection = "project_key=" + project.getId() + " and (" + 
			            "text LIKE " + search + ")";
		}
		
		return getDb().query(true, 
				 	 "descriptions", 
				 	 null, 
				 	 selection, 
				 	 null, 
				 	 null, 
				 	 null, 
				 	 null, 
				 	 null);
	}
	
	public String getDescription(long descriptionId)
	{
		String description = null;
		
		Cursor c = null;
		
		try
		{
			c = getDb().query(false, 
							  "descriptions", 
							  null, 
							  "_id=?", new String[]{Long.toString(descriptionId)}, 
							  null, 
							  null, 
							  null, 
							  null);

			if ( (c != null) && (c.moveToFirst()) )
			{
				description = c.getString(c.getColumnIndex("text")); 
			}
		}
		finally
		{
			closeCursor(c);
		}
		
		return description;
	}
	
	public long getDescriptionId(Project project, long elementId, String description)
	{
		long descriptionId = -1;

		String where = String.format("%s=? AND %s=? AND UPPER(%s) LIKE ?", 
								 "project_key", 
								 "element_key", 
								 "text");
	 
		Cursor cursor = null;
		
		try
		{
			cursor = getDb().query("descriptions", 
					                null, 
					                where, 
					                new String[] { Long.toString(project.getId()), Long.toString(elementId), description.toUpperCase() }, 
					                null, 
					                null, 
					                null);
				
			if ( (cursor != null) && (cursor.moveToFirst()) )
			{
				cursor.moveToFirst();
				descriptionId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
		}
		finally
		{
			closeCursor(cursor);
		}
		
	    return descriptionId;
	}
	
	public long insertDescription(long projectId, long elementId, String description)
	{
		ContentValues descriptionValues = new ContentValues();
		descriptionValues.put("element_key", elementId);
		descriptionValues.put("project_key", projectId);
		descriptionValues.put("modified_time", 0);
		descriptionValues.put("text", description);

		long descriptionId = getDb().insertOrThrow("descriptions", null, descriptionValues);
		
		return descriptionId;
	}
	
	public void addRecentDescription(Project project, String element, String description)
	{
		try
		{
			element = DatabaseUtils.sqlEscapeString(element);
			description = DatabaseUtils.sqlEscapeString(description);
			
			String sql = String.format("UPDATE descriptions" + 
										" SET last_used = %s" + 
										" WHERE project_key = %s" +
										" AND _id IN" +
										" (SELECT descriptions._id" +
										" FROM descriptions" +  
										" INNER JOIN elements" + 
										" ON descriptions.element_key = " + 
												 "elements._id" + 
										" WHERE lower(elements.name) = %s" +
										" AND lower(descriptions.text) = %s)",
										new Date().getTime(), Long.toString(project.getId()), element.toLowerCase(), description.toLowerCase());
			
			getDb().execSQL(sql);
		}
		catch(Exception e)
		{			
			Log.e(DbAdapter.class.getSimpleName(), "Error adding recent description", e);
		}
	}
	
	public void addRecentElement(Project project, String element)
	{
		try
		{
			element = DatabaseUtils.sqlEscapeString(element);
			
			ContentValues values = new ContentValues();
			values.put("last_used", new Date().getTime());
			getDb().update("elements", values, "lower(name) = " + element.toLowerCase(), null);
		}
		catch(Exception e)
		{			
			Log.e(DbAdapter.class.getSimpleName(), "Error adding recent description", e);
		}
	}
	
	public abstract String getDatabaseName();

	/**
	 * Open the database for writing. If that fails, fall back to opening it
	 * for reading.
	 *
	 * @return true if a database is open, false otherwise
	 * @throws SQLException
	 *             if the database could not be opened
	 */
	public boolean open() throws SQLException
	{
		try {
			setDb(getDbHelper().getWritableDatabase());
		} catch (SQLiteException e) {
			Log.e("DbAdapter", "Error opening database!", e);
			setDb(getDbHelper().getReadableDatabase());
		}

		boolean openSuccessful = getDb() != null;


		if (openSuccessful)
		{
			Log.i("DbAdapter", "Database Path: " + getDatabasePath());
		}

		return openSuccessful;
	}

	public Cursor query(
			SQLiteQueryBuilder queryBuilder,
			String[] projection,
			String   selection,
			String[] selectionArgs,
			String   groupBy,
			String   having,
			String   sortOrder)
	{
		return queryBuilder.query(getDb(),
							projection,
							selection,
							selectionArgs,
							groupBy,
							having,
							sortOrder);
	}

	public int update(
			String table,
			ContentValues values,
			String whereClause,
			String[] whereArgs)
	{
		return getDb().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Return a Cursor over the _id and key column of all rows in a table
	 *
	 * @return Cursor over all entries
	 */
	public Cursor getAllEntries(String tableName, String keyName) {
		return getDb().query(tableName, new String[] {
				"_id", keyName
		}, null, null, null, null, null);
	} // getAllEntries

	/**
	 * Delete the rows of a table matching the given where clause
	 *
	 * @return the number of rows deleted
	 */
	public int delete(String tableName, String where, String[] whereArgs)
	{
		return getDb().delete(tableName, where, whereArgs);
	} // delete

	/**
	 * Delete the row with the given rowId
	 *
	 * @param rowId
	 *            id of row to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean removeEntry(String tableName, long rowId) {

		return getDb().delete(tableName, "_id=" + rowId, null) > 0;
	}

	protected static void setDbHelper(DbHelper dbHelper)
	{
		_dbHelper = dbHelper;
	}

	protected static synchronized void initDbHelper(DbAdapter dbAdapter, Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int dbVersion)
	{
		if (_dbHelper == null)
		{
			_dbHelper = dbAdapter.new DbHelper(context, dbName, cursorFactory, dbVersion);
		}
	}

	protected static DbHelper getDbHelper()
	{
		return _dbHelper;
	}

}
