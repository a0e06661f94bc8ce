/*
 * Configures the app's SQLite database and builds one combined search list of contacts, companies
 * and project team groups. getContactsCompaniesTeams reads the current user, project and
 * organization, builds one SELECT for each kind of item over the same contacts joins, unions them,
 * and sorts the result by the display-name column before returning a raw cursor. Static flags make
 * the generated SQL be logged on the first call in each scope, and again on the first call with
 * search text. The shared instance comes from ApplicationEx, which must create it first.
 */
package com.Sydavio.ProjectTeams;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;

public class DbAdapter extends com.Sydavio.Core.DbAdapter
{
	/**
	 * Each flag is set at most once per process; the logging block in getContactsCompaniesTeams
	 * reads and sets them.
	 */
	private static boolean _sqlLoggedOrganization = false;
	private static boolean _sqlLoggedOrganizationWithSearch = false;
	private static boolean _sqlLoggedProject = false;
	private static boolean _sqlLoggedProjectWithSearch = false;


	public static final String DATABASE_NAME = "SydavioProjectTeams.db";

	/**
	 * Column aliases taken from the SearchManager suggestion columns. Every sub-query must emit
	 * the same columns in the same order, because UNION ALL matches columns by position.
	 */
	public static final String _getContactsCompaniesTeamsGuid      = SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA; 
	public static final String _getContactsCompaniesTeamsSortColumn  = SearchManager.SUGGEST_COLUMN_TEXT_1; 
	public static final String _getContactsCompaniesTeamsGroupGuid = "group_guid";
	
	/**
	 * NAME filters on the display name, DISCIPLINE filters on discipline_list, and COMPANY adds no
	 * filter but drops the team groups. Any other value, null included, filters nothing.
	 */
	public class ContactsCompaniesTeamsSearchMode {
		public static final String NAME = "NAME"; 
		public static final String COMPANY = "COMPANY";
		public static final String DISCIPLINE = "DISCIPLINE"; 
	};
	
	public DbAdapter(Context context)
	{
		Log.i("DbAdapter", "DbAdapter constructor");
		
		Initialize(context);
	}
	
	/**
	 * Ignores the context and returns the adapter that ApplicationEx created in onCreate, or null
	 * before that.
	 */
	public static DbAdapter getInstance(Context context)
	{
		return ApplicationEx.getDbAdapter(); 
	}
		
	/**
	 * The constructor discards the boolean returned by open().
	 */
	private synchronized boolean Initialize(Context context)
	{		
		initDbHelper(this, context, DATABASE_NAME, null, DATABASE_VERSION);

		return open();
	}
	
	@Override
	public String getDatabaseName() {
		return DATABASE_NAME;
	}

