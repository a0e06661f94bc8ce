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

}
