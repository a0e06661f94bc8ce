/*
 * Robolectric tests open ContactDetailsActivity for a person, a company and a group from the team
 * of one project, then check the details shown and the intents that their rows and menu start. The
 * helpers chain together: harborTower signs in, downloads and picks the project; details taps a
 * team row and builds the activity from the intent that tap started. texts and phone walk the view
 * tree depth-first to read rows. nextStarted skips the permission-request intents Robolectric
 * records, so tests see only the app's own intents.
 */
package com.Sydavio.ProjectTeams.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.Sydavio.ProjectTeams.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The details of a contact, a company and a group (ContactDetailsActivity), and reaching them from there. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest
{
	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	/** The Contacts tab of the home screen, with alice's Harbor Tower picked on the Projects tab. */
	private static ContactsActivity harborTower()
	{
		ContactsActivity activity = TestSupport.home(TestSupport.signInAndDownload()).get();
		// Tapping the project leaves the home screen on its Contacts tab, ready for details to tap
		// a team row.
		TestSupport.tap(TestSupport.list(activity, "PROJECT_LIST_FRAGMENT"), R.id.projectListItem_Label_Name, "Harbor Tower");
		return activity;
	}

	/** Opens the details screen a started intent asks for, as the system would. */
	private static ContactDetailsActivity open(Intent intent)
	{
		ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
		// The condition is always true; the call is made to wait while the details screen fills
		// in.
		TestSupport.waitUntil("the details", () -> true);
		return details;
	}

	/** Taps a row of the Contacts tab; the details screen it starts. */
	private static ContactDetailsActivity details(ContactsActivity activity, String name)
	{
		TestSupport.tap(TestSupport.list(activity, "CONTACT_LIST_FRAGMENT"), R.id.contactListItem_Label_Name, name);
		return open(TestSupport.nextStartedActivity(activity, ContactDetailsActivity.class));
	}

	private static String text(ContactDetailsActivity details, int id)
	{
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	/** The texts of the views with this id under a view, in order. */
	private static List<String> texts(View view, int id)
	{
		List<String> texts = new ArrayList<>();
		// Checks the view itself before its children, so the texts come back in the order they
		// appear on screen.
		if (view.getId() == id)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		return texts;
	}

	/** The phone row (number and label) with this label under a view. */
	private static View phone(View view, String label)
	{
		if (view.getId() == R.id.contactPhoneDetailsLabelTextView && label.equals(((TextView) view).getText().toString()))
			return (View) view.getParent();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = phone(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean sendMailShown(ContactDetailsActivity details)
	{
		return shadowOf(details).getOptionsMenu().findItem(R.id.menu_actionbar_sendmail).isVisible();
	}

	private static String extra(Intent started, String key)
	{
		return started.getBundleExtra(ContactDetailsActivity.CONTACT_LIST_ITEM).getString(key);
	}

	/** The next activity the app started, past the system's permission prompts. */
	private static Intent nextStarted(ContactDetailsActivity details)
	{
		// Robolectric records a permission prompt as a started intent with this action; the loop
		// skips those and returns null when no other intent is left.
		Intent intent;
		do
			intent = shadowOf(details).getNextStartedActivity();
		while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
		return intent;
	}

	@Test
	public void tappingAContactACompanyAndAGroupShowsTheirDetails()
	{
		ContactsActivity activity = harborTower();

		ContactDetailsActivity frank = details(activity, "Frank Foster");
		assertEquals("Frank Foster", frank.getActionBar().getTitle());
		assertEquals("Structural Engineer, Steelworks Ltd", frank.getActionBar().getSubtitle());
		View phones = frank.findViewById(R.id.itemDetailsFragment_PhoneList);
		// A person's phones come in the order Work, Mobile, Home, Fax, each number paired with its
		// label.
		assertEquals(Arrays.asList("Work", "Mobile", "Home", "Fax"), texts(phones, R.id.contactPhoneDetailsLabelTextView));
		assertEquals(Arrays.asList("+1 425 555 0105", "+1 425 555 0115", "+1 425 555 0125", "+1 425 555 0179"),
				texts(phones, R.id.contactPhoneDetailsPhoneNumberTextView));
		assertEquals("frank@steelworks.example", text(frank, R.id.itemDetailsFragment_Email));
		assertEquals("12 Rivet Lane\nEverett WA 98203\nUSA", text(frank, R.id.contactAddressDetailsAddressTextView));
		assertEquals("Engineer of Record\nPrimary Contact", text(frank, R.id.itemDetailsFragment_Role));
		assertEquals("Structural", text(frank, R.id.itemDetailsFragment_Discipline));
		assertEquals("Prefers e-mail before 10 am.", text(frank, R.id.itemDetailsFragment_Notes));
		// A single person's screen hides the send-mail menu item; the group's screen further down
		// shows it.
		assertFalse(sendMailShown(frank));
		frank.findViewById(R.id.itemDetailsFragment_Company).performClick();
		// Tapping the company line opens the company's details, identified by COMPANY_ID rather
		// than CONTACT_ID.
		assertEquals("co-steel", extra(nextStarted(frank), "COMPANY_ID"));

		ContactDetailsActivity acme = details(activity, "Acme Builders");
		assertEquals("Acme Builders", acme.getActionBar().getTitle());
		assertEquals("www.acme.example", text(acme, R.id.itemDetailsFragment_CompanyWebSite));
		assertEquals("General Contractor\nArchitecture", text(acme, R.id.itemDetailsFragment_CompanyDiscipline));
		View offices = acme.findViewById(R.id.itemDetailsFragment_CompanyOfficeLocationList);
		assertEquals(Arrays.asList("Headquarters", "West Office"), texts(offices, R.id.officeLocationDetails_Label_Name));
		// Only the first office shows the primary marker; the second has it set to GONE.
		assertEquals(View.VISIBLE, ((ViewGroup) offices).getChildAt(0).findViewById(R.id.officeLocationDetails_Label_Primary).getVisibility());
		assertEquals(View.GONE, ((ViewGroup) offices).getChildAt(1).findViewById(R.id.officeLocationDetails_Label_Primary).getVisibility());
		assertEquals(Arrays.asList("+1 206 555 0100", "+1 206 555 0199", "+1 253 555 0140"),
				texts(offices, R.id.contactPhoneDetailsPhoneNumberTextView));
		ListView acmePeople = acme.findViewById(android.R.id.list);
		// The leading null stands for the list's first row, which gives no name; the people follow
		// it.
		assertEquals(Arrays.asList(null, "Alice Archer", "Bob Baker", "Carol Cole", "Dave Dunn", "Jack Jones"),
				TestSupport.rows(acmePeople, R.id.contactListItem_Label_Name));
		TestSupport.tap(acmePeople, R.id.contactListItem_Label_Name, "Bob Baker");
		assertEquals("c-bob", extra(nextStarted(acme), "CONTACT_ID"));

		ContactDetailsActivity engineers = details(activity, "Engineers");
		assertEquals("Engineers", engineers.getActionBar().getTitle());
		ListView members = engineers.findViewById(R.id.itemDetailsFragment_PtmMemberList);
		assertEquals(Arrays.asList("Henry Hill", "Irene Ives", "Jack Jones", "Kate King"), TestSupport.rows(members, R.id.contactListItem_Label_Name));
		// Each member row's secondary line shows that member's company, in member order, so a
		// company can appear more than once.
		assertEquals(Arrays.asList("Steelworks Ltd", "Glassline Inc", "Acme Builders", "Steelworks Ltd"),
				TestSupport.rows(members, R.id.contactListItem_Label_Secondary));
		assertTrue(sendMailShown(engineers));
	}

	@Test
	public void callTextMailMapBrowseAndMailAGroupStartTheirIntents()
	{
		ContactsActivity activity = harborTower();
		ContactDetailsActivity frank = details(activity, "Frank Foster");

		phone(frank.findViewById(android.R.id.content), "Work").performClick();
		// The first tap only asks for CALL_PHONE and starts no call; the same tap after the
		// permission is granted starts ACTION_CALL.
		assertNull(nextStarted(frank));
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, shadowOf(frank).getLastRequestedPermission().requestedPermissions);
		shadowOf(frank.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		phone(frank.findViewById(android.R.id.content), "Work").performClick();
		Intent call = nextStarted(frank);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The tel URI has the spaces taken out: "+1 425 555 0105" becomes "tel:+14255550105". The
		// sms URI below keeps them.
		assertEquals("tel:+14255550105", Uri.decode(call.getDataString()));

		((View) phone(frank.findViewById(android.R.id.content), "Mobile").getParent())
				.findViewById(R.id.contactPhoneDetailsMessageImageButton).performClick();
		Intent text = nextStarted(frank);
		assertEquals(Intent.ACTION_VIEW, text.getAction());
		assertEquals("sms:+1 425 555 0115", text.getDataString());

		frank.findViewById(R.id.itemDetailsFragment_Email).performClick();
		// The mail intent is wrapped in a chooser, so the SEND intent is read from the started
		// intent's EXTRA_INTENT.
		Intent mail = nextStarted(frank).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "frank@steelworks.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		frank.findViewById(R.id.contactAddressDetailsAddressTextView).performClick();
		Intent map = nextStarted(frank);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The address goes into a geo query with spaces encoded as "+" and line breaks as "%0A".
		assertEquals("geo:0,0?q=12+Rivet+Lane%0AEverett+WA+98203%0AUSA", map.getDataString());

		ContactDetailsActivity steel = details(activity, "Steelworks Ltd");
		steel.findViewById(R.id.itemDetailsFragment_CompanyWebSite).performClick();
		Intent web = nextStarted(steel);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The site opens as an http URI.
		assertEquals("http://steelworks.example", web.getDataString());

		ContactDetailsActivity engineers = details(activity, "Engineers");
		// Waits for the member list to load first, so that the group mail collects every member's
		// address in list order.
		TestSupport.rows(engineers.findViewById(R.id.itemDetailsFragment_PtmMemberList), R.id.contactListItem_Label_Name);
		shadowOf(engineers).clickMenuItem(R.id.menu_actionbar_sendmail);
		Intent groupMail = nextStarted(engineers).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, groupMail.getAction());
		assertArrayEquals(new String[] { "henry@steelworks.example", "irene@glassline.example", "jack@acme.example",
				"kate@steelworks.example" }, groupMail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void aPhoneRowWithNoNumberSaysSo()
	{
		ContactDetailsActivity frank = details(harborTower(), "Frank Foster");
		frank.getFragmentManager().beginTransaction()
				.add(R.id.itemDetailsFragment_PhoneList, ContactPhoneDetailsFragment.newInstance("", "Work", false), "EMPTY").commitNow();

		frank.getFragmentManager().findFragmentByTag("EMPTY").getView()
				.findViewById(R.id.contactPhoneDetails_Panel_NumberAndLabel).performClick();

		// A phone row with an empty number shows a toast when tapped and starts no intent.
		assertEquals("No phone number.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(frank));
	}
}
