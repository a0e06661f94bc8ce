/*
 * Checks that starting the application creates its SQLite database under the expected file name,
 * at the expected version, with every table the app uses.
 */
package com.Sydavio.ProjectTeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExTest
{
	@After
	public void tearDown()
	{
		com.Sydavio.ProjectTeams.Activities.TestSupport.reset();
	}

	@Test
	public void startingTheApplicationCreatesTheDatabaseWithItsTables()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationEx);

		String path = ApplicationEx.getDbAdapter().getDatabasePath();
		assertEquals("SydavioProjectTeams.db", new File(path).getName());

		Set<String> tables = new HashSet<String>();
		// Read through a separate read-only connection and sqlite_master, not through the app's
		// own adapter.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		     Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null))
		{
			while (c.moveToNext())
				tables.add(c.getString(0));
			// The version is pinned, so a schema change must update this number too.
			assertEquals(201409121, db.getVersion());
		}
		// Only presence is checked, so extra tables do not fail the test.
		for (String table : new String[] { "users", "organizations", "organization_suggestions", "projects", "contacts",
				"related_contacts", "company", "office_location", "project_team_members", "project_team_groups",
				"project_team_group_members", "globals", "errors" })
			assertTrue(table, tables.contains(table));
	}
}
