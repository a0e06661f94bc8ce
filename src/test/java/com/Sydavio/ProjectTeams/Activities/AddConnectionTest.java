/*
 * Robolectric tests walk through connecting the signed-in user to another company: sign in, open
 * the home screen, click the add-connection menu item, then build AddConnectionActivity from the
 * intent that click started. Tests then act on the company list and the login dialog. The helpers
 * must be called in order: signing in comes before openAddConnection, a tapCompany comes before
 * enterCompanyLogin, and enterCompanyLogin answers whichever dialog is latest. Checks read the
 * results from the activity's task list, DbAdapter, AccountManager, and the dialogs and toasts
 * Robolectric records.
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
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Sydavio.Core.SydavioItems.OrganizationSuggestion;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding a company connection from the Projects tab, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddConnectionTest
{
	/**
	 * Runs after every test, whatever its outcome, so that the setup held by TestSupport is reset
	 * before the next test signs in again.
	 */
	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	/** Signs erin in (ID and Acme password). */
	private static void signInErin()
	{
		TestSupport.signIn("erin@example.com", "erin-secret");
		// The company password is entered only after the sign-in, because it answers the prompt
		// the sign-in brings up.
		TestSupport.enterCompanyPassword("acme-erin-pw");
	}

	/** Opens the home screen and taps "add connection" on its Projects tab. */
	private static ActivityController<AddConnectionActivity> openAddConnection()
	{
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		// Checks that the item is visible before clicking it, so the test fails here if the menu
		// hides the item for a signed-in user, rather than clicking an item that no user could
		// reach.
		assertTrue(shadowOf(contacts).getOptionsMenu().findItem(R.id.menu_actionbar_addconnection).isVisible());
		shadowOf(contacts).clickMenuItem(R.id.menu_actionbar_addconnection);
		// Robolectric does not start the new screen by itself, so the test takes the recorded
		// intent and builds AddConnectionActivity from it; whatever the home screen put on that
		// intent reaches the activity.
		Intent intent = TestSupport.nextStartedActivity(contacts, AddConnectionActivity.class);
		ActivityController<AddConnectionActivity> controller = Robolectric.buildActivity(AddConnectionActivity.class, intent).setup();
		// Returns only after the company list has loaded, so callers can read its rows at once.
		waitForList(controller.get());
		return controller;
	}

	private static void waitForList(AddConnectionActivity activity)
	{
		ListView list = activity.findViewById(android.R.id.list);
		// The count must be more than one, not more than zero, because the instructional footer is
		// always the last row; with a count of 2 at least one company has arrived.
		TestSupport.waitUntil("the company list", () -> list.getAdapter().getCount() > 1);
	}

	/** The names of the listed companies (the list's last row is the instructional footer). */
	private static List<String> companies(AddConnectionActivity activity)
	{
		ListView list = activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		// Stops one row short to skip the footer: with a count of 4, rows 0 to 2 are companies.
		// Each adapter item is a Cursor at that row, and OrganizationSuggestion reads the name
		// from it.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
			names.add(new OrganizationSuggestion((Cursor) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private static void tapCompany(AddConnectionActivity activity, String name)
	{
		ListView list = activity.findViewById(android.R.id.list);
		// The index in companies() is also the adapter position, because the footer comes after
		// every company.
		int position = companies(activity).indexOf(name);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// Runs the work the click posted to the main looper, such as showing the login or
		// already-connected dialog, before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the company user name and password into the dialog that asks for them and taps OK. */
	private static void enterCompanyLogin(String username, String password)
	{
		// Must follow a tapCompany that opened the login dialog, because the latest dialog is the
		// one that gets filled in.
		AlertDialog dialog = TestSupport.latestDialog();
		((EditText) dialog.findViewById(R.id.requestPassword_Username_EditText)).setText(username);
		TestSupport.enterCompanyPassword(password);
	}

	@Test
	public void aSearchListsTheMatchingCompanies()
	{
		signInErin();
		ActivityController<AddConnectionActivity> controller = openAddConnection();
		AddConnectionActivity activity = controller.get();
		// Before any search, the list holds every company the server offers, in alphabetical
		// order.
		assertEquals(List.of("Acme Builders", "Globex Engineering", "Initech Architects"), companies(activity));

		// newIntent hands the search intent to the running activity, as a search from its action
		// bar would, instead of building a new activity.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "in"));
		TestSupport.waitForTask(activity, "TASK_SEARCH_CONNECTION");
		// The list reloads after the search task; until then it shows the companies from before.
		TestSupport.waitUntil("the search results", () -> !companies(activity).isEmpty() && !companies(activity).contains("Acme Builders"));

		// The query "in" keeps the two names that contain it and drops the one that does not.
		assertEquals(List.of("Globex Engineering", "Initech Architects"), companies(activity));
		// After a search the title switches from its default text to the search title.
		assertEquals(activity.getString(R.string.addConnection_Label_SearchTitle),
				((TextView) activity.findViewById(R.id.addConnection_Label_Title)).getText().toString());
	}

	/**
	 * Connects a second company with its own user name and password, then checks what is stored
	 * where: the organization row, the claimed flag on the suggestion, a user row, and a
	 * per-company token in the account's user data.
	 */
	@Test
	public void connectingStoresTheCompanyAndItsTokenAndReturnsHome()
	{
		TestSupport.signIn("dave@example.com", "dave-secret");
		TestSupport.enterCompanyPassword("acme-dave-pw");
		AddConnectionActivity activity = openAddConnection().get();

		tapCompany(activity, "Initech Architects");
		enterCompanyLogin("dave.initech", "initech-dave-pw");
		TestSupport.waitForTask(activity, "TASK_ADD_CONNECTION");

		DbAdapter db = DbAdapter.getInstance(activity);
		assertEquals("dave.initech", db.getOrganization("nid-dave", "org-initech").getHostUsername());
		assertTrue(db.getOrganizationSuggestion("nid-dave", "org-initech").getClaimed());
		assertNotNull(db.getUser("dave.initech", db.getUserCurrent().getId(), "org-initech"));
		Account account = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.NID_ACCOUNT_TYPE))[0];
		// The token key is "token:" followed by the company guid, and its value is the user name
		// and password joined by a semicolon.
		assertEquals("dave.initech;initech-dave-pw", AccountManager.get(activity).getUserData(account, "token:org-initech"));
		Intent home = TestSupport.nextStartedActivity(activity, ContactsActivity.class);

		// The home screen opens on the Projects tab, not on Acme's contacts, and downloads the project list, Initech's projects with it.
		db.setCurrentOrganization("org-acme");
		// Clears the services started so far, so that getNextStartedService returns the download
		// that the new home screen starts and not one started during sign-in or connecting.
		shadowOf(activity.getApplication()).clearStartedServices();
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, home).setup().get();
		assertEquals(R.string.contactsActivity_Tabs_Projects, contacts.TabStringResourceId);
		TestSupport.runDownload(shadowOf(activity.getApplication()).getNextStartedService());
		ListView projects = TestSupport.list(contacts, "PROJECT_LIST_FRAGMENT");
		TestSupport.waitUntil("Initech's projects", () -> TestSupport.rows(projects, R.id.projectListItem_Label_Name).contains("Initech Campus"));
		assertTrue(TestSupport.rows(projects, R.id.projectListItem_Label_SectionHeader).contains("Initech Architects"));
	}

	@Test
	public void withoutANetworkTheProjectsTabSaysSoAndStaysPut()
	{
		signInErin();
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ConnectivityManager connectivity = (ConnectivityManager) contacts.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity check fail, so the menu click is refused
		// before any screen opens.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		shadowOf(contacts).clickMenuItem(R.id.menu_actionbar_addconnection);

		assertEquals("No network connection is available.", ShadowToast.getTextOfLatestToast());
		// No AddConnectionActivity intent is recorded: a toast is the only result.
		assertNull(TestSupport.nextStartedActivity(contacts, AddConnectionActivity.class));
	}

	@Test
	public void anEmptyPasswordSendsNothingAndAWrongOneShowsTheServersError()
	{
		signInErin();
		AddConnectionActivity activity = openAddConnection().get();

		// First a blank password, then a wrong one; the company is tapped again for the second try
		// because the first dialog is already gone.
		tapCompany(activity, "Globex Engineering");
		enterCompanyLogin("erin", "");
		// No TASK_ADD_CONNECTION entry means the blank password was refused locally and no request
		// was made.
		assertNull(activity.getTaskList().get("TASK_ADD_CONNECTION"));

		tapCompany(activity, "Globex Engineering");
		enterCompanyLogin("erin", "wrong");
		TestSupport.waitForTask(activity, "TASK_ADD_CONNECTION");

		AlertDialog dialog = TestSupport.latestDialog();
		assertEquals(activity.getString(R.string.addConnection_Message_Error), shadowOf(dialog).getTitle().toString());
		// The dialog shows the server's invalid-login text, and no organization row is written for
		// the company.
		assertEquals(activity.getString(R.string.error_WebServices_InvalidLogin), shadowOf(dialog).getMessage().toString());
		assertNull(DbAdapter.getInstance(activity).getOrganization("nid-erin", "org-globex"));
	}

	@Test
	public void anAlreadyConnectedCompanyIsNotAskedForAgain()
	{
		signInErin();
		AddConnectionActivity activity = openAddConnection().get();

		// Tapping the company the user signed in through shows a notice instead of the login
		// dialog; the notice text is filled in with the company's name.
		tapCompany(activity, "Acme Builders");

		AlertDialog dialog = TestSupport.latestDialog();
		assertEquals(activity.getString(R.string.addConnection_Title_AlreadyConnected), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.addConnection_Message_AlreadyConnected, "Acme Builders"),
				shadowOf(dialog).getMessage().toString());
	}
}