	/**
	 * Returns the contacts, companies and project teams matching the given search text,
	 * sorted by their display name
	 */
	public Cursor getContactsCompaniesTeams(String itemType, boolean sortListByLastName, String searchText, String searchMode)
	{
        // Without a current user the key stays -1, so the queries keep only rows stored with
        // nid_user_key -1.
        String userGuid = ""; 
        long userNidUserKey = -1; 

        User user = getUserCurrent();
		if (user != null)
		{
            userGuid = user.getNidGuid(true); 
            userNidUserKey = user.getNidUserKey(true); 
		}
		
		//----------------------------------------------------------------
		// START - Check if logging the sql expansion
		boolean logSql = false; 

		Organization organization = null; 
		// An open project scopes the list to its team members; otherwise the list is scoped to the
		// current organization, when there is one.
		Project project = getCurrentProject();

		//--------------------------------------------------
		if (project == null)
		{
			organization = getCurrentOrganization(userGuid);

			//--------------------
			if ( logSql != true )
			{
				if ( ! _sqlLoggedOrganization )
				{
					_sqlLoggedOrganization = true; 
					logSql = true; 
				}
			}

			//--------------------
			if ( ! _sqlLoggedOrganizationWithSearch )
			{
				if ( searchText != null && searchText.length() > 0 )
				{
					_sqlLoggedOrganizationWithSearch = true; 
					logSql = true; 
				}
			}
		}
		//--------------------------------------------------
		else 
		{
			//--------------------
			if ( logSql != true )
			{
				if ( ! _sqlLoggedProject )
				{
					_sqlLoggedProject = true; 
					logSql = true; 
				}
			}

			//--------------------
			if ( ! _sqlLoggedProjectWithSearch )
			{
				if ( searchText != null && searchText.length() > 0 )
				{
					_sqlLoggedProjectWithSearch = true; 
					logSql = true; 
				}
			}
		}

		// END - Check if logging the sql expansion
		//----------------------------------------------------------------		
		
		//--------------------------------------------------
		// Column name logic
		String contactsFullName;
        // Example with first 'Ann', last 'Lee' and email 'al': this gives 'Lee Ann al' when
        // sorting by last name. TRIM removes only the outer spaces left by empty parts. In SQLite
        // a null part makes the whole concatenation null.
        if(sortListByLastName) {
            contactsFullName = "TRIM(last_name || ' ' || first_name || ' ' || email_address)";
        } else {
            contactsFullName = "TRIM(first_name || ' ' || last_name || ' ' || email_address)";
        }
       
		//--------------------------------------------------
		// Build sub-queries for union query
		
		//--------------------
		// Name search restricts on 'suggest_text_1'
		String searchIn = ""; 
		
		// Null search text becomes '%%', which LIKE matches against any non-null value.
		// sqlEscapeString quotes the pattern and doubles single quotes, so O'Neil becomes
		// '%O''Neil%'; % and _ typed by the user still act as wildcards.
		String likeSearchString = "%" + (searchText == null ? "" : searchText) + "%"; 
		String likeSearchExpression = DatabaseUtils.sqlEscapeString(likeSearchString); 

		if ( ContactsCompaniesTeamsSearchMode.NAME.equals(searchMode)  )
		{
			// The display-name alias means something different in each sub-query: contact name,
			// company name or group name.
			searchIn = " AND " + _getContactsCompaniesTeamsSortColumn + " LIKE " + likeSearchExpression; 
		}
		
		//--------------------
		// Discipline search restricts on the discipline list
		if ( ContactsCompaniesTeamsSearchMode.DISCIPLINE.equals(searchMode)  )
		{
			// DISCIPLINE replaces any NAME filter rather than adding to it. Because the
			// unqualified discipline_list column is appended to the contacts and company
			// sub-queries, it must resolve in each one's joins.
			searchIn =  " AND discipline_list LIKE " + likeSearchExpression; 
		}
		
		
		String currentContactsTable = "";
		
		// Are we searching for Project Team Members?
		if ( project != null )
		{
			// The extra join to project_team_members keeps only contacts on a project team; the
			// filter on the open project's key is added below.
			currentContactsTable = "contacts INNER JOIN related_contacts ON (related_contacts.contact_id=contacts.contact_id) AND (contacts.nid_user_key=related_contacts.nid_user_key) INNER JOIN project_team_members ON (contacts.contact_id=project_team_members.contact_id)"; 
		}
		// Otherwise search all contacts
		else
		{
			currentContactsTable = "contacts INNER JOIN related_contacts ON (related_contacts.contact_id=contacts.contact_id) AND (contacts.nid_user_key=related_contacts.nid_user_key)"; 
		}

		//--------------------
		String contactsSql = 
				"SELECT DISTINCT" +
					" contacts._id AS _id," +
					" contacts.nid_guid AS nid_guid," +
					" contacts.organization_guid AS organization_guid," +
					" contacts.contact_id AS " + _getContactsCompaniesTeamsGuid + "," +
					" contacts.company_id AS company_id," +
					" null AS " + _getContactsCompaniesTeamsGroupGuid + "," +
					" " + contactsFullName + " AS " + _getContactsCompaniesTeamsSortColumn +
				" FROM " +
                    currentContactsTable +
				" WHERE " +
					" contacts.nid_user_key" + "=" + userNidUserKey + 
					" AND related_contacts.project_key" + "=" + -1 +
					" AND related_contacts.item_type" + "=" + DatabaseUtils.sqlEscapeString(itemType);

		
		// restrict to the open project
		if ( project != null ) {
			// Each contact row carries its contact_id as the guid column and a null group guid.
			// Only related_contacts rows with project_key -1 and the requested item_type are kept,
			// and the project, organization and search restrictions narrow the rows further.
			contactsSql += " AND project_team_members.project_key" + "=" + project.getId();
		}

		// or to the current organization
		if ( organization != null ) {
			// The organization is fetched only when no project is open, so at most one of these
			// two scopes applies.
			contactsSql += " AND related_contacts.organization_key" + "=" + organization.getId();
		}
		
		// now, apply the search in 
		contactsSql += searchIn;
		
		//--------------------
		String companySql = 
                "SELECT DISTINCT" +
                    " company._id AS _id," +
                    " company.nid_guid AS nid_guid," +
                    " company.organization_guid AS organization_guid," +
                    " company.guid AS " + _getContactsCompaniesTeamsGuid + "," +
                    " company.guid AS company_id," +
                    " null AS " + _getContactsCompaniesTeamsGroupGuid + "," +
                    " company.name AS " + _getContactsCompaniesTeamsSortColumn +
                " FROM " +
                    currentContactsTable + " INNER JOIN company ON (contacts.company_id=company.guid) AND (contacts.organization_key=company.organization_key) AND (company.nid_user_key=contacts.nid_user_key)" +
                " WHERE " +
                    " contacts.nid_user_key" + "=" + userNidUserKey + 
                    " AND related_contacts.project_key" + "=" + -1 +
                    " AND related_contacts.item_type" + "=" + DatabaseUtils.sqlEscapeString(itemType);

        // restrict to the open project
        if ( project != null ) {
            // Companies come from the same joins plus company, matched on company_id, organization
            // and user. Every selected column belongs to the company, so DISTINCT folds a company
            // reached through many contacts into one row.
            companySql += " AND project_team_members.project_key" + "=" + project.getId();
        }

        // or to the current organization
        if ( organization != null ) {
            companySql += " AND related_contacts.organization_key" + "=" +
                organization.getId();
        }

        // now, apply the search in
        if ( searchIn.length() > 0 ) {
            companySql += searchIn;
        }

		// String sanitization for company
		if (companySql.startsWith(" AND ")) {
			companySql = companySql.replaceFirst(" AND ", ""); 
		}
		
		//--------------------
		String projectTeamsSql = null; 
		
		// For example, NAME mode with a project open gives three sub-queries, while COMPANY mode
		// with a project open gives two.
		boolean useProjectTeams = (project != null && ! ContactsCompaniesTeamsSearchMode.COMPANY.equals(searchMode) &&
                                                   ! ContactsCompaniesTeamsSearchMode.DISCIPLINE.equals(searchMode));        
		if ( useProjectTeams )
		{
			String projectTeamsTables = "project_team_group_members ON (project_team_members.guid=project_team_group_members.project_team_member_id) INNER JOIN project_team_groups ON (project_team_group_members.project_team_group_id=project_team_groups.guid) AND (project_team_groups.nid_user_key=contacts.nid_user_key)";
			// Here currentContactsTable already includes project_team_members, because
			// useProjectTeams requires a project. Groups are reached through each member's group
			// memberships.
			projectTeamsTables = currentContactsTable + "INNER JOIN " + projectTeamsTables; 

			projectTeamsSql = 
				"SELECT DISTINCT" +
					" project_team_groups._id AS _id," +
					" project_team_groups.nid_guid AS nid_guid," +
					" project_team_groups.organization_guid AS organization_guid," +
					" project_team_groups.guid AS " + _getContactsCompaniesTeamsGuid + "," +
					" null AS company_id," +
					" project_team_groups.guid AS " + _getContactsCompaniesTeamsGroupGuid +
					", project_team_groups.group_name AS " + _getContactsCompaniesTeamsSortColumn +
				" FROM" +
					" " + projectTeamsTables +
				" WHERE" +
					" contacts.nid_user_key" + "=" + userNidUserKey +
					" AND related_contacts.project_key" + "=" + -1 +
					" AND related_contacts.item_type" + "=" + DatabaseUtils.sqlEscapeString(itemType) +
					" AND project_team_members.project_key" + "=" + project.getId(); 

			// Here a NAME filter matches the group name, since the display alias is group_name.
			if ( searchIn.length() > 0 )
			{
				projectTeamsSql += searchIn; 
			}
		}
		
		//--------------------
		String unionsSql = ""; 
		
		// UNION ALL keeps duplicates across sub-queries, so a contact and a group with the same
		// name both appear. Each DISTINCT removes duplicates only within its own sub-query.
		if (projectTeamsSql == null)
		{
			unionsSql = contactsSql + " UNION ALL " + companySql; 	
		}
		else
		{
			unionsSql = contactsSql + " UNION ALL " + companySql + " UNION ALL " + projectTeamsSql;
		}

		// Sort the combined results by display name
		String joinSql = "SELECT * FROM (" + unionsSql + ") unionTable ORDER BY UPPER(unionTable." + _getContactsCompaniesTeamsSortColumn + ") ASC";

		// Debug trace
		if (logSql)
		{
			// When team groups were left out, projectTeamsSql is logged as null.
			Log.i("DbAdapter", "SQL - contactsSql: " + contactsSql);
			Log.i("DbAdapter", "SQL - companiesSql: " + companySql);
			Log.i("DbAdapter", "SQL - projectTeamsSql: " + projectTeamsSql);
			Log.i("DbAdapter", "SQL - unionsSql: " + unionsSql);
			Log.i("DbAdapter", "SQL - joinSql: " + joinSql);
		}


		// Only the rawQuery call is timed. Android SQLite cursors usually run the query on first
		// access, so the split may not include the execution time.
		SydavioTimingLogger timings = new SydavioTimingLogger("DbAdapter", "getContactsCompaniesTeams"); 

		Cursor cursor = getDb().rawQuery(joinSql, null);
		timings.addSplit("rawQuery");
		timings.dumpToLog();
		
		// The caller owns the returned cursor and must close it.
		return cursor;
	}
	
	/**
	 * Always reports that nothing needs uploading, whatever the user or project.
	 */
	@Override
	public boolean doItemsNeedToBeUploaded(User user, long projectId) {
		return false;
	}


	/**
	 * This inner class handles the opening and closing of the database and insures the tables are created
	 */
	protected class DbHelper extends com.Sydavio.Core.DbAdapter.DbHelper
	{
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		/**
		 * Both callbacks only log and then leave table creation and migration to the core helper.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Log.w("DbAdapter", "Creating database...");

			super.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ".");

			super.onUpgrade(db, oldVersion, newVersion);
		}
	}

	
}
