/*
 * Runs the ID sign-in screen and the company password step that follows it. The nested views class
 * wires the activity's widgets and calls login() when the sign-in button is clicked or when Done
 * or Enter is pressed in the password field. login() builds a User and starts LoginNidTask, whose
 * result comes back on the UI thread to completeNidLogin. That method either finishes at once with
 * the local account, or stores the ID user, its account, connections and suggestions, and then
 * opens one password dialog per connection through the static helpers. initializeBasicUi must run
 * before any click or editor action, because those read the fields it sets.
 */
package com.Sydavio.Core.Activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Sydavio.Core.Authentication.AccountAuthenticatorService;
import com.Sydavio.Core.CommonUi.CredentialValidatorNid;
import com.Sydavio.Core.CommonUi.PasswordListener;
import com.Sydavio.Core.CommonUi.PasswordListenerCommonParams;
import com.Sydavio.Core.CommonUi.ProgressDialogTask;
import com.Sydavio.Core.CommonUi.SydavioScrollView;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.R;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.OrganizationSuggestion;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs a user in with a Sydavio ID, then asks for the password of each connected company.
 */
public class LoginNidActivityPresenter
{
	/**
	 * Public, so the same tag is used in this class's log lines and error dialogs, and in the
	 * worker thread's name.
	 */
	public static final String TAG = "LoginNidActivityPresenter";

	/**
	 * Name under which the running sign-in task is handed to the activity's manageTask.
	 */
	private static final String TASK = "LoginNidTask";

	/**
	 * Read at each use rather than captured, so after setActivity the presenter and its views use
	 * the new activity for strings, dialogs and lookups; a LoginNidTask already running keeps the
	 * activity it was built with.
	 */
	private SydavioActivity _activity;
	/**
	 * An inner, non-static instance, so its handlers reach this presenter's _activity and login()
	 * directly.
	 */
	private LoginNidActivityViews _views;

	public LoginNidActivityPresenter(SydavioActivity activity)
	{
		setActivity(activity);
		_views = new LoginNidActivityViews();
	}

	public LoginNidActivityViews getViews()
	{
		return _views;
	}

	/**
	 * Swaps only the activity reference; the views keep the widget objects found by the last
	 * initializeBasicUi call.
	 */
	public void setActivity(SydavioActivity activity)
	{
		_activity = activity;
	}

	/**
	 * Runs on the UI thread. It reuses the stored user for this server and email, or makes a new
	 * one, sets the typed password on it, and starts the background check. An exception before
	 * execute shows an error dialog, and no task is started.
	 */
	private void login()
	{
		try
		{
			String server = _activity.getNixServerName();
			String email = _views.getEmailAddress();

			User user = DbAdapter.getInstance().getUserWithServerName(server, email);
			if (user == null)
				user = new User(server, "", 0, 0, email, null, "", false);
			// The typed password replaces whatever password the stored user object held, whether
			// the user is new or reused.
			user.setPassword(_views.getPassword());

			LoginNidTask task = new LoginNidTask(_activity, this);
			task.createProgressDialog(_activity, R.string.login_Title_LoginProgress, R.string.login_Message_LoginProgress);
			task.execute(user);
			// The task is registered only after execute, so the activity is given a task that has
			// already started.
			_activity.manageTask(task, TASK);
		}
		catch (Exception ex)
		{
			UiUtils.displayError(TAG, "There was a problem signing in.", _activity, ex);
		}
	}

	/**
	 * Static, so it holds no hidden reference to the presenter; it keeps the activity and the
	 * presenter in explicit fields instead.
	 */
	private static class LoginNidTask extends ProgressDialogTask<User, Integer, CredentialValidatorNid.AuthenticationResultNid>
	{
		private final SydavioActivity _activity;
		private final LoginNidActivityPresenter _presenter;
		/**
		 * Written in doInBackground from params[0] and read in onSafePostExecute. execute must be
		 * given at least one user, and any users after the first are ignored.
		 */
		private User _user;

		public LoginNidTask(SydavioActivity activity, LoginNidActivityPresenter presenter)
		{
			_activity = activity;
			_presenter = presenter;
		}

