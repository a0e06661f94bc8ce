/*
 * Adapts the shared base activity to Project Teams. It supplies the login, home, preferences and
 * help destinations, the server, analytics and message objects, and the download broadcast action.
 * A single static AutoLogout is shared by every activity. onResume reloads its period from
 * preferences and resumes it, and each user interaction is forwarded to it. When it fires while a
 * user is signed in, logoutStatic cancels downloads, clears the current user and reopens login.
 * Static variants of several methods let code without an activity instance reach the same
 * behaviour.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.Sydavio.Core.Activities.SydavioDialogFragment;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.Utilities.AutoLogout;
import com.Sydavio.Core.Utilities.NetworkUtils;
import com.Sydavio.ProjectTeams.Analytics;
import com.Sydavio.ProjectTeams.ApplicationEx;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.DownloadService;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.ProjectTeamsContentProvider;
import com.Sydavio.ProjectTeams.R;
import com.Sydavio.ProjectTeams.Authentication.NidAccountAuthenticatorService;
import com.Sydavio.ProjectTeams.Integration.ProjectTeamsMobileMessages;

/**
 * The Project Teams side of every screen: where login, home, preferences and help are,
 * the download broadcast, logout and auto logout.
 */
public abstract class SydavioActivity extends com.Sydavio.Core.Activities.SydavioActivity
{
	private static final String TAG = "PTSydavioActivity";

	/**
	 * ID of the download notification channel; code that posts download notifications must use
	 * this same value.
	 */
	public static final String CHANNEL_ID = "ProjectTeamsDownloads";

	private static final String DOWNLOAD_SERVICE_BROADCAST = "com.Sydavio.ProjectTeams.DOWNLOAD_SERVICE_BROADCAST";
	private static final String TERMS_AND_CONDITIONS_NID_DIALOG = "TermsAndConditionsNidDialog";

	/**
	 * One instance for the whole process, created lazily by getAutoLogout and shared by all
	 * activities, so its timing carries across screen changes.
	 */
	private static AutoLogout _autoLogout;

	// Set once this activity has asked for the login screen, so that it is shown only once.
	private boolean _loginActivityStarted = false;

	/** A tab listener that does nothing, for tabs whose real listener is set after they are added. */
	public static class DummyTabListener implements ActionBar.TabListener
	{
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Creating a channel whose ID already exists does not add a second channel, so every
		// activity can do this in onCreate and there is still only one.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.notificationChannelName), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The period is re-read on every resume, so a change made in preferences takes effect as
		// soon as any screen comes back.
		AutoLogout autoLogout = getAutoLogout(this);
		autoLogout.updatePeriodFromPreferences(R.string.preference_key_AutoLogout, R.string.preference_defaultValue_AutoLogout);
		autoLogout.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Reset on pause so that after leaving and returning, the login screen can be requested
		// again; while the screen stays in front, repeated requests start it only once.
		_loginActivityStarted = false;
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();

