/*
 * Drives ID sign-in through the real login screen against the ID server on localhost, then checks
 * what it leaves behind: the current user, the organizations, the account and its company token,
 * the started download and the home screen. Each test signs in through TestSupport, which waits
 * for the login task, then reads the app's database and the shadowed system services.
 */
package com.Sydavio.ProjectTeams.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.DownloadService;
import com.Sydavio.ProjectTeams.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign in with a Sydavio ID against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	@After
	public void tearDown()
	{
		// Runs after each test, passed or failed, so a signed-in user or a running task does not
		// carry into the next test.
		TestSupport.reset();
	}

	@Test
	public void goodPasswordStoresTheUserAsksForTheCompanyPasswordAndStartsTheDownload()
	{
		LoginNidActivity login = TestSupport.signIn("alice@example.com", "alice-secret");

		DbAdapter db = DbAdapter.getInstance(login);
		User user = db.getUserCurrent();
		assertEquals("alice@example.com", user.getUsername());
		assertEquals("nid-alice", user.getGuid());
		// The organization record keeps a host username separate from the ID e-mail, and the
		// company password dialog below is prefilled with it.
		Organization acme = db.getOrganization("nid-alice", "org-acme");
		assertEquals("alice", acme.getHostUsername());
		assertNotNull(db.getOrganizationSuggestion("nid-alice", "org-globex"));

		AlertDialog dialog = TestSupport.latestDialog();
		assertEquals("alice", ((EditText) dialog.findViewById(R.id.requestPassword_Username_EditText)).getText().toString());
		TestSupport.enterCompanyPassword("acme-alice-pw");

		String nidType = login.getString(R.string.NID_ACCOUNT_TYPE);
		Account account = AccountManager.get(login).getAccountsByType(nidType)[0];
		assertEquals("alice@example.com", account.name);
		// The company credential is account user data under "token:" plus the organization key,
		// holding host username and password joined by a semicolon, as the expected value shows.
		assertEquals("alice;acme-alice-pw", AccountManager.get(login).getUserData(account, "token:org-acme"));
		assertNotNull(db.getUser("alice", user.getId(), "org-acme"));

		// The shadow application records each service started through it, and the first one must
		// be the project-list download.
		Intent download = shadowOf(login.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		assertEquals("TASK_DOWNLOAD_PROJECT_LIST", download.getStringExtra("EXTRA_TASK"));
		assertNotNull(TestSupport.nextStartedActivity(login, ContactsActivity.class));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndSignsNobodyIn()
	{
		LoginNidActivity login = TestSupport.signIn("alice@example.com", "wrong");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A rejected password comes back as an alert dialog message, and no current user is
		// written.
		assertEquals(login.getString(R.string.error_WebServices_InvalidLogin), shadowOf(dialog).getMessage().toString());
		assertNull(DbAdapter.getInstance(login).getUserCurrent());
	}

	@Test
	public void withTheIdServerDownTheLocalAccountSignsInWithItsOwnPasswordOnly()
	{
		TestSupport.signIn("alice@example.com", "alice-secret");
		TestSupport.enterCompanyPassword("acme-alice-pw");
		// The first sign-in, done online, leaves the local account. Logging out then clears the
		// current user so the sign-ins below start from the login screen.
		SydavioActivity.logoutStatic(TestSupport.context(), false);
		// The ID server can't be reached: every HTTPS connection, localhost's too, goes to a proxy that is not there.
		System.setProperty("https.proxyHost", "localhost");
		// Nothing listens on port 1, so every proxied connection fails. Emptying
		// http.nonProxyHosts removes the default exemption for localhost.
		System.setProperty("https.proxyPort", "1");
		System.setProperty("http.nonProxyHosts", "");
		try
		{
			LoginNidActivity login = TestSupport.signIn("alice@example.com", "wrong");
			assertEquals(login.getString(R.string.login_Message_ServerDownLoginInvalid, "localhost"),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(DbAdapter.getInstance(login).getUserCurrent());

			// Offline, the ID password that succeeded online still signs in, while the wrong one
			// above was refused.
			login = TestSupport.signIn("alice@example.com", "alice-secret");
			assertEquals("alice@example.com", DbAdapter.getInstance(login).getUserCurrent().getUsername());
			assertNotNull(TestSupport.nextStartedActivity(login, ContactsActivity.class));
			assertTrue(login.isFinishing());
		}
		finally
		{
			// Cleared in finally so later tests in the same JVM reach the server directly, even
			// after a failed assertion.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
	}
}