		@Override
		protected CredentialValidatorNid.AuthenticationResultNid doInBackground(User... params)
		{
			// Names the worker thread so that its log lines can be told apart.
			JavaUtils.setCurrentThreadName(TAG, "LoginNidTask");
			_user = params[0];
			// The account type is read from resources here and again in completeNidLogin; both
			// reads must give the same value.
			return new CredentialValidatorNid().authenticate(this, _activity, _user, _activity.getString(R.string.NID_ACCOUNT_TYPE));
		}

		@Override
		protected void onSafePostExecute(CredentialValidatorNid.AuthenticationResultNid result)
		{
			super.onSafePostExecute(result);

			// A cancelled task or a null result ends silently, with no dialog and no login.
			if (isCancelled() || result == null)
				return;

			// An invalid result shows the service's errorMessage, and the user stays on the
			// sign-in screen with the typed values.
			if (!result.valid)
			{
				UiUtils.displayMessageDialog(_activity, 0, R.string.login_Title_LoginFailed, result.errorMessage, R.string.ok);
				return;
			}

			try
			{
				// Exceptions thrown while storing the user or opening dialogs are caught here, so
				// they show an error dialog instead of escaping the UI callback.
				_presenter.completeNidLogin(_user, result.userInfo);
			}
			catch (Exception ex)
			{
				UiUtils.displayError(TAG, "There was a problem signing in.", _activity, ex);
			}
		}
	}

	/**
	 * Stores the signed-in ID user, its account, connections and suggestions, then asks for the
	 * password of each connected company.
	 * @param userInfo the ID service's answer; null when the server could not be reached and the
	 *                 local account's password was accepted instead.
	 */
	private void completeNidLogin(User user, MobileMessages.UserInfoWithSuggestions1000 userInfo)
	{
		SydavioActivity activity = _activity;
		DbAdapter dbAdapter = DbAdapter.getInstance();
		String accountType = activity.getString(R.string.NID_ACCOUNT_TYPE);
		String password = user.getPassword();

		// The local path only marks the user current and completes the login. Nothing is saved, no
		// account is added, and no organizations, suggestions or analytics are touched.
		if (userInfo == null)
		{
			Log.i(TAG, "Signed in with the local account of " + user.getUsername());
			dbAdapter.setUserCurrent(user);
			activity.completeLogin();
			return;
		}

		user.setApp("nid", null);
		// The user is saved before setContactInfo and before the organizations are saved, because
		// all of these pass user.getId().
		dbAdapter.saveUser(user);
		user.setContactInfo(userInfo, user.getId(), "", 0);
		dbAdapter.setUserCurrent(user);

		// getParcelableExtra gives null when the launching intent has no authenticator response,
		// and that null is passed on to addAccount.
		Parcelable response = activity.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		// The account is added before setAuthToken, and both use the same account type and the
		// password read at the top, before any later change to the user.
		AccountAuthenticatorService.addAccount(activity, user.getUsername(), password, accountType, response);
		user.setAuthToken(activity, accountType, password);

		// Every connection gets a saved Organization and one password dialog. For example, three
		// connections give three dialogs, all opened by the loop below.
		List<Organization> needPassword = new ArrayList<Organization>();
		for (MobileMessages.ConnectionInfo1000 connection : userInfo.connections)
		{
			Organization org = new Organization(userInfo, connection, user.getId());
			dbAdapter.saveOrganization(org);
			needPassword.add(org);
		}
		// Suggestions are only saved; they get no dialog.
		for (MobileMessages.SuggestedConnectionInfo1000 suggestion : userInfo.suggestions)
			dbAdapter.saveOrganizationSuggestion(new OrganizationSuggestion(userInfo, suggestion, user.getId()));

		activity.getAnalytics().trackEvent("SydavioIdLogin");

		// With no connections, the login completes here; otherwise this method never calls
		// completeLogin.
		if (needPassword.isEmpty())
		{
			activity.completeLogin();
			return;
		}

		// One params object is shared by all the dialogs' listeners.
		PasswordListenerCommonParams params = new PasswordListenerCommonParams(activity, user);
		for (Organization org : needPassword)
		{
			// The infographic resource ids come from the views, so initializeBasicUi must have run
			// before this point.
			requestPassword(params, org,
					activity.getString(R.string.login_Title_OrganizationPassword, org.getName()),
					activity.getString(R.string.login_Message_OrganizationPassword),
					_views._infoGraphicLayout, _views._infoGraphicImageId, _views._infoGraphicImageLeftId,
					_views._infoGraphicImageRightId, _views._infoGraphicTitleId, _views._infoGraphicDescriptionId);
		}
	}

