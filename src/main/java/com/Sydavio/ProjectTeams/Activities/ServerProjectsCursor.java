/*
 * Builds the project list as one cursor. For each of the current user's organizations it stacks an
 * in-memory All Contacts header row, then that organization's projects, and wraps the merged
 * result so callers can tell header rows from project rows. Header rows carry a negative code in
 * modified_time, the organization guid in description and the project count in download_time. The
 * row checks and move helpers read only those columns, so the names and codes must stay in step
 * with how the rows are built.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.MergeCursor;

import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Search.SearchParams;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wrapper around the set of projects and organizations.
 * This merge cursor contains organizations and projects in this order: first org, its projects, second org, etc.
 */
@SuppressWarnings("ALL")
public class ServerProjectsCursor extends CursorWrapper {
    /**
     * Static id source for the All Contacts rows. It starts at the clock time when the class loads
     * and goes up by one for each row built, so header ids differ across rows and reloads within
     * one process.
     */
    public static long _fakeId = new Date().getTime();
	public static final String TAG = "ServerProjectsCursor";

	public static final String EXTRA_TEXT_COLUMN_NAME = "description";
	public static final String DISPLAY_HEADER_COLUMN_NAME = "download_time";
	public static final String SPECIAL_COLUMN_NAME = "modified_time";

	public static final int ROW_ALL_CONTACTS = -1;
	public static final int ROW_MORE = -2;

	public ServerProjectsCursor(Cursor cursor) {
        super(cursor);
        // Puts the wrapped cursor on its first row so the getters work right away; on an empty
        // cursor the move just fails.
        if (cursor != null && cursor.isBeforeFirst()) cursor.moveToFirst();
    }

    /**
     * Returns combined list of organizations and projects.  Organizations
     * contain projects.
     */
    public static ServerProjectsCursor getServerProjectsCursor(Context c, SearchParams searchParams) {
        DbAdapter adapter = DbAdapter.getInstance(c);
        User user = adapter.getUserCurrent();
        if (user == null)
            return null;

        Cursor organizationsCursor = null;
	    List<Cursor> allCursors = new ArrayList<>();

        try {
            organizationsCursor = adapter.getOrganizations(user.getNidGuid(true), null, null);
            if (organizationsCursor == null)
                return null;

            for (organizationsCursor.moveToFirst(); !organizationsCursor.isAfterLast(); organizationsCursor.moveToNext()) {
                Organization organization = new Organization(organizationsCursor);
                Cursor cursor;
                String searchString;

                // TODO: decide if this is needed. Just get all projects cursor?
                if (searchParams == null || searchParams.getAction() == SearchParams.ACTION_VIEW) {
	                searchString = null;
                } else {
	                searchString = searchParams.getSearchString();
	                if (searchString != null && searchString.length() > 0) {
		                Log.i(TAG, "Show items with this search string:" + searchString);
	                }
                }
                // Each organization's projects are queried by its own guid. The search string
                // applies only when search parameters are given with an action other than view.
                cursor = adapter.getProjectsNid(user.getNidGuid(true), null, null, false, false, organization.getGuid(), searchString, null, null);
                // Add a header row first.
                allCursors.add(getServerProjectsCursor(c, cursor, organization));
            }

            int size = allCursors.size();
            // Returns null, not an empty cursor, when there is no current user, no organizations
            // cursor, or no organization, so callers must handle null.
            if (size == 0) {
                return null;
            }

	        MergeCursor[] arr = new MergeCursor[size];

	        MergeCursor mergeCursor = new MergeCursor(allCursors.toArray(arr));

            return new ServerProjectsCursor(mergeCursor);

        } finally {
            // Only the organizations cursor is closed here. The project cursors live on inside the
            // returned merge cursor and close with it.
            DbAdapter.closeCursor(organizationsCursor);
        }

    }

