package com.Sydavio.ProjectTeams.Activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.Sydavio.Core.CommonUi.ProgressDialogTask;
import com.Sydavio.ProjectTeams.DownloadService;
import com.Sydavio.ProjectTeams.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers shared by the tests: the app is pointed at the stand-in server (stubs/run.sh) on localhost. */
public class TestSupport
{
	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Clears the static state a test leaves behind (the app keeps it for the life of its process;
	 * Robolectric runs the next test in the same one): the database helper, the running tasks,
	 * the ID terms text, the auto logout and the once-per-login start-up work.
	 */
	public static void reset()
	{
		// Let the loaders and tasks still running deliver into this test, not the next one: wait for two polls in a row
		// that find no task running or ended since the poll before (a task just handed to the pool is not counted active yet).
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// One-element arrays, so the lambda can keep its counts from one poll to the next.
		long[] lastCompleted = { -1 };
		int[] quietPolls = { 0 };
		waitUntil("the background tasks", () -> {
			long completed = pool.getCompletedTaskCount();
			// An unchanged completed count catches a task that started and ended between two
			// polls, which the active count alone would miss.
			boolean quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && completed == lastCompleted[0];
			lastCompleted[0] = completed;
			quietPolls[0] = quiet ? quietPolls[0] + 1 : 0;
			return quietPolls[0] >= 2;
		});
		// The test's own connection is closed first, so the next db() opens the next test's
		// database file.
		if (_db != null)
			_db.close();
		_db = null;
		try
		{
			// These private static fields are reached by name. Renaming one makes every tearDown
			// throw.
			java.lang.reflect.Field helper = com.Sydavio.Core.DbAdapter.class.getDeclaredField("_dbHelper");
			helper.setAccessible(true);
			// Closing and clearing the helper makes the next caller create one against the next
			// test's application.
			android.database.sqlite.SQLiteOpenHelper open = (android.database.sqlite.SQLiteOpenHelper) helper.get(null);
			if (open != null)
				open.close();
			helper.set(null, null);
			java.lang.reflect.Field tasks = com.Sydavio.Core.Activities.SydavioActivity.class.getDeclaredField("_runningTasks");
			tasks.setAccessible(true);
			((java.util.Map<?, ?>) tasks.get(null)).clear();
			java.lang.reflect.Field terms = com.Sydavio.Core.Activities.TermsAndConditionsNidDialog.class.getDeclaredField("_termsAndConditions");
			terms.setAccessible(true);
			terms.set(null, "");
			java.lang.reflect.Field autoLogout = SydavioActivity.class.getDeclaredField("_autoLogout");
			autoLogout.setAccessible(true);
			autoLogout.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
		// true makes the next sign-in run the once-per-login start-up work again.
		ContactsActivity.setPerformLogInInitialization(true);
	}

	private static android.database.sqlite.SQLiteDatabase _db;

	/** The app's database, for checks (a connection of the test's own, closed by reset()). */
	public static android.database.sqlite.SQLiteDatabase db()
	{
		// Flags 0 is OPEN_READWRITE; tests insert and delete rows through this connection.
		if (_db == null)
			_db = android.database.sqlite.SQLiteDatabase.openDatabase(
					com.Sydavio.ProjectTeams.ApplicationEx.getDbAdapter().getDatabasePath(), null, 0);
		return _db;
	}

	/** Points the app at an ID server (the stand-in is "localhost"). */
	public static void setServer(String server)
	{
		// commit() writes synchronously, so the value is in place before the next step reads it.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString(context().getString(R.string.prefNixServer), server).commit();
	}

	/** Runs the main looper until the condition holds (background work runs on its own threads). */
	public static void waitUntil(String what, BooleanSupplier condition)
	{
		// Gives up after 30 s. Each pass first runs the callbacks that background threads posted
		// to the main looper, then checks the condition.
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for an activity's progress-dialog task to end. */
	public static void waitForTask(com.Sydavio.Core.Activities.SydavioActivity activity, String task)
	{
		waitUntil(task, () -> {
			ProgressDialogTask<?, ?, ?> t = activity.getTaskList().get(task);
			// A task that has not yet been registered is null and keeps the wait going. FINISHED
			// is set only after onPostExecute has run.
			return t != null && t.getStatus() == AsyncTask.Status.FINISHED;
		});
		// Runs whatever onPostExecute posted, such as dialogs or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog latestDialog()
	{
		// This is the most recently created dialog, so callers must act before anything else opens
		// one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The login screen, with the e-mail and password typed and Sign in tapped, after the ID service answered. */
	public static LoginNidActivity signIn(String email, String password)
	{
		setServer("localhost");
		LoginNidActivity login = Robolectric.buildActivity(LoginNidActivity.class).setup().get();
		((EditText) login.findViewById(R.id.nidUsernameEditText)).setText(email);
		((EditText) login.findViewById(R.id.nidPasswordEditText)).setText(password);
		login.findViewById(R.id.loginNidButton).performClick();
		waitForTask(login, "LoginNidTask");
		return login;
	}

	/** Taps a dialog's button (its listener runs on the main looper). */
	public static void press(AlertDialog dialog, int whichButton)
	{
		dialog.getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the company user name and password dialog that is showing. */
	public static void enterCompanyPassword(String password)
	{
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.requestPassword_Password_EditText)).setText(password);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Runs a DownloadService intent the app started (sendWakefulWork) to its end, as the system would. */
	public static DownloadService runDownload(Intent intent)
	{
		// Flags 0 and start id 1 mimic the first start. The wait ends only when the service calls
		// stopSelf.
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		waitUntil("the download", () -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	/** Signs alice in (ID and Acme password) and runs the project-list download the sign-in started. */
	public static LoginNidActivity signInAndDownload()
	{
		LoginNidActivity login = signIn("alice@example.com", "alice-secret");
		enterCompanyPassword("acme-alice-pw");
		runDownload(shadowOf(login.getApplication()).getNextStartedService());
		return login;
	}

	/** The home screen the sign-in started. */
	public static org.robolectric.android.controller.ActivityController<ContactsActivity> home(LoginNidActivity login)
	{
		return Robolectric.buildActivity(ContactsActivity.class, nextStartedActivity(login, ContactsActivity.class)).setup();
	}

	/** The list of a fragment of the home screen ("PROJECT_LIST_FRAGMENT" or "CONTACT_LIST_FRAGMENT"). */
	public static android.widget.ListView list(ContactsActivity activity, String fragmentTag)
	{
		return activity.getFragmentManager().findFragmentByTag(fragmentTag).getView().findViewById(android.R.id.list);
	}

	/** The texts of a list's rows (null for a header row), once its loader has delivered rows. */
	public static java.util.List<String> rows(android.widget.ListView list, int textId)
	{
		// Requires more rows than headers, so a list holding only headers keeps waiting and an
		// empty result times out.
		waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		java.util.List<String> texts = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// A null convertView inflates a fresh row each time. Header rows lack the text view
			// and give null.
			android.widget.TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}

	/** Taps the row showing this text. */
	public static void tap(android.widget.ListView list, int textId, String text)
	{
		// indexOf takes the first match, so with duplicate texts the first row is tapped. On a
		// miss the assertion message lists the rows.
		int position = rows(list, textId).indexOf(text);
		assertTrue(text + " in " + rows(list, textId), position >= 0);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started activity of the given class, skipping others; null if there is none. */
	public static Intent nextStartedActivity(Activity activity, Class<? extends Activity> activityClass)
	{
		Intent intent;
		// Intents of other classes are consumed while searching and are gone for later calls.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
		{
			if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName()))
				return intent;
		}
		return null;
	}
}
