/*
 * Robolectric tests that reach the app's account authenticators and content provider the way other
 * apps and the AccountManager would, then check the answers and the database directly.
 * bindAuthenticatorFor finds a service by the authenticator action and its meta-data account type,
 * builds it and wraps its binder, while Response collects whatever bundle the authenticator sends
 * back. Provider tests go through the ContentResolver with URIs built on PROVIDER, then verify
 * rows through TestSupport.db(). tearDown clears shared state so each test starts from a fresh
 * device and a fresh authenticator.
 */
package com.Sydavio.ProjectTeams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;

import com.Sydavio.ProjectTeams.Activities.LoginNidActivity;
import com.Sydavio.ProjectTeams.Activities.TestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account authenticator services the AccountManager binds, and the content provider other apps query. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorAndProviderTest
{
	/**
	 * Base URI; each test appends a table path such as "projects" or "errors/5", and the provider
	 * picks the table from that path.
	 */
	private static final String PROVIDER = "content://com.Sydavio.provider.ProjectTeams/";

	/**
	 * Runs after every test; clearing the static means the next test's first bind builds a new
	 * authenticator instead of reusing the one made for an earlier test.
	 */
	@After
	public void tearDown() throws ReflectiveOperationException
	{
		TestSupport.reset();
		// The services keep their authenticator in a static, made with the first service bound (a context of this test's application).
		java.lang.reflect.Field authenticator = com.Sydavio.Core.Authentication.AccountAuthenticatorService.class.getDeclaredField("sAccountAuthenticator");
		// Reflection must be allowed to write the field whatever its declared access.
		authenticator.setAccessible(true);
		// A null target is used because the field is static; the value set is null.
		authenticator.set(null, null);
	}

	/**
	 * As the AccountManager does: finds the service that declares the account type (action
	 * android.accounts.AccountAuthenticator and its meta-data), binds it and talks to its binder.
	 */
	private static IAccountAuthenticator bindAuthenticatorFor(String accountType) throws Exception
	{
		Context context = TestSupport.context();
		PackageManager packageManager = context.getPackageManager();
		Intent action = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		// GET_META_DATA is required, otherwise serviceInfo carries no meta-data for
		// loadXmlMetaData to read.
		for (ResolveInfo info : packageManager.queryIntentServices(action, PackageManager.GET_META_DATA))
		{
			XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(packageManager, AccountManager.AUTHENTICATOR_META_DATA_NAME);
			// Skips the document-start and other tokens until the parser sits on the root element,
			// where the accountType attribute is read.
			while (xml.next() != XmlResourceParser.START_TAG)
				;
			// Gives the string resource id of accountType, or 0 if the attribute is absent; it is
			// resolved to text before comparing.
			int type = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0);
			if (accountType.equals(context.getString(type)))
			{
				Intent bind = new Intent(action).setClassName(context, info.serviceInfo.name);
				// create() runs the service's onCreate, so onBind below sees a fully initialised
				// service.
				Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
				return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
			}
		}
		// fail throws, so the return after it is only there to satisfy the compiler.
		fail("No authenticator for " + accountType);
		return null;
	}

	/** A caller's answer channel; the authenticator's result ends up here. */
	private static class Response extends IAccountAuthenticatorResponse.Stub
	{
		/**
		 * Holds the last bundle passed to onResult; tests read it right after the authenticator
		 * call returns.
		 */
		final AtomicReference<Bundle> result = new AtomicReference<>();

		@Override
		public void onResult(Bundle value)
		{
			result.set(value);
		}

		@Override
		public void onRequestContinued()
		{
		}

		/**
		 * Any error report fails the test at once, rather than surfacing later as a missing
		 * result.
		 */
		@Override
		public void onError(int errorCode, String errorMessage)
		{
			fail(errorCode + " " + errorMessage);
		}

		/**
		 * Returns the screen the authenticator asks the caller to launch; it throws if no result
		 * was delivered.
		 */
		Intent intent()
		{
			return result.get().getParcelable(AccountManager.KEY_INTENT, Intent.class);
		}
	}

	private static Intent addAccount(String accountType) throws Exception
	{
		// The AccountManager holds this permission; the authenticator checks it on its caller.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		Response response = new Response();
		bindAuthenticatorFor(accountType).addAccount(response, accountType, null, null, new Bundle());
		return response.intent();
	}

	@Test
	public void addAccountOnAFreshDeviceAnswersWithTheLoginScreen() throws Exception
	{
		// Both account types must lead to the same login screen when no account exists yet.
		for (int type : new int[] {R.string.ACCOUNT_TYPE, R.string.NID_ACCOUNT_TYPE})
		{
			Intent login = addAccount(TestSupport.context().getString(type));
			assertEquals(LoginNidActivity.class.getName(), login.getComponent().getClassName());
			// On a fresh device the intent carries the LOGIN action; once an id is signed in, the
			// next test expects no action.
			assertEquals("com.Sydavio.PunchList.LOGIN", login.getAction());
			// The response travels with the intent so the login screen can report its outcome back
			// to the caller.
			assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, android.accounts.AccountAuthenticatorResponse.class));
		}
	}

	@Test
	public void withASignedInIdTheAuthenticatorAnswersWithTheLoginScreenAndNotThePassword() throws Exception
	{
		TestSupport.signIn("alice@example.com", "alice-secret");
		String nidType = TestSupport.context().getString(R.string.NID_ACCOUNT_TYPE);
		Account account = AccountManager.get(TestSupport.context()).getAccountsByType(nidType)[0];

		// With an account already present, addAccount still opens the login screen, but without
		// the action.
		Intent login = addAccount(nidType);
		assertEquals(LoginNidActivity.class.getName(), login.getComponent().getClassName());
		assertNull(login.getAction());

		Response response = new Response();
		// Asking for a token for the signed-in account yields a login intent naming the user and
		// holding no token.
		bindAuthenticatorFor(nidType).getAuthToken(response, account, nidType, new Bundle());
		Intent tokenAnswer = response.intent();
		assertEquals(LoginNidActivity.class.getName(), tokenAnswer.getComponent().getClassName());
		assertEquals("alice@example.com", tokenAnswer.getStringExtra("user"));
		assertNull(tokenAnswer.getStringExtra("authToken"));
	}

	@Test
	public void otherAppsReadTheProjectsAndContactsAndUpdateAProject()
	{
		TestSupport.signInAndDownload();
		ContentResolver resolver = TestSupport.context().getContentResolver();

		// Sorted by name, so the first of the three downloaded projects is "Harbor Tower", whose
		// _id is kept for the update.
		Cursor projects = resolver.query(Uri.parse(PROVIDER + "projects"), new String[] {"_id", "name"}, null, null, "name");
		assertEquals(3, projects.getCount());
		projects.moveToFirst();
		assertEquals("Harbor Tower", projects.getString(1));
		long towerId = projects.getLong(0);
		Cursor contacts = resolver.query(Uri.parse(PROVIDER + "contacts"), new String[] {"first_name"}, "contact_id='c-frank'", null, null);
		assertEquals(1, contacts.getCount());

		ContentValues values = new ContentValues();
		values.put("name", "Harbour Tower");
		// An id URI such as projects/<towerId> limits the update to that row, so exactly one row
		// is reported changed.
		assertEquals(1, resolver.update(ContentUris.withAppendedId(Uri.parse(PROVIDER + "projects"), towerId), values, null, null));
		assertEquals("Harbour Tower", DatabaseUtils.stringForQuery(TestSupport.db(), "SELECT name FROM projects WHERE _id=" + towerId, null));
		// Confirms the rename reached only one row in the table.
		assertEquals(1, DatabaseUtils.queryNumEntries(TestSupport.db(), "projects", "name='Harbour Tower'"));
	}

	@Test
	public void anErrorIsInsertedOnceReadAndDeleted()
	{
		ContentResolver resolver = TestSupport.context().getContentResolver();
		ContentValues error = new ContentValues();
		error.put("download", 0);
		error.put("item_type", 1);
		error.put("error_type", 2);
		error.put("error_msg", "Upload failed");
		error.put("item_key", 7);
		error.put("project_key", 1);
		error.put("modified_time", 1000L);

		Uri inserted = resolver.insert(Uri.parse(PROVIDER + "errors"), error);
		// A successful insert answers with errors/<new id>.
		assertEquals(Uri.parse(PROVIDER + "errors/" + ContentUris.parseId(inserted)), inserted);
		// Inserting the same values a second time gives id -1 and adds no row, as the count below
		// shows.
		assertEquals(-1, ContentUris.parseId(resolver.insert(Uri.parse(PROVIDER + "errors"), error)));
		assertEquals(1, DatabaseUtils.queryNumEntries(TestSupport.db(), "errors"));
		Cursor read = resolver.query(inserted, new String[] {"error_msg"}, null, null, null);
		read.moveToFirst();
		assertEquals("Upload failed", read.getString(0));

		// Deleting through the table URI with an _id selection removes just that error.
		assertEquals(1, resolver.delete(Uri.parse(PROVIDER + "errors"), "_id=" + ContentUris.parseId(inserted), null));
		assertEquals(0, DatabaseUtils.queryNumEntries(TestSupport.db(), "errors"));
	}

	@Test
	public void aRelatedFileIsUpdatedByItsId()
	{
		// On the empty table the two rows get _id 1 and 2; the singular "relatedfile/2" path below
		// addresses the second.
		TestSupport.db().execSQL("INSERT INTO related_files (file_key, project_key) VALUES (1, 1), (2, 1)");
		ContentValues values = new ContentValues();
		values.put("upload_time", 42);

		assertEquals(1, TestSupport.context().getContentResolver().update(Uri.parse(PROVIDER + "relatedfile/2"), values, null, null));
		// Only row 2 carries the new upload_time, so row 1 was left untouched.
		assertEquals(1, DatabaseUtils.queryNumEntries(TestSupport.db(), "related_files", "upload_time=42 AND _id=2"));
	}
}