	/**
	 * Create cursor which has:
	 * 1st row is "All Contacts",
	 * then the projects.
	 *
	 * @param c
	 * @param cursor containing the organization's projects.
	 */
	private static MergeCursor getServerProjectsCursor(Context c, Cursor cursor, Organization o) {
		int size = 0;
		if (cursor != null && cursor.moveToFirst())
			size = cursor.getCount();

		List<String> list = new ArrayList(Arrays.asList("_id", "name", "number", SPECIAL_COLUMN_NAME, EXTRA_TEXT_COLUMN_NAME, DISPLAY_HEADER_COLUMN_NAME));
		MatrixCursor matrixCursor = new MatrixCursor(list.toArray(new String[list.size()]), size);

		// Add an "All Contacts" row first.
		List<Object> objects = new ArrayList();

		// Values must follow the column order above: id, label, empty number, the -1 row code, the
		// organization guid, and the project count that serves as the header flag.
		objects.add(_fakeId++);
		objects.add(c.getString(R.string.projectsListFragment_Label_AllContacts));
		objects.add("");
		objects.add(Integer.valueOf(ROW_ALL_CONTACTS));
		objects.add(o.getGuid());// org guid
		objects.add(Integer.valueOf(size));

		matrixCursor.addRow(objects);

		// Empty trailing cursor.
		MatrixCursor matrixCursor2 = new MatrixCursor(list.toArray(new String[list.size()]), size);

		Cursor[] all = null;

		// An organization with no projects adds only the empty trailing cursor, so it gets no All
		// Contacts row at all. Example: organization A with 2 projects and B with none give the
		// rows All Contacts(A), P1, P2.
		if (size > 0) {
			all = new Cursor[]{matrixCursor, cursor, matrixCursor2};
		} else {
			// There is no row 0!
			all = new Cursor[]{matrixCursor2};
		}

		MergeCursor mergeCursor = new MergeCursor(all);

		return mergeCursor;
	}

	/**
	 * @return TRUE if the column should contain the section header. This should be a special row (eg. "All Projects")
	 */
	public boolean displayColumnHeader() {
		if (!isSpecialRow())
			return false;
		else {
			// A nonzero project count means show the header. Header rows are only built when the
			// count is above zero, so every All Contacts row from this class shows one.
			int hasColumnHeaderValue = getInt(getColumnIndex(DISPLAY_HEADER_COLUMN_NAME));
			return hasColumnHeaderValue != 0;
		}
	}

	/**
	 * @return The extra text column value.
	 */
	public String getExtraText() {
		if (!isSpecialRow())
			return null;
		else
			return getString(getColumnIndex(EXTRA_TEXT_COLUMN_NAME));
	}

	public String getName() {
		return getString(this.getColumnIndex("name"));
	}

	public boolean isAllContactsRow() {
		long modifiedAt = this.getLong(getColumnIndex(SPECIAL_COLUMN_NAME));
		return modifiedAt == ROW_ALL_CONTACTS;
	}

	public boolean isMoreRow() {
		long modifiedAt = this.getLong(getColumnIndex(SPECIAL_COLUMN_NAME));
		return modifiedAt == ROW_MORE;
	}

	public boolean isSpecialRow() {
		long modifiedAt = this.getLong(getColumnIndex(SPECIAL_COLUMN_NAME));
		// Both row codes are negative, so this is true for All Contacts and More rows. Any row
		// whose modified_time is zero or more counts as a project.
		return modifiedAt < 0;
	}

	public boolean moveToAllContacts() {
		boolean success = this.moveToFirst();
		// Scans forward from the first row. When no row matches, it returns false with the cursor
		// left past the last row.
		while (success) {
			if (isAllContactsRow())
				break;
			success = moveToNext();
		}
		return success;
	}

	public boolean moveToFirstProject() {
		boolean success = this.moveToFirst();
		// Same scan as moveToAllContacts, stopping at the first row that is not special.
		while (success) {
			if (!isSpecialRow())
				break;
			success = moveToNext();
		}
		return success;
	}
}
