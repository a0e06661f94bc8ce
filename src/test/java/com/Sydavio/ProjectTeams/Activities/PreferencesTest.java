/*
 * Robolectric tests drive PreferencesActivity and related menu items. The home screen's
 * Preferences menu item opens PreferencesActivity, whose list items are tapped by key and whose
 * dialogs are answered through shadows. The effects are then checked in the database, in started
 * and stopped services, in toasts, and on the home screen once it comes back. Help, sync and the
 * first-start permission request are also covered, starting from the login or home screen. The
 * main looper is run idle after each tap so that posted dialogs and results exist before they are
 * read.
 */
package com.Sydavio.ProjectTeams.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.DownloadService;
import com.Sydavio.ProjectTeams.R;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Preferences (list order, name format, server, clear data, privacy policy, version), help, sync and the permission request. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	/** Alice signed in and her projects downloaded, on the home screen the sign-in started. */
	private static ActivityController<ContactsActivity> homeAfterSignIn()
	{
		return TestSupport.home(TestSupport.signInAndDownload());
	}

	/** The Preferences screen, opened from the action bar's menu item. */
	private static PreferencesActivity openPreferences(Activity activity)
	{
		shadowOf(activity).clickMenuItem(R.id.menu_actionbar_preferences);
		Intent intent = TestSupport.nextStartedActivity(activity, PreferencesActivity.class);
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		// Runs posted work so the preference list is filled before a test taps it.
		idle();
		return preferences;
	}

	/** Taps the preference with the given key in the Preferences list. */
	private static void tapPreference(PreferencesActivity preferences, int keyId)
	{
		ListView list = preferences.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Matches on the key string taken from resources, and fails the test if no item in the
			// list has that key.
			if (preferences.getString(keyId).equals(((Preference) adapter.getItem(i)).getKey()))
			{
				// The click goes by position, so no row view is needed.
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("No preference " + preferences.getString(keyId));
	}

	private static CharSequence summary(PreferencesActivity preferences, int keyId)
	{
		return preferences.findPreference(preferences.getString(keyId)).getSummary();
	}

	/** Chooses an entry in the list dialog that is showing. */
	private static void chooseItem(int index)
	{
		shadowOf(TestSupport.latestDialog()).clickOnItem(index);
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long count(String table)
	{
		// Counts every row in the table, with no filter.
		return android.database.DatabaseUtils.queryNumEntries(TestSupport.db(), table);
	}

	@Test
	public void sortByAndViewNamesAsChangeTheContactList()
	{
		ActivityController<ContactsActivity> home = homeAfterSignIn();
		// The stand-in's names all begin with the same letter; one that does not shows the order.
		TestSupport.db().execSQL("UPDATE contacts SET last_name='Zimmer' WHERE contact_id='c-alice'");
		TestSupport.tap(TestSupport.list(home.get(), "PROJECT_LIST_FRAGMENT"), R.id.projectListItem_Label_Name, "Harbor Tower");
		TestSupport.waitUntil("the team", () -> TestSupport.rows(TestSupport.list(home.get(), "CONTACT_LIST_FRAGMENT"), R.id.contactListItem_Label_Name).contains("Bob Baker"));
		assertEquals(Arrays.asList("Acme Builders", "Alice Zimmer", "Architects", "Bob Baker"),
				TestSupport.rows(TestSupport.list(home.get(), "CONTACT_LIST_FRAGMENT"), R.id.contactListItem_Label_Name).subList(0, 4));

		PreferencesActivity preferences = openPreferences(home.get());
		// Pausing and stopping the home screen now, then restarting and resuming it later, matches
		// it going behind Preferences and coming back; the list then reflects the new settings.
		home.pause().stop();
		tapPreference(preferences, R.string.preference_key_SortListBy);
		// Entry 1 in each list dialog means Last name and "Last, First", as the summaries below
		// confirm.
		chooseItem(1);
		tapPreference(preferences, R.string.preference_key_ViewContactNamesAs);
		chooseItem(1);
		assertEquals("Sorted by Last name", summary(preferences, R.string.preference_key_SortListBy));
		assertEquals("Names shown as Last, First", summary(preferences, R.string.preference_key_ViewContactNamesAs));
		preferences.finish();
		home.restart().resume();

		TestSupport.waitUntil("the new order", () -> TestSupport.rows(TestSupport.list(home.get(), "CONTACT_LIST_FRAGMENT"), R.id.contactListItem_Label_Name).contains("Zimmer, Alice"));
		List<String> names = TestSupport.rows(TestSupport.list(home.get(), "CONTACT_LIST_FRAGMENT"), R.id.contactListItem_Label_Name);
		// With sorting by last name, companies and groups keep their own names and stay at the
		// top; the renamed person moves to the end.
		assertEquals(Arrays.asList("Acme Builders", "Architects", "Baker, Bob"), names.subList(0, 3));
		assertEquals("Zimmer, Alice", names.get(names.size() - 1));

		TestSupport.tap(TestSupport.list(home.get(), "CONTACT_LIST_FRAGMENT"), R.id.contactListItem_Label_Name, "Zimmer, Alice");
		Intent details = TestSupport.nextStartedActivity(home.get(), ContactDetailsActivity.class);
		// The details title uses the same "Last, First" form as the list.
		assertEquals("Zimmer, Alice", Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get().getActionBar().getTitle());
	}

	@Test
	public void clearDataAfterConfirmingDeletesProjectsAndTeamsAndLogsOut()
	{
		PreferencesActivity preferences = openPreferences(homeAfterSignIn().get());

		tapPreference(preferences, R.string.preference_key_clearData);
		AlertDialog confirm = TestSupport.latestDialog();
		assertEquals(preferences.getString(R.string.clearDataConfirmation), shadowOf(confirm).getMessage().toString());
		// The change happens only after the confirmation dialog's positive button is pressed.
		TestSupport.press(confirm, DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, count("projects"));
		assertEquals(0, count("project_team_members"));
		assertEquals(0, count("project_team_groups"));
		assertEquals(0, count("company"));
		assertEquals(0, count("office_location"));
		// Clearing the data also stops the download service, which is recorded as the next stopped
		// service.
		assertEquals(DownloadService.class.getName(),
				shadowOf(preferences.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(preferences.getString(R.string.clearDataAllProjectsDeleted), ShadowToast.getTextOfLatestToast());
		assertNull(DbAdapter.getInstance(preferences).getUserCurrent());
		assertNotNull(TestSupport.nextStartedActivity(preferences, LoginNidActivity.class));

		// Signing in again asks for the company password again, and the download brings the projects back.
		TestSupport.signInAndDownload();
		// A new sign-in and download brings back three projects.
		assertEquals(3, count("projects"));
	}

	@Test
	public void aNewServerNameClearsTheDataAndLogsOut()
	{
		PreferencesActivity preferences = openPreferences(homeAfterSignIn().get());
		// The server item's summary shows the current server name.
		assertEquals("localhost", summary(preferences, R.string.prefNixServer));

		tapPreference(preferences, R.string.prefNixServer);
		((EditTextPreference) preferences.findPreference(preferences.getString(R.string.prefNixServer))).getEditText().setText("teams.example.com");
		TestSupport.press(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);

		// The new name is saved and shown in the summary; changing the server also clears the
		// tables and signs the user out.
		assertEquals("teams.example.com", summary(preferences, R.string.prefNixServer));
		assertEquals(0, count("projects"));
		assertEquals(0, count("project_team_members"));
		assertNull(DbAdapter.getInstance(preferences).getUserCurrent());
		assertNotNull(TestSupport.nextStartedActivity(preferences, LoginNidActivity.class));
	}

	@Test
	public void privacyPolicyOpensItsPageAndTheVersionLineShowsTheVersionName()
	{
		TestSupport.setServer("localhost");
		// Opened from the login screen, so no sign-in is needed.
		PreferencesActivity preferences = openPreferences(Robolectric.buildActivity(LoginNidActivity.class).setup().get());

		assertEquals("1.0.6.000", summary(preferences, R.string.preference_key_appVersion));
		tapPreference(preferences, R.string.preference_key_privacyPolicy);
		Intent view = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(preferences.getString(R.string.privacyUrl), view.getDataString());
	}

	@Test
	public void helpOpensTheHelpPage()
	{
		TestSupport.setServer("localhost");
		LoginNidActivity login = Robolectric.buildActivity(LoginNidActivity.class).setup().get();

		shadowOf(login).clickMenuItem(R.id.menu_actionbar_help);

		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(login.getString(R.string.helpUrl), view.getDataString());
	}

	@Test
	public void anUploadErrorShowsTheSyncButtonWhichShowsTheSummaryInTheErrorsDialog()
	{
		LoginNidActivity login = TestSupport.signInAndDownload();
		// INSERT ... SELECT takes the project's _id for project_key, so the error row is tied to
		// that project without the test knowing its id.
		TestSupport.db().execSQL("INSERT INTO errors (download, item_type, error_type, error_msg, project_key)"
				+ " SELECT 0, 0, 0, 'Upload failed', _id FROM projects WHERE guid='p-tower'");
		ContactsActivity home = Robolectric.buildActivity(ContactsActivity.class, TestSupport.nextStartedActivity(login, ContactsActivity.class)).setup().get();

		// The sync item is visible because there is an error row.
		assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_actionbar_sync).isVisible());
		shadowOf(home).clickMenuItem(R.id.menu_actionbar_sync);
		idle();

		AlertDialog errors = TestSupport.latestDialog();
		assertEquals(home.getString(R.string.errorsDialogTitle), shadowOf(errors).getTitle().toString());
		assertEquals(home.getString(R.string.downloadProjectsSuccess), shadowOf(errors).getMessage().toString());
	}

	@Test
	public void thePermissionsAreAskedOnTheFirstStartOnly()
	{
		LoginNidActivity login = TestSupport.signInAndDownload();
		Intent start = TestSupport.nextStartedActivity(login, ContactsActivity.class);

		ContactsActivity first = Robolectric.buildActivity(ContactsActivity.class, start).setup().get();
		// The first home screen built after sign-in asks for all four permissions in one request.
		ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
		// The system answers (the user denied them all).
		int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
		// Sends the answer straight to the activity, as the system would after the prompt closes.
		first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

		ContactsActivity second = Robolectric.buildActivity(ContactsActivity.class, start).setup().get();
		// A second start with the same intent asks for nothing, even though every permission was
		// denied.
		assertNull(shadowOf(second).getLastRequestedPermission());
	}
}
