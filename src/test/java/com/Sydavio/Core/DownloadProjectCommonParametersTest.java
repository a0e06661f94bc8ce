/*
 * Checks determineOldestProjectTimestamp against rows inserted directly into the projects table
 * for user key 7. The result should be the smallest stored timestamp, and a project stored with
 * timestamp 0 should make it 0.
 */
package com.Sydavio.Core;

import static org.junit.Assert.assertEquals;

import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.ProjectTeams.Activities.TestSupport;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadProjectCommonParametersTest
{
	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	@Test
	public void oldestTimestampIsTheMinimumAndANeverDownloadedProjectMeansAll()
	{
		String[][] projects = { { "p-a", "5000" }, { "p-b", "1000" }, { "p-c", "3000" }, { "p-new", "0" } };
		for (String[] p : projects)
			TestSupport.db().execSQL("INSERT INTO projects (guid, name, user_key, server_timestamp) VALUES ('" + p[0] + "', '" + p[0] + "', 7, " + p[1] + ")");
		DownloadProjectCommonParameters parameters = new DownloadProjectCommonParameters(TestSupport.context());
		parameters.dbAdapter = DbAdapter.getInstance();
		parameters.user = new User("localhost", "org", 1, 1, "user", "pw", "", false);
		// This must match the user_key of the inserted rows, because each project lookup passes
		// user.getId().
		parameters.user.setId(7);

		parameters.projectGuidsList = Arrays.asList("p-a", "p-b", "p-c");
		parameters.determineOldestProjectTimestamp();
		// Timestamps 5000, 1000 and 3000 give a minimum of 1000.
		assertEquals(1000, parameters.serverTimestampOldest);

		parameters.projectGuidsList = Arrays.asList("p-a", "p-new", "p-c");
		parameters.determineOldestProjectTimestamp();
		// p-new is stored with 0, so the minimum drops to 0, which means download everything.
		assertEquals(0, parameters.serverTimestampOldest);
	}
}
