package com.Sydavio.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.database.DatabaseUtils;
import android.database.SQLException;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroupMember;
import com.Sydavio.Core.SydavioItems.ProjectTeamMember;
import java.util.Iterator;
import android.content.Context;
import com.Sydavio.Core.SydavioItems.Company;
import com.Sydavio.Core.SydavioItems.OfficeLocation;
import com.Sydavio.Core.SydavioItems.OrganizationSuggestion;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroup;
import com.Sydavio.Core.Utilities.FileSystemUtils;
import java.io.File;
import java.util.Locale;
import android.content.DialogInterface;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.SydavioItems.ProjectFile;
import com.Sydavio.Core.SydavioItems.ProjectItem;
import com.Sydavio.Core.SydavioItems.RelatedFile;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.SydavioItems.Space;
import com.Sydavio.Core.SydavioItems.ActionItem;
import com.Sydavio.Core.SydavioItems.Note;
import com.Sydavio.Core.SydavioItems.ProjectItemWrapper;
import com.Sydavio.Core.SydavioItems.ProjectSetting;
import com.Sydavio.Core.SydavioItems.PunchListItem;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import com.Sydavio.Core.SydavioItems.Discussion;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbAdapter
{
	public static final String DISCIPLINE_LIST = "discipline_list";

	public static final String KEY_ID = "_id";
	public static final String NID_GUID = "nid_guid";
	public static final String NID_USER_KEY = "nid_user_key";
	public static final String USER_KEY = "user_key";
	public static final String PROJECT_KEY = "project_key";
	public static final String MODIFIED_TIME = "modified_time";
	public static final String DOWNLOAD_TIME = "download_time";
	public static final String SYNC_TIME = "sync_time";
	public static final String COUNT = "count";
	
	public static final String ORGANIZATION_GUID = "organization_guid";
	public static final String ORGANIZATION_KEY = "organization_key";
	public static final String ENTERPRISE_SUBSCRIPTION = "enterprise_subscription";
	
	public static final String PROJECT_ITEM_KEY = "project_item_key";
	
	// permanent database names
	public static final String DATABASE_NAME_NOTES = "SydavioNotes.db";
	public static final String DATABASE_NAME_TASKS = "SydavioTasks.db";
	public static final String DATABASE_NAME_CAPTURE = "SydavioCapture.db";
	public static final String DATABASE_NAME_PUNCH_LIST = "SydavioPunchListMobile.sqlite";
	public static final String DATABASE_NAME_PROJECTTEAMS = "SydavioProjectTeams.db";
	public static final String DATABASE_NAME_PROJECTEMAIL = "SydavioProjectEmail.db";

	// Set by calling initializeAppDatabaseName.
	private static String _dbName = "";
	
	public static void initializeAppDatabaseName(String appDbName)
	{
		_dbName = appDbName;
	}
	
	/**
	 * Get the name of the database for the current application. This is not valid unless
	 * it has been set by calling initializeAppDatabaseName.
	 * @return The name of the database.
	 */
	public static String getAppDatabaseName()
	{
		return _dbName;
	}
	
	/**
	 * Test to see if this app is the punchlist application.
	 */
	public static boolean isAppPunchList()
	{
		return getAppDatabaseName().equals(DATABASE_NAME_PUNCH_LIST);
	}
	
	/**
	 * A helper function to evaluate whether download should be canceled and throw
	 * an exception if it should.
	 * @param dbAdapter Instance of the database adapter. May be null, in which case exception will not be thrown.
	 * @param projectDownload the project download
	 * @throws Exception Thrown when download should be canceled.
	 */
	public static synchronized void checkForDownloadCanceled(DbAdapter dbAdapter, Project projectDownload) throws Exception
	{
		boolean cancelProjectDownload;
		try
		{
			cancelProjectDownload = dbAdapter.getCancelProjectDownload(projectDownload);
		}
		catch (Exception ex)
		{
			// the cancel state could not be read; let the download continue
			return;
		}
		if (cancelProjectDownload)
		{
			Log.w(TAG, "Canceling download!");
			throw new InterruptedException("Download canceled.");
		}
	}

	protected static final String TAG = "DbAdapter";
	protected static final int DATABASE_VERSION_001 = 201110131;

	protected static final int DATABASE_VERSION_002 = 201205221;	

	protected static final int DATABASE_VERSION_003 = 201210191;

	protected static final int DATABASE_VERSION_004 = 201306031;
	
	protected static final int DATABASE_VERSION_005 = 201307221;
	
	protected static final int DATABASE_VERSION_006 = 201402101;
	public static final String GET_PROJECT_ITEMS_SUBTYPE = "gpiSubType";

	public static final String GET_PROJECT_ITEMS_STATUS = "gpiStatus";

	public static final String GET_PROJECT_ITEMS_DUE_DATE = "gpiDueDate";

	public static final String GET_PROJECT_ITEMS_DESCRIPTION = "gpiDesc";

	// The high watermark for DB version
	protected static final int DATABASE_VERSION = 201409121;
	protected static final List<Integer> _upgradeVersions = new ArrayList<Integer>(
			Arrays.asList(DATABASE_VERSION_001,
					DATABASE_VERSION_002, DATABASE_VERSION_003, DATABASE_VERSION_004, DATABASE_VERSION_005, DATABASE_VERSION_006));


	private SQLiteDatabase _db = null;

	private static boolean _deleteProjectSuccess = false;

	protected static DbAdapter _dbAdapter = null;
	
	private static DbHelper _dbHelper = null;
	 
	public static void setInstance(DbAdapter dbAdapter)
	{
			_dbAdapter = dbAdapter;
	}
	
	public static DbAdapter getInstance()
	{
			return _dbAdapter;
	}
	
	protected void setDb(SQLiteDatabase sqLiteDatabase)
	{
			_db = sqLiteDatabase;
	}
	protected SQLiteDatabase getDb()
	{
			return _db;
	}
	
	public String getDatabasePath()
	{
		return getDb().getPath();
	}

	/**
	 * Returns a copy of cv that keeps only the columns listed in usedCols.
	 */
	public static ContentValues getContentValues(ContentValues cv,
			List<String> usedCols)
	{
		ContentValues result = new ContentValues(cv);
		Set<String> keys = new HashSet<String>();
		for (Map.Entry<String, Object> colCvEntry : result.valueSet())
		{
			keys.add(colCvEntry.getKey());
		}

		for (String key : keys)
		{
			if (usedCols.contains(key))
			{
				continue;
			} else
			{
				result.remove(key);
			}
		}
		return result;
	}

	public static boolean setCursorPosition(Cursor cursor, long id)
	{
		if (cursor == null)
		{
			return false;
		}

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			long nextId = cursor.getLong(cursor.getColumnIndex("_id"));
			if (nextId == id)
			{
				return true;
			}
			cursor.moveToNext();
		}

		cursor.moveToFirst();
		return false;
	}

	public static void closeCursor(Cursor cursor)
	{
		try
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		catch (Exception ex)
		{
			Log.w(TAG,
					"Unexpected error when closing cursor.");
		}
	}

	public void beginTransaction()
	{
		Log.v(TAG, "beginTransaction");
		getDb().beginTransaction();
	}
	
	public boolean inTransaction()
	{
		return getDb().inTransaction();
	}
	
	/**
	 * Call {@link SQLiteDatabase#yieldIfContendedSafely()} safely.
	 * See that method for details.
	 */
	public boolean yieldIfContendedSafely()
	{
		boolean result = false;
		try
		{
			result = inTransaction() && getDb().yieldIfContendedSafely();
		}
		catch (Exception ex)
		{
			result = false;
			Log.w(TAG, "yieldIfContendedSafely()", ex);
		}
		return result;
	}
	
	/**
	 * Call {@link SQLiteDatabase#yieldIfContendedSafely(long)} safely.
	 * See that method for details.
	 */
	public boolean yieldIfContendedSafely(long sleepAfterYieldDelay)
	{
		boolean result = false;
		try
		{
			result = inTransaction() && getDb().yieldIfContendedSafely(sleepAfterYieldDelay);
		}
		catch (Exception ex)
		{
			result = false;
			Log.w(TAG, "yieldIfContendedSafely(sleepAfterYieldDelay)", ex);
		}
		return result;
	}
	
	/**
	 * Attempt to yield to another thread, then check to see if the operation
	 * should be canceled.
	 * @param projectDownload the project download
	 * @param sleepAfterYieldDelay the delay to sleep after yielding
	 * @throws Exception if download is canceled. 
	 */
	public void yieldOrCancel(Project projectDownload, long sleepAfterYieldDelay) throws Exception
	{
		try
		{
			if (yieldIfContendedSafely(sleepAfterYieldDelay))
			{
				Log.d(TAG, "yieldOrCancel: true (sleepAfterYieldDelay=" + sleepAfterYieldDelay + ")");
			}
		}
		catch (Exception ex)
		{
			Log.w(TAG, "yieldOrCancel: " + ex.getMessage());
		}
		
		// always run this test even if yieldIfContendedSafely throws
		checkForDownloadCanceled(projectDownload);
	}

	/**
	 * A helper function to evaluate whether download should be canceled and throw
	 * an exception if it should.
	 * @param _projectDownload the project download
	 * @throws Exception Thrown when download should be canceled.
	 */
	public void checkForDownloadCanceled(Project _projectDownload) throws Exception
	{
		boolean cancelProjectDownload;
		try
		{
			cancelProjectDownload = getCancelProjectDownload(_projectDownload);
		}
		catch (Exception ex)
		{
			// the cancel state could not be read; let the download continue
			return;
		}
		if (cancelProjectDownload)
		{
			Log.w(TAG, "Canceling download!");
			throw new InterruptedException("Download canceled.");
		}
	}

	public void setTransactionSuccessful()
	{
		Log.v(TAG, "setTransactionSuccessful");
		getDb().setTransactionSuccessful();
	}

	public void endTransaction()
	{
		Log.v(TAG, "endTransaction");
		getDb().endTransaction();
	}

	// GLOBALS

	/**
	 * Gets a global based on the name of the global value in the globals table.
	 * If name does not exist in the fields of the globals table, this will
	 * throw an exception.
	 * 
	 * @param global
	 *            the name of the global
	 * @return the value of the global, as a string, or null if not found
	 */
	public String getGlobal(String global)
	{
		String globalValue = null;

		Cursor cursor = null;
		try
		{
			cursor = getDb().query(true, "globals", new String[] { global }, null,
					null, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst())
			{
				// perform global table initialization
				closeCursor(cursor);

				// perform new row insert
				ContentValues initialValues = new ContentValues();
				try
				{
					cursor = getDb().rawQuery("PRAGMA table_info(globals)", null);
					if (cursor != null && cursor.moveToFirst())
					{
						do
						{
							String column = cursor.getString(1);
							if (!column.equals("_id"))
							{
								initialValues.put(column, "");
							}
						} while (cursor.moveToNext());
					}
				}
				finally
				{
					closeCursor(cursor);
				}

				getDb().insert("globals", null, initialValues);

				// perform reselect.
				cursor = getDb().query(true, "globals", new String[] { global },
						null, null, null, null, null, null);

				if (cursor == null || !cursor.moveToFirst())
				{
					// after insert failed... this is bad.../return null
					return null;
				}
			}

			int index = cursor.getColumnIndex(global);
			globalValue = cursor.getString(index);

		} finally
		{
			closeCursor(cursor);
		}

		return globalValue;
	}

	/**
	 * Gets a global based on the name of the global value in the globals table
	 * and returns that value as a long, or 0, if the value could not be
	 * converted to a long. If name does not exist in the fields of the globals
	 * table, this will throw an exception.
	 * 
	 * @param global
	 *            the name of the global
	 * @return the value of the global, as a long, or 0, if the value could not
	 *         be converted to a long.
	 */
	public long getGlobalLong(String global)
	{
		long globalLong = 0;

		String string = getGlobal(global);
		if (string != null && string.length() != 0)
		{
			try
			{
				globalLong = Long.parseLong(string);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error parsing global value: "
						+ (string == null ? "<null>" : string), ex);
			}
		}
		return globalLong;
	}

	/**
	 * Updates the global field in the globals table with the newGlobalValue and
	 * returns the rows affected. If newGlobalValue is null, will set value to
	 * null. If global does not exist in the fields of the globals table, this
	 * will throw an exception.
	 * 
	 * @param global
	 *            the name of the global
	 * @param newGlobalValue
	 *            the value of the new global
	 * @return the rows affected by the update
	 */
	public int setGlobal(String global, String newGlobalValue)
	{

		// call getGlobal to check existence, and/or create value
		getGlobal(global);

		ContentValues update = new ContentValues();
		update.put(global, newGlobalValue);
		int ret = getDb().update("globals", update, null, null);
		return ret;
	}

	/**
	 * Updates the global field in the globals table with the newGlobalValue and
	 * returns the rows affected. If global does not exist in the fields of the
	 * globals table, this will throw an exception.
	 * 
	 * @param global
	 *            the name of the global
	 * @param newGlobalValue
	 *            the value of the new global
	 * @return the rows affected by the update
	 */
	public int setGlobal(String global, long newGlobalValue)
	{
		// call getGlobal to check existence, and/or create value
		getGlobal(global);

		ContentValues update = new ContentValues();
		update.put(global, newGlobalValue);
		int ret = getDb().update("globals", update, null, null);
		return ret;
	}

	public boolean setCurrentProject(Cursor cursor, boolean cascadeToChildren)
	{
		if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()
				&& !cursor.isBeforeFirst())
		{
			int column = cursor.getColumnIndex("guid");
			if (column < 0)
			{
				Log.e(TAG, "There is a bug in setCurrentProject... what did you just do?");
				return false;
			}
			String guid = cursor.getString(column);
			return setCurrentProject(guid, cascadeToChildren);
		} else
		{
			setGlobal("current_project", null);
		}

		return false;
	}

	public boolean setCurrentProject(String guid, boolean cascadeToChildren)
	{
		boolean ret = false;
		if (guid == null || guid.length() == 0)
		{
			setGlobal("current_project", null);
		}
		else
		{
			int count = setGlobal("current_project", guid);
			if (cascadeToChildren)
			{
				setCurrentOrganization("");
				setCurrentSpace("");
				setCurrentPunchListItem("");
				setCurrentNote("");
			}

			ret = count > 0;
		}

		return ret;
	}

	/**
	 * Updates a project table record (without bumping its modified time) so that its
	 * last_accessed field reflects the instant in time that this method is called.
	 * @param projectKey the _ID of the projects table record to touch
	 */
	public void touchProject(long projectKey) {
		ContentValues update = new ContentValues();
		long nowAsUniversalTimestamp = new Date().getTime();
		update.put("last_accessed", nowAsUniversalTimestamp);
		getDb().update("projects", update, "_id = ?", new String[] {Long.toString(projectKey)});
	}
	
	public Project getCurrentProject()
	{
		String projectGuid = getGlobal("current_project");
		if (projectGuid == null || projectGuid.length() == 0)
		{
			return null;
		}
		User user = getUserCurrent();
		if (user == null)
		{
			return null;
		}
		if ("nid".equals(user.getApp()))
		{
			return getProject(projectGuid, user.getGuid());	
		}
		else
		{
			return getProject(projectGuid, user.getId());
		}
	}

	public boolean setCurrentOrganization(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()
				&& !cursor.isBeforeFirst())
		{
			int column = cursor.getColumnIndex("guid");
			if (column < 0)
			{
				Log.e(TAG, "There is a bug in setCurrentOrganization... what did you just do?");
				return false;
			}
			String guid = cursor.getString(column);
			return setCurrentOrganization(guid);
		} else
		{
			setGlobal("current_organization", null);
		}

		return false;
	}

	public boolean setCurrentOrganization(String guid)
	{
		boolean ret = false;
		if (guid == null || guid.length() == 0)
		{
			setGlobal("current_organization", null);
		} else
		{
			int count = setGlobal("current_organization", guid);
			ret = count > 0;
		}

		return ret;
	}

	public Organization getCurrentOrganization()
	{
		return getCurrentOrganization(getUserCurrent());
	}

	public Organization getCurrentOrganization(User user)
	{
		if (user == null)
		{
			return null;
		}
		String nidGuid = user.getNidGuid(true);
		return getCurrentOrganization(nidGuid);
	}

	public Organization getCurrentOrganization(String nidGuid)
	{
		String organizationGuid = getGlobal("current_organization");
		if (organizationGuid == null || organizationGuid.length() == 0)
		{
			return null;
		}

		return getOrganization(nidGuid, organizationGuid);

	}

	// PUNCH_LIST
	public boolean setCurrentPunchListItem(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()
				&& !cursor.isBeforeFirst())
		{
			int column = cursor.getColumnIndex("_id");
			String id = cursor.getString(column);
			return setCurrentPunchListItem(id);
		} else
		{
			setGlobal("current_pli", null);
		}

		return false;
	}
	
	public int setLastInteractionTime(long lastInteractionTime)
	{
		return setGlobal("last_interaction_time", lastInteractionTime);
	}
	
	public long getLastInteractionTime()
	{
		long lastInteractionTimeLong = 0;
		
		try
		{
			lastInteractionTimeLong = getGlobalLong("last_interaction_time");
		}
		catch (Exception ex)
		{
			Log.w(TAG, "restoreLastUserInteractionTime", ex);
		}

		return lastInteractionTimeLong;
	}
	
	public boolean setCurrentPunchListItem(long id)
	{
		boolean ret = false;
		if (id < 0)
		{
			setGlobal("current_pli", null);
		} else
		{
			int count = setGlobal("current_pli", id);
			ret = count > 0;
		}

		return ret;
	}
	
	public boolean setCurrentPunchListItem(String id)
	{
		boolean ret = false;
		if (id == null || id.length() == 0)
		{
			setGlobal("current_pli", null);
		} else
		{
			int count = setGlobal("current_pli", id);
			ret = count > 0;
		}

		return ret;
	}

	// Notes
	public boolean setCurrentNote(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()
				&& !cursor.isBeforeFirst())
		{
			int column = cursor.getColumnIndex("_id");
			String id = cursor.getString(column);
			return setCurrentNote(id);
		} else
		{
			setGlobal("current_note", null);
		}

		return false;
	}
	
	public boolean setCurrentNote(long id)
	{
		boolean ret = false;
		if (id < 0)
		{
			setGlobal("current_note", null);
		} else
		{
			int count = setGlobal("current_note", id);
			ret = count > 0;
		}

		return ret;
	}
	
	public boolean setCurrentNote(String id)
	{
		boolean ret = false;
		if (id == null || id.length() == 0)
		{
			setGlobal("current_note", null);
		} else
		{
			int count = setGlobal("current_note", id);
			ret = count > 0;
		}

		return ret;
	}

	// CONTACTS
	public boolean setCurrentContact(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()
				&& !cursor.isBeforeFirst())
		{
			int column = cursor.getColumnIndex("_id");
			String id = cursor.getString(column);
			return setCurrentContact(id);
		} else
		{
			setGlobal("current_contact", null);
		}

		return false;
	}
	
	public boolean setCurrentContact(long id)
	{
		boolean ret = false;
		if (id < 0)
		{
			setGlobal("current_contact", null);
		} else
		{
			int count = setGlobal("current_contact", id);
			ret = count > 0;
		}

		return ret;
	}
	
	public boolean setCurrentContact(String id)
	{
		boolean ret = false;
		if (id == null || id.length() == 0)
		{
			setGlobal("current_contact", null);
		} else
		{
			int count = setGlobal("current_contact", id);
			ret = count > 0;
		}

		return ret;
	}

	public Contact getCurrentContact(String nidGuid)
	{
		String currentContact = getGlobal("current_contact");
		if (currentContact == null || currentContact.length() == 0)
		{
			return null;
		}

		int contactKey = -1;
		try
		{
			contactKey = Integer.parseInt(currentContact);
		}
		catch (Exception ex)
		{
			Log.w(TAG, "getCurrentContact", ex);
		}
		
		if (contactKey < 0)
		{
			return null;
		}
		
		try
		{
			return getContact((long) contactKey);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error getting contact with key: " + contactKey, e);
			return null;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	//
	// USERS
	//
	// ////////////////////////////////////////////////////////////////////

	public long insertUser(User user)
	{
		ContentValues cv = setContentValues(user);
		
		// insert the user record
		long userId = getDb().insert("users", null, cv);

		// insert the contact record
		Contact contact = user.getContact();
		if (contact != null)
		{
			saveContact(contact, user.getNidGuid(true), user.getNidUserKey(true),
					user.getOrganizationGuid(), user.getOrganizationKey(), 
					-1L, -1L, "User", null);
		}
		
		return userId;
	}

	public boolean updateUser(User user)
	{
		// update the contact record
		Contact contact = user.getContact();
		if (contact != null)
		{
			saveContact(contact, user.getNidGuid(true), user.getNidUserKey(true), 
					 user.getOrganizationGuid(), user.getOrganizationKey(),
					 -1L, -1L, "User", null);
		}

		// update the user record
		ContentValues cv = setContentValues(user);
		int retVal = getDb().update("users", cv, "_id=?",
				new String[] { Long.toString(user.getId()) });
		if (retVal > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private ContentValues setContentValues(final User user)
	{
		ContentValues cv = new ContentValues();
		
		// some users may exist without a contact
		Contact contact = user.getContact();
		if (contact != null) {
			cv.put("contact_id", 						contact.getContactId());
		}
		
		cv.put("app",								 	user.getApp());
		cv.put("app_version", 						 	user.getAppVersion());
		cv.put("guid", 							 		user.getGuid());
		cv.put("in_directory", 						 	user.getInDirectory());
		cv.put("internal", 							 	user.getInternal());
		cv.put("modified_time",						 	new Date().getTime());
		cv.put("need_to_accept_terms_and_conditions",	user.needToAcceptTermsAndConditions() ? 1 : 0);
		cv.put("nfid_plus", 						 	user.getNfidPlus());
		cv.put("nid_guid",							 	user.getNidGuid(false));
		cv.put("nid_user_key",						 	user.getNidUserKey(true));
		cv.put("organization_guid",						user.getOrganizationGuid());
		cv.put("organization_key",						user.getOrganizationKey());
		cv.put("permissions", 				 	 		user.getPermissions());
		cv.put("server",							 	user.getServerName());
		cv.put("terms_and_conditions", 				 	user.getTermsAndConditions());
		cv.put("username", 						 		user.getUsername());
		
		return cv;
	}
	
	public Cursor getUserCursor(long userId)
	{
		Cursor cursor = getDb().query(true, "users", null, "_id=?",
				new String[] { Long.toString(userId) }, null, null, null, null);
		return cursor;
	}

	public User getUser(long userId)
	{
		Cursor cursor = null;
		try
		{
			cursor = getUserCursor(userId);
			if (cursor != null && cursor.moveToFirst())
			{
				return new User(cursor);
			}
			return null;
		}
		finally
		{
			closeCursor(cursor);
		}
	}

	private Cursor getUserByContactIdCursor(String contactId)
	{
		return getDb().query(true, "users", null, "contact_id=?",
				new String[] { contactId }, null, null, null, null);
	}

	/**
	 * Get the user linked to the given contact id, or null if there is none.
	 */
	public User getUserByContactId(String contactId)
	{
		Cursor cursor = null;
		try
		{
			try
			{
				cursor = getUserByContactIdCursor(contactId);
				if (cursor != null && cursor.moveToFirst())
				{
					return new User(cursor);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Couldn't find user by contact id: " + contactId);
			}
			return null;
		}
		finally
		{
			closeCursor(cursor);
		}
	}


	public Cursor getUserCursor(String username, long nidUserKey,
			String organizationGuid)
	{
		if (nidUserKey <= 0)
		{
			Log.e(TAG, "nidUserKey is invalid! " + nidUserKey);
			return null;
		}
		else
		{
			if (organizationGuid == null || organizationGuid.length() == 0)
			{
				organizationGuid = ""; // keep as empty string.
			}
		}

		username = (username == null) ? null : username.toLowerCase();

		ArrayList<String> wherePieces = new ArrayList<String>();
		ArrayList<String> whereArgs = new ArrayList<String>();
		
		wherePieces.add("nid_user_key=?");
		whereArgs.add(Long.toString(nidUserKey));

		wherePieces.add("organization_guid=?");
		whereArgs.add(organizationGuid);

		if (username != null && username.length() > 0)
		{
			wherePieces.add("username=?");
			whereArgs.add(username);
		}

		Object[] whereFrags = wherePieces.toArray();
		String where = TextUtils.join(" AND ", whereFrags);
		String[] args = null;
		if (whereArgs.size() > 0)
		{
			args = new String[whereArgs.size()];
			whereArgs.toArray(args);
		}

		return getDb().query(true, "users", null, where,
				args, null, null, null, null);
	}

	public Cursor getUserWithServerNameCursor(String servername, String username)
	{
		servername = (servername == null) ? null : servername.toLowerCase();
		username = (username == null) ? null : username.toLowerCase();

		Cursor cursor = getDb().query(true, "users", null, "server=? AND username=?",
				new String[] { servername, username }, null, null, null, null);

		return cursor;
	}

	public Cursor getUserSuggestionsCursor(String serverName, String prefix)
	{
		serverName = (serverName == null) ? null : serverName.toLowerCase();
		String pattern = "%" + prefix + "%";
		return getDb().query(true, "users", null, "server=? AND username LIKE ? AND app=?",
				new String[] { serverName, pattern, "nid"}, null, null, null, null);
	}

	/**
	 * Get user by username, nidUserKey, orgGuid.
	 * 
	 * @return the user, or null if not found
	 */
	public User getUser(String username, long nidUserKey, String organizationGuid)
	{
		Cursor cursor = null;
		try
		{
			try
			{
				cursor = getUserCursor(username, nidUserKey, organizationGuid);
				if (cursor != null && cursor.moveToFirst())
				{
					return new User(cursor);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "getUser: "
						+ "User not found: "
						+ "username=" + username + ", nidUserKey="
						+ nidUserKey + ", orgGuid=" + organizationGuid);
			}
			
			return null;
		}
		finally
		{
			closeCursor(cursor);
		}
	}


    public User getUserWithServerName(String serverName, String username) {
		Cursor cursor = null;
		try {
			cursor = getUserWithServerNameCursor(serverName, username);
			if (cursor != null && cursor.moveToFirst())
				return new User(cursor);
			return null;
		}
		catch (Exception e) {
			Log.e("DbAdapter", "getUser: User not found: server=" + serverName + ", username=" + username);
		}
		finally {
			closeCursor(cursor);
		}
		return null;
	}
    
    public Cursor getUsersByNidCursor(String nidGuid) {
        return getDb().query(true, "users", null, "nid_guid=?", new String[] {nidGuid}, null, null, null, null);
    }
    
    public Cursor getUsersByGuidCursor(String guid) {
        return getDb().query(true, "users", null, "guid=?", new String[] {guid}, null, null, null, null);
    }

    public User getUserByGuid(String guid) {
        Cursor cursor = null;
        try {
            cursor = getUsersByGuidCursor(guid);
            if ( null != cursor && cursor.moveToFirst() ) {
                return new User(cursor);
            } else {
                return null;
            }
        }
        catch (Exception e) {
            Log.e("DbAdapter", "Couldn't find user: " + guid);
        }
        finally {
            closeCursor(cursor);
        }
        return null;
    }
    
    public User getUserCurrent() {
		Cursor cursor = null;
		try {
            String query = "SELECT users.* FROM users INNER JOIN globals ON users._id = globals.current_user";
			cursor = getDb().rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst())
				return new User(cursor);
		}
		finally {
			closeCursor(cursor);
		}
		return null;
	}
	
	public void saveUser(User user) {
		long key = user.getId();
        long nidKey = 0;
        String orgGuid = null;
        String username = null;
        Cursor cursor = null;
        try {
            if (key > 0) {
                cursor = getUserCursor(key);
                if (null == cursor || !cursor.moveToFirst()) {
                    throw new Exception("saveUser: User not found: userKey=" + key);
                }
            } else {
                nidKey = user.getNidUserKey(true);
                orgGuid = user.getOrganizationGuid();
                username = user.getUsername();
                cursor = getUserCursor(username, nidKey, orgGuid);
                if (null == cursor || !cursor.moveToFirst()) {
                    throw new Exception("saveUser: User not found: username=" + username + ", nidUserKey=" + nidKey + ", orgGuid=" + orgGuid);
                }
            }
            
			updateUser(user);
		} catch (Exception e) {
            long newKey = insertUser(user);
            user.setId(newKey);
		} finally {
		    closeCursor(cursor);
        }
	}
    
    public void setUserCurrent(User user) {
		if (user != null) {
			saveUser(user);
			setGlobal("current_user", user.getId());
		} else {
			setGlobal("current_user", -1L);
		}
	}
    
    public int deleteUser(long nidUserKey, String organizationGuid) {
        int deleted = 0;
        ArrayList<String> whereArguments = new ArrayList<String>();
        ArrayList<String> whereClauses = new ArrayList<String>();
        
        whereClauses.add("nid_user_key=?");
        whereArguments.add(Long.toString(nidUserKey));
        
        whereClauses.add("organization_guid=?");
        whereArguments.add(organizationGuid);
        
        String whereClause = TextUtils.join(" AND ", whereClauses.toArray());
        String[] whereArgs = null;
        if (whereArguments.size() > 0) {
            whereArgs = new String[whereArguments.size()];
            whereArguments.toArray(whereArgs);
        }
        deleted = getDb().delete("users", whereClause, whereArgs);
        if (deleted > 0) {
            Log.w("DbAdapter", deleted + " user(s) deleted, nidUserKey=" + nidUserKey + ", orgGuid=" + organizationGuid);
        }
        return deleted;
    }
    
    public Cursor getRelatedContactCursor(String nidGuid, String contactId, long project_key, long item_key, String itemType) {
        return getDb().query(true, 
                        "related_contacts", 
                        null, 
                        "nid_guid=? AND contact_id=? AND project_key=? AND item_key=? AND item_type=?", 
                        new String[] {nidGuid, contactId, Long.toString(project_key), Long.toString(item_key), itemType}, null, null, null, null);
    }
    
    public long getRelatedContactKey(String nidGuid, String contactId, long project_key, long item_key, String itemType) {
        Cursor cursor = null;
        
        try {
            if ( null == contactId ) {
                throw new SQLException("contactId was null");
            }
            
            cursor = getRelatedContactCursor(nidGuid, contactId, project_key, item_key, itemType);
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getColumnIndex("_id");
                return cursor.getLong(i);
            }
            else
                return -1;
            
        }
        finally {
            closeCursor(cursor);
        }
    }
    
    public Cursor getRelatedContacts(long project_key, long item_key, String itemType) {
        return getDb().query(true, 
                        "related_contacts", 
                        null, 
                        "project_key=? AND item_key=? AND item_type=?", 
                        new String[] {Long.toString(project_key), Long.toString(item_key), itemType}, null, null, null, null);
        
    }
    
    /**
     * Get a Cursor pointing to the Contact identified by nidGuid and contactId.
     * 
     * @return Cursor pointing to the desired Contact, or null if either id is empty.
     */
    public Cursor getContactCursor(String nidGuid, String contactId) {
        Cursor cursor = null;
        if ( null == nidGuid || nidGuid.length() == 0 
                || null == contactId || contactId.length() == 0 ) {
            return null;
        }
        
        cursor = getDb().query(true, 
                "contacts", 
                null, 
                "nid_guid=? AND contact_id=?", 
                new String[] {nidGuid, contactId}, null, null, null, null);
        return cursor;
    }
    
    public Contact getContact(String nidGuid, String contactId) {
        Cursor cursor = null;
        
        try {
            Contact contact = null;
            cursor = getContactCursor(nidGuid, contactId);
            if ( null != cursor && cursor.moveToFirst() ) {
                contact = new Contact(cursor);
            } 
            return contact;
        } finally {
            closeCursor(cursor);
        }
    }
    
    private Contact getContact(long key) {
        Cursor cursor = null;
        
        try {
            Contact contact = null;
            cursor = getDb().query(true, 
                    "contacts", null, "_id=?", new String[] {Long.toString(key)}, null, null, null, null);
            if ( null != cursor && cursor.moveToFirst() ) {
                contact = new Contact(cursor);
            } 
            return contact;
        } finally {
            closeCursor(cursor);
        }
    }
    
    private long insertContact(Contact contact) {
        ContentValues values = contact.getContentValues();
        long key = getDb().insertOrThrow("contacts", null, values);
        contact.setId(key);
        return key;
    }

    
    private long saveContact(Contact contact, boolean doUpdate) {
        Cursor cursor = null;
        try {
            cursor = getContactCursor(contact.getNidGuid(), contact.getContactId());
            if ( null == cursor || !cursor.moveToFirst() ) {
                throw new Exception("Contact not found.");
            }
        }  catch (Exception e) {
            return insertContact(contact);
        } finally {
          closeCursor(cursor);
        }
        if ( doUpdate ) {
            updateContact(contact);
        }
        return contact.getId();
    }
    
    public Contact getContactFromRelatedKey(long relatedKey) {
		Cursor cursor = null;
		if (relatedKey < 0)
			return null;
		try {
            Contact contact = null;
			cursor = getDb().query(true, 
					"contacts, related_contacts", 
					new String[] {"contacts.*"},  
					"related_contacts.contact_id=contacts.contact_id AND related_contacts._id=?", 
					new String[] {Long.toString(relatedKey)}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
                contact = new Contact(cursor);
			}
			return contact;
		}
		finally {
			closeCursor(cursor);
		}
	}
    
    public void addRecentContact(Project project, Contact contact) {
        try {
            ContentValues values = new ContentValues();
            values.put("last_used", new Date().getTime());
            getDb().update("related_contacts", values, "project_key = ? AND contact_id = ? AND item_type = ? AND nid_guid = ?", new String[] {Long.toString(project.getId()), contact.getContactId(), "ProjectTeamMember", contact.getNidGuid()});
        } catch(Exception ex){
            Log.e("DbAdapter", "Error adding recent contact", ex);
        }
    }
    
    public Cursor getRecentContacts(String nidGuid, long project_key, long item_key, String itemType, int maxRecentCount) {
        String table = "related_contacts, contacts";
        String[] columns = null;
        String where = "related_contacts.nid_guid=? AND "
            + "related_contacts.contact_id=contacts.contact_id AND "
            + "last_used>0 AND project_key=? AND item_key=? AND item_type=?";
        String order = "last_used DESC";
		return getDb().query(true, table, columns, where, new String[] {nidGuid, Long.toString(project_key), Long.toString(item_key), itemType}, null, null, order, Integer.toString(maxRecentCount));
	}

	public ArrayList<Contact> getContactsFromRelatedKey(long relatedKey) {
		Cursor cursor = null;
		if (relatedKey < 0)
			return null;
		try {
			cursor = getDb().query(true, 
					"contacts, related_contacts", 
					new String[] {"contacts.*"},  
					"related_contacts.contact_id=contacts.contact_id AND related_contacts._id=?", 
					new String[] {Long.toString(relatedKey)}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<Contact> contacts = new ArrayList<Contact>();
				cursor.moveToFirst();
	            while(!cursor.isAfterLast()) {
	                Contact ret = new Contact(cursor);
	                contacts.add(ret);
	                cursor.moveToNext();
	            } 
				return contacts;
			}
			return null;
		}
		finally {
			closeCursor(cursor);
		}
	}
	
	public Cursor searchContacts(String nidGuid, long project_key, long item_key, String itemType, String searchString) {
		String likePattern  = DatabaseUtils.sqlEscapeString("%"+searchString+"%");
		String whereBits = "related_contacts.nid_guid=" + DatabaseUtils.sqlEscapeString(nidGuid)
			+ " AND related_contacts.project_key="+project_key + " AND related_contacts.item_key="+item_key + " AND related_contacts.item_type="+DatabaseUtils.sqlEscapeString(itemType) + " AND ("
			+ "contacts.company LIKE " + likePattern
			+ " OR contacts.email_address LIKE " + likePattern
			+ " OR contacts.first_name LIKE " + likePattern
			+ " OR contacts.last_name LIKE " + likePattern
            + " OR FullName LIKE " + likePattern
			+ " OR contacts.phone_number_mobile LIKE " + likePattern
			+ " OR contacts.phone_number_work LIKE " + likePattern
			+ ")";
		String sql = "SELECT contacts.*, first_name || ' ' || last_name AS FullName" +
			" FROM contacts INNER JOIN related_contacts ON " +
			"related_contacts.contact_id = contacts.contact_id WHERE " +
			whereBits + " ORDER BY UPPER(TRIM(FullName)) ASC";
		Cursor cursor = getDb().rawQuery(sql, null);
		return cursor;
	}
	
	/**
	 * Searches for and returns a cursor referencing those contacts whose contact_id's are specified in contactIds.
	 * 
	 * @param contactIds - The contact_id's of the contacts to be retrieved.
	 * @return Cursor - A database cursor referencing the desired records.
	 */
	public Cursor getContacts(String nidGuid, Iterable<String> contactIds){
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM contacts WHERE nid_guid=" + DatabaseUtils.sqlEscapeString(nidGuid) + " AND contact_id IN (");
        Iterator<String> contactIdIt = contactIds.iterator();
        while(contactIdIt.hasNext()){
            String contactId = contactIdIt.next();
            query.append(DatabaseUtils.sqlEscapeString(contactId));
            if (contactIdIt.hasNext()) {
                query.append(", ");
            }
        }
        query.append(")");
        String sql = query.toString();
        Cursor cursor = getDb().rawQuery(sql, null);
		return cursor;
	}

	public Cursor getContacts(String nidGuid, String orgGuid, long project_key, long item_key, String itemType) {
		return getContacts(nidGuid, orgGuid, project_key, item_key, itemType, null, null, null, false);
	}
	
	private Cursor getContacts(String nidGuid, String orgGuid, long project_key, long item_key, String itemType, String tables, String where, ArrayList<String> args, boolean bSortLastFirst) {
		String realTable = "contacts INNER JOIN related_contacts" +
			" ON (contacts.contact_id = related_contacts.contact_id) AND (contacts.nid_guid=related_contacts.nid_guid)";
		if (tables != null && tables.length() > 0) {
			realTable += tables;
		}

		ArrayList<String> arguments = new ArrayList<String>();
		String whereBits = "";
		if ( null != orgGuid && orgGuid.length() > 0 ) {
            whereBits += "contacts.organization_guid=? AND ";
            arguments.add(orgGuid);
		} 
		
		whereBits += "contacts.nid_guid=? AND "
            + "related_contacts.project_key="+project_key + " AND related_contacts.item_key="+item_key
            + " AND related_contacts.item_type=?";
        arguments.add(nidGuid);
        arguments.add(itemType);
		if (where != null && where.length() > 0) {
			whereBits = whereBits + " AND " + where;
			if (args != null && args.size() > 0)
				arguments.addAll(args);
		}
        String nameComponent = (bSortLastFirst)? "TRIM(last_name || ' ' || first_name || ' ' || email_address)" : "TRIM(first_name || ' ' || last_name || ' ' || email_address)";
        
		String sql = "SELECT DISTINCT contacts.*, " + nameComponent + " AS FullName" +
			" FROM " + realTable + " WHERE "+ whereBits + " ORDER BY UPPER(FullName) ASC";
        
        String[] args2 = null;
        if (arguments.size() > 0) {
            args2 = new String[arguments.size()];
            arguments.toArray(args2);
        }
		Cursor cursor = getDb().rawQuery(sql, args2);
		return cursor;
	}
	
	public Cursor getContactsFromCompany(String nidGuid, String orgGuid, long project_key, long item_key, String itemType, String companyId, boolean bSortLastFirst) {
		ArrayList<String> args = new ArrayList<String>();
		args.add(companyId);
		return getContacts(nidGuid, orgGuid, project_key, item_key, itemType, null, "contacts.company_id=?", args, bSortLastFirst);
	}

	public Cursor getContactsFromProjectTeamGroup(String nidGuid, String orgGuid, long project_key, long item_key, String itemType, String projectTeamGroupId, boolean bSortLastFirst) {
		String tables =
			" INNER JOIN ";
		tables += "project_team_members";
		tables += " ON contacts.contact_id=project_team_members.contact_id"
			+ " INNER JOIN ";
		tables += "project_team_group_members";
		tables += " ON project_team_members.guid=project_team_group_members.project_team_member_id";

		ArrayList<String> args = new ArrayList<String>();
		args.add(projectTeamGroupId);
		return getContacts(nidGuid, orgGuid, project_key, item_key, itemType, tables, "project_team_group_members.project_team_group_id=?", args, bSortLastFirst);
		
	}

    public ArrayList<Contact> getContactsArrayList(String nidGuid, String orgGuid, long project_key, long item_key, String itemType) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = null;
        
        try {
            cursor = getContacts(nidGuid, orgGuid, project_key, item_key, itemType);
            while(null != cursor && cursor.moveToNext()) {
                Contact contact = new Contact(cursor);
                contacts.add(contact);
            }
            return contacts;
        } finally {
            closeCursor(cursor);
        }
    }
    
    public Contact getContact(String nidGuid, String orgGuid, long project_key, long item_key, String itemType) {
        Cursor cursor = null;
        try {
            Contact contact = null;
            cursor = getContacts(nidGuid, orgGuid, project_key, item_key, itemType);
            if ( null != cursor && cursor.moveToFirst() ) {
                contact = new Contact(cursor);
            } 
            return contact;
        } finally {
            closeCursor(cursor);
        }
    }
    
	public long insertContact(Contact contact, String nidGuid, long nidUserKey, String orgGuid, long orgKey, long project_key, long item_key, String itemType, HashSet<String> alreadySynced) {
	    String contactId = contact.getContactId();
		if (contactId == null || contactId.length() == 0) {
			Log.e("DbAdapter", "Contact id was blank!");
			return -1;
		}
		
		if (isOkToUpdateContact(alreadySynced, contactId)) {
		    saveContact(contact, true);
		}
		
		long ret = getRelatedContactKey(nidGuid, contactId, project_key, item_key, itemType);
		if (ret < 0) {
			ContentValues relatedValues = new ContentValues();
			relatedValues.put("contact_id", contactId);
			relatedValues.put("item_key", item_key);
			relatedValues.put("item_type", itemType);
			relatedValues.put("modified_time", 0);
			relatedValues.put("nid_guid", nidGuid);
			relatedValues.put("nid_user_key", nidUserKey);
			relatedValues.put("organization_guid", orgGuid);
			relatedValues.put("organization_key", orgKey);
			relatedValues.put("project_key", project_key);
			relatedValues.put("sync_time", contact.getSyncTime());
			ret = getDb().insertOrThrow("related_contacts", null, relatedValues);
		} else {
			ContentValues relatedValues = new ContentValues();
			relatedValues.put("sync_time", contact.getSyncTime());
			relatedValues.put("item_key", item_key);
			relatedValues.put("nid_user_key", nidUserKey);
			relatedValues.put("organization_key", orgKey);
			relatedValues.put("project_key", project_key);
			
			ret = getDb().update("related_contacts", relatedValues, "_id=?", new String[] {Long.toString(ret)});
		}
		
		// Also record the contact as a team member of the project.
		try {
            if ( project_key >= 0 && item_key >= 0 && ! "ProjectTeamMember".equals(itemType) ) {
                insertContact(contact, nidGuid, nidUserKey, orgGuid, orgKey, project_key, -1L, "ProjectTeamMember", alreadySynced);
            }
		} catch(Exception ex) {
			Log.e("DbAdapter", "Error adding project team member", ex);
		}
		
		return ret;
	}

    private boolean isOkToUpdateContact(HashSet<String> alreadySynced, String contactId) {
        if ( null != alreadySynced ) {
            if ( alreadySynced.contains(contactId) ) { // we shouldn't update 2x
                return false;
            } else {
                alreadySynced.add(contactId);
                return true;
            }
        }
        return true;
    }
    
    public int updateContact(Contact contact) {
        ContentValues values = contact.getContentValues();
        String[] args = new String[] {contact.getNidGuid(), contact.getContactId()};
        int updated = getDb().update("contacts", values, "nid_guid=? AND contact_id=?", args);
        return updated;
    }
    
    public long saveContact(Contact contact, String nidGuid, long nidUserKey, String orgGuid, long orgKey, long project_key, long item_key, String itemType, HashSet<String> alreadySynced) {
        long key = -1;
        
        if ( null == contact ) {
            return key;
        }
        
        try {
            key = getRelatedContactKey(nidGuid, contact.getContactId(), project_key, item_key, itemType);
            if (key < 0) {
                throw new SQLException("No related item found");
            }
        } catch ( Exception e ) {
            // insert it fresh
            return insertContact(contact, nidGuid, nidUserKey, orgGuid, orgKey, project_key, item_key, itemType, alreadySynced);
        }
        
        if ( isOkToUpdateContact(alreadySynced, contact.getContactId()) ) {
            updateContact(contact);
        }
        
        return key;
    }
    
	public int deleteOldContacts(String nidGuid, String orgGuid, long timestamp) {
		if ( null != nidGuid && nidGuid.length() != 0 ) {
			String args =
				"nid_guid=" + DatabaseUtils.sqlEscapeString(nidGuid) + " AND " +
				"sync_time<" + timestamp + " AND "+
				"item_type="+DatabaseUtils.sqlEscapeString("Contact");
			
			if (null != orgGuid && orgGuid.length() > 0) {
				args += (" AND organization_guid=" + DatabaseUtils.sqlEscapeString(orgGuid));
			}
			
			int ret = getDb().delete("related_contacts", args, null);

			if (ret > 0) {
				Log.w("DbAdapter", "Deleted " + ret + " item(s) not sync'ed from table related_contacts and NID " + nidGuid + ": " + timestamp);
			}

			deleteUnusedContacts();
			
			return ret;
		}
		
		return 0;
	}
	
	public void saveContacts(ArrayList<Contact> contacts, String nidGuid, long nidUserKey, String orgGuid, long orgKey, long project_key, long item_key, String itemType, HashSet<String> alreadySynced) {
        if (contacts != null && contacts.size() != 0)
            for (Contact contact : contacts)
                saveContact(contact, nidGuid, nidUserKey, orgGuid, orgKey, project_key, item_key, itemType, alreadySynced);
    }
    
    protected void deleteUnusedContacts() {
		String unusedContacts = "_id in ("
			+ "select contacts._id from contacts left join related_contacts on " +
			"contacts.contact_id = related_contacts.contact_id" +
			" where related_contacts.contact_id is null" +
		")";
		try {
			int ret = getDb().delete("contacts", unusedContacts, null);
			if (ret > 0) {
				Log.w("DbAdapter", "Deleted " + ret + " contact(s) that have no related contact.");
			}
		}
		finally {
			closeCursor(null);
		}
	}
    
    public Cursor getProjectTeamMemberCursor(ProjectTeamMember projectTeamMember) {
    	return getProjectTeamMemberCursor(projectTeamMember.getNidGuid(), projectTeamMember.getGuid());
    }
    
    public Cursor getProjectTeamMemberCursor(String nidGuid, String guid) {
        return getDb().query(true, "project_team_members", null, 
            "nid_guid=? AND guid=?", new String[] {nidGuid, guid}, null, null, null, null);
    }

	public long insertProjectTeamMember(ProjectTeamMember projectTeamMember) {
        ContentValues values = projectTeamMember.getContentValues();
        long key = getDb().insert("project_team_members", null, values);
        projectTeamMember.setId(key);
        return key;
    }
    
    public int updateProjectTeamMember(ProjectTeamMember projectTeamMember) {
        ContentValues values = projectTeamMember.getContentValues();
        String args[] = {projectTeamMember.getNidGuid(), projectTeamMember.getGuid()};
        int rows = getDb().update("project_team_members", values, "nid_guid=? AND guid=?", args);
        return rows;
    }
    
	public long saveProjectTeamMember(ProjectTeamMember projectTeamMember) {
		Cursor cursor = null;
        try {
            cursor = getProjectTeamMemberCursor(projectTeamMember);
            if ( null == cursor || !cursor.moveToFirst() ) {
                throw new Exception("Project Team Member not found.");
            }
        }  catch (Exception e) {
            return insertProjectTeamMember(projectTeamMember);
        } finally {
          closeCursor(cursor);
        }
		return updateProjectTeamMember(projectTeamMember);
	}
    
    public ProjectTeamMember getProjectTeamMember(String guid, String nidGuid) {
        Cursor cursor = null;
        try {
            cursor = getProjectTeamMemberCursor(nidGuid, guid);
            if ( null != cursor && cursor.moveToFirst() ) {
                return new ProjectTeamMember(cursor);
            } else {
                return null;
            }
        } finally {
            closeCursor(cursor);
        }
    }
	
    public Cursor getProjectTeamGroupMemberCursor(ProjectTeamGroupMember projectTeamGroupMember) {
    	return getProjectTeamGroupMemberCursor(projectTeamGroupMember.getNidGuid(), projectTeamGroupMember.getGuid());
    }

    public Cursor getProjectTeamGroupMemberCursor(String nidGuid, String guid) {
        return getDb().query(true, "project_team_group_members", null, 
            "nid_guid=? AND guid=?", new String[] {nidGuid, guid}, null, null, null, null);
    }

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

    public Cursor getProjectTeamGroupCursor(String nidGuid, String projectTeamGroupGuid) {
        final boolean distinct = true;
        Cursor cursor = getDb().query(distinct, "project_team_groups", null,
                "nid_guid=? AND guid=?",
                new String[]{nidGuid, projectTeamGroupGuid}, null, null, null, null);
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

    public ProjectTeamGroup getProjectTeamGroup(String projectTeamGroupGuid, String nidGuid) {
        Cursor cursor = null;
        try {
            cursor = getProjectTeamGroupCursor(nidGuid, projectTeamGroupGuid);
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
            cursor = getError(opType, Errors.ErrorItemType.File, projectId, itemId);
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
        whereArgs.add(Integer.toString(Errors.ErrorOperation.Upload));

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
     * @param nidGuid Sydavio ID guid used to identify the organization
     * @param syncTime number of milliseconds (time) since January 1, 1970,
     *                  00:00:00.0 (Coordinated Universal Time), which represents
     *                  the time of the last sync
     * @return number of deleted rows
     */
    public int deleteOrganizationsNotSynced(Context context, String nidGuid, long syncTime) {
        Cursor cursor = getItemsNotSynced("organizations", nidGuid, null, syncTime);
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
                cursorProjects = getProjectsNid(nidGuid, null, null, false, false,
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
                int deletedCount;
                deletedCount = deleteGlobalData(nidGuid, orgGuidProj, syncTimeNever);
                deletedCount += deleteProjectTeamData(nidGuid, orgGuidProj, syncTimeNever);
                deleteItems("users", nidGuid, orgGuidProj);
                count += deletedCount;
            }
        } finally {
            closeCursor(cursorProjects);
            closeCursor(cursor);
        }
        // Delete the organizations not yet sync'd
        return count + deleteItemsNotSynced("organizations", nidGuid, null, syncTime);
    }

    /**
     * Delete the items from any "global" table that have not been sync'd.
     *
     * @param nidGuid Sydavio ID guid used to identify the organization
     * @param syncTime number of milliseconds (time) since January 1, 1970,
     *                  00:00:00.0 (Coordinated Universal Time), which represents
     *                  the time of the last sync
     * @return number of deleted items
     */
    public int deleteGlobalData(String nidGuid, String organizationGuid, long syncTime) {
        Log.i("DbAdapter", "deleteGlobalData, syncTime=" + syncTime);
        // A sync time of 0 deletes nothing.
        if (syncTime == 0) {
            Log.e("DbAdapter", "Not deleting global data; sync time was 0");
            return 0;
        }
        int count = 0;
        String table;
        String guid = organizationGuid;
        table = "office_location";
        count = deleteItemsNotSynced(table, nidGuid, guid, syncTime);
        table = "company";
        count += deleteItemsNotSynced(table, nidGuid, guid, syncTime);
        count += deleteOldContacts(nidGuid, organizationGuid, syncTime);
        return count;
    }

    /**
     * Delete the items from any project team table that have not been sync'd.
     *
     * @param nidGuid Sydavio ID guid used to identify the organization
     * @param syncTime number of milliseconds (time) since January 1, 1970,
     *                  00:00:00.0 (Coordinated Universal Time), which represents
     *                  the time of the last sync
     * @return number of deleted items
     */
    public int deleteProjectTeamData(String nidGuid, String orgGuid, long syncTime) {
        Log.i("DbAdapter", "deleteProjectTeamData, syncTime=" + syncTime);
        // A sync time of 0 deletes nothing.
        if (syncTime == 0) {
            Log.e("DbAdapter", "Not deleting project team information; sync time was 0");
            return 0;
        }
        int count = 0;
        String table = "project_team_members";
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

	public Project getProject(Project project, long userKey) {
		return getProject(project.getGuid(), userKey);
	}

	public Project getProject(String guid, long userKey) {
		Cursor cursor = null;
		try
		{
			cursor = getDb().query(true, "projects", null, "user_key=? AND guid=?",
					new String[] { Long.toString(userKey), guid }, null, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				return new Project(cursor);
			}

			Log.w("DbAdapter", "No project found for guid: " + guid + " and user id: " + Long.toString(userKey));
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


	public Cursor getProjectsNid(String nidGuid, List<String> projectColumns, List<String> sqlWhereList,
                                 boolean onlyDownloadedProjects, boolean onlySyncedProjects, String orgGuid,
                                 String searchQuery, List<String> sqlOrderByList, String sqlLimit) {
        if (nidGuid == null || nidGuid.length() == 0) {
            return null;
        }

        ArrayList<String> whereListSelectionArgs = new ArrayList<String>();
        List<String> projectSqlColumns = new ArrayList<String>();
        projectSqlColumns.add("projects.*");

        if (projectColumns != null && !projectColumns.isEmpty()) {
            projectSqlColumns.addAll(projectColumns);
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

        if (sqlWhereList != null && sqlWhereList.size() > 0) {
            whereClauses.addAll(sqlWhereList);
        }

        String whereClause = TextUtils.join(" AND ", whereClauses.toArray());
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
                + (whereClause != null && whereClause.length() > 0 ? " WHERE " + whereClause : "")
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
				if (cursor.getLong(downloadedCol) == Projects.DownloadState.CANCELING) { return true; }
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

	public void setProjectDownloadState(String projectGuid, long userKey, int downloadProgress) {
        String sel = "user_key=" + userKey + " AND guid=" + DatabaseUtils.sqlEscapeString(projectGuid);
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

	public Cursor getSupportingDocsCursor(long piKey, int typeKey) {
		return getDb().rawQuery("SELECT files.* FROM files INNER JOIN related_files ON" +
                " files._id = related_files.file_key WHERE related_files.project_item_type_key=?" +
                " AND related_files.pi_key=? AND related_files.deleted=0",
				new String[] { Integer.toString(typeKey), Long.toString(piKey) });
	}

	public Cursor getSupportingDocsCursorProjectItem(long pitKey, int typeKey) {
        return getDb().rawQuery("SELECT files.* FROM files INNER JOIN related_files ON files._id = " +
                "related_files.file_key WHERE related_files.project_item_type_key=? AND" +
                " related_files.pit_key=? AND related_files.deleted=0 ORDER BY files.modified_time DESC",
                new String[] { Integer.toString(typeKey), Long.toString(pitKey) });
    }

    public Cursor getSupportingDocsCursor(ProjectItem projectItem) {
        long pitKey = projectItem.getProjectItemKey();
        int typeKey = projectItem.getItemType();

        return getSupportingDocsCursorProjectItem(pitKey, typeKey);
    }

    @SuppressWarnings("SameParameterValue")
	private Cursor getRelatedFileCursor(long piKey, int typeKey, String projectPath) {
		return getDb().rawQuery("SELECT related_files.* FROM related_files INNER JOIN files ON " +
                "files._id = related_files.file_key WHERE related_files.project_item_type_key=?" +
                " AND related_files.pi_key=? AND related_files.deleted = 0 AND files.project_path=? ;", new String[] {
				Integer.toString(typeKey), Long.toString(piKey), projectPath });
	}

    private Cursor getRelatedFileCursor(ProjectItem projectItem, String projectPath) {
        long pitKey = projectItem.getProjectItemKey();
        int typeKey = projectItem.getItemType();

        return getDb().rawQuery("SELECT related_files.* FROM related_files INNER JOIN files ON " +
                "files._id = related_files.file_key WHERE related_files.project_item_type_key=?" +
                " AND related_files.pit_key=? AND related_files.deleted = 0 AND files.project_path=? ;",
                new String[] { Integer.toString(typeKey), Long.toString(pitKey), projectPath });
    }

    public RelatedFile getRelatedFile(long piKey, int typeKey, String projectPath) {
		Cursor cursor = null;
		try
		{
			cursor = getRelatedFileCursor(piKey, typeKey, projectPath);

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

    private Cursor getFileCursor(long pitKey, int typeKey, String projectPath) {
        return getDb().rawQuery("SELECT files.* FROM files INNER JOIN related_files ON files." +
                "_id = related_files.file_key WHERE related_files.project_item_type_key = ?" +
                " AND related_files.pit_key = ? AND related_files.deleted = 0 AND" +
                " files.project_path = ? ;", new String[] { Integer.toString(typeKey), Long.toString(pitKey), projectPath });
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
        
	    long extPropNameKey = -1;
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
			      
			    extPropNameKey = ptCursor.getLong(columnIdIndex);
			    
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
		// extPropNameKey now holds the row id of the property name
        Cursor valCursor = null;
        try {
			    valCursor = getDb().query(
					"extended_property_values",
			        new String[] {"_id"}, 
			        "extended_property_name_key" + "=? AND " + "space_key" + "=?", 
			        new String[] {Long.toString(extPropNameKey), Long.toString(spaceKey)}, 
			        null, null, null);

			if (valCursor != null && valCursor.moveToFirst())
				cachedValueExists = true;
		}
        finally {
			closeCursor(valCursor);
		}
				    
        ContentValues initialValues = new ContentValues();
        initialValues.put("extended_property_name_key", extPropNameKey);
        initialValues.put("value", newValue);
        initialValues.put("space_key", spaceKey);
        initialValues.put("project_key", projectKey);
        initialValues.put("is_default_value", useDefaultValue);

        Date now = new Date();
        initialValues.put("download_time", now.getTime());
        
        if (cachedValueExists) {
            int affectedRows = getDb().update("extended_property_values", initialValues, "extended_property_name_key" + "=? AND " + "space_key" + "=?", new String[] {Long.toString(extPropNameKey), Long.toString(spaceKey)});
            Log.v("DbAdapter", "updated " + affectedRows + " space item's extended property value " + newValue);
        } else {
            getDb().insert("extended_property_values", null, initialValues); 
            
            Log.v("DbAdapter", "inserted a space item's extended property value " + newValue);
        }
    }
    /**
     * Delete item from the spaces database table.
     * @param spaceItemKey The key (_id) for the space number to be
     *            deleted
     * @return true if the space item was deleted
     */
    public boolean deleteOneSpaceItem(long spaceItemKey)
    {
        String whereClause = "_id = " + spaceItemKey;
        Log.v("DbAdapter", "Delete space item with key: " + spaceItemKey);
        return getDb().delete("spaces", whereClause, null) != 0;
    }

    /**
     * Returns a Cursor to the complete set of extended properties for a project.
     * 
     * @param projectKey The project key for a project downloaded to the database.
     * @return A Cursor object.
     */
    public Cursor getExtendedPropertiesForProject(long projectKey)
    {
        String whereClause = "project_key=?";
        String[] whereArgs = { Long.toString(projectKey) };

        Cursor c =
                getDb().query("extended_property_names", null, whereClause,
                        whereArgs, null, null, null);
        return c;
    }

    /**
     * Returns a Cursor to the complete set of extended properties for a space for a project.
     * 
     * @param spaceKey The space key for a space downloaded to the database.
     * @param projectKey The project key for a project downloaded to the database.
     * @return A Cursor object.
     */
    public Cursor
            getExtendedPropertiesForSpace(long spaceKey, long projectKey)
    {
        String selectStatement = String.format(
                "SELECT * FROM %1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s AND %2$s.%5$s = ? WHERE %1$s.%6$s = ?",
                "extended_property_names",
                "extended_property_values",
                "_id",
                "extended_property_name_key",
                "space_key",
                "project_key");
        Cursor c =
                getDb().rawQuery(selectStatement, new String[] { Long.toString(spaceKey),
                        Long.toString(projectKey) });
        return c;
    }

    /**
     * Get the number of space items in the spaces database table
     * with the given projectKey.
     * 
     * @param projectKey The key for the project with the spaces
     * @return The number of space items in the table
     */
    public int getSpaceItemCount(long projectKey)
    {
        Cursor cursor = null;
        int spaceItemCount = 0;
        try
        {
            String whereClause = "project_key=?";
            String[] whereArgs = { Long.toString(projectKey) };
            cursor = getDb().query(
                    "spaces",
                    null,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null);
            spaceItemCount = cursor.getCount();
            Log.v("DbAdapter", "Number of existing space items found for projectKey "
                    + projectKey + ": " + spaceItemCount);
        }
        finally
        {
            closeCursor(cursor);
        }
        return spaceItemCount;
    }

    /**
     * Get all values for a space item's extended properties.
     * 
     * @param projectKey The key for the project with the spaces
     * @param spaceKey The key for the space being searched
     * @return Cursor with the requested space item's extended properties
     */
    public Cursor getSpaceItemExtendedPropertyValues(long projectKey,
            long spaceKey)
    {
        String selection = "project_key=? AND "
                + "space_key=? ";
        String[] selectionArgs = { Long.toString(projectKey), Long.toString(spaceKey) };

        return getDb().query(
                "spaces",
                null,
                selection,
                selectionArgs,
                null, null, null);
    }

    /**
     * Get the number of extended property values in the spaces
     * database table for the given spaceKey.
     * 
     * @param projectKey The key for the project with the spaces
     * @param spaceKey The key for the space being searched
     * @return The number of extended property value items in the table for that space
     */
    public int getSpaceItemExtendedPropertyValuesCount(long projectKey,
            long spaceKey)
    {
        Cursor cursor = null;
        int extendedPropertyValueCount = 0;
        try
        {
            cursor = getSpaceItemExtendedPropertyValues(projectKey,
                    spaceKey);
            extendedPropertyValueCount = cursor.getCount();
            Log.v("DbAdapter",
                    "Number of extended property values found for projectKey="
                            + projectKey + " and spaceId=+ " + spaceKey
                            + ": " + extendedPropertyValueCount);
        }
        finally
        {
            closeCursor(cursor);
        }
        return extendedPropertyValueCount;
    }

    /**
     * Return the space with the given guid from the spaces database table.
     * If no space is found, returns null.
     * 
     * @param projectKey The key for the project with the spaces
     * @param spaceGuid The guid of the space
     * @return The space item in the table
     */
    public Space getSpaceItemByGuid(long projectKey, String spaceGuid)
    {
        Cursor cursor = null;
        try
        {
            String whereClause = "project_key=?" + " AND "
                    + "guid=?";
            String[] whereArgs = { Long.toString(projectKey), spaceGuid };
            cursor = getDb().query(
                    "spaces",
                    null,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null);

            int numItemsFound = cursor.getCount();
            if (numItemsFound == 0)
            {
                Log.v("DbAdapter", "No space item found with guid: " + spaceGuid);
                return null;
            }

            if (numItemsFound != 1)
            {
                // We don't expect multiple rows to have the same guid. Log that
                // a defect
                // may exist.
                Log.e("DbAdapter", "Probably defect: " + numItemsFound
                        + " duplicate space items were found: " + spaceGuid);
            }

            return new Space(cursor);
        }
        finally
        {
            closeCursor(cursor);
        }
    }

    /**
     * Returns a Cursor to the complete set of unique values for a specific extended
     * property.
     * 
     * @param projectKey The project key for the project.
     * @param extendedPropertyNameKey The key to an extended property from
     *            the Extended Properties Name table.
     * @return A Cursor object.
     */
    public Cursor getUniqueExtendedPropertyValues(long projectKey,
            long extendedPropertyNameKey)
    {
        String whereClause = "extended_property_name_key=? AND "
                + "project_key=?";
        String[] whereArgs = {
                Long.toString(extendedPropertyNameKey),
                Long.toString(projectKey) };
        String[] columns = new String[] {
                "_id",
                "value" };

        Cursor c =
                getDb().query("extended_property_values",
                        columns,
                        whereClause,
                        whereArgs,
                        "value",
                        null,
                        "value");
        return c;
    }

    /**
     * Returns a Cursor to the unique values for a specific extended
     * property, limited to spaces matching all the given extended property values.
     * 
     * @param projectKey The project key for the project.
     * @param extendedPropertyNameKey The key to an extended property from
     *            the Extended Properties Name table.
     * @param extendedPropertyNameKeys Keys of the extended properties to filter by.
     * @param extendedPropertyValues Values at the same index as extendedPropertyNameKeys.
     * @return A Cursor object.
     */
    public Cursor getUniqueExtendedPropertyValuesFiltered(long projectKey,
            long extendedPropertyNameKey, long[] extendedPropertyNameKeys,
            String[] extendedPropertyValues)
    {

        String nestedQuery = null;

        for (int i = 0; i < extendedPropertyNameKeys.length; i++)
        {
            String aliasName = "epv" + Integer.toString(i);
            long epnk = extendedPropertyNameKeys[i];
            String value = DatabaseUtils.sqlEscapeString(extendedPropertyValues[i]);

            String nestedQueryPart = String.format(
                    "SELECT space_key FROM extended_property_values %1$s WHERE %1$s.extended_property_name_key = %2$s AND %1$s.value = %3$s AND %1$s.project_key = %4$s",
                    aliasName,
                    epnk,
                    value,
                    projectKey);

            if (nestedQuery == null)
            {
                nestedQuery = nestedQueryPart;
            }
            else
            {
                nestedQuery = nestedQueryPart + " AND space_key IN (" + nestedQuery + ")";
            }
        }

        String whereClause = String.format(
                "SELECT _id, value FROM extended_property_values epv WHERE epv.extended_property_name_key = %s AND epv.space_key IN (%s) GROUP BY value",
                extendedPropertyNameKey,
                nestedQuery);

        Cursor c = getDb().rawQuery(whereClause, null);
        return c;
    }

    /**
     * Returns a set of spaces from the spaces table
     * 
     * @param projectKey The key of the project
     * @param spaceKeys An array of keys for the spaces at the same index as the spaceValues
     * @param spaceValues An array of values for the spaces at the same index as the spaceKeys
     * @param searchText Name or number search text, may be null
     * @return A Cursor object.
     */
    public Cursor getSpacesFiltered(long projectKey, long[] spaceKeys, String[] spaceValues, String searchText)
    {

        String whereClause = createFilterSpaceQueryString("s.*", spaceKeys, spaceValues, projectKey);

        if (searchText != null && searchText.length() > 0)
        {
            String searchString = "%" + searchText + "%";
            String searchString2 = DatabaseUtils.sqlEscapeString(searchString);

            whereClause +=
                    " AND (s." + "name" + " LIKE " + searchString2 + " OR s."
                            + "number" + " LIKE " + searchString2 + ")";
        }

        whereClause += " order by s." + "number" + " asc";

        Cursor c = getDb().rawQuery(whereClause, null);
        return c;

    }

    protected String createFilterSpaceQueryString(String selectClause, long[] spaceKeys, String[] spaceValues, long projectKey)
    {

        String whereClause = "SELECT " + selectClause + " FROM spaces s ";

        int epvkLength = spaceKeys.length;

        for (int i = 0; i < epvkLength; i++)
        {
            String join = String.format("INNER JOIN extended_property_values epv%1$s ON s._id = epv%1$s.space_key ",
                    i);
            whereClause += join;
        }

        whereClause += "WHERE ";

        for (int i = 0; i < epvkLength; i++)
        {
            String qcl = String.format("(epv%1$s.extended_property_name_key = %2$s AND epv%1$s.value = %3$s) AND ",
                    i,
                    Long.toString(spaceKeys[i]),
                    DatabaseUtils.sqlEscapeString(spaceValues[i]));
            whereClause += qcl;
        }

        whereClause += "s.project_key = " + projectKey;

        return whereClause;
    }

    /**
     * Get the last selected punch list item.
     * 
     * @return A PunchListItem object or null.
     */
    public PunchListItem getCurrentPunchListItem()
    {
        Cursor c = null;
        PunchListItem punchListItem = null;
        try
        {
            String key = getGlobal("current_pli");
            if (key == null)
            {
                return null;
            }

            long id = -1;
            try
            {
                id = Integer.parseInt(key);
            }
            catch (Exception e)
            {
                Log.w("DbAdapter", "getCurrentPunchListItem", e);
            }
            if (id < 0)
            {
                return null;
            }

            try
            {
                c = getPunchListItem(id);
                punchListItem = new PunchListItem(c);
            }
            catch (Exception e)
            {
                // The stored key may not reference an existing punch list
                // item. Log the exception and return null.
                Log.w("DbAdapter", "getPunchListItem for key " + id, e);
                return null;
            }
        }
        finally
        {
            closeCursor(c);
        }
        return punchListItem;
    }

    /**
     * Returns a Cursor over all the list entries for a specific list.
     * 
     * @param projectSetting The specific list.
     * @return A Cursor object or null.
     */
    public Cursor getProjectSetting(ProjectSetting projectSetting)
    {

        String whereClause = "project_key=? and list_name=? and " +
                "list_type=? and label=?";
        String[] whereArgs = new String[] {
                Long.toString(projectSetting.getProjectKey()),
                projectSetting.getListName(),
                Integer.toString(projectSetting.getListType()),
                projectSetting.getLabel() };

        Cursor c = getDb().query(
                true,
                "project_settings",
                null,
                whereClause,
                whereArgs,
                null, null, null, null);

        return c;
    }

    /**
     * Returns a Cursor over all the list entries for a project.
     * 
     * @param project The project with the list details.
     * @return A Cursor object or null.
     */
    public Cursor getProjectSettings(Project project)
    {

        String whereClause = "project_key=?";
        String[] whereArgs = { Long.toString(project.getId()) };

        Cursor c = getDb().query(
                true,
                "project_settings",
                null,
                whereClause,
                whereArgs,
                null, null, null, null);

        return c;
    }

    /** 
     * Gets a cursor for the status entries of the Project Settings table.
     * 
     * @param project The current project.
     * @return A Cursor object for Project Settings.
     */
    public Cursor getStatusCursor(Project project)
    {
        Cursor c = getDb().query(true, "project_settings", null, "project_key=? and list_type=6",
                new String[] { Long.toString(project.getId()) }, null, null, null, null);
        return c;
    }

    /** 
     * Gets a cursor for the Project Settings table filtered for specified values.
     * 
     * @param project The current project.
     * @param filterList The status values to include.
     * @return A Cursor object for Project Settings.
     */
    public Cursor getStatusCursor(Project project, int[] filterList)
    {
        Cursor c = null;

        String where = "project_key" + "=" + project.getId()
                + " AND " + "list_type" + "="
                + 6 + " AND (";

        for (int i = 0; i < filterList.length; ++i)
        {
            where = where + "value" + "=" + filterList[i];
            if (i < filterList.length - 1)
            {
                where = where + " OR ";
            }
        }
        where = where + ")";

        c =
                getDb().query(
                        true,
                        "project_settings",
                        null,
                        where,
                        null,
                        null,
                        null,
                        "keyword_index",
                        null);

        return c;
    }

    /** 
     * Gets a cursor for the action entries of the Project Settings table.
     * 
     * @param project The current project.
     * @return A Cursor object for Project Settings.
     */
    public Cursor getActionsCursor(Project project)
    {
        Cursor c = getDb().query(true, "project_settings", null, "project_key=? AND list_type=8",
                new String[] { Long.toString(project.getId()) }, null, null, null, null);
        return c;
    }

    /**
     * Returns a Cursor to the complete set of locations for a
     * specific project.
     * 
     * @param projectKey The key for the active project.
     * @return Cursor to the complete set of locations
     */
    public Cursor getLocations(long projectKey)
    {
        String whereClause = String.format("%s=? and %s=%s",
                "project_key",
                "list_type",
                2);
        String[] whereArgs = { Long.toString(projectKey) };
        return getDb().query(true, "project_settings", null, whereClause, whereArgs, null, null, "upper(label)", null);
    }

    /**
     * Returns the label of a location.
     * 
     * @param key The key for the location.
     * @return a location or null
     */
    public String getLocation(long key)
    {
        Cursor c = null;
        try
        {
            c = getDb().query(
                    false,
                    "project_settings",
                    null, "_id" + "=?",
                    new String[] { Long.toString(key) },
                    null, null, null, null);

            if ((c != null) && c.moveToFirst())
            {
                return c.getString(c.getColumnIndex("label"));
            }
            return null;
        }
        finally
        {
            closeCursor(c);
        }
    }

    /**
     * Search Locations for project.
     * 
     * @param project Project object.
     * @param searchText Search text.
     * @return Cursor pointing to Locations from the Project Settings table.
     */
    public Cursor searchLocations(Project project, String searchText)
    {
        Cursor c = null;

        String searchString = "%" + searchText + "%";

        String whereClause = String.format("%s=? and %s=%s and (%s LIKE ?)",
                "project_key",
                "list_type",
                2,
                "label");

        c = getDb().query(true,
                "project_settings",
                null,
                whereClause,
                new String[] { Long.toString(project.getId()), searchString.toString() },
                null, null, null, null);

        return c;
    }

    /**
     * Insert a ProjectSetting into the database.
     *
     * @param projectSetting List object from Sydavio database.
     * @return The key for the inserted item.
     */
    public long insertProjectSetting(ProjectSetting projectSetting)
    {
        ContentValues listRow = projectSetting.getContentValues();
        long key = getDb().insert("project_settings", null, listRow);

        projectSetting.setId(key);

        return key;
    }

    /**
     * Update a ProjectSetting in the database.
     *
     * @param projectSetting List object from Sydavio database.
     * @return The number of rows updated.
     */
    public int updateProjectSetting(ProjectSetting projectSetting)
    {
        ContentValues listRow = projectSetting.getContentValues();

        String whereClause = "project_key=" + projectSetting.getProjectKey() + " and list_name=" +
                DatabaseUtils.sqlEscapeString(projectSetting.getListName()) +
                " and list_type=" + projectSetting.getListType() +
                " and label=" + DatabaseUtils.sqlEscapeString(projectSetting.getLabel());

        int rows = getDb().update("project_settings", listRow, whereClause, null);

        return rows;
    }

    /**
     * Saves a List to the database.
     *
     * @param projectSetting
     * @return The key for the inserted item, or the number of rows updated if
     *         the setting was already saved to the database.
     */
    public long saveProjectSetting(ProjectSetting projectSetting)
    {
        Cursor c = null;
        try
        {
            c = getProjectSetting(projectSetting);
            if ((c == null) || (!c.moveToFirst()))
            {
                throw new Exception("Project Setting not found.");
            }
        }
        catch (Exception ex)
        {
            return insertProjectSetting(projectSetting);
        }
        finally
        {
            closeCursor(c);
        }
        return updateProjectSetting(projectSetting);
    }

    /**
     * Gets the tables holding the project items of the given type.
     *
     * @param itemType One of the ProjectItemWrapper item types.
     * @return The comma separated table names, or null for discussions.
     */
    public static String getProjectItemTables(int itemType)
    {
        String tables = null;

        switch (itemType)
        {
            // Action items, punch list items and notes
            case 2:
            case 17:
            case 75:

                tables = "project_items"
                        + ","
                        + getProjectItemTable(itemType);
                break;

            // Discussions
            case 201498:
                break;

            default:
                tables = "project_items";
                break;
        }

        return tables;
    }

    /**
     * Gets the join of the details table for Action Items, Punch List Items
     * and Notes with project_items, for use in queries. For other item types
     * it simply returns project_items.
     *
     * @param itemType One of the ProjectItemWrapper item types.
     * @return A String for using in a SQL JOIN.
     */
    public static String getProjectItemTablesWithJoin(int itemType)
    {
        String detailsTable = null;

        switch (itemType)
        {
            // Action items, punch list items and notes
            case 2:
            case 17:
            case 75:

                detailsTable = getProjectItemTable(itemType);
                detailsTable += " INNER JOIN "
                                + "project_items"
                                + " ON "
                                + detailsTable
                                + "." + "project_item_key"
                                + "=" + "project_items"
                                + "." + "_id";
                break;

            default:

                detailsTable = "project_items";

                break;
        }

        return detailsTable;
    }

    /**
     * Returns a string array listing all the database table
     * columns we need to return when one of the home grid
     * item type are used. This needs to be done because there
     * are inconsistencies when different database tables
     * are used in a UNION set statement.
     *
     * @param itemType A "Home Grid" item type.
     * @return A String array representing the database table
     * columns supported by that item type.
     */
    public static String[] getProjectItemColumnsArray(int itemType)
    {
        List<String> columns = new ArrayList<String>();

        // Add fields from Project Items Table
        columns.add("project_items" + "." + "category_filter_mask");
        columns.add("project_items" + "." + "guid");
        columns.add("project_items" + "." + "item_type");
        columns.add("project_items" + "." + "name");
        columns.add("project_items" + "." + "nid_guid");
        columns.add("project_items" + "." + "nid_user_key");
        columns.add("project_items" + "." + "number");
        columns.add("project_items" + "." + "organization_guid");
        columns.add("project_items" + "." + "organization_key");
        columns.add("project_items" + "." + "project_key");
        columns.add("project_items" + "." + "version_number");

        // Add fields from the details table
        switch (itemType)
        {
            case 2:

                columns.add("action_items" + ".*");
                break;

            case 75:

                columns.add("notes" + ".*");
                break;

            case 201498:

                columns.clear();
                columns.add("discussions" + ".*");
                break;

            case 17:

                columns.add("punch_list_items" + ".*");
                break;

            default:

                columns.add("project_items" + "." + "_id");
                break;
        }

        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Returns a string listing all the database table
     * columns we need to return when one of the home grid
     * item type are used. This needs to be done because there
     * are inconsistencies when different database tables
     * are used in a UNION set statement.
     *
     * @param itemType A "Home Grid" item type.
     * @return A comma delimited string representing the database table
     * columns supported by that item type.
     */
    public static String getProjectItemColumnsString(int itemType)
    {
        return TextUtils.join(",", getProjectItemColumnsArray(itemType));
    }

    /**
     * Returns a Cursor to a ProjectItem.
     *
     * @param projectItemKey The key of the specific project item
     * @return Cursor positioned on the project item or null
     */
    public Cursor getProjectItemCursor(long projectItemKey)
    {
        String queryString = "SELECT " +
                getProjectItemColumnsString(0) +
                " FROM " + "project_items" +
                " WHERE " + "project_items" + "." + "_id" + "=?";

        Cursor c = null;

        c = getDb().rawQuery(queryString, new String[] { Long.toString(projectItemKey) });

        if ((c != null) && (c.moveToFirst()))
        {
            return c;
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets a ProjectItemWrapper for a ProjectItem.
     *
     * @param id The ID of an item
     *
     * @return A ProjectItemWrapper object or null
     */
    public ProjectItemWrapper getProjectItemWrapper(long id)
    {
        ProjectItemWrapper projectItemWrapper = null;
        Cursor projectItemCursor = null;
        try
        {
            projectItemCursor = getProjectItemCursor(id);

            if (projectItemCursor != null)
            {
                projectItemWrapper = new ProjectItemWrapper(projectItemCursor);
            }
        }
        finally
        {
            closeCursor(projectItemCursor);
        }
        return projectItemWrapper;
    }

    /**
     * Returns a Cursor to a ProjectItem.
     *
     * @param guid The guid of the specific project item
     * @param projectKey The key of the project
     * @return Cursor positioned on the project item or null
     */
    public Cursor getProjectItemCursor(String guid, long projectKey)
    {
        
        String queryString = "SELECT " +
                getProjectItemColumnsString(0) +
        " FROM " + "project_items" +
        " WHERE " + "project_items" + "." + "project_key"
        + "=?" + " AND " + "project_items" + "." + "guid" + "=?";
        
        Cursor c = null;
        
        c = getDb().rawQuery(
                queryString,
                new String[] { Long.toString(projectKey), guid });
        
        if ((c != null) && (c.moveToFirst()))
        {
            return c;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Gets a ProjectItemWrapper for a ProjectItem.
     *
     * @param guid The guid of an item
     * @param projectKey The key of the project
     *
     * @return A ProjectItemWrapper object
     */
    
    public ProjectItemWrapper getProjectItemWrapper(String guid, long projectKey)
    {
        Cursor projectItemCursor = null;
        try
        {
            projectItemCursor = getProjectItemCursor(guid, projectKey);
            return new ProjectItemWrapper(projectItemCursor);
        }
        finally
        {
            closeCursor(projectItemCursor);
        }
    }
    
    /**
     * Returns a Cursor to a Project Item. Generic to all item
     * types.
     *
     * @param projectItemKey The key of the specific project item
     * @param itemType The item type of the project item
     * @return Cursor to the specific project item
     */
    public Cursor getProjectItemCursor(long projectItemKey, int itemType)
    {
        String projectItemsTable = "project_items";
        String detailsTable = getProjectItemTable(itemType);
        String[] columns = getProjectItemColumnsArray(itemType);
        String queryString = "SELECT " +
                TextUtils.join(",", columns) +
                " FROM " + detailsTable +
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                " INNER JOIN " + projectItemsTable +
                " ON " + detailsTable + "." + "project_item_key" +
                "=" + projectItemsTable + "." + "_id" +
                " WHERE " +
                        projectItemsTable + "." + "_id" + "=?";

        Cursor c = getDb().rawQuery(queryString, new String[] { Long.toString(projectItemKey) });

        return c;
    }

    /**
     * Return an item of any type for a key
     *
     * @param id
     *            The ID of an item
     * @param itemType
     *            The item type of object to deserialize
     * @return
     *         An item or null
     */
    public ProjectItem getProjectItem(long id, int itemType)
    {
        Cursor c = null;
        ProjectItem projectItem = null;
        try
        {
            c = getProjectItemCursor(id, itemType);
            if ((c != null) && (c.moveToFirst()))
            {
                switch (itemType)
                {
                    case 17:
                        projectItem = new PunchListItem(c);
                        break;

                    case 2:
                        projectItem = new ActionItem(c);
                        break;

                    case 75:
                        projectItem = new Note(c);
                        break;
                    default:
                        break;
                }
            }
        }
        finally
        {
            closeCursor(c);
        }
        return projectItem;
    }

    /**
     * Return an item of any type for a key
     *
     * @param guid
     *            The guid of an item
     * @param itemType
     *            The item type of object to deserialize
     * @return
     *         An item or null
     */
    public ProjectItem getProjectItem(String guid, int itemType)
    {
        Cursor c = null;
        ProjectItem projectItem = null;
        try
        {
            c = getProjectItemCursor(guid, itemType);
            if ((c != null) && (c.moveToFirst()))
            {
                switch (itemType)
                {
                    case 17:
                        projectItem = new PunchListItem(c);
                        break;

                    case 2:
                        projectItem = new ActionItem(c);
                        break;

                    case 75:
                        projectItem = new Note(c);
                        break;
                    default:
                        break;
                }
            }
        }
        finally
        {
            closeCursor(c);
        }
        return projectItem;
    }

    /**
     * Returns a Cursor over the notes, punch list items and action items
     * of a project.
     *
     * @param projectKey The key of the active project
     * @param pendingItemsOnly Flag indicating that only the project items
     * that have pending uploads should be returned.
     * @param searchText Number, name search text.
     *
     * @return Cursor to the set of project items or null
     */
    public Cursor getProjectItems(long projectKey,
            boolean pendingItemsOnly, String searchText)
    {
        if (projectKey < 0)
            return null;

        ArrayList<String> queryArgs = new ArrayList<String>();

        // A string listing the minimal set of fields that should be
        // used to create a UNION set statement.
        List<String> selectStatement = new ArrayList<String>();
        selectStatement.add("project_items" + "."
                + "_id" + " AS _id");
        selectStatement.add("project_items" + "."
                + "item_type" + " AS " + "item_type");
        selectStatement.add("project_items" + "."
                + "name" + " AS " + "name");
        selectStatement.add("project_items" + "."
                + "nid_guid" + " AS " + "nid_guid");
        selectStatement.add("project_items" + "."
                + "nid_user_key" + " AS " + "nid_user_key");
        selectStatement.add("project_items" + "."
                + "number" + " AS " + "number");
        selectStatement.add("project_items" + "."
                + "organization_guid" + " AS " + "organization_guid");
        selectStatement.add("project_items" + "."
                + "organization_key" + " AS " + "organization_key");
        selectStatement.add("project_items" + "."
                + "project_key" + " AS " + "project_key");

        String projectItemSelectStatement = TextUtils.join(
                ",", selectStatement.toArray(new String[selectStatement.size()]));

        String 	subQuery = null,
                whereClause = null,
                detailsTable;

        ArrayList<String> wc = null;
        ArrayList<String> sq = new ArrayList<String>();

        // Build the "Notes" sub_query
        detailsTable = getProjectItemTable(75);

        wc = new ArrayList<String>();
        wc.add("project_items" + "." + "project_key" + "=?");
        queryArgs.add(Long.toString(projectKey));

        if (pendingItemsOnly)
        {
            wc.add("(modified_time>sync_time OR EXISTS " +
                    "(SELECT modified_time FROM related_files WHERE pi_key=project_item_key AND modified_time>sync_time))");
        }

        if (searchText != null && searchText.length() > 0)
        {
            wc.add("(" + "name" + " LIKE ?" + " OR " + "number" + " LIKE ?)");
            String searchString = "%" + searchText + "%";
            queryArgs.add(searchString);
            queryArgs.add(searchString);
        }

        subQuery = "SELECT " + projectItemSelectStatement
                + "," + "notes" + "." + "description"
                + " AS " + "gpiDesc"
                + "," + "notes" + "." + "creation_date"
                + " AS " + "gpiOrderBy"
                + ", NULL as " + "gpiDueDate"
                + ", NULL as " + "gpiStatus"
                + ", NULL as " + "gpiSubType"
                + " FROM " + detailsTable
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + detailsTable + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                + " WHERE " + (TextUtils.join(
                        " AND ",
                        wc.toArray()));

        sq.add(subQuery);

        // Build the "Punch Lists" sub_query
        detailsTable = getProjectItemTable(17);

        wc = new ArrayList<String>();
        wc.add("project_items" + "." + "project_key" + "=?");
        queryArgs.add(Long.toString(projectKey));

        if (pendingItemsOnly)
        {
            wc.add("(modified_time>sync_time OR EXISTS " +
                    "(SELECT modified_time FROM related_files WHERE pi_key=project_item_key AND modified_time>sync_time))");
        }

        if (searchText != null && searchText.length() > 0)
        {
            wc.add("(" + "name" + " LIKE ?" + " OR " + "number" + " LIKE ?)");
            String searchString = "%" + searchText + "%";
            queryArgs.add(searchString);
            queryArgs.add(searchString);
        }

        subQuery = "SELECT " + projectItemSelectStatement
                + "," + "punch_list_items" + "." + "description"
                + " AS " + "gpiDesc"
                + "," + "punch_list_items" + "." + "captured_date"
                + " AS " + "gpiOrderBy"
                + ", due_date AS " + "gpiDueDate"
                + ", status_type AS " + "gpiStatus"
                + ", type AS " + "gpiSubType"
                + " FROM " + detailsTable
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + detailsTable + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                + " WHERE " + (TextUtils.join(
                        " AND ",
                        wc.toArray()));

        sq.add(subQuery);

        // Build the "Action Items" sub_query
        detailsTable = getProjectItemTable(2);

        wc = new ArrayList<String>();
        wc.add("project_items" + "." + "project_key" + "=?");
        queryArgs.add(Long.toString(projectKey));

        if (pendingItemsOnly)
        {
            wc.add("(modified_time>sync_time OR EXISTS " +
                    "(SELECT modified_time FROM related_files WHERE pi_key=project_item_key AND modified_time>sync_time))");
        }

        if (searchText != null && searchText.length() > 0)
        {
            wc.add("(" + "name" + " LIKE ?" + " OR " + "number" + " LIKE ?)");
            String searchString = "%" + searchText + "%";
            queryArgs.add(searchString);
            queryArgs.add(searchString);
        }

        subQuery = "SELECT " + projectItemSelectStatement
                + "," + "action_items" + "." + "description"
                + " AS " + "gpiDesc"
                + "," + "action_items" + "." + "creation_date"
                + " AS " + "gpiOrderBy"
                + ", due_date AS " + "gpiDueDate"
                + ", status_type AS " + "gpiStatus"
                + ", type AS " + "gpiSubType"
                + " FROM " + detailsTable
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + detailsTable + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                + " WHERE " + (TextUtils.join(
                        " AND ",
                        wc.toArray()));

        sq.add(subQuery);

        // Convert the queryArgs to a string array
        String[] args = null;
        if (queryArgs.size() > 0)
        {
            args = new String[queryArgs.size()];
            queryArgs.toArray(args);
        }

        // Execute the query
        whereClause = TextUtils.join(" UNION ALL ", sq.toArray())
                + " ORDER BY " + "gpiOrderBy" + " "
                + "DESC";

        return getDb().rawQuery(whereClause, args);
    }

    /**
     * Builds a query selecting the given column from the items of the given
     * table of a project that have changes to upload.
     *
     * @param table The table to pull items to be uploaded
     * @param column The column to return items to be uploaded
     * 
     * @return The query string, with one argument for the project key.
     */
    private String getProjectItemsToBeUploaded(String table, String column)
    {
        String whereClause = "SELECT " + column
                + " FROM " + table
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + table + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                // Check if the item has a new modified aka update time.
                + " WHERE " + "project_items" + "." + "project_key" + "=?" + " AND ("
                + table + "." + "modified_time" + ">" + table + "." + "sync_time" + " OR "
                + "EXISTS (SELECT " + "modified_time" + " FROM " + "related_files"
                    + " WHERE " + "pi_key=project_item_key " + "AND " + "modified_time" + ">" + "sync_time" + "))";

        return whereClause;
    }

    /**
     * Returns the number of punch list items, notes and action items of a
     * project that have changes to upload.
     *
     * @param projectKey The key of the active project
     * @return Total number of updates.
     */
    public int getPendingUploadItemCount(long projectKey)
    {
        ArrayList<String> queryArgs = new ArrayList<String>();
        // Columns that display the total number of updates for each item type (filtered with projectKey)
        // Updated Action Items
        String actionItemQuery = getProjectItemsToBeUploaded("action_items",
                "COUNT(" + "modified_time" + ")" + " AS UpdatedItemCount");
        queryArgs.add(Long.toString(projectKey));
        // Updated Notes
        String noteQuery = getProjectItemsToBeUploaded("notes",
                "COUNT(" + "modified_time" + ")" + " AS UpdatedItemCount");
        queryArgs.add(Long.toString(projectKey));
        // Updated Punch List Items
        String punchQuery = getProjectItemsToBeUploaded("punch_list_items",
                "COUNT(" + "modified_time" + ")" + " AS UpdatedItemCount");
        queryArgs.add(Long.toString(projectKey));
        // Convert the queryArgs to a string array
        String[] args = null;
        if (queryArgs.size() > 0)
        {
            args = new String[queryArgs.size()];
            queryArgs.toArray(args);
        }
        // Combined query
        String whereClause = "SELECT SUM(UpdatedItemCount) AS UpdatedItemsTotal FROM " + "("
            + actionItemQuery + " UNION ALL "
            + noteQuery + " UNION ALL "
            + punchQuery + ")";
        int count = 0;
        Cursor cursor = null;
        try
        {
            cursor = getDb().rawQuery(whereClause, args);
            if ((cursor != null) && (cursor.moveToFirst()))
            {
                int countColumnIndex = cursor.getColumnIndex("UpdatedItemsTotal");
                count = cursor.getInt(countColumnIndex);
            }
        }
        finally
        {
            closeCursor(cursor);
        }

        return count;
    }
    
    /**
     * Returns the total size of updated items for the given projectKey
     *
     * @param projectKey The key of the project to check for updated items
     * @return Total size of updated items
     */
    public double getPendingUploadSize(long projectKey)
    {
        ArrayList<String> queryArgs = new ArrayList<String>();

        String fileSection = "Select Sum(project_length) as FileSize from related_files inner join files on related_files.file_key = files._id where related_files.modified_time > related_files.sync_time and project_key = ?";
        queryArgs.add(Long.toString(projectKey));
        // Convert the queryArgs to a string array
        String[] args = null;
        if (queryArgs.size() > 0)
        {
            args = new String[queryArgs.size()];
            queryArgs.toArray(args);
        }

        double size = 0.0;
        Cursor cursor = null;

        try
        {
            cursor = getDb().rawQuery(fileSection, args);

            if ((cursor != null) && (cursor.moveToFirst()))
            {
                int countColumnIndex = cursor.getColumnIndex("FileSize");
                size = cursor.getDouble(countColumnIndex);
            }
        }
        finally
        {
            closeCursor(cursor);
        }

        return size;

    }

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
        
		Date now = new Date();
        initialValues.put("modified_time", now.getTime());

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
	public long insertProjectItem(ProjectItem pi, HashSet<String> contactGuids) {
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
			String projectItemsTable = "project_items";
			this.getDb().update(projectItemsTable, parent, "_id=?", new String[] {Long.toString(projectItemKey)});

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

	public long saveNote(Note note, HashSet<String> contactGuids)
	{
		try
		{
			Note dbNote = getNote(note);
			if(dbNote == null)
				throw new Exception("No Note found.");
		}
		catch(Exception ex)
		{
			long newId = insertProjectItem(note,contactGuids);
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
    public Cursor getPunchListItems(Project project, Space space, ArrayList<Integer> statusTypes, String punchListItemType) {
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
        if (punchListItemType != null) {
            String typeClause = "UPPER(type)="+DatabaseUtils.sqlEscapeString(punchListItemType.toUpperCase());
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
    public Cursor searchPunchListItems(Project project, Space space, ArrayList<Integer> statusTypes, String searchTerms, String punchListItemType) {
        String whereClause = "project_key="+project.getId();
        // the search terms only apply together with a space
        if (space != null) {
            // element
            final String searchPattern = DatabaseUtils.sqlEscapeString("%"+searchTerms+"%");
            whereClause += " and space_guid="+DatabaseUtils.sqlEscapeString(space.getGuid())+
                                    " and (element LIKE "+searchPattern+
                                    " OR description LIKE "+searchPattern+")";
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
        if (punchListItemType != null) {
            String typeClause = "type="+DatabaseUtils.sqlEscapeString(punchListItemType);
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


    public static class Histories
    {
        public static final String TABLE_NAME = "histories";

        public static final String PROJECT_ITEM_KEY = "project_item_key";
        public static final String PROJECT_KEY = "project_key";

        public static final String CONTACT_DISPLAY = "contact_display";
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        public static final String STATUS = "status";
        public static final String STATUS_LABEL = "status_label";
        public static final String TYPE = "type";

        public static final String DATABASE_CREATE_HISTORIES =
            "create table " + TABLE_NAME + " (" +
		        "_id integer primary key autoincrement, " +
		        CONTACT_DISPLAY + " text, " +
		        DATE + " integer, " +
		        DESCRIPTION + " text, " +
		        PROJECT_ITEM_KEY + " integer, " +
		        PROJECT_KEY + " integer, " +
		        STATUS + " integer, " +
		        STATUS_LABEL + " text, " +
		        TYPE + " text" +
		    ");";

        static public class HistoryTypes {
            public static final long ActionItemStatusChangeEntries = 1;
            public static final long PunchlistStatusAuditTrail = 2;
        }
    }

    public class ProjectItems
    {
        public static final String TABLE_NAME = "project_items";

        public static final String PROJECT_KEY = "project_key";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String CATEGORY_FILTER_MASK = "category_filter_mask";
        public static final String GUID = "guid";
        public static final String ITEM_TYPE = "item_type";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String VERSION_NUMBER = "version_number";
        public static final String NAME = "name";
        public static final String NUMBER = "number";

        public static final String DATABASE_CREATE_PROJECT_ITEMS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            CATEGORY_FILTER_MASK + " integer DEFAULT 0, " +
            GUID + " text not null, " +
            ITEM_TYPE + " integer DEFAULT 0, " +
            NAME + " text, " +
            NID_GUID + " text, " +
            NID_USER_KEY + " integer, " +
            NUMBER + " text COLLATE NOCASE, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PROJECT_KEY + " integer, " +
            VERSION_NUMBER + " integer DEFAULT 0" +
            ");";
    }

    public class ProjectTeamGroupMembers
    {
        public static final String TABLE_NAME = "project_team_group_members";

        public static final String GUID = "guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String PROJECT_TEAM_GROUP_ID = "project_team_group_id";
        public static final String PROJECT_TEAM_MEMBER_ID = "project_team_member_id";

        public static final String DATABASE_CREATE_PROJECT_TEAM_GROUP_MEMBERS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            GUID + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PROJECT_TEAM_GROUP_ID + " text, " +
            PROJECT_TEAM_MEMBER_ID + " text, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }

    public class ProjectTeamGroups
    {
        public static final String TABLE_NAME = "project_team_groups";

        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String GUID ="guid";
        public static final String GROUP_NAME = "group_name";

        public static final String DATABASE_CREATE_PROJECT_TEAM_GROUPS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            GROUP_NAME + " text, " +
            GUID + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }

    public class ProjectTeamMembers
    {
        public static final String TABLE_NAME = "project_team_members";

        public static final String MODIFIED_TIME = "modified_time";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String NIX_USER = "nix_user";
        public static final String PRIMARY_CONTACT = "primary_contact";
        public static final String GUID = "guid";
        public static final String CONTACT_ID = "contact_id";
        public static final String PROJECT_KEY = "project_key";

        public static final String DATABASE_CREATE_PROJECT_TEAM_MEMBERS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            CONTACT_ID + " text, " +
            GUID + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            NIX_USER + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PRIMARY_CONTACT + " integer DEFAULT 0, " +
            PROJECT_KEY + " integer, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }

    public class Errors
    {
        public static final String TABLE_NAME = "errors";

        public static final String ERROR_DOWNLOAD = "download";
        public static final String ERROR_ITEM_TYPE = "item_type";
        public static final String ERROR_TYPE = "error_type";
        public static final String ERROR_MSG = "error_msg";
        public static final String ITEM_KEY = "item_key";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String PROJECT_KEY = "project_key";

        public static final String DATABASE_CREATE_ERRORS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            ERROR_DOWNLOAD + " integer, " +
            ERROR_ITEM_TYPE + " integer, " +
            ERROR_TYPE + " integer, " +
            ERROR_MSG + " text, " +
            ITEM_KEY + " integer, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            PROJECT_KEY + " integer" +
            ");";

        public class ErrorOperation
        {
            public static final int Upload = 0;
            public static final int Download = 1;
        }

        public class ErrorItemType
        {
            public static final int Min = 0;

            public static final int Project = 0;
            public static final int Space = 1;
            public static final int PunchListItem = 2;
            public static final int Discussion = 3;
            public static final int File = 4;
            public static final int RelatedFile = 5;
            public static final int Note = 6;
            public static final int EmailMessage = 7;

            public static final int Max = EmailMessage;
        }

        public class ErrorType
        {
            public static final int Min = 0;

            public static final int Other = 0;
            public static final int UserLoginInvalid = 1;
            public static final int ContractManagementNotEnabled = 2;
            public static final int UserPermission = 3;
            public static final int Project = 4;
            public static final int ProjectItemNotFound = 5;
            public static final int FileCannotDownload = 6;
            public static final int FileCannotUpload = 7;
            public static final int FileCannotAssociate = 8;
            public static final int FileCannotDisassociate = 9;

            public static final int Max = FileCannotDisassociate;
        }
    }

    public class OfficeLocations
    {
        public static final String TABLE_NAME = "office_location";

        public static final String PRIMARY_LOCATION = "primary_location";
        public static final String FAX_NUMBER = "fax_number";
        public static final String ADDRESS_TYPE = "address_type";
        public static final String ADDRESS_CITY = "address_city";
        public static final String ADDRESS_COUNTRY = "address_country";
        public static final String ADDRESS_POSTAL_CODE = "address_postal_code";
        public static final String ADDRESS_STATE = "address_state";
        public static final String ADDRESS_STREET = "address_street";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String LOCATION_NAME = "location_name";
        public static final String GUID = "guid";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String COMPANY_ID = "company_id";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";

        public static final String DATABASE_CREATE_OFFICE_LOCATIONS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            ADDRESS_CITY + " text, " +
            ADDRESS_COUNTRY + " text, " +
            ADDRESS_POSTAL_CODE + " text, " +
            ADDRESS_STATE + " text, " +
            ADDRESS_STREET + " text, " +
            ADDRESS_TYPE + " text, " +
            COMPANY_ID + " text, " +
            FAX_NUMBER + " text, " +
            GUID + " text, " +
            PHONE_NUMBER + " text, " +
            LOCATION_NAME + " text, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PRIMARY_LOCATION + " integer DEFAULT 0, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }
    public class Companies {

        public static final String TABLE_NAME = "company";

        public static final String GUID = "guid";
        public static final String NAME = "name";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String NOTE_TEXT = "note_text";
        public static final String HAS_OFFICE_LOCATIONS = "has_office_locations";
        public static final String SHOW_IN_COMPANY_LISTS = "show_in_company_lists";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String DISCIPLINE_LIST = "discipline_list";
        public static final String SPEC_SECTION_LIST = "spec_section_list";
        public static final String SYNC_TIME = "sync_time";
        public static final String WEB_URL = "web_url";
        public static final String NID_USER_KEY = "nid_user_key";

        public static final String DATABASE_CREATE_COMPANIES =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            DISCIPLINE_LIST + " text, " +
            GUID + " text, " +
            HAS_OFFICE_LOCATIONS + " integer DEFAULT 0, " +
            NAME + " text COLLATE NOCASE, " +
            NOTE_TEXT + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            SHOW_IN_COMPANY_LISTS + " integer DEFAULT 0, " +
            SPEC_SECTION_LIST + " text, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            NID_USER_KEY + " integer, " +
            WEB_URL + " text" +
            ");";

    }

    public class Contacts
    {
        public static final String TABLE_NAME = "contacts";

        public static final String CONTACT_ID = "contact_id";
        public static final String COMPANY_ID = "company_id";
        public static final String OFFICE_LOCATION_ID = "office_location_id";
        public static final String DEPARTMENT_NAME = "department_name";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String COMPANY = "company";
        public static final String JOB_TITLE = "job_title";
        public static final String DISCIPLINE_LIST = "discipline_list";
        public static final String PHONE_NUMBER_MOBILE = "phone_number_mobile";
        public static final String PHONE_NUMBER_HOME = "phone_number_home";
        public static final String PHONE_NUMBER_WORK = "phone_number_work";
        public static final String FAX_NUMBER = "fax_number";
        public static final String ADDRESS_TYPE = "address_type";
        public static final String ADDRESS_CITY = "address_city";
        public static final String ADDRESS_COUNTRY = "address_country";
        public static final String ADDRESS_POSTAL_CODE = "address_postal_code";
        public static final String ADDRESS_STATE = "address_state";
        public static final String ADDRESS_STREET = "address_street";
        public static final String EMAIL_ADDRESS = "email_address";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String USE_OFFICE_ADDRESS = "use_office_address";
        public static final String NOTE_TEXT = "note_text";
        public static final String NIX_USER = "nix_user";
        public static final String ROLES = "roles";
        public static final String SHOW_IN_CONTACT_LISTS = "show_in_contact_lists";
        public static final String SYNC_TIME = "sync_time";
        public static final String WEB_URL = "web_url";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";

        public static final String DATABASE_CREATE_CONTACTS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            COMPANY + " text, " +
            CONTACT_ID + " text, " +
            EMAIL_ADDRESS + " text, " +
            FIRST_NAME + " text, " +
            LAST_NAME + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            PHONE_NUMBER_MOBILE + " text, " +
            PHONE_NUMBER_WORK + " text" +
            ");";

        public static final String DATABASE_CREATE_CONTACTS_001_01 =
            "alter table " + TABLE_NAME + " add column " + COMPANY_ID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_02 =
            "alter table " + TABLE_NAME + " add column " + OFFICE_LOCATION_ID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_03 =
            "alter table " + TABLE_NAME + " add column " + DEPARTMENT_NAME + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_04 =
            "alter table " + TABLE_NAME + " add column " + JOB_TITLE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_05 =
            "alter table " + TABLE_NAME + " add column " + DISCIPLINE_LIST + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_06 =
            "alter table " + TABLE_NAME + " add column " + PHONE_NUMBER_HOME + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_07 =
            "alter table " + TABLE_NAME + " add column " + FAX_NUMBER + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_08 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_CITY + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_09 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_COUNTRY + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_10 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_POSTAL_CODE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_11 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_STATE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_12 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_STREET + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_13 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_TYPE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_14 =
            "alter table " + TABLE_NAME + " add column " + USE_OFFICE_ADDRESS + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_CONTACTS_001_15 =
            "alter table " + TABLE_NAME + " add column " + NOTE_TEXT + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_16 =
            "alter table " + TABLE_NAME + " add column " + NIX_USER + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_CONTACTS_001_17 =
            "alter table " + TABLE_NAME + " add column " + ROLES + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_18 =
            "alter table " + TABLE_NAME + " add column " + SHOW_IN_CONTACT_LISTS + " integer DEFAULT 1;";

        public static final String DATABASE_CREATE_CONTACTS_001_19 =
            "alter table " + TABLE_NAME + " add column " + SYNC_TIME + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_CONTACTS_001_20 =
            "alter table " + TABLE_NAME + " add column " + WEB_URL + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_21 =
            "alter table " + TABLE_NAME + " add column " + NID_GUID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_22 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_GUID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_23 =
            "alter table " + TABLE_NAME + " add column " + NID_USER_KEY + " integer;";

        public static final String DATABASE_CREATE_CONTACTS_001_24 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_KEY + " integer;";
    }

    public class RelatedContacts
    {
        public static final String TABLE_NAME = "related_contacts";

        public static final String CONTACT_ID = "contact_id";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String ITEM_TYPE = "item_type";
        public static final String ITEM_KEY = "item_key";
        public static final String PROJECT_KEY = "project_key";
        public static final String LAST_USED = "last_used";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";

        public static final String DATABASE_CREATE_RELATED_CONTACTS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            CONTACT_ID + " text, " +
            ITEM_TYPE + " text not null, " +
            ITEM_KEY + " integer, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            PROJECT_KEY + " integer DEFAULT -1" +
            ");";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_001 =
            "alter table " + TABLE_NAME + " add column " + LAST_USED + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_002 =
            "alter table " + TABLE_NAME + " add column " + SYNC_TIME + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_003 =
            "alter table " + TABLE_NAME + " add column " + NID_GUID + " text;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_004 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_GUID + " text;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_005 =
            "alter table " + TABLE_NAME + " add column " + NID_USER_KEY + " integer;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_006 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_KEY + " integer;";

        public class ItemType
        {
            public static final String Contact = "Contact";
            public static final String Company = "Company";
            public static final String User = "User";
            public static final String ProjectMainContact = "ProjectMainContact";
            public static final String ProjectPrincipalInCharge = "ProjectPrincipalInCharge";
            public static final String ProjectProjectManager = "ProjectProjectManager";
            public static final String ProjectTeamMember = "ProjectTeamMember";
            public static final String ActionItemCreator = "ActionItemCreator";
            public static final String ActionItemAssignedTo = "ActionItemAssignedTo";
            public static final String ActionItemAssignedBy = "ActionItemAssignedBy";
            public static final String PunchListItemCapturedBy = "PunchListItemCapturedBy";
            public static final String PunchListItemAssignedTo = "PunchListItemAssignedTo";
            public static final String PunchListItemTeamMembers = "PunchListItemTeamMembers";
            public static final String EmailAddressFrom = "EmailAddressFrom";
            public static final String EmailAddressTo = "EmailAddressTo";
            public static final String EmailAddressCc = "EmailAddressCc";
            public static final String DiscussionAuthor = "DiscussionAuthor";
        }
    }

    public class OrganizationSuggestions
    {
        public static final String TABLE_NAME = "organization_suggestions";

        public static final String APP = "app";
        public static final String AUTH_URL = "auth_url";
        public static final String CLAIMED = "claimed";
        public static final String ENTERPRISE_SUBSCRIPTION = "enterprise_subscription";
        public static final String GUID = "guid";
        public static final String HOST_ROLE = "host_role";
        public static final String HOST_USERNAME = "host_username";
        public static final String NAME = "name";
        public static final String APP_VERSION = "app_version";
        public static final String NID_GUID = "nid_guid";
        public static final String NID_USER_KEY = "nid_user_key";

        public static final String DATABASE_CREATE_ORGANIZATION_SUGGESTIONS =
	        "create table " + TABLE_NAME + " (" +
	        "_id integer primary key autoincrement, " +

	        APP + " text, " +
	        APP_VERSION + " text, " +
	        AUTH_URL + " text, " +
	        CLAIMED + " integer DEFAULT 0, " +
	        ENTERPRISE_SUBSCRIPTION + " integer DEFAULT 0, " +
	        GUID + " text, " +
	        HOST_ROLE + " text, " +
	        HOST_USERNAME + " text, " +
	        NAME + " text, " +
	        NID_GUID + " text, " +
	        NID_USER_KEY + " integer" +
	        ");";

    }

    public class Organizations
    {
        public static final String TABLE_NAME = "organizations";

        public static final String APP = "app";
        public static final String AUTH_URL = "auth_url";
        public static final String CONNECTED = "connected";
        public static final String ENTERPRISE_SUBSCRIPTION = "enterprise_subscription";
        public static final String GUID = "guid";
        public static final String HOST_ROLE = "host_role";
        public static final String HOST_USERNAME = "host_username";
        public static final String NAME = "name";
        public static final String APP_VERSION = "app_version";
        public static final String NID_GUID = "nid_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String SYNC_TIME = "sync_time";

        public static final String DATABASE_CREATE_ORGANIZATIONS =
    	    "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            APP + " text, " +
            APP_VERSION + " text, " +
            AUTH_URL + " text, " +
            CONNECTED + " integer DEFAULT 0, " +
            ENTERPRISE_SUBSCRIPTION + " integer DEFAULT 0, " +
            GUID + " text, " +
            HOST_ROLE + " text, " +
            HOST_USERNAME + " text, " +
            NAME + " text, " +
            NID_GUID + " text, " +
            NID_USER_KEY + " integer, " +
            SYNC_TIME + " integer DEFAULT 0" +
            ");";
    }
    // Users Table - Fields.
    public class Users
    {
        public static final String TABLE_NAME = "users";

        public static final String CONTACT_ID = "contact_id";
        public static final String GUID = "guid";
        public static final String APP = "app";
        public static final String APP_VERSION = "app_version";
        public static final String NID_GUID = "nid_guid";

        public static final String INTERNAL = "internal";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String PERMISSIONS = "permissions";
        public static final String USERNAME = "username";

        public static final String IN_DIRECTORY = "in_directory";

        public class LicenseOptions
        {
            public static final int NID_PLUS = 0;
        }

        public static final String NFID_PLUS = "nfid_plus";

        public static final String SERVER = "server";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";

        public static final String NEED_TO_ACCEPT_TERMS_AND_CONDITIONS = "need_to_accept_terms_and_conditions";
        public static final String TERMS_AND_CONDITIONS = "terms_and_conditions";

        public static final String DATABASE_CREATE_USERS =
                "create table " + TABLE_NAME + " (" +
                "_id integer primary key autoincrement, " +
                CONTACT_ID + " text, " +
                INTERNAL + " integer, " +
                MODIFIED_TIME + " integer DEFAULT 0, " +
                PERMISSIONS + " text not null, " +
                USERNAME + " text not null" +
            ");";

        public static final String DATABASE_CREATE_USERS_001_01 =
            "alter table " + TABLE_NAME + " add column " + IN_DIRECTORY + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_USERS_001_02 =
            "alter table " + TABLE_NAME + " add column " + NFID_PLUS + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_USERS_001_03 =
            "alter table " + TABLE_NAME + " add column " + NID_GUID + " text;";

        public static final String DATABASE_CREATE_USERS_001_04 =
            "alter table " + TABLE_NAME + " add column " + GUID + " text;";

        public static final String DATABASE_CREATE_USERS_001_05 =
            "alter table " + TABLE_NAME + " add column " + APP + " text;";

        public static final String DATABASE_CREATE_USERS_001_06 =
            "alter table " + TABLE_NAME + " add column " + APP_VERSION + " text;";

        public static final String DATABASE_CREATE_USERS_001_07 =
            "alter table " + TABLE_NAME + " add column " + SERVER + " text;";

        public static final String DATABASE_CREATE_USERS_001_08 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_GUID + " text;";

        public static final String DATABASE_CREATE_USERS_001_09 =
            "alter table " + TABLE_NAME + " add column " + NID_USER_KEY + " integer;";

        public static final String DATABASE_CREATE_USERS_001_10 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_KEY + " integer;";

        public static final String DATABASE_CREATE_USERS_004_01 =
            "alter table " + TABLE_NAME + " add column " + NEED_TO_ACCEPT_TERMS_AND_CONDITIONS + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_USERS_004_02 =
            "alter table " + TABLE_NAME + " add column " + TERMS_AND_CONDITIONS + " text;";

    }
    public class EmailItems {
        public static final String TABLE_NAME = "email_items"; //$NON-NLS-1$

        public static final String ATTACHMENT_NAMES = "attachment_names"; //$NON-NLS-1$
        public static final String BODY_HTML = "body_html"; //$NON-NLS-1$
        public static final String BODY_SUMMARY  = "body_summary"; //$NON-NLS-1$
        public static final String BODY_TEXT = "body_text"; //$NON-NLS-1$
        public static final String CC_DISPLAY = "cc_display"; //$NON-NLS-1$
        public static final String CC_SMTP_ADDRESSES = "cc_smtp_addresses"; //$NON-NLS-1$
        public static final String CONTENTS_DOWNLOADED = "contents_downloaded"; //$NON-NLS-1$
        public static final String DOWNLOAD_TIME = "download_time"; //$NON-NLS-1$
        public static final String FROM_DISPLAY = "from_display"; //$NON-NLS-1$
        public static final String FROM_SMTP_ADDRESS = "from_smtp_address"; //$NON-NLS-1$
        public static final String IMPORTANCE = "importance"; //$NON-NLS-1$
        public static final String LIST_ALL = "list_all"; //$NON-NLS-1$
        public static final String LIST_PINNED = "list_pinned"; //$NON-NLS-1$
        public static final String LIST_SEARCH = "list_search"; //$NON-NLS-1$
        public static final String LIST_TO_ME = "list_to_me"; //$NON-NLS-1$
        public static final String MESSAGE_FILE_ID = "message_file_id"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String NID_GUID = "nid_guid"; //$NON-NLS-1$
        public static final String NID_USER_KEY = "nid_user_key"; //$NON-NLS-1$
        public static final String NORMALIZED_SUBJECT = "normalized_subject"; //$NON-NLS-1$
        public static final String ORGANIZATION_GUID = "organization_guid"; //$NON-NLS-1$
        public static final String ORGANIZATION_KEY = "organization_key"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String SENT_DATE_UTC = "sent_date_utc"; //$NON-NLS-1$
        public static final String SIZE = "size"; //$NON-NLS-1$
        public static final String SUBJECT = "subject"; //$NON-NLS-1$
        public static final String TO_DISPLAY = "to_display"; //$NON-NLS-1$
        public static final String TO_SMTP_ADDRESSES = "to_smtp_addresses"; //$NON-NLS-1$
        
        public static final String DATABASE_CREATE_EMAIL_ITEMS =
                "create table "
                + TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + ATTACHMENT_NAMES + " text"
                + ", " + BODY_HTML + " text"
                + ", " + BODY_SUMMARY + " text"
                + ", " + BODY_TEXT + " text"
                + ", " + CC_DISPLAY + " text"
                + ", " + CC_SMTP_ADDRESSES + " text"
                + ", " + DOWNLOAD_TIME + " integer DEFAULT 0"
                + ", " + CONTENTS_DOWNLOADED + " integer DEFAULT 0" // contents downloaded 
                + ", " + FROM_DISPLAY + " text"
                + ", " + FROM_SMTP_ADDRESS + " text COLLATE NOCASE"
                + ", " + IMPORTANCE + " integer DEFAULT 0"
                + ", " + LIST_ALL + " integer DEFAULT 0"
                + ", " + LIST_PINNED + " integer DEFAULT 0"
                + ", " + LIST_SEARCH + " integer DEFAULT 0"
                + ", " + LIST_TO_ME + " integer DEFAULT 0"
                + ", " + MESSAGE_FILE_ID + " text"
                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                + ", " + NID_GUID + " text"
                + ", " + NID_USER_KEY + " integer"
                + ", " + ORGANIZATION_GUID + " text"
                + ", " + ORGANIZATION_KEY + " integer"
                + ", " + PROJECT_KEY + " integer"
                + ", " + NORMALIZED_SUBJECT + " text"
                + ", " + SENT_DATE_UTC + " integer DEFAULT 0"
                + ", " + SIZE + " integer DEFAULT 0"
                + ", " + SUBJECT + " text"
                + ", " + TO_DISPLAY + " text"
                + ", " + TO_SMTP_ADDRESSES + " text"
                + ");";
        
    }

    public class ExtendedPropertyNames {
        public static final String TABLE_NAME = "extended_property_names"; //$NON-NLS-1$

        public static final String DEFAULT_VALUE = "default_value"; //$NON-NLS-1$
        public static final String DOWNLOAD_TIME = "download_time"; //$NON-NLS-1$
        public static final String NAME = "name"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_EXTENDED_PROPERTY_NAMES =
                "create table "
                + ExtendedPropertyNames.TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + NAME + " text not null COLLATE NOCASE"
                + ", " + DEFAULT_VALUE + " text"
                + ", " + PROJECT_KEY + " integer"
                + ");";
        
        public static final String DATABASE_EXTENDED_PROPERTY_NAMES_002_01 =
                "alter table " + ExtendedPropertyNames.TABLE_NAME + " add column " + DOWNLOAD_TIME + " integer DEFAULT 0" + ";";
    }

    public class ExtendedPropertyValues {
        public static final String TABLE_NAME = "extended_property_values"; //$NON-NLS-1$
        
        public static final String EXT_PROP_NAME_KEY = "extended_property_name_key"; //$NON-NLS-1$
        public static final String IS_DEFAULT_VALUE = "is_default_value"; //$NON-NLS-1$
        public static final String SPACE_KEY = "space_key"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String VALUE = "value"; //$NON-NLS-1$
        public static final String DOWNLOAD_TIME = "download_time"; //$NON-NLS-1$
        
        public static final String DATABASE_CREATE_EXTENDED_PROPERTY_VALUES =
                "create table " + ExtendedPropertyValues.TABLE_NAME
                + " (" + "_id integer primary key autoincrement"
                + ", " + EXT_PROP_NAME_KEY + " integer"
                + ", " + VALUE + " text COLLATE NOCASE"
                + ", " + IS_DEFAULT_VALUE + " integer"
                + ", " + SPACE_KEY + " integer"
                + ", " + PROJECT_KEY + " integer"
                + ");";
        public static final String DATABASE_EXTENDED_PROPERTY_VALUES_002_01 =
                "alter table " + ExtendedPropertyValues.TABLE_NAME + " add column " + DOWNLOAD_TIME + " integer DEFAULT 0" + ";";
    }

    public class Discussions {
        public static final String TABLE_NAME = "discussions"; //$NON-NLS-1$

        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String PLI_KEY = "pli_key"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String REMARKS = "remarks"; //$NON-NLS-1$
        public static final String ACTION = "action"; //$NON-NLS-1$
        public static final String ACTION_LABEL = "action_label"; //$NON-NLS-1$
        public static final String TIME = "time"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String EXTERNAL_KEY = "external_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_GUID = "project_item_guid"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_DISCUSSIONS =
                "create table "
                + TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + ACTION + " integer"
                + ", " + ACTION_LABEL + " text not null"
                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                + ", " + PLI_KEY + " integer"
                + ", " + PROJECT_KEY + " integer"
                + ", " + REMARKS + " text"
                + ", " + TIME + " integer"
                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                + ");";

        public static final String DATABASE_DISCUSSIONS_006_01 =
                "alter table " + Discussions.TABLE_NAME + " add column " + Discussions.EXTERNAL_KEY + " integer DEFAULT 0";
        public static final String DATABASE_DISCUSSIONS_006_02 =
                "alter table " + Discussions.TABLE_NAME + " add column " + Discussions.PROJECT_ITEM_GUID + " text";
        public static final String DATABASE_DISCUSSIONS_006_03 =
                "alter table " + Discussions.TABLE_NAME + " add column " + Discussions.SYNC_TIME + " integer DEFAULT 0";
        
    }

    public static class Plis {
        public static final String TABLE_NAME = "punch_list_items"; //$NON-NLS-1$

        public static final String CAPTURED_DATE = "captured_date"; //$NON-NLS-1$
        public static final String DESCRIPTION = "description"; //$NON-NLS-1$
        public static final String DISCIPLINE = "discipline"; //$NON-NLS-1$
        public static final String DISCUSSION_LOG_COUNT = "discussion_log_count"; //$NON-NLS-1$
        public static final String DUEDATE = "due_date"; //$NON-NLS-1$
        @Deprecated
        public static final String ELEMENT = "element"; //$NON-NLS-1$
        @Deprecated
        public static final String GUID = "guid"; //$NON-NLS-1$
        @Deprecated
        public static final String ID = "id"; //$NON-NLS-1$
        public static final String KEYWORDS = "keywords"; //$NON-NLS-1$
        public static final String LOCATION = "location"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        @Deprecated
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "project_item_key"; //$NON-NLS-1$
        public static final String PURPOSE = "purpose"; //$NON-NLS-1$
        public static final String SPACE_GUID = "space_guid"; //$NON-NLS-1$
        public static final String SPEC_SECTION = "spec_section"; //$NON-NLS-1$
        public static final String STATUS_KEY = "status_key"; //$NON-NLS-1$
        public static final String STATUS_LABEL = "status_label"; //$NON-NLS-1$
        public static final String STATUS_LABEL_PREV = "status_label_prev"; //$NON-NLS-1$
        public static final String STATUS_TYPE = "status_type"; //$NON-NLS-1$
        public static final String STATUS_TYPE_PREV = "status_type_prev"; //$NON-NLS-1$
        public static final String SUPPORTING_DOCS_COUNT = "supporting_docs_count"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String TYPE = "type"; //$NON-NLS-1$
        @Deprecated
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_PLIS =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + CAPTURED_DATE + " integer"
                        + ", " + DESCRIPTION + " text"
                        + ", " + DISCIPLINE + " text"
                        + ", " + DISCUSSION_LOG_COUNT + " integer"
                        + ", " + DUEDATE + " integer"
                        + ", " + ELEMENT + " text COLLATE NOCASE"
                        + ", " + GUID + " text not null"
                        + ", " + ID + " text COLLATE NOCASE"
                        + ", " + KEYWORDS + " text"
                        + ", " + LOCATION + " text"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + PURPOSE + " text"
                        + ", " + SPACE_GUID + " text not null"
                        + ", " + SPEC_SECTION + " text"
                        + ", " + STATUS_KEY + " integer"
                        + ", " + STATUS_LABEL + " text"
                        + ", " + STATUS_TYPE + " integer"
                        + ", " + STATUS_LABEL_PREV + " text"
                        + ", " + STATUS_TYPE_PREV + " integer DEFAULT -1"
                        + ", " + SUPPORTING_DOCS_COUNT + " integer"
                        + ", " + TYPE + " text"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + ", " + VERSION_NUMBER + " text"
                        + ");";

        /**
         * Builds the PLIs table without the old columns {@link #ELEMENT}, {@link #GUID}, {@link #ID},
         * {@link #VERSION_NUMBER} and {@link #PROJECT_KEY}.
         */
        public static String getDatabaseCreatePlis02(String name, boolean temporary) {
            String body =
                        "create "
                                + ((temporary) ? "temporary " : "")
                                + "table "
                                + name                            
                                + " ("
                                + "_id integer primary key autoincrement"
                                + ", " + CAPTURED_DATE + " integer DEFAULT 0" 
                                + ", " + DESCRIPTION + " text"
                                + ", " + DISCIPLINE + " text"
                                + ", " + DISCUSSION_LOG_COUNT + " integer DEFAULT 0" 
                                + ", " + DUEDATE + " integer DEFAULT 0" 
                                + ", " + KEYWORDS + " text"
                                + ", " + LOCATION + " text"
                                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                                + ", " + PROJECT_ITEM_KEY + " integer"
                                + ", " + PURPOSE + " text"
                                + ", " + SPACE_GUID + " text not null"
                                + ", " + SPEC_SECTION + " text"
                                + ", " + STATUS_KEY + " integer"
                                + ", " + STATUS_LABEL + " text"
                                + ", " + STATUS_TYPE + " integer"
                                + ", " + STATUS_LABEL_PREV + " text"
                                + ", " + STATUS_TYPE_PREV + " integer DEFAULT -1"
                                + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                                + ", " + SYNC_TIME + " integer DEFAULT 0"
                                + ", " + TYPE + " text"
                                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                                + ");";
            return body;
        }
        
        // Copies the columns of the table built by getDatabaseCreatePlis02, in the same order.
        public static String getDatabaseInsertPlis02(String sourceName, String destinationName) {
            String body =
                    "insert into " + destinationName 
                            + " select "      
                            + "_id"
                            + "," + CAPTURED_DATE
                            + "," + DESCRIPTION
                            + "," + DISCIPLINE
                            + "," + DISCUSSION_LOG_COUNT
                            + "," + DUEDATE
                            + "," + KEYWORDS
                            + "," + LOCATION
                            + "," + MODIFIED_TIME
                            + "," + PROJECT_ITEM_KEY
                            + "," + PURPOSE
                            + "," + SPACE_GUID
                            + "," + SPEC_SECTION
                            + "," + STATUS_KEY
                            + "," + STATUS_LABEL
                            + "," + STATUS_TYPE
                            + "," + STATUS_LABEL_PREV
                            + "," + STATUS_TYPE_PREV
                            + "," + SUPPORTING_DOCS_COUNT
                            + "," + SYNC_TIME
                            + "," + TYPE
                            + "," + UPLOAD_TIME
                            + " from " + sourceName;
            return body;
        }
    }

    public static class Notes {
        public static final String TABLE_NAME = "notes"; //$NON-NLS-1$
        
        public static final String ALTITUDE = "altitude"; //$NON-NLS-1$
        public static final String CREATION_DATE = "creation_date"; //$NON-NLS-1$
        public static final String DESCRIPTION = "description"; //$NON-NLS-1$
        public static final String DESCRIPTION_PREVIOUS = "description_previous"; //$NON-NLS-1$
        public static final String DOWNLOAD_TO_DEVICE = "download_to_device"; //$NON-NLS-1$
        public static final String EXTERNAL_ID = "external_id"; //$NON-NLS-1$ 
        @Deprecated
        public static final String GUID = "guid"; //$NON-NLS-1$
        @Deprecated
        public static final String ID = "id"; //$NON-NLS-1$
        public static final String KEYWORDS = "keywords"; //$NON-NLS-1$
        public static final String LATITUDE = "latitude"; //$NON-NLS-1$
        public static final String LONGITUDE = "longitude"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        @Deprecated
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "project_item_key"; //$NON-NLS-1$
        public static final String SPACE_GUID = "space_guid"; //$NON-NLS-1$
        @Deprecated
        public static final String SUBJECT = "subject"; //$NON-NLS-1$
        public static final String SUPPORTING_DOCS_COUNT = "supporting_docs_count"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        @Deprecated
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_NOTES =
                "create table "
                        + Notes.TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + ALTITUDE + " real DEFAULT 0"
                        + ", " + CREATION_DATE + " integer DEFAULT 0"
                        + ", " + DESCRIPTION + " text"
                        + ", " + DESCRIPTION_PREVIOUS + " text"
                        + ", " + DOWNLOAD_TO_DEVICE + " integer DEFAULT 1"
                        + ", " + EXTERNAL_ID + " text"
                        + ", " + GUID + " text not null"
                        + ", " + ID + " text COLLATE NOCASE"
                        + ", " + KEYWORDS + " text"
                        + ", " + LATITUDE + " real DEFAULT 0"
                        + ", " + LONGITUDE + " real DEFAULT 0"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + "nid_guid" + " text"
                        + ", " + "nid_user_key" + " integer"
                        + ", " + "organization_guid" + " text"
                        + ", " + "organization_key" + " integer"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + SPACE_GUID + " text"
                        + ", " + SUBJECT + " text"
                        + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                        + ", " + SYNC_TIME + " integer DEFAULT 0"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + ", " + VERSION_NUMBER + " text"
                        + ");";
        
        /**
         * The database no longer includes the old Notes columns {@link #GUID}, {@link #ID}, {@link #PROJECT_KEY},
         * {@link #SUBJECT}, and {@link #VERSION_NUMBER}.
         */
        public static String getDatabaseCreateNotes02(String name, boolean temporary) {
            String body =
                        "create "
                                + ((temporary) ? "temporary " : "")
                                + "table "
                                + name                            
                                + " ("
                                + "_id integer primary key autoincrement"
                                + ", " + ALTITUDE + " real DEFAULT 0"
                                + ", " + CREATION_DATE + " integer DEFAULT 0"
                                + ", " + DESCRIPTION + " text"
                                + ", " + DESCRIPTION_PREVIOUS + " text"
                                + ", " + DOWNLOAD_TO_DEVICE + " integer DEFAULT 1"
                                + ", " + EXTERNAL_ID + " text"                        
                                + ", " + KEYWORDS + " text"
                                + ", " + LATITUDE + " real DEFAULT 0"
                                + ", " + LONGITUDE + " real DEFAULT 0"
                                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                                + ", " + PROJECT_ITEM_KEY + " integer"
                                + ", " + SPACE_GUID + " text"
                                + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                                + ", " + SYNC_TIME + " integer DEFAULT 0"
                                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                                + ");";
            return body;
        }
        
        // Copies the columns of the table built by getDatabaseCreateNotes02, in the same order.
        public static String getDatabaseInsertNotes02(String sourceName, String destinationName) {
            String body =
                    "insert into " + destinationName 
                            + " select "      
                            + "_id"
                            + "," + ALTITUDE
                            + "," + CREATION_DATE
                            + "," + DESCRIPTION
                            + "," + DESCRIPTION_PREVIOUS
                            + "," + DOWNLOAD_TO_DEVICE
                            + "," + EXTERNAL_ID                       
                            + "," + KEYWORDS
                            + "," + LATITUDE
                            + "," + LONGITUDE
                            + "," + MODIFIED_TIME
                            + "," + PROJECT_ITEM_KEY
                            + "," + SPACE_GUID
                            + "," + SUPPORTING_DOCS_COUNT
                            + "," + SYNC_TIME
                            + "," + UPLOAD_TIME
                            + " from " + sourceName;
                            return body;
        }
    }
    
    public static class ActionItems {
        public static final String TABLE_NAME = "action_items"; //$NON-NLS-1$
        
        public static final String STATUS_LABEL = "status_label"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String DESCRIPTION = "description"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "project_item_key"; //$NON-NLS-1$
        public static final String DUEDATE = "due_date"; //$NON-NLS-1$
        public static final String STATUS_TYPE_PREV = "status_type_prev"; //$NON-NLS-1$
        public static final String STATUS_KEY = "status_key"; //$NON-NLS-1$
        public static final String SUPPORTING_DOCS_COUNT = "supporting_docs_count"; //$NON-NLS-1$
        public static final String PRIORITY = "priority"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String DISCIPLINES = "disciplines"; //$NON-NLS-1$
        public static final String STATUS_TYPE = "status_type"; //$NON-NLS-1$
        public static final String TYPE = "type"; //$NON-NLS-1$
        public static final String STATUS_LABEL_PREV = "status_label_prev"; //$NON-NLS-1$
        public static final String CREATION_DATE = "creation_date"; //$NON-NLS-1$
        
        public static final String DATABASE_CREATE_ACTION_ITEMS =
                "create table "
                + TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + CREATION_DATE + " integer"
                + ", " + DESCRIPTION + " text"
                + ", " + DISCIPLINES + " text"
                + ", " + DUEDATE + " integer DEFAULT 0"
                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                + ", " + PRIORITY + " text"
                + ", " + PROJECT_ITEM_KEY + " integer"
                + ", " + STATUS_KEY + " integer"
                + ", " + STATUS_LABEL + " text"
                + ", " + STATUS_LABEL_PREV + " text"
                + ", " + STATUS_TYPE + " integer"
                + ", " + STATUS_TYPE_PREV + " integer DEFAULT -1"
                + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                + ", " + SYNC_TIME + " integer DEFAULT 0"
                + ", " + TYPE + " text"
                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                + ");";
    }

    public class Spaces {
        public static final String TABLE_NAME = "spaces"; //$NON-NLS-1$

        public static final String EXTENDED_PROPERTIES_KEY = "extended_properties_key"; //$NON-NLS-1$
        public static final String GUID = "guid"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String NAME = "name"; //$NON-NLS-1$
        public static final String NID_GUID = "nid_guid"; //$NON-NLS-1$
        public static final String NID_USER_KEY = "nid_user_key"; //$NON-NLS-1$
        public static final String NUMBER = "number"; //$NON-NLS-1$
        public static final String ORGANIZATION_GUID = "organization_guid"; //$NON-NLS-1$
        public static final String ORGANIZATION_KEY = "organization_key"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String ROOM_DATA_SHEET_KEY = "room_data_sheet_key"; //$NON-NLS-1$
        public static final String ROOM_DATA_SHEET_PATH = "room_data_sheet_path"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String SYSTEM_TYPE = "system_type"; //$NON-NLS-1$
        public static final String TYPE = "type"; //$NON-NLS-1$
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_SPACES =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + EXTENDED_PROPERTIES_KEY + " integer"
                        + ", " + GUID + " text not null"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + NAME + " text COLLATE NOCASE"
                        + ", " + NUMBER + " text COLLATE NOCASE"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + ROOM_DATA_SHEET_KEY + " integer"
                        + ", " + ROOM_DATA_SHEET_PATH + " text"
                        + ", " + SYSTEM_TYPE + " text"
                        + ", " + TYPE + " text"
                        + ", " + VERSION_NUMBER + " integer "
                        + ");";
        
        public static final String DATABASE_CREATE_SPACES_001 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.SYNC_TIME + " integer DEFAULT 0" + ";";
        
        public static final String DATABASE_CREATE_SPACES_002 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.NID_GUID + " text;";
        
        public static final String DATABASE_CREATE_SPACES_003 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.ORGANIZATION_GUID + " text;";
        
        public static final String DATABASE_CREATE_SPACES_004 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.NID_USER_KEY + " integer;";
        
        public static final String DATABASE_CREATE_SPACES_005 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.ORGANIZATION_KEY + " integer;";
    }

    public class Descriptions {
        public static final String TABLE_NAME = "descriptions"; //$NON-NLS-1$

        public static final String ELEMENT_KEY = "element_key"; //$NON-NLS-1$
        public static final String LAST_USED = "last_used"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String TEXT = "text"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_DESCRIPTIONS =
                "create table "
                        + Descriptions.TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + LAST_USED + " integer DEFAULT 0"
                        + ", " + ELEMENT_KEY + " integer"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + TEXT + " text not null COLLATE NOCASE"
                        + "); ";
    }

    public class Elements {
        public static final String TABLE_NAME = "elements"; //$NON-NLS-1$
        
        public static final String LAST_USED = "last_used"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String NAME = "name"; //$NON-NLS-1$
        public static final String EXTERNAL_KEY = "external_key"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_ELEMENTS =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + EXTERNAL_KEY + " integer"
                        + ", " + LAST_USED + " integer DEFAULT 0"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + NAME + " text not null COLLATE NOCASE"
                        + ", " + PROJECT_KEY + " integer"
                        + "); ";
    }
    
    public class Settings {
        public static final String TABLE_NAME = "project_settings"; //$NON-NLS-1$
        
        public static final String KEYWORD_INDEX = "keyword_index"; //$NON-NLS-1$
        public static final String LABEL = "label"; //$NON-NLS-1$
        public static final String LIST_NAME = "list_name"; //$NON-NLS-1$
        public static final String LIST_TYPE = "list_type"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String VALUE = "value"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_SETTINGS =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + KEYWORD_INDEX + " integer"
                        + ", " + LIST_NAME + " text"
                        + ", " + LIST_TYPE + " integer"
                        + ", " + LABEL + " text"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + VALUE + " text"
                        + ");";
    }
    
    public class RelatedFiles {
        public static final String TABLE_NAME = "related_files"; //$NON-NLS-1$

        @Deprecated
        public static final int RelatedFileProjectItemTypePunchList = 0;
        @Deprecated
        public static final int RelatedFileProjectItemTypeSpace = 1;
        @Deprecated
        public static final int RelatedFileProjectItemTypeNote = 2;
        @Deprecated 
        public static final int RelatedFileProjectItemTypeEmail = 3; 
        
        public static final String FILE_KEY = "file_key"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "pi_key";
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_TYPE = "project_item_type_key";
        public static final String DELETED = "deleted"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_TABLE_KEY = "pit_key"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_RELATED_FILES =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + PROJECT_ITEM_TYPE + " integer"
                        + ",  " + FILE_KEY + " integer"
                        + ", " + PROJECT_ITEM_KEY + " integer"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ");";
        
        public static final String DATABASE_CREATE_RELATED_FILES_002_01 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + DELETED + " integer DEFAULT 0" + ";";
        
        public static final String DATABASE_CREATE_RELATED_FILES_002_02 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + VERSION_NUMBER + " text;";

        public static final String DATABASE_CREATE_RELATED_FILES_003 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + SYNC_TIME + " integer DEFAULT 0" + ";";

        public static final String DATABASE_CREATE_RELATED_FILES_006 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + PROJECT_ITEM_TABLE_KEY + " integer;";
    }

    public class Files {
        public static final String TABLE_NAME = "files"; //$NON-NLS-1$

        public static final String LOCAL_PATH = "local_path"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_LENGTH = "project_length"; //$NON-NLS-1$
        public static final String PROJECT_MODIFIED_TIME = "project_modified_time"; //$NON-NLS-1$
        public static final String PROJECT_PATH = "project_path"; //$NON-NLS-1$
        public static final String PROJECT_GUID = "project_guid"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String DOWNLOAD_URL = "download_url"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_FILES =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + LOCAL_PATH + " text"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_LENGTH + " integer DEFAULT 0"
                        + ", " + PROJECT_MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_PATH + " text"
                        + ", " + PROJECT_GUID + " text"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + "); ";
        
        public static final String DATABASE_CREATE_FILES_001_1 =
                "alter table " + Files.TABLE_NAME + " add column " + Files.SYNC_TIME + " integer DEFAULT 0" + ";";

        public static final String DATABASE_CREATE_FILES_001_2 =
                "alter table " + Files.TABLE_NAME + " add column " + Files.DOWNLOAD_URL + " text;";
    }

    public class DbHelper extends SQLiteOpenHelper {

        /**
         * Helper for the database that holds all tables.
         * @param factory     factory for creating cursor objects, or null for the default
         * @param version     number of the database (starting at 1); if the database is older,
         *                     SQLiteOpenHelper.onUpgrade will be used to upgrade the database
         */
        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            Log.d("DbAdapter", "DbHelper (SQLiteOpenHelper)"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            enableForeignKeyConstraints(db);
            createTablesAndIndexes201110131(db);
            
            // Bring the freshly created schema up to the current version.
            onUpgrade(db, DATABASE_VERSION_001, DATABASE_VERSION);
        }
        
        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            db.setForeignKeyConstraintsEnabled(true);
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            enableForeignKeyConstraints(db);
        }
        
        private void enableForeignKeyConstraints(SQLiteDatabase db) {
            try {
                if(!db.isReadOnly()) {
                    // The PRAGMA is only run on a writable database.
                    db.execSQL("PRAGMA foreign_keys=ON;");
                }
            } catch(Exception e) {
                Log.e("DbAdapter", "Error in enableForeignKeyConstraints", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            enableForeignKeyConstraints(db);
            
            // reset if upgrading from anything except a released version
            if (!_upgradeVersions.contains(oldVersion))
            {
                Log.w("DbAdapter", "Database version " + oldVersion + " is not a released version; dropping and creating!");
                dropTablesAndIndexes201110131(db);
                createTablesAndIndexes201110131(db);
                oldVersion = DATABASE_VERSION_001;
            }

            if (oldVersion == DATABASE_VERSION_001)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table projects add column supported_server_version integer DEFAULT 0;");

                db.execSQL("alter table related_contacts add column last_used integer DEFAULT 0;");

                oldVersion = DATABASE_VERSION_002;
            }
            if (oldVersion == DATABASE_VERSION_002)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table globals add column current_note text;");
                db.execSQL("alter table globals add column current_contact text;");
                db.execSQL("alter table globals add column current_organization text;");

                db.execSQL("alter table projects add column latitude_calculated real DEFAULT 0;");
                db.execSQL("alter table projects add column longitude_calculated real DEFAULT 0;");
                db.execSQL("alter table projects add column my_project_display_order integer DEFAULT 2147483647;");
                db.execSQL("alter table projects add column project_code text;");
                db.execSQL("alter table projects add column distance_in_meters_calculated real DEFAULT 1.0E9;");
                db.execSQL("alter table projects add column last_accessed integer DEFAULT 0;");
                
                db.execSQL("alter table related_files add column deleted integer DEFAULT 0;");
                db.execSQL("alter table related_files add column version_number text;");

                db.execSQL("alter table extended_property_names add column download_time integer DEFAULT 0;");

                db.execSQL("alter table extended_property_values add column download_time integer DEFAULT 0;");

                db.execSQL("create table notes (_id integer primary key autoincrement, " +
                        "altitude real DEFAULT 0, " +
                        "creation_date integer DEFAULT 0, " +
                        "description text, " +
                        "description_previous text, " +
                        "download_to_device integer DEFAULT 1, " +
                        "external_id text, " +
                        "guid text not null, " +
                        "id text COLLATE NOCASE, " +
                        "keywords text, " +
                        "latitude real DEFAULT 0, " +
                        "longitude real DEFAULT 0, " +
                        "modified_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "nid_user_key integer, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "project_key integer, " +
                        "space_guid text, " +
                        "subject text, " +
                        "supporting_docs_count integer DEFAULT 0, " +
                        "sync_time integer DEFAULT 0, " +
                        "upload_time integer DEFAULT 0, " +
                        "version_number text" +
                        ");");
                db.execSQL("CREATE INDEX notes_PROJECT_KEY ON notes (project_key)");
                db.execSQL("CREATE INDEX notes_GUID ON notes (guid)");
                db.execSQL("CREATE INDEX notes_SPACE_GUID ON notes (space_guid)");

                oldVersion = DATABASE_VERSION_003;
            }

            if (oldVersion == DATABASE_VERSION_003)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("create table organizations (_id integer primary key autoincrement, " +
                        "app text, " +
                        "app_version text, " +
                        "auth_url text, " +
                        "connected integer DEFAULT 0, " +
                        "enterprise_subscription integer DEFAULT 0, " +
                        "guid text, " +
                        "host_role text, " +
                        "host_username text, " +
                        "name text, " +
                        "nid_guid text, " +
                        "nid_user_key integer, " +
                        "sync_time integer DEFAULT 0);");
                db.execSQL("create table organization_suggestions (_id integer primary key autoincrement, " +
                        "app text, " +
                        "app_version text, " +
                        "auth_url text, " +
                        "claimed integer DEFAULT 0, " +
                        "enterprise_subscription integer DEFAULT 0, " +
                        "guid text, " +
                        "host_role text, " +
                        "host_username text, " +
                        "name text, " +
                        "nid_guid text, " +
                        "nid_user_key integer);");

                db.execSQL("create table company (_id integer primary key autoincrement, " +
                        "discipline_list text, " +
                        "guid text, " +
                        "has_office_locations integer DEFAULT 0, " +
                        "name text COLLATE NOCASE, " +
                        "note_text text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "show_in_company_lists integer DEFAULT 0, " +
                        "spec_section_list text, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "nid_user_key integer, " +
                        "web_url text);");
                db.execSQL("create table office_location (_id integer primary key autoincrement, " +
                        "address_city text, " +
                        "address_country text, " +
                        "address_postal_code text, " +
                        "address_state text, " +
                        "address_street text, " +
                        "address_type text, " +
                        "company_id text, " +
                        "fax_number text, " +
                        "guid text, " +
                        "phone_number text, " +
                        "location_name text, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "primary_location integer DEFAULT 0, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("create table project_team_members (_id integer primary key autoincrement, " +
                        "contact_id text, " +
                        "guid text, " +
                        "modified_time integer DEFAULT 0, " +
                        "nix_user integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "primary_contact integer DEFAULT 0, " +
                        "project_key integer, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("create table project_team_group_members (_id integer primary key autoincrement, " +
                        "guid text, " +
                        "modified_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "project_team_group_id text, " +
                        "project_team_member_id text, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("create table project_team_groups (_id integer primary key autoincrement, " +
                        "group_name text, " +
                        "guid text, " +
                        "modified_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("alter table projects add column server_timestamp integer DEFAULT 0;");
                db.execSQL("alter table projects add column nid_guid text;");
                db.execSQL("alter table projects add column organization_guid text;");
                db.execSQL("alter table projects add column url text;");
                db.execSQL("alter table projects add column is_favorite integer DEFAULT 0;");
                db.execSQL("alter table projects add column project_email_address text;");
                db.execSQL("alter table projects add column enterprise_subscription integer DEFAULT 0;");
                db.execSQL("alter table projects add column nid_user_key integer;");
                db.execSQL("alter table projects add column organization_key integer;");

                db.execSQL("alter table contacts add column company_id text;");
                db.execSQL("alter table contacts add column office_location_id text;");
                db.execSQL("alter table contacts add column department_name text;");
                db.execSQL("alter table contacts add column job_title text;");
                db.execSQL("alter table contacts add column discipline_list text;");
                db.execSQL("alter table contacts add column phone_number_home text;");
                db.execSQL("alter table contacts add column fax_number text;");
                db.execSQL("alter table contacts add column address_city text;");
                db.execSQL("alter table contacts add column address_country text;");
                db.execSQL("alter table contacts add column address_postal_code text;");
                db.execSQL("alter table contacts add column address_state text;");
                db.execSQL("alter table contacts add column address_street text;");
                db.execSQL("alter table contacts add column address_type text;");
                db.execSQL("alter table contacts add column use_office_address integer DEFAULT 0;");
                db.execSQL("alter table contacts add column note_text text;");
                db.execSQL("alter table contacts add column nix_user integer DEFAULT 0;");
                db.execSQL("alter table contacts add column roles text;");
                db.execSQL("alter table contacts add column show_in_contact_lists integer DEFAULT 1;");
                db.execSQL("alter table contacts add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table contacts add column web_url text;");
                db.execSQL("alter table contacts add column nid_guid text;");
                db.execSQL("alter table contacts add column organization_guid text;");
                db.execSQL("alter table contacts add column nid_user_key integer;");
                db.execSQL("alter table contacts add column organization_key integer;");

                db.execSQL("alter table users add column in_directory integer DEFAULT 0;");
                db.execSQL("alter table users add column nfid_plus integer DEFAULT 0;");
                db.execSQL("alter table users add column nid_guid text;");
                db.execSQL("alter table users add column guid text;");
                db.execSQL("alter table users add column app text;");
                db.execSQL("alter table users add column app_version text;");
                db.execSQL("alter table users add column server text;");
                db.execSQL("alter table users add column organization_guid text;");
                db.execSQL("alter table users add column nid_user_key integer;");
                db.execSQL("alter table users add column organization_key integer;");

                db.execSQL("alter table related_contacts add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table related_contacts add column nid_guid text;");
                db.execSQL("alter table related_contacts add column organization_guid text;");
                db.execSQL("alter table related_contacts add column nid_user_key integer;");
                db.execSQL("alter table related_contacts add column organization_key integer;");

                db.execSQL("alter table spaces add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table spaces add column nid_guid text;");
                db.execSQL("alter table spaces add column organization_guid text;");
                db.execSQL("alter table spaces add column nid_user_key integer;");
                db.execSQL("alter table spaces add column organization_key integer;");

                db.execSQL("alter table related_files add column sync_time integer DEFAULT 0;");

                db.execSQL("alter table files add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table files add column download_url text;");

                db.execSQL("CREATE INDEX contacts_COMPANY_ID ON contacts (company_id)");
                db.execSQL("CREATE INDEX contacts_FIRST_NAME ON contacts (first_name)");
                db.execSQL("CREATE INDEX contacts_LAST_NAME ON contacts (last_name)");
                db.execSQL("CREATE INDEX contacts_EMAIL_ADDRESS ON contacts (email_address)");
                db.execSQL("CREATE INDEX contacts_NID_GUID ON contacts (nid_guid)");
                db.execSQL("CREATE INDEX contacts_OFFICE_LOCATION_ID ON contacts (office_location_id)");
                db.execSQL("CREATE INDEX contacts_ORGANIZATION_GUID ON contacts (organization_guid)");
                db.execSQL("CREATE INDEX relatedcontacts_NID_GUID ON related_contacts (nid_guid)");
                db.execSQL("CREATE INDEX relatedcontacts_ITEM_TYPE ON related_contacts (item_type)");
                db.execSQL("CREATE INDEX relatedcontacts_ORGANIZATION_GUID ON related_contacts (organization_guid)");
                db.execSQL("CREATE INDEX relatedcontacts_multi1 ON related_contacts (nid_guid,contact_id,project_key,item_type)");
                db.execSQL("CREATE INDEX companies_GUID ON company (guid)");
                db.execSQL("CREATE INDEX companies_NID_GUID ON company (nid_guid)");
                db.execSQL("CREATE INDEX companies_NAME ON company (name)");
                db.execSQL("CREATE INDEX companies_ORGANIZATION_GUID ON company (organization_guid)");
                db.execSQL("CREATE INDEX organizations_GUID ON organizations (guid)");
                db.execSQL("CREATE INDEX organizations_NID_GUID ON organizations (nid_guid)");
                db.execSQL("CREATE INDEX officeLocations_GUID ON office_location (guid)");
                db.execSQL("CREATE INDEX officeLocations_NID_GUID ON office_location (nid_guid)");
                db.execSQL("CREATE INDEX officeLocations_ORGANIZATION_GUID ON office_location (organization_guid)");
                db.execSQL("CREATE INDEX projects_ORGANIZATION_GUID ON projects (organization_guid)");
                db.execSQL("CREATE INDEX projectTeamMembers_GUID ON project_team_members (guid)");
                db.execSQL("CREATE INDEX projectTeamMembers_PROJECT_KEY ON project_team_members (project_key)");
                db.execSQL("CREATE INDEX projectTeamMembers_CONTACT_ID ON project_team_members (contact_id)");
                db.execSQL("CREATE INDEX projectTeamMembers_ORGANIZATION_GUID ON project_team_members (organization_guid)");
                db.execSQL("CREATE INDEX projectTeamMembers_NID_GUID ON project_team_members (nid_guid)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_GUID ON project_team_group_members (guid)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_PROJECT_TEAM_GROUP_ID ON project_team_group_members (project_team_group_id)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_PROJECT_TEAM_MEMBER_ID ON project_team_group_members (project_team_member_id)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_ORGANIZATION_GUID ON project_team_group_members (organization_guid)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_NID_GUID ON project_team_group_members (nid_guid)");
                db.execSQL("CREATE INDEX projectTeamGroups_GUID ON project_team_groups (guid)");
                db.execSQL("CREATE INDEX projectTeamGroups_NID_GUID ON project_team_groups (nid_guid)");
                db.execSQL("CREATE INDEX projectTeamGroups_GROUP_NAME ON project_team_groups (group_name)");
                db.execSQL("CREATE INDEX projectTeamGroups_ORGANIZATION_GUID ON project_team_groups (organization_guid)");

                oldVersion = DATABASE_VERSION_004;
            }

            if (oldVersion == DATABASE_VERSION_004)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table users add column need_to_accept_terms_and_conditions integer DEFAULT 0;");
                db.execSQL("alter table users add column terms_and_conditions text;");

                db.execSQL("alter table projects add column need_to_accept_terms_and_conditions integer DEFAULT 0;");
                db.execSQL("alter table projects add column terms_and_conditions text;");

                oldVersion = DATABASE_VERSION_005;
            }
            if (oldVersion == DATABASE_VERSION_005)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table globals add column current_email_item text;");

                db.execSQL("create table email_items (_id integer primary key autoincrement, "+
                        "attachment_names text, "+
                        "body_html text, "+
                        "body_summary text, "+
                        "body_text text, "+
                        "cc_display text, "+
                        "cc_smtp_addresses text, "+
                        "download_time integer DEFAULT 0, "+
                        "contents_downloaded integer DEFAULT 0, "+
                        "from_display text, "+
                        "from_smtp_address text COLLATE NOCASE, "+
                        "importance integer DEFAULT 0, "+
                        "list_all integer DEFAULT 0, "+
                        "list_pinned integer DEFAULT 0, "+
                        "list_search integer DEFAULT 0, "+
                        "list_to_me integer DEFAULT 0, "+
                        "message_file_id text, "+
                        "modified_time integer DEFAULT 0, "+
                        "nid_guid text, "+
                        "nid_user_key integer, "+
                        "organization_guid text, "+
                        "organization_key integer, "+
                        "project_key integer, "+
                        "normalized_subject text, "+
                        "sent_date_utc integer DEFAULT 0, "+
                        "size integer DEFAULT 0, "+
                        "subject text, "+
                        "to_display text, "+
                        "to_smtp_addresses text"+
                        ");");

                db.execSQL("CREATE INDEX email_items_sent_date_utc ON email_items (sent_date_utc)");

                oldVersion = DATABASE_VERSION_006;
            }
            if (oldVersion == DATABASE_VERSION_006)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("create table project_items (_id integer primary key autoincrement, "
                    + "category_filter_mask integer DEFAULT 0, "
                    + "guid text not null, "
                    + "item_type integer DEFAULT 0, "
                    + "name text, "
                    + "nid_guid text, "
                    + "nid_user_key integer, "
                    + "number text COLLATE NOCASE, "
                    + "organization_guid text, "
                    + "organization_key integer, "
                    + "project_key integer, "
                    + "version_number integer DEFAULT 0);");

                db.execSQL("create table action_items (_id integer primary key autoincrement, "
                    + "creation_date integer, "
                    + "description text, "
                    + "disciplines text, "
                    + "due_date integer DEFAULT 0, "
                    + "modified_time integer DEFAULT 0, "
                    + "priority text, "
                    + "project_item_key integer, "
                    + "status_key integer, "
                    + "status_label text, "
                    + "status_label_prev text, "
                    + "status_type integer, "
                    + "status_type_prev integer DEFAULT -1, "
                    + "supporting_docs_count integer DEFAULT 0, "
                    + "sync_time integer DEFAULT 0, "
                    + "type text, "
                    + "upload_time integer DEFAULT 0);");

                db.execSQL("create table histories (_id integer primary key autoincrement, "
                    + "contact_display text, "
                    + "date integer, "
                    + "description text, "
                    + "project_item_key integer, "
                    + "project_key integer, "
                    + "status integer, "
                    + "status_label text, "
                    + "type text);");

                db.execSQL("alter table related_files add column pit_key integer;");

                upgrade20140627NotesToProjectItems(db);

                upgrade20140723PlisToProjectItems(db);

                upgrade20140723RelatedItemsProjectItemTypeValues(db);

                db.execSQL("alter table discussions add column external_key integer DEFAULT 0");
                db.execSQL("alter table discussions add column project_item_guid text");
                db.execSQL("alter table discussions add column sync_time integer DEFAULT 0");
                
                db.execSQL("CREATE INDEX projectItems_ITEM_TYPE ON project_items (item_type)");
                db.execSQL("CREATE INDEX projectItems_PROJECT_KEY ON project_items (project_key)");
                db.execSQL("CREATE INDEX projectItems_ORGANIZATION_GUID ON project_items (organization_guid)");
                db.execSQL("CREATE INDEX projectItems_NID_GUID ON project_items (nid_guid)");
                db.execSQL("CREATE INDEX notes_PROJECT_ITEM_KEY ON notes (project_item_key)");
                db.execSQL("CREATE INDEX notes_SPACE_GUID ON notes (space_guid)");
            }

            Log.w("DbAdapter", "Upgrade complete.");

        }

        private void upgrade20140627NotesToProjectItems(SQLiteDatabase db)
        {
            Cursor cursorOld = null;
            try
            {
                db.beginTransaction();
                db.execSQL(Notes.getDatabaseCreateNotes02("notes_t1", true));
                
                cursorOld = db.query(false, "notes", null, null, null, null, null, null, null);
                
                if (cursorOld != null && cursorOld.moveToFirst())
                {
                    cursorOld.moveToFirst();
                    while(!cursorOld.isAfterLast())
                    {
                        ContentValues cvProjectItems = new ContentValues();
                        ContentValues cvNotes = new ContentValues();
                        // project item row for the note
                        cvProjectItems.put("guid", cursorOld.getString(cursorOld.getColumnIndex("guid")));
                        cvProjectItems.put("item_type", 75);
                        cvProjectItems.put("name", cursorOld.getString(cursorOld.getColumnIndex("subject")));
                        cvProjectItems.put("nid_guid", cursorOld.getString(cursorOld.getColumnIndex("nid_guid")));
                        cvProjectItems.put("nid_user_key", cursorOld.getLong(cursorOld.getColumnIndex("nid_user_key")));
                        cvProjectItems.put("number", cursorOld.getString(cursorOld.getColumnIndex("id")));
                        cvProjectItems.put("organization_guid", cursorOld.getString(cursorOld.getColumnIndex("organization_guid")));
                        cvProjectItems.put("organization_key", cursorOld.getLong(cursorOld.getColumnIndex("organization_key")));
                        cvProjectItems.put("project_key", cursorOld.getLong(cursorOld.getColumnIndex("project_key")));
                        cvProjectItems.put("version_number", cursorOld.getLong(cursorOld.getColumnIndex("version_number")));
                        long piKey = db.insert("project_items", null, cvProjectItems);

                        // note row linked to the new project item
                        cvNotes.put("_id", cursorOld.getLong(cursorOld.getColumnIndex("_id")));
                        cvNotes.put("altitude", cursorOld.getString(cursorOld.getColumnIndex("altitude")));
                        cvNotes.put("creation_date", cursorOld.getLong(cursorOld.getColumnIndex("creation_date")));
                        cvNotes.put("description", cursorOld.getString(cursorOld.getColumnIndex("description")));
                        cvNotes.put("description_previous", cursorOld.getString(cursorOld.getColumnIndex("description_previous")));
                        cvNotes.put("download_to_device", cursorOld.getLong(cursorOld.getColumnIndex("download_to_device")));
                        cvNotes.put("external_id", cursorOld.getString(cursorOld.getColumnIndex("external_id")));
                        cvNotes.put("keywords", cursorOld.getString(cursorOld.getColumnIndex("keywords")));
                        cvNotes.put("latitude", cursorOld.getString(cursorOld.getColumnIndex("latitude")));
                        cvNotes.put("longitude", cursorOld.getString(cursorOld.getColumnIndex("longitude")));
                        cvNotes.put("modified_time", cursorOld.getLong(cursorOld.getColumnIndex("modified_time")));
                        cvNotes.put("project_item_key", piKey);
                        cvNotes.put("space_guid", cursorOld.getString(cursorOld.getColumnIndex("space_guid")));
                        cvNotes.put("supporting_docs_count", cursorOld.getLong(cursorOld.getColumnIndex("supporting_docs_count")));
                        cvNotes.put("sync_time", cursorOld.getLong(cursorOld.getColumnIndex("sync_time")));
                        cvNotes.put("upload_time", cursorOld.getLong(cursorOld.getColumnIndex("upload_time")));
                        db.insert("notes_t1", null, cvNotes);
                        
                        cursorOld.moveToNext();
                    }
                }
                
                closeCursor(cursorOld);
                
                db.execSQL("drop table notes");
                db.execSQL(Notes.getDatabaseCreateNotes02("notes", false));

                db.execSQL(Notes.getDatabaseInsertNotes02("notes_t1", "notes"));
                
                db.setTransactionSuccessful();
                Log.i("DbAdapter", "Database upgrade successful: upgrade20140627NotesToProjectItems");
            }
            finally
            {
                closeCursor(cursorOld);
                db.endTransaction();
            }
        }


        private void upgrade20140723PlisToProjectItems(final SQLiteDatabase db) {
            Cursor cursorOld = null;

            try {
                db.beginTransaction();

                // Create temp database table to receive move from old Pli table.
                String sqlTempName = "punch_list_items_t1";
                String sqlCreate = Plis.getDatabaseCreatePlis02(sqlTempName, true);
                db.execSQL(sqlCreate);

                // Get all of the items from the old Plis table.
                String sqlTable = "punch_list_items";
                cursorOld = db.query(false, sqlTable, null, null, null, null, null, null, null);

                try {
                    // Transfer each PLI to a new ProjectItem and a new PLI.
                    if (cursorOld != null && cursorOld.moveToFirst()) {
                        cursorOld.moveToFirst();
                        while (!cursorOld.isAfterLast()) {
                            ContentValues cvProjectItems = new ContentValues();
                            ContentValues cvPlis = new ContentValues();

                            String sGuid = cursorOld.getString(cursorOld.getColumnIndex("guid"));
                            String sName = cursorOld.getString(cursorOld.getColumnIndex("element"));
                            String sNumber = cursorOld.getString(cursorOld.getColumnIndex("id"));
                            long lProjectKey = cursorOld.getLong(cursorOld.getColumnIndex("project_key"));
                            long lVersionNumber = cursorOld.getLong(cursorOld.getColumnIndex("version_number"));

                            cvProjectItems.put("guid", sGuid);
                            cvProjectItems.put("item_type", 17);
                            cvProjectItems.put("name", sName);
                            cvProjectItems.put("number", sNumber);
                            cvProjectItems.put("project_key", lProjectKey);
                            cvProjectItems.put("version_number", lVersionNumber);

                            long lProjectItemKey = db.insert("project_items", null, cvProjectItems);

                            long _id = cursorOld.getLong(cursorOld.getColumnIndex("_id"));
                            long captured_date = cursorOld.getLong(cursorOld.getColumnIndex("captured_date"));
                            String description = cursorOld.getString(cursorOld.getColumnIndex("description"));
                            String discipline = cursorOld.getString(cursorOld.getColumnIndex("discipline"));
                            long discussion_log_count = cursorOld.getLong(cursorOld.getColumnIndex("discussion_log_count"));
                            long due_date = cursorOld.getLong(cursorOld.getColumnIndex("due_date"));
                            String keywords = cursorOld.getString(cursorOld.getColumnIndex("keywords"));
                            String location = cursorOld.getString(cursorOld.getColumnIndex("location"));
                            long modified_time = cursorOld.getLong(cursorOld.getColumnIndex("modified_time"));
                            String purpose = cursorOld.getString(cursorOld.getColumnIndex("purpose"));
                            String space_guid = cursorOld.getString(cursorOld.getColumnIndex("space_guid"));
                            String spec_section = cursorOld.getString(cursorOld.getColumnIndex("spec_section"));
                            long status_key = cursorOld.getLong(cursorOld.getColumnIndex("status_key"));
                            String status_label = cursorOld.getString(cursorOld.getColumnIndex("status_label"));
                            String status_label_prev = cursorOld.getString(cursorOld.getColumnIndex("status_label_prev"));
                            long status_type = cursorOld.getLong(cursorOld.getColumnIndex("status_type"));
                            String status_type_prev = cursorOld.getString(cursorOld.getColumnIndex("status_type_prev"));
                            long supporting_docs_count = cursorOld.getLong(cursorOld.getColumnIndex("supporting_docs_count"));
                            String type = cursorOld.getString(cursorOld.getColumnIndex("type"));
                            long sync_time = cursorOld.getLong(cursorOld.getColumnIndex("sync_time"));
                            long upload_time = cursorOld.getLong(cursorOld.getColumnIndex("upload_time"));

                            cvPlis.put("_id", _id);
                            cvPlis.put("captured_date", captured_date);
                            cvPlis.put("description", description);
                            cvPlis.put("discipline", discipline);
                            cvPlis.put("discussion_log_count", discussion_log_count);
                            cvPlis.put("due_date", due_date);
                            cvPlis.put("keywords", keywords);
                            cvPlis.put("location", location);
                            cvPlis.put("modified_time", modified_time);
                            cvPlis.put("project_item_key", lProjectItemKey);
                            cvPlis.put("purpose", purpose);
                            cvPlis.put("space_guid", space_guid);
                            cvPlis.put("spec_section", spec_section);
                            cvPlis.put("status_key", status_key);
                            cvPlis.put("status_label", status_label);
                            cvPlis.put("status_label_prev", status_label_prev);
                            cvPlis.put("status_type", status_type);
                            cvPlis.put("status_type_prev", status_type_prev);
                            cvPlis.put("supporting_docs_count", supporting_docs_count);
                            cvPlis.put("type", type);
                            cvPlis.put("sync_time", sync_time);
                            cvPlis.put("upload_time", upload_time);

                            db.insert(sqlTempName, null, cvPlis);

                            cursorOld.moveToNext();
                        }
                    }
                } finally {
                    closeCursor(cursorOld);
                }

                // Replace the old table with the new layout and copy the converted rows back.
                String sql = "drop table " + sqlTable;
                db.execSQL(sql);

                sqlCreate = Plis.getDatabaseCreatePlis02(sqlTable, false);
                db.execSQL(sqlCreate);

                sqlCreate = Plis.getDatabaseInsertPlis02(sqlTempName, sqlTable);
                db.execSQL(sqlCreate);

                db.setTransactionSuccessful();
                Log.i("DbAdapter", "Database upgrade successful: upgrade20140723PlisToProjectItems");
            } finally {
                closeCursor(cursorOld);
                db.endTransaction();
            }
        }

        private void upgrade20140723RelatedItemsProjectItemTypeValues(final SQLiteDatabase db) {
            try {
                db.beginTransaction();

                String whereClause = "project_item_type_key=?";

                ContentValues contentValues = new ContentValues();
                String[] whereValues = { Integer.toString(3) };
                contentValues.put("project_item_type_key", 10);
                db.update("related_files", contentValues, whereClause, whereValues);

                whereValues = new String[] { Integer.toString(2) };
                contentValues.put("project_item_type_key", 75);
                db.update("related_files", contentValues, whereClause, whereValues);

                whereValues = new String[] { Integer.toString(0) };
                contentValues.put("project_item_type_key", 17);
                db.update("related_files", contentValues, whereClause, whereValues);

                whereValues = new String[] { Integer.toString(1) };
                contentValues.put("project_item_type_key", 16);
                db.update("related_files", contentValues, whereClause, whereValues);

                db.setTransactionSuccessful();
                Log.i("DbAdapter", "Database upgrade successful: upgrade20140723RelatedItemsProjectItemTypeValues");
            } finally {
                closeCursor(null);
                db.endTransaction();
            }
        }

        private void createTablesAndIndexes201110131(final SQLiteDatabase db) {
            Log.w("DbAdapter", "Creating database tables...");

            db.execSQL("create table globals (_id integer primary key autoincrement, current_pli text, current_project text, current_space text, current_user text, last_interaction_time integer DEFAULT 0);");
            db.execSQL("create table users (_id integer primary key autoincrement, contact_id text, internal integer, modified_time integer DEFAULT 0, permissions text not null, username text not null);");
            db.execSQL("create table contacts (_id integer primary key autoincrement, company text, contact_id text, email_address text, first_name text, last_name text, modified_time integer DEFAULT 0, phone_number_mobile text, phone_number_work text);");
            db.execSQL("create table related_contacts (_id integer primary key autoincrement, contact_id text, item_type text not null, item_key integer, modified_time integer DEFAULT 0, project_key integer DEFAULT -1);");
            db.execSQL("create table projects (_id integer primary key autoincrement, address_city text, address_country text, address_postal_code text, address_state text, address_street text, client text, client_project_number text, description text, downloaded integer, download_room_data_sheets integer, download_supporting_docs integer, download_time integer, folder text, guid text not null, latitude text, longitude text, modified_time integer DEFAULT 0, name text not null COLLATE NOCASE, number text COLLATE NOCASE, project_image_path text, server text, upload_time integer DEFAULT 0, user_key integer);");
            db.execSQL("create table project_settings (_id integer primary key autoincrement, keyword_index integer, list_name text, list_type integer, label text, modified_time integer DEFAULT 0, project_key integer, value text);");
            db.execSQL("create table files (_id integer primary key autoincrement, local_path text, modified_time integer DEFAULT 0, project_length integer DEFAULT 0, project_modified_time integer DEFAULT 0, project_path text, project_guid text, upload_time integer DEFAULT 0); ");
            db.execSQL("create table related_files (_id integer primary key autoincrement, project_item_type_key integer,  file_key integer, pi_key integer, modified_time integer DEFAULT 0, upload_time integer DEFAULT 0, project_key integer);");
            db.execSQL("create table errors (_id integer primary key autoincrement, download integer, item_type integer, error_type integer, error_msg text, item_key integer, modified_time integer DEFAULT 0, project_key integer);");
            db.execSQL("create table spaces (_id integer primary key autoincrement, extended_properties_key integer, guid text not null, modified_time integer DEFAULT 0, name text COLLATE NOCASE, number text COLLATE NOCASE, project_key integer, room_data_sheet_key integer, room_data_sheet_path text, system_type text, type text, version_number integer );");
            db.execSQL("create table extended_property_names (_id integer primary key autoincrement, name text not null COLLATE NOCASE, default_value text, project_key integer);");
            db.execSQL("create table extended_property_values (_id integer primary key autoincrement, extended_property_name_key integer, value text COLLATE NOCASE, is_default_value integer, space_key integer, project_key integer);");
            db.execSQL("create table punch_list_items (_id integer primary key autoincrement, captured_date integer, description text, discipline text, discussion_log_count integer, due_date integer, element text COLLATE NOCASE, guid text not null, id text COLLATE NOCASE, keywords text, location text, modified_time integer DEFAULT 0, project_key integer, purpose text, space_guid text not null, spec_section text, status_key integer, status_label text, status_type integer, status_label_prev text, status_type_prev integer DEFAULT -1, supporting_docs_count integer, type text, upload_time integer DEFAULT 0, version_number text);");
            db.execSQL("create table elements (_id integer primary key autoincrement, external_key integer, last_used integer DEFAULT 0, modified_time integer DEFAULT 0, name text not null COLLATE NOCASE, project_key integer); ");
            db.execSQL("create table descriptions (_id integer primary key autoincrement, last_used integer DEFAULT 0, element_key integer, modified_time integer DEFAULT 0, project_key integer, text text not null COLLATE NOCASE); ");
            db.execSQL("create table discussions (_id integer primary key autoincrement, action integer, action_label text not null, modified_time integer DEFAULT 0, pli_key integer, project_key integer, remarks text, time integer, upload_time integer DEFAULT 0);");

            Log.w("DbAdapter", "Creating database indexes...");

            db.execSQL("CREATE INDEX contacts_CONTACT_ID ON contacts (contact_id)");
            db.execSQL("CREATE INDEX relatedcontacts_CONTACT_ID ON related_contacts (contact_id)");
            db.execSQL("CREATE INDEX relatedcontacts_ITEM_KEY ON related_contacts (item_key)");
            db.execSQL("CREATE INDEX relatedcontacts_PROJECT_KEY ON related_contacts (project_key)");
            db.execSQL("CREATE INDEX spaces_GUID ON spaces (guid)");
            db.execSQL("CREATE INDEX spaces_PROJECT_KEY ON spaces (project_key)");
            db.execSQL("CREATE INDEX spaces_EXTENDED_PROPERTIES_KEY ON spaces (extended_properties_key)");
            db.execSQL("CREATE INDEX epv_EXT_PROP_NAME_KEY ON extended_property_values (extended_property_name_key)");
            db.execSQL("CREATE INDEX epv_PROJECT_KEY ON extended_property_values (project_key)");
            db.execSQL("CREATE INDEX epv_SPACE_KEY ON extended_property_values (space_key)");
            db.execSQL("CREATE INDEX epv_VALUE ON extended_property_values (value)");
            db.execSQL("CREATE INDEX plis_PROJECT_KEY ON punch_list_items (project_key)");
            db.execSQL("CREATE INDEX plis_GUID ON punch_list_items (guid)");
            db.execSQL("CREATE INDEX plis_SPACE_GUID ON punch_list_items (space_guid)");
            db.execSQL("CREATE INDEX settings_LIST_TYPE ON project_settings (list_type)");
            db.execSQL("CREATE INDEX settings_PROJECT_KEY ON project_settings (project_key)");
            db.execSQL("CREATE INDEX elements_PROJECT_KEY ON elements (project_key)");
            db.execSQL("CREATE INDEX descriptions_PROJECT_KEY ON descriptions (project_key)");
            db.execSQL("CREATE INDEX discussions_PROJECT_KEY ON discussions (project_key)");
            db.execSQL("CREATE INDEX discussions_PLI_KEY ON discussions (pli_key)");
            db.execSQL("CREATE INDEX files_PROJECT_GUID ON files (project_guid)");
            db.execSQL("CREATE INDEX relatedfiles_FILE_KEY ON related_files (file_key)");
            db.execSQL("CREATE INDEX relatedfiles_PROJECT_ITEM_KEY ON related_files (pi_key)");
            db.execSQL("CREATE INDEX relatedfiles_PROJECT_KEY ON related_files (project_key)");
            db.execSQL("CREATE INDEX errors_PROJECT_KEY ON errors (project_key)");
            db.execSQL("CREATE INDEX errors_ERROR_DOWNLOAD ON errors (download)");
            db.execSQL("CREATE INDEX errors_ITEM_KEY ON errors (item_key)");
            db.execSQL("CREATE INDEX errors_MODIFIED_TIME ON errors (modified_time)");
        }

        private void dropTablesAndIndexes201110131(final SQLiteDatabase db) {
            Log.w("DbAdapter", "Dropping database tables...");

            db.execSQL("DROP TABLE IF EXISTS project_items");
            db.execSQL("DROP TABLE IF EXISTS action_items");
            db.execSQL("DROP TABLE IF EXISTS histories");
            db.execSQL("DROP TABLE IF EXISTS email_items");
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS discussions");
            db.execSQL("DROP TABLE IF EXISTS descriptions");
            db.execSQL("DROP TABLE IF EXISTS elements");
            db.execSQL("DROP TABLE IF EXISTS punch_list_items");

            // Drop the extended property tables too.
            db.execSQL("DROP TABLE IF EXISTS extended_property_values");
            db.execSQL("DROP TABLE IF EXISTS extended_property_names");

            db.execSQL("DROP TABLE IF EXISTS spaces");

            db.execSQL("DROP TABLE IF EXISTS errors");
            db.execSQL("DROP TABLE IF EXISTS related_files");
            db.execSQL("DROP TABLE IF EXISTS files");

            db.execSQL("DROP TABLE IF EXISTS project_settings");
            db.execSQL("DROP TABLE IF EXISTS projects");
            db.execSQL("DROP TABLE IF EXISTS related_contacts");
            db.execSQL("DROP TABLE IF EXISTS office_location");
            db.execSQL("DROP TABLE IF EXISTS company");

            db.execSQL("DROP TABLE IF EXISTS project_team_members");
            db.execSQL("DROP TABLE IF EXISTS project_team_group_members");
            db.execSQL("DROP TABLE IF EXISTS project_team_groups");

            db.execSQL("DROP TABLE IF EXISTS ProjectTeamMembers");
            db.execSQL("DROP TABLE IF EXISTS ProjectTeamGroupMembers");
            db.execSQL("DROP TABLE IF EXISTS ProjectTeamGroups");

            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS organizations");
            db.execSQL("DROP TABLE IF EXISTS organization_suggestions");
            db.execSQL("DROP TABLE IF EXISTS globals");
        }
    }
    




    // Loader IDs
    public static class LoaderIds {
        public static final int AddConnectionOrganizationSuggestions = 1;
        public static final int ChooseSpaceDialog = 3;
        public static final int ContactDetailsCompanyContacts = 9;
        public static final int ContactDetailsProjectTeamContacts = 10;
        public static final int ContactsListContacts = 6;
        public static final int ItemsListCapture = 16;
        public static final int ItemsListTasks = 15;
        public static final int MessageDetailsSupportingDocs = 12;
        public static final int MessagesListEmail = 11;
        public static final int MoreProjects = 7;
        public static final int NotesListNotes = 5;
        public static final int NoteDetailsSupportingDocs = 4;
        public static final int ProjectListProjects = 8;
        public static final int SearchServerEmail = 14;
        public static final int UploadList = 17;

        private static int _extendedPropertyLoaderId = Integer.MAX_VALUE;
        private static final int ExtendedPropertyChooserMax = 1000;

        public static int getExtendedPropertyChooser() {
            if (_extendedPropertyLoaderId == Integer.MAX_VALUE) {
                _extendedPropertyLoaderId = Integer.MAX_VALUE - ExtendedPropertyChooserMax;
            }

            return _extendedPropertyLoaderId++;
        }
    }


    public static class SQLite {
        public static final String COLLATE_BINARY = "collate binary";
        public static final String COLLATE_NOCASE = "collate nocase";
        public static final String COLLATE_RTRIM = "collate rtrim";
        public static final String DEFAULT = "default";
        public static final String DEFAULT_0 = "default 0";
        public static final String DEFAULT_MINUS_1 = "default -1";
        public static final String INTEGER = "integer";
        public static final String NONE = "none";
        public static final String NOT_NULL = "not null";
        public static final String NUMERIC = "numeric";
        public static final String REAL = "real";
        public static final String TEXT = "text";
    }
}