	/**
	 * Asks for a company's user name and password; the PasswordListener stores them and,
	 * after the last dialog, completes the login.
	 */
	public static void requestPassword(PasswordListenerCommonParams params, Organization org, String title, String message,
			int infoGraphicLayout, int imageId, int imageLeftId, int imageRightId, int titleId, int descriptionId)
	{
		SydavioActivity activity = params._activity;
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated without a parent; the dialog built below supplies the container.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.requestpassword, null);

		// Inflated against the form so it gets suitable layout parameters, but not attached. It is
		// added at index 0 so that it sits above the user name and password fields.
		View infoGraphic = inflater.inflate(infoGraphicLayout, view, false);
		((TextView) infoGraphic.findViewById(titleId)).setText(org.getName());
		TextView description = (TextView) infoGraphic.findViewById(descriptionId);
		description.setText(message);
		// A null or empty message hides the description: "" gives GONE, and "Enter your password"
		// gives VISIBLE.
		description.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		view.addView(infoGraphic, 0);

		((EditText) view.findViewById(R.id.requestPassword_Username_EditText)).setText(org.getHostUsername());

		// One listener handles both dialog buttons and the password field's editor action. The
		// dialog is passed to it with setDialog afterwards, because the dialog has to be built
		// with the listener first.
		PasswordListener listener = new PasswordListener(params, view, org);
		listener.setDialog(UiUtils.displayPasswordDialog(activity, 0, title, view,
				activity.getString(R.string.ok), activity.getString(R.string.cancel), listener, listener));
		((EditText) view.findViewById(R.id.requestPassword_Password_EditText)).setOnEditorActionListener(listener);
	}

	/**
	 * The company user of this ID user, created if it does not exist yet.
	 */
	public static User createOrUpdateUser(DbAdapter dbAdapter, String nidGuid, long nidUserKey, Organization org, String password)
	{
		// Looked up by company user name, ID user key and company guid, so signing in again reuses
		// the same company user.
		User user = dbAdapter.getUser(org.getHostUsername(), nidUserKey, org.getGuid());
		// A new user takes its server from the company's auth URL; an existing user only gets the
		// new password.
		if (user == null)
			user = new User(org.getServerNameFromAuthUrl(), org.getGuid(), org.getId(), nidUserKey, org.getHostUsername(), password, "", false);
		else
			user.setPassword(password);

		// In both cases the ID guid and the app and app version are set, and the user is saved
		// before it is returned.
		user.setNidGuid(nidGuid);
		user.setApp(org.getApp(), org.getAppVersion());
		dbAdapter.saveUser(user);
		return user;
	}

	/**
	 * Keeps the company token of the ID user, under "token:" + the company's guid in the ID account.
	 */
	public static void setUserToken(SydavioActivity activity, User nidUser, Organization org, String password, boolean ignoreNidGuid)
	{
		String token = User.createUserToken(activity, null, nidUser.getApp(), nidUser.getNidGuid(true),
				org.getHostUsername(), password, ignoreNidGuid);
		// The key includes the company guid, so two companies of one ID user keep separate tokens
		// in the same account.
		nidUser.setUserData(activity, activity.getString(R.string.NID_ACCOUNT_TYPE), "token:" + org.getGuid(), token);
	}

	/**
	 * Handles the screen's clicks, the password field's editor actions and the scroll view's
	 * layout changes, all through the outer presenter.
	 */
	public class LoginNidActivityViews implements SydavioScrollView.SydavioOnLayoutChangeListener, View.OnClickListener,
			TextView.OnEditorActionListener
	{
		private EditText _emailEditText;
		private EditText _passwordEditText;
		private View _loginButton;
		private View _forgotPasswordButton;
		private View _createSydavioIdButton;
		private View _supportCenterLabel;
		private View _privacyPolicyLabel;
		/**
		 * Started unchanged when the create-ID button is clicked.
		 */
		private Intent _createNewNidIntent;

		/**
		 * Kept so that the company password dialogs inflate and fill the same infographic layout
		 * as the main screen.
		 */
		private int _infoGraphicLayout;
		private int _infoGraphicImageId;
		private int _infoGraphicImageLeftId;
		private int _infoGraphicImageRightId;
		private int _infoGraphicTitleId;
		private int _infoGraphicDescriptionId;

		/**
		 * Every id must exist in the activity's layout. A missing one makes findViewById return
		 * null, and the cast or listener call that follows throws.
		 */
		public void initializeBasicUi(int scrollViewId, int usernameEditTextId, int passwordEditTextId, int loginButtonId,
				int forgotPasswordButtonId, int createSydavioIdButtonId, Intent createNewNidIntent,
				int supportCenterLabelId, int privacyPolicyLabelId,
				int infoGraphicLayout, int infoGraphicImageId, int infoGraphicImageLeftId, int infoGraphicImageRightId,
				int infoGraphicTitleId, int infoGraphicDescriptionId)
		{
			((SydavioScrollView) _activity.findViewById(scrollViewId)).setOnLayoutChangeListener(this);

			_emailEditText = (EditText) _activity.findViewById(usernameEditTextId);
			_passwordEditText = (EditText) _activity.findViewById(passwordEditTextId);
			// Only the password field listens for Done or Enter, so pressing Done in the email
			// field does not sign in.
			_passwordEditText.setOnEditorActionListener(this);

			_loginButton = _activity.findViewById(loginButtonId);
			_forgotPasswordButton = _activity.findViewById(forgotPasswordButtonId);
			_createSydavioIdButton = _activity.findViewById(createSydavioIdButtonId);
			_supportCenterLabel = _activity.findViewById(supportCenterLabelId);
			_privacyPolicyLabel = _activity.findViewById(privacyPolicyLabelId);
			// One listener serves all five views; onClick tells them apart by identity.
			for (View v : new View[] { _loginButton, _forgotPasswordButton, _createSydavioIdButton, _supportCenterLabel, _privacyPolicyLabel })
				v.setOnClickListener(this);
			_createNewNidIntent = createNewNidIntent;

			_infoGraphicLayout = infoGraphicLayout;
			_infoGraphicImageId = infoGraphicImageId;
			_infoGraphicImageLeftId = infoGraphicImageLeftId;
			_infoGraphicImageRightId = infoGraphicImageRightId;
			_infoGraphicTitleId = infoGraphicTitleId;
			_infoGraphicDescriptionId = infoGraphicDescriptionId;

			((ImageView) _activity.findViewById(infoGraphicImageId)).setImageResource(R.drawable.art_sydavio_id);
			((TextView) _activity.findViewById(infoGraphicTitleId)).setText(R.string.login_Label_InfographicTitle);
			((TextView) _activity.findViewById(infoGraphicDescriptionId)).setText(R.string.login_Label_InfographicDescription);
		}

		public void onResume()
		{
			// Hides the logout menu item each time the screen resumes.
			_activity.setMenuButtonVisible(R.id.menu_actionbar_logout, false);
		}

		@Override
		public void onLayoutChange()
		{
		}

		public String getEmailAddress()
		{
			return _emailEditText.getText().toString().trim().toLowerCase();
		}

		public String getPassword()
		{
			// Not trimmed, so leading or trailing spaces are part of the password.
			return _passwordEditText.getText().toString();
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
		{
			// A hardware Enter sends both a key-down and a key-up event. Only key-down counts, so
			// one press starts one login. IME actions arrive with a null event.
			boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
			// Done or Enter starts the login and consumes the event. Other actions return false
			// and are left to the default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE || enter)
			{
				login();
				return true;
			}

			return false;
		}

		@Override
		public void onClick(View view)
		{
			// Failures from starting an activity or a browser show an error dialog instead of
			// crashing the click handler.
			try
			{
				// Views are compared by identity; a click on any other view does nothing.
				if (view == _loginButton)
					login();
				else if (view == _createSydavioIdButton)
					_activity.startActivity(_createNewNidIntent);
				else if (view == _forgotPasswordButton)
					UiUtils.launchBrowser(_activity, _activity.getString(R.string.forgotPasswordUrl));
				else if (view == _supportCenterLabel)
					UiUtils.launchBrowser(_activity, _activity.getString(R.string.supportCenterUrl));
				else if (view == _privacyPolicyLabel)
					_activity.showPrivacyPolicy();
			}
			catch (Exception ex)
			{
				UiUtils.displayError(TAG, "There was a problem handling this action.", _activity, ex);
			}
		}
	}
}
