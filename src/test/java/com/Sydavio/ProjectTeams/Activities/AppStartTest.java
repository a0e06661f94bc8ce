/*
 * A single Robolectric test checks that the manifest's launch intent points at ContactsActivity
 * and that, with nobody signed in, that activity starts LoginNidActivity exactly once. The test
 * then builds the login screen from that intent and checks its form fields.
 */
package com.Sydavio.ProjectTeams.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.Sydavio.ProjectTeams.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher activity from the manifest, with nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@After
	public void tearDown()
	{
		TestSupport.reset();
	}

	@Test
	public void launcherWithNoSignedInUserShowsTheLoginScreenOnce()
	{
		TestSupport.setServer("localhost");
		// The launch intent comes from the manifest's launcher entry, so the test fails if the
		// launcher activity changes.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.Sydavio.ProjectTeams");
		assertEquals(ContactsActivity.class.getName(), launch.getComponent().getClassName());

		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, launch).setup().get();

		Intent login = TestSupport.nextStartedActivity(contacts, LoginNidActivity.class);
		assertNotNull(login);
		// A second read returns null, which shows the login screen was requested only once.
		assertNull(TestSupport.nextStartedActivity(contacts, LoginNidActivity.class));

		LoginNidActivity loginActivity = Robolectric.buildActivity(LoginNidActivity.class, login).setup().get();
		// Each cast would throw if the id belonged to a view of another type, so the checks cover
		// both the id and the type of each field.
		assertNotNull((EditText) loginActivity.findViewById(R.id.nidUsernameEditText));
		assertNotNull((EditText) loginActivity.findViewById(R.id.nidPasswordEditText));
		assertNotNull((Button) loginActivity.findViewById(R.id.loginNidButton));
	}
}
