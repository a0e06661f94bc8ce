/*
 * Robolectric tests cover browsing the home screen after a sign-in and download. Tapping a project
 * on the Projects tab makes it current, switches to the Contacts tab and lists its team. "All
 * contacts" lists the company's people instead. Projects whose terms are pending first show an
 * accept or decline dialog. Other tests check how the team list is styled, the search suggestion
 * provider, and search intents. Fragments are found by their tags, and the terms flag is read
 * straight from the projects table through TestSupport.db().
 */
package com.Sydavio.ProjectTeams.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.Sydavio.ProjectTeams.ApplicationEx;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Projects and Contacts tabs of ContactsActivity, with the teams a download from the stand-in stored. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	private static final int PROJECT_NAME = R.id.projectListItem_Label_Name;
	/**
	 * Team rows in the Contacts tab and member rows in the details screen share this name view id.
	 */
	private static final int CONTACT_NAME = R.id.contactListItem_Label_Name;

	/** Harbor Tower's people, companies and groups in the default order (by first name). */
	private static final List<String> TOWER = Arrays.asList("Acme Builders", "Alice Archer", "Architects", "Bob Baker",
			"Carol Cole", "Dave Dunn", "Engineers", "Frank Foster", "Glassline Inc", "Grace Green", "Henry Hill", "Irene Ives",
			"Jack Jones", "Kate King", "Steelworks Ltd");

	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	private static ListView projects(ContactsActivity activity)
	{
		return TestSupport.list(activity, "PROJECT_LIST_FRAGMENT");
	}

	private static ListView contacts(ContactsActivity activity)
	{
		return TestSupport.list(activity, "CONTACT_LIST_FRAGMENT");
	}

	/** The name views of a list's rows, once its loader has delivered rows. */
	private static List<TextView> rowViews(ListView list)
	{
		// The result is dropped; the call is made for its waiting, so the adapter count below is
		// read after rows have arrived.
		TestSupport.rows(list, CONTACT_NAME);
		List<TextView> views = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			views.add(list.getAdapter().getView(i, null, list).findViewById(CONTACT_NAME));
		return views;
	}

	private static String title(ContactsActivity activity)
	{
		Fragment fragment = activity.getFragmentManager().findFragmentByTag("CONTACT_LIST_FRAGMENT");
		return ((TextView) fragment.getView().findViewById(R.id.notesListFragment_Label_Title)).getText().toString();
	}

	private static void selectTab(ContactsActivity activity, int index)
	{
		activity.getActionBar().getTabAt(index).select();
		// The condition is always true; the call is made for the waiting it does, not as a check.
		TestSupport.waitUntil("the tab", () -> true);
	}

	private static long flag(String projectGuid)
	{
		// 1 means the project's terms are still to be accepted and 0 means they are accepted, as
		// the accept and decline tests show.
		return DatabaseUtils.longForQuery(TestSupport.db(),
				"SELECT need_to_accept_terms_and_conditions FROM projects WHERE guid=?", new String[] { projectGuid });
	}

	@Test
	public void tappingAProjectShowsItsTeamAndAllContactsShowsTheCompanys()
	{
		ContactsActivity activity = TestSupport.home(TestSupport.signInAndDownload()).get();
		DbAdapter db = DbAdapter.getInstance(activity);
		assertEquals(R.string.contactsActivity_Tabs_Projects, activity.TabStringResourceId);
		// "All contacts" comes first, before the projects in alphabetical order.
		assertEquals(Arrays.asList("All contacts", "Harbor Tower", "Oak School", "River Bridge"), TestSupport.rows(projects(activity), PROJECT_NAME));

		TestSupport.tap(projects(activity), PROJECT_NAME, "Oak School");

		// Tapping a project makes it the current project and switches the screen to the Contacts
		// tab, whose title names the project.
		assertEquals("p-school", db.getCurrentProject().getGuid());
		assertEquals(R.string.contactsActivity_Tabs_Contacts, activity.TabStringResourceId);
		assertEquals("Contacts in Oak School", title(activity));
		assertEquals(Arrays.asList("Acme Builders", "Alice Archer", "Glassline Inc", "Grace Green", "Jack Jones"),
				TestSupport.rows(contacts(activity), CONTACT_NAME));

		// River Bridge's terms are the next test's; here they count as accepted.
		TestSupport.db().execSQL("UPDATE projects SET need_to_accept_terms_and_conditions=0");
		// Goes back to the Projects tab (index 0), because the tap has left the screen on the
		// Contacts tab.
		selectTab(activity, 0);
		TestSupport.tap(projects(activity), PROJECT_NAME, "All contacts");

		// "All contacts" clears the current project, and the title then names the current
		// organization instead.
		assertNull(db.getCurrentProject());
		assertEquals("org-acme", db.getCurrentOrganization(db.getUserCurrent()).getGuid());
		assertEquals("All contacts at Acme Builders", title(activity));
		// Waits for 13 rows because the list first shows the previous project's five before
		// reloading with the company's people.
		TestSupport.waitUntil("Acme's contacts", () -> contacts(activity).getAdapter().getCount() == 13);
		assertEquals(Arrays.asList("Acme Builders", "Alice Archer", "Bob Baker", "Carol Cole", "Dave Dunn", "Frank Foster",
				"Glassline Inc", "Grace Green", "Henry Hill", "Irene Ives", "Jack Jones", "Kate King", "Steelworks Ltd"),
				TestSupport.rows(contacts(activity), CONTACT_NAME));

		// A person's details stay up with no current project.
		TestSupport.tap(contacts(activity), CONTACT_NAME, "Bob Baker");
		ContactDetailsActivity bob = Robolectric.buildActivity(ContactDetailsActivity.class,
				TestSupport.nextStartedActivity(activity, ContactDetailsActivity.class)).setup().get();
		assertEquals("Bob Baker", bob.getActionBar().getTitle());
		// Opening the details screen with no current project starts nothing else, so it stays on
		// screen.
		assertNull(TestSupport.nextStartedActivity(bob, ContactsActivity.class));
	}

	@Test
	public void decliningAProjectsTermsLeavesItsListEmptyAndGoesBackToProjects()
	{
		ContactsActivity activity = TestSupport.home(TestSupport.signInAndDownload()).get();

		TestSupport.tap(projects(activity), PROJECT_NAME, "River Bridge");
		AlertDialog dialog = TestSupport.latestDialog();
		assertTrue(dialog.isShowing());
		// The negative button declines the terms.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitUntil("the decline", () -> true);

		assertEquals(R.string.contactsActivity_Tabs_Projects, activity.TabStringResourceId);
		assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
		// Declining leaves the flag at 1, so the dialog will be shown again the next time the
		// project is tapped.
		assertEquals(1, flag("p-bridge"));
		selectTab(activity, 1);
		// The Contacts tab has no rows for a project whose terms were declined.
		assertEquals(0, contacts(activity).getAdapter().getCount());
		assertFalse(TestSupport.latestDialog().isShowing());
	}

	@Test
	public void acceptingAProjectsTermsShowsItsTeamAndTellsTheServer()
	{
		LoginNidActivity login = TestSupport.signIn("gus@example.com", "gus-secret");
		TestSupport.enterCompanyPassword("acme-gus-pw");
		TestSupport.runDownload(shadowOf(login.getApplication()).getNextStartedService());
		ContactsActivity activity = TestSupport.home(login).get();
		// This user's download brings the project in with its terms still pending.
		assertEquals(1, flag("p-bridge"));

		TestSupport.tap(projects(activity), PROJECT_NAME, "River Bridge");
		TestSupport.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(Arrays.asList("Acme Builders", "Alice Archer", "Dave Dunn", "Frank Foster", "Kate King", "Site Team",
				"Steelworks Ltd"), TestSupport.rows(contacts(activity), CONTACT_NAME));
		// Accepting clears the flag locally at once and the team is listed.
		assertEquals(0, flag("p-bridge"));
		// The acceptance reached the server: a new download keeps the project accepted.
		AtomicBoolean accepted = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so once this marker runs, any
		// AsyncTask queued before it, such as the one sending the acceptance, has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> accepted.set(true));
		TestSupport.waitUntil("the acceptance", accepted::get);
		// A fresh download would set the flag back to 1 if the server had not recorded the
		// acceptance.
		ApplicationEx.updateProjectList(activity, false);
		TestSupport.runDownload(shadowOf(activity.getApplication()).getNextStartedService());
		assertEquals(0, flag("p-bridge"));
	}

	@Test
	public void theTeamListIsSortedByFirstNameWithCompaniesBoldAndGroupsBoldItalic()
	{
		ContactsActivity activity = TestSupport.home(TestSupport.signInAndDownload()).get();

		TestSupport.tap(projects(activity), PROJECT_NAME, "Harbor Tower");

		List<TextView> views = rowViews(contacts(activity));
		assertEquals(TOWER, TestSupport.rows(contacts(activity), CONTACT_NAME));
		// Companies are shown in bold and groups in bold italic; a person's row keeps a null
		// typeface, which means the layout's default.
		assertEquals(Typeface.BOLD, views.get(TOWER.indexOf("Acme Builders")).getTypeface().getStyle());
		assertEquals(Typeface.BOLD_ITALIC, views.get(TOWER.indexOf("Architects")).getTypeface().getStyle());
		assertNull(views.get(TOWER.indexOf("Alice Archer")).getTypeface());
	}

	@Test
	public void searchFiltersTheListAndSuggestionsAnswerATypedPrefix()
	{
		ActivityController<ContactsActivity> controller = TestSupport.home(TestSupport.signInAndDownload());
		ContactsActivity activity = controller.get();
		TestSupport.tap(projects(activity), PROJECT_NAME, "Harbor Tower");
		assertEquals(TOWER, TestSupport.rows(contacts(activity), CONTACT_NAME));

		// The suggestion URI has the standard suggest path and a limit of 50 rows as a query
		// parameter.
		Uri uri = Uri.parse("content://com.Sydavio.ProjectTeams.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY)
				.buildUpon().appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, "50").build();
		List<String> suggestions = new ArrayList<>();
		List<String> guids = new ArrayList<>();
		// The typed text "ar" is passed as the first selection argument.
		try (Cursor cursor = activity.getContentResolver().query(uri, null, " ?", new String[] { "ar" }, null))
		{
			while (cursor.moveToNext())
			{
				suggestions.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
				guids.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
			}
		}
		// Each suggestion's first line is the name followed by the e-mail address when there is
		// one (the group has none). The extra data column holds the guid that a tap on it would
		// send.
		assertEquals(Arrays.asList("Alice Archer alice@example.com", "Architects", "Carol Cole carol@example.com"), suggestions);
		assertEquals(Arrays.asList("c-alice", "g-tower-arch", "c-carol"), guids);

		// A search intent filters the Contacts tab to the same three matches the suggestions gave.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ar"));
		TestSupport.waitUntil("the filtered list", () -> contacts(activity).getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Alice Archer", "Architects", "Carol Cole"), TestSupport.rows(contacts(activity), CONTACT_NAME));

		// A view intent carrying a suggestion's guid opens that contact's details, and clears the
		// current search.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, "c-carol"));
		Intent details = TestSupport.nextStartedActivity(activity, ContactDetailsActivity.class);
		assertEquals("c-carol", details.getBundleExtra(ContactDetailsActivity.CONTACT_LIST_ITEM).getString("CONTACT_ID"));
		assertNull(activity.getCurrentSearchParams());
	}
}
