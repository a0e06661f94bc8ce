/*
 * Robolectric tests of the background download, run against a local SQLite database. Each test
 * signs in and runs a full download through TestSupport, sometimes edits the database, then checks
 * row counts in the local tables. The count helper runs a scalar query on TestSupport.db(). The
 * project helper looks up a project by guid for user alice in org-acme. downloadTower starts
 * DownloadService.downloadProject for p-tower and drives the started service to its end.
 */
package com.Sydavio.ProjectTeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.ProjectTeams.Activities.SydavioActivity;
import com.Sydavio.ProjectTeams.Activities.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background download of the project list and the project teams, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
	/**
	 * Runs after every test, so whatever TestSupport.reset clears does not carry over into the
	 * next test.
	 */
	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	static long count(String sql)
	{
		// longForQuery returns the first column of the first row as a long, so sql is expected to
		// be a single-value query such as SELECT count(*).
		return DatabaseUtils.longForQuery(TestSupport.db(), sql, null);
	}

	private static Project project(String guid)
	{
		DbAdapter db = ApplicationEx.getDbAdapter();
		// Resolves the user named alice in org-acme under the current user's id, then fetches the
		// project by guid under that user's id.
		return db.getProject(guid, db.getUser("alice", db.getUserCurrent().getId(), "org-acme").getId());
	}

	/** DownloadService.downloadProject for p-tower, run to its end. */
	private static void downloadTower()
	{
		DbAdapter db = ApplicationEx.getDbAdapter();
		Project tower = project("p-tower");
		// downloadProject only starts a service on the Robolectric application and does not run
		// it.
		DownloadService.downloadProject(TestSupport.context(), tower, db.getUser(tower.getUserKey()));
		// getNextStartedService takes the intent that was just started, and runDownload executes
		// it, so the download has finished when this method returns.
		TestSupport.runDownload(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void fullDownloadStoresTheProjectsAndTheirTeamsOverSeveralPages() throws Exception
	{
		// A projects batch size of 2 splits the three projects into pages of 2 and 1, so paging is
		// exercised.
		WebServicesUtil.BatchSize.SetCurrentBatchSizeByType(WebServicesUtil.BatchSize.TypeBatchSize.MyInfoExchangeProjects, 2);
		try
		{
			TestSupport.signInAndDownload();
		}
		finally
		{
			// The batch size is set through a static call and is not cleared by tearDown, so it is
			// put back to 100 even if the download throws.
			WebServicesUtil.BatchSize.SetCurrentBatchSizeByType(WebServicesUtil.BatchSize.TypeBatchSize.MyInfoExchangeProjects, 100);
		}

		assertEquals(3, count("SELECT count(*) FROM projects"));
		// Downloaded state 100 marks a project whose download has finished; all three are expected
		// to reach it.
		assertEquals(3, count("SELECT count(*) FROM projects WHERE downloaded=100"));
		assertEquals(17, count("SELECT count(*) FROM project_team_members"));
		assertEquals(3, count("SELECT count(*) FROM project_team_groups"));
		assertEquals(9, count("SELECT count(*) FROM project_team_group_members"));
		assertEquals(10, count("SELECT count(*) FROM contacts WHERE contact_id LIKE 'c-%'"));
		assertEquals(3, count("SELECT count(*) FROM company"));
		assertEquals(3, count("SELECT count(*) FROM office_location"));
	}

	@Test
	public void aRunDeletesWhatTheServerNoLongerLists()
	{
		TestSupport.signInAndDownload();
		SQLiteDatabase db = TestSupport.db();
		// Copies p-tower's owner and organization columns into an extra project p-gone that the
		// server does not list.
		db.execSQL("INSERT INTO projects (guid, name, number, user_key, nid_guid, nid_user_key, organization_guid, organization_key, downloaded)"
				+ " SELECT 'p-gone', 'Gone', '9', user_key, nid_guid, nid_user_key, organization_guid, organization_key, 100 FROM projects WHERE guid='p-tower'");
		// Adds an extra contact c-gone, copying c-frank's owner columns, for the same reason.
		db.execSQL("INSERT INTO contacts (contact_id, first_name, last_name, nid_guid, nid_user_key, organization_guid, organization_key)"
				+ " SELECT 'c-gone', 'Gone', 'Away', nid_guid, nid_user_key, organization_guid, organization_key FROM contacts WHERE contact_id='c-frank'");
		assertEquals(1, count("SELECT count(*) FROM projects WHERE guid='p-gone'"));

		ApplicationEx.updateProjectList(TestSupport.context(), false);
		// updateProjectList only queues the service, so it is run here the same way downloadTower
		// runs it.
		TestSupport.runDownload(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		assertEquals(0, count("SELECT count(*) FROM projects WHERE guid='p-gone'"));
		assertEquals(0, count("SELECT count(*) FROM contacts WHERE contact_id='c-gone'"));
		// c-frank is still listed, so only the extra rows go and the project count is back to 3.
		assertEquals(1, count("SELECT count(*) FROM contacts WHERE contact_id='c-frank'"));
		assertEquals(3, count("SELECT count(*) FROM projects"));
	}

	@Test
	public void downloadProjectFetchesOneProjectsTeamAgain()
	{
		TestSupport.signInAndDownload();
		// Removes p-tower's team members so that the project download has to fetch them again.
		TestSupport.db().execSQL("DELETE FROM project_team_members WHERE project_key=" + project("p-tower").getId());

		downloadTower();

		assertEquals(10, count("SELECT count(*) FROM project_team_members WHERE project_key=" + project("p-tower").getId()));
		assertEquals(100, project("p-tower").getDownloadState());
	}

	@Test
	public void aCancelledProjectDownloadStopsWithTheCancelledState()
	{
		TestSupport.signInAndDownload();
		Project tower = project("p-tower");
		TestSupport.db().execSQL("DELETE FROM project_team_members WHERE project_key=" + tower.getId());
		// Sets the download state to -99 before the run; the test expects the run to end at -2 and
		// write no team members.
		ApplicationEx.getDbAdapter().setProjectDownloadState("p-tower", tower.getUserKey(), -99);

		downloadTower();

		assertEquals(-2, project("p-tower").getDownloadState());
		assertEquals(0, count("SELECT count(*) FROM project_team_members WHERE project_key=" + tower.getId()));
	}

	@Test
	public void aFailedProjectStepWritesAnErrorAndTheFailedState()
	{
		TestSupport.signInAndDownload();
		android.accounts.AccountManager accounts = android.accounts.AccountManager.get(TestSupport.context());
		android.accounts.Account account = accounts.getAccountsByType(TestSupport.context().getString(R.string.NID_ACCOUNT_TYPE))[0];
		// Stores a name;password token with a different password under token:org-acme, so the
		// project step that uses it is expected to fail.
		accounts.setUserData(account, "token:org-acme", "alice;changed-password");

		downloadTower();

		assertEquals(-1, project("p-tower").getDownloadState());
		assertFalse(SydavioActivity.Downloading);
		// Exactly one error row, flagged download=1, is expected for the failed project, and the
		// global Downloading flag is expected to be cleared.
		assertEquals(1, count("SELECT count(*) FROM errors WHERE download=1 AND project_key=" + project("p-tower").getId()));
	}
}