		// Forwards every touch or key event to the shared AutoLogout through the static method.
		recordUserInteraction();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_actionbar_updatedevice)
		{
			updateDevice();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Synchronized so that two threads cannot both create an instance; the first caller's context
	 * is the one given to AutoLogout. The listener checks for a current user, so a timeout after a
	 * manual logout does not reopen login.
	 */
	private static synchronized AutoLogout getAutoLogout(Context context)
	{
		if (_autoLogout == null)
		{
			_autoLogout = new AutoLogout(context, new AutoLogout.OnAutoLogoutListener()
			{
				@Override
				public void onAutoLogout(Context appContext)
				{
					if (DbAdapter.getInstance(appContext).getUserCurrent() != null)
						logoutStatic(appContext, true);
				}
			});
		}

		return _autoLogout;
	}

	/**
	 * Does nothing until some activity has resumed and created the AutoLogout, so interactions
	 * before that go unrecorded.
	 */
	public static void recordUserInteraction()
	{
		if (_autoLogout != null)
			_autoLogout.recordUserInteraction();
	}

	public void pauseAutoLogout()
	{
		getAutoLogout(this).pause();
	}

	/**
	 * Starts the download of the project list, if there is a network.
	 */
	public void updateDevice()
	{
		// With no connection, nothing is started.
		if (NetworkUtils.isConnectedWithToast(this))
			ApplicationEx.updateProjectList(this, true);
	}

	protected void onProjectChanged(Project item)
	{
	}

	// ----- Login and home

	@Override
	protected Intent getLoginActivityIntent()
	{
		return new Intent(this, LoginNidActivity.class);
	}

	@Override
	protected void startLoginActivity(Context context)
	{
		// Several callers during one resumed period would otherwise each open a login screen.
		if (_loginActivityStarted)
			return;

		_loginActivityStarted = true;
		context.startActivity(getLoginActivityIntent());
	}

	/** The Projects tab, which downloads the project list when it starts. */
	@Override
	public Intent getProjectDownloadActivityIntent()
	{
		// The static flag is set as a side effect of building the intent, even if the caller never
		// starts it.
		ContactsActivity.setPerformLogInInitialization(true);
		return new Intent(this, ContactsActivity.class).putExtra(ContactsActivity.LAST_TAB, R.string.contactsActivity_Tabs_Projects);
	}

	@Override
	protected boolean startHomeActivity(Context context)
	{
		return startHomeActivityStatic(context);
	}

	public static boolean startHomeActivityStatic(Context context)
	{
		Intent intent = new Intent(context, ContactsActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing ContactsActivity and closes the activities
		// above it instead of stacking a new copy. A non-activity context also needs NEW_TASK, or
		// startActivity throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	/**
	 * After sign-in: download the project list and show the home screen.
	 */
	@Override
	public void completeLogin()
	{
		// The download starts first, then home is shown, then this activity finishes so that Back
		// does not return to it.
		ApplicationEx.updateProjectList(this, true);
		startHomeActivity(this);
		finish();
	}

	@Override
	protected void logout(Context applicationContext, boolean showLogin)
	{
		logoutStatic(applicationContext, showLogin);
	}

	/**
	 * Cancels the download, forgets the current user and, if asked, shows the login screen.
	 */
	public static void logoutStatic(Context context, boolean showLogin)
	{
		Log.i(TAG, "logout");

		// Downloads are cancelled and the services stopped before the user is cleared. The login
		// initialization flag is set so that the next sign-in runs it again.
		DownloadService.setCancelDownload(true);
		DownloadService.stopServices(context);
		DbAdapter.getInstance(context).setUserCurrent(null);
		ContactsActivity.setPerformLogInInitialization(true);

		if (showLogin)
		{
			Intent intent = new Intent(context, LoginNidActivity.class);
			// CLEAR_TASK with NEW_TASK empties the task, so Back from login cannot reach the
			// signed-out user's screens. NEW_TASK also lets the auto logout call this with an
			// application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	protected void startPreferenceActivity(Activity sydavioActivity)
	{
		LoginNidActivity.showPreferences(sydavioActivity);
	}

	// ----- Terms and conditions

	@Override
	protected boolean showTermsAndConditionsNidDialog(Context context)
	{
		FragmentManager fragmentManager = getFragmentManager();
		// The tag lookup avoids a second dialog when this is called while one is already showing
		// or has been restored; the method returns true either way.
		if (fragmentManager.findFragmentByTag(TERMS_AND_CONDITIONS_NID_DIALOG) == null)
			TermsAndConditionsNidDialog.newInstance().show(fragmentManager, TERMS_AND_CONDITIONS_NID_DIALOG);

		return true;
	}

	@Override
	protected SydavioDialogFragment getTermsAndConditionsDialogInstance(String termsAndConditions, String[] projectIds, long userKey, String nixServerName)
	{
		return TermsAndConditionsDialog.newInstance(termsAndConditions, projectIds, userKey, nixServerName);
	}

	// ----- Servers and services

	@Override
	public String getNixServerName()
	{
		return WebServices.getNixServer(this);
	}

	@Override
	public MobileMessages getMobileMessages()
	{
		return ProjectTeamsMobileMessages.getInstance();
	}

	@Override
	public com.Sydavio.Core.Analytics getAnalytics()
	{
		return Analytics.getInstance(this, getNixServerName());
	}

	@Override
	public String getAccountType()
	{
		return NidAccountAuthenticatorService.getAccountTypeStatic(this);
	}

	@Override
	protected String getContentProviderAuthority()
	{
		return ProjectTeamsContentProvider.AUTHORITY;
	}

	@Override
	public WebServiceAppInfo getWebServiceAppInfo()
	{
		// Only the validate-contact method name is set; every other field keeps its default.
		WebServiceAppInfo info = new WebServiceAppInfo();
		info.ValidateContactRequestMethodName = "ValidateContactRequest";
		return info;
	}

	public static String getDownloadServiceBroadcastIntentStatic()
	{
		return DOWNLOAD_SERVICE_BROADCAST;
	}

	@Override
	protected String getDownloadServiceBroadcastIntent()
	{
		return getDownloadServiceBroadcastIntentStatic();
	}

	/** Project Teams uploads nothing. */
	@Override
	protected String getUploadServiceBroadcastIntent()
	{
		return null;
	}

	// ----- Messages, help and preferences

	public static String getSyncSummaryMessageStatic(Context context)
	{
		// LastDownloadMessage comes from the base class; when it is null or empty, the "nothing
		// pending" string is shown instead.
		if (LastDownloadMessage == null || LastDownloadMessage.length() == 0)
			return context.getString(R.string.syncSummary_NothingPending);

		return LastDownloadMessage;
	}

	@Override
	protected String getSyncSummaryMessage()
	{
		return getSyncSummaryMessageStatic(this);
	}

	@Override
	protected void showErrorDialog(String message)
	{
		UiUtils.displayMessageDialog(this, 0, R.string.errorsDialogTitle, message, R.string.ok);
	}

	@Override
	protected String getHelpFileUrl()
	{
		return getString(R.string.helpUrl);
	}

	public static boolean getPreferenceSortListByLastName(Context context)
	{
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.preference_key_SortListBy), context.getString(R.string.preference_defaultValue_SortListBy));
		// The stored value, or the default resource if nothing is stored, must equal the last-name
		// value exactly; anything else gives false.
		return context.getString(R.string.preference_value_SortListBy_LastName).equals(value);
	}

	public static boolean getPreferenceViewContactNamesAsLastNameFirst(Context context)
	{
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.preference_key_ViewContactNamesAs), context.getString(R.string.preference_defaultValue_ViewContactNamesAs));
		return context.getString(R.string.preference_value_ViewContactNamesAs_LastFirst).equals(value);
	}
}
