/*
 * Exercises creating an ID, the ID terms shown on the home screen, and logging out, each through
 * the real activities against the ID server on localhost. The helpers either fill and submit the
 * create-ID form, or sign in and open the home screen until its terms-status task ends. The tests
 * then press dialog buttons and check the stored current user and which activity was started next.
 */
package com.Sydavio.ProjectTeams.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.Sydavio.Core.CommonUi.CredentialValidatorNid;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Create a Sydavio ID, the ID terms, log out: against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SydavioIdTest
{
	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	/** Fills the create-ID form and taps the action bar's check mark. */
	private static CreateNidActivity createId(String email, String first, String last)
	{
		TestSupport.setServer("localhost");
		CreateNidActivity create = Robolectric.buildActivity(CreateNidActivity.class).setup().get();
		((EditText) create.findViewById(R.id.createSydavioId_EditText_EmailAddress)).setText(email);
		((EditText) create.findViewById(R.id.createSydavioId_EditText_FirstName)).setText(first);
		((EditText) create.findViewById(R.id.createSydavioId_EditText_LastName)).setText(last);
		// The submit control is the check mark in the action bar's custom view, not a view in the
		// activity's layout.
		create.getActionBar().getCustomView().findViewById(R.id.actionBarCustomViewCheckButton_TextView).performClick();
		return create;
	}

	private static void confirm(CreateNidActivity create)
	{
		// The positive button confirms the details. The create task runs in the background, so the
		// test waits for it before checking anything.
		TestSupport.press(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitForTask(create, "CreateNidTask");
	}

	@Test
	public void createIdSignsUpAndReturnsToTheLoginScreen()
	{
		// The nanoTime suffix gives each run an address the server has not seen, since a taken
		// address is refused, as the next test shows.
		CreateNidActivity create = createId("new" + System.nanoTime() + "@example.com", "Nora", "New");
		confirm(create);

		assertNotNull(TestSupport.nextStartedActivity(create, LoginNidActivity.class));
	}

	@Test
	public void createIdRefusesAnEmptyFieldAndAnEmailAlreadyTaken()
	{
		// The form catches the empty last name: the toast is there right after the tap, with no
		// task to wait for.
		CreateNidActivity create = createId("someone@example.com", "Some", "");
		assertEquals("Fill out all fields before completing.", ShadowToast.getTextOfLatestToast());

		create = createId("alice@example.com", "Alice", "Archer");
		confirm(create);
		assertEquals(create.getString(R.string.createSydavioId_Message_AlreadyExists), shadowOf(TestSupport.latestDialog()).getMessage().toString());
		assertNull(TestSupport.nextStartedActivity(create, LoginNidActivity.class));
	}

	@Test
	public void createIdSaysSoWhenTheServerCannotBeReached()
	{
		CreateNidActivity create = createId("new" + System.nanoTime() + "@example.com", "Nora", "New");
		// Switched after the form was checked but before confirming, so the request made on
		// confirming goes to port 1, where nothing listens.
		TestSupport.setServer("localhost:1");
		confirm(create);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem creating the Sydavio ID."));
		assertNull(TestSupport.nextStartedActivity(create, LoginNidActivity.class));
	}

	/** Signs in an ID user who has not accepted the ID terms and opens the home screen, which shows them. */
	private static ContactsActivity homeWithIdTerms(String email, String password, String companyPassword)
	{
		LoginNidActivity login = TestSupport.signIn(email, password);
		TestSupport.enterCompanyPassword(companyPassword);
		Intent home = TestSupport.nextStartedActivity(login, ContactsActivity.class);
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, home).setup().get();
		// The home screen asks the server whether the ID terms are accepted, and once that task
		// ends the terms dialog is showing.
		TestSupport.waitForTask(contacts, "NID_USER_TERMS_STATUS");
		return contacts;
	}

	private static AlertDialog idTermsDialog(ContactsActivity contacts)
	{
		// The terms dialog is a DialogFragment registered under this tag, and its AlertDialog
		// gives access to the buttons.
		DialogFragment terms = (DialogFragment) contacts.getFragmentManager().findFragmentByTag("TermsAndConditionsNidDialog");
		return (AlertDialog) terms.getDialog();
	}

	@Test
	public void acceptingTheIdTermsRecordsThemHereAndOnTheServer() throws Exception
	{
		ContactsActivity contacts = homeWithIdTerms("carol@example.com", "carol-secret", "acme-carol-pw");
		DbAdapter db = DbAdapter.getInstance(contacts);
		assertTrue(db.getUserCurrent().needToAcceptTermsAndConditions());

		TestSupport.press(idTermsDialog(contacts), DialogInterface.BUTTON_POSITIVE);

		// Accepting changes the local user at once, while the server's copy is only polled for
		// below.
		assertFalse(db.getUserCurrent().needToAcceptTermsAndConditions());
		TestSupport.waitUntil("the server to record the acceptance", () -> {
			try
			{
				// Each poll fetches the user from the server again and reads its terms flag.
				// Checked exceptions are wrapped because a BooleanSupplier cannot throw them.
				return CredentialValidatorNid.updateNidUser(contacts, db.getUserCurrent()).terms_valid;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void decliningTheIdTermsLogsOut()
	{
		ContactsActivity contacts = homeWithIdTerms("bob@example.com", "bob-secret", "acme-bob-pw");

		TestSupport.press(idTermsDialog(contacts), DialogInterface.BUTTON_NEGATIVE);

		// Declining signs the user out: no current user remains and the login screen is started.
		assertNull(DbAdapter.getInstance(contacts).getUserCurrent());
		assertNotNull(TestSupport.nextStartedActivity(contacts, LoginNidActivity.class));
	}

	@Test
	public void logOutFromTheMenuClearsTheUserAndShowsTheLoginScreen()
	{
		LoginNidActivity login = TestSupport.signIn("alice@example.com", "alice-secret");
		TestSupport.enterCompanyPassword("acme-alice-pw");
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class,
				TestSupport.nextStartedActivity(login, ContactsActivity.class)).setup().get();

		// clickMenuItem returns true only if the activity handled the logout item, and the
		// confirmation dialog it opens is then answered yes.
		assertTrue(shadowOf(contacts).clickMenuItem(R.id.menu_actionbar_logout));
		TestSupport.press(TestSupport.latestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertNull(DbAdapter.getInstance(contacts).getUserCurrent());
		assertNotNull(TestSupport.nextStartedActivity(contacts, LoginNidActivity.class));
	}
}
