/*
 * Base screen for the app's activities, which enforces login, a current project and a downloaded
 * project each time it resumes. It builds the action bar from subclass menu resources plus a
 * shared menu, and wires the search view and a sync button whose icon reflects upload state. A
 * static registry keyed by activity class holds progress-dialog tasks so a new instance can
 * reattach to them. Download and upload broadcast receivers are registered in onResume and
 * unregistered in onPause, and update static flags and the sync icon. Logout asks for
 * confirmation, then logs out locally while a background task tells the server.
 */
package com.Sydavio.Core.Activities;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.Sydavio.Core.Analytics;
import com.Sydavio.Core.CommonUi.ProgressDialogTask;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.CommonUi.WorkaroundBug2516;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Search.SearchParams;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subclasses provide the login, home, download and preference navigation, URLs, server name,
 * analytics and dialogs; the class itself is the listener for the search view, action expand and
 * action mode callbacks.
 */
@SuppressWarnings({"ConstantConditions", "deprecation", "unused"})
public abstract class SydavioActivity extends Activity implements ActionMode.Callback, MenuItem.OnActionExpandListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener, View.OnClickListener {

	// Public and not final; the inner tasks and receivers also log under this tag.
	public static String TAG = "SydavioActivity";

	// Intent extra key; onCreate shows its value as a long toast when it is non-empty.
	public static final String TOAST_MESSAGE = "TOAST_MESSAGE";

	public static final int PERMISSION_CODE_NETWORK = 1832;
	public static final int CALL_PERMISSION_CODE = 1532;

	public boolean getDisplayCurrentItem() {
		return _displayCurrentItem;
	}

	public void setDisplayCurrentItem(final boolean displayCurrentItem) {
		_displayCurrentItem = displayCurrentItem;
	}
	public static final String DISPLAY_CURRENT_ITEM = "displayCurrentItem";
	protected boolean _displayCurrentItem = false;

	// The intent extra wins when it is true; saved state is read only when the intent gave false.
	// Example: intent false and saved true gives true; intent true gives true whatever was saved.
	public void initDisplayCurrentItem(Bundle savedInstanceState) {
		setDisplayCurrentItem(getIntent().getBooleanExtra(DISPLAY_CURRENT_ITEM, false));
		if (savedInstanceState != null) {
			if (!getDisplayCurrentItem()) {
				setDisplayCurrentItem(savedInstanceState.getBoolean(DISPLAY_CURRENT_ITEM, false));
			}
		}
	}

	protected abstract Intent getLoginActivityIntent();

	protected abstract Intent getProjectDownloadActivityIntent();

	protected abstract boolean startHomeActivity(Context context);

	protected abstract void startLoginActivity(Context context);

	public abstract WebServiceAppInfo getWebServiceAppInfo();

	protected abstract boolean showTermsAndConditionsNidDialog(Context context);

	protected abstract SydavioDialogFragment getTermsAndConditionsDialogInstance(String termsAndConditions, String[] projectIds, long userKey, String nixServerName);

	protected abstract void startPreferenceActivity(Activity sydavioActivity);

	protected abstract String getDownloadServiceBroadcastIntent();

	protected abstract String getUploadServiceBroadcastIntent();

	protected abstract String getSyncSummaryMessage();

	protected abstract void showErrorDialog(String message);

	// Opens the URL from a string resource as text/html; any exception, such as no app being able
	// to view it, is reported through UiUtils.displayError instead of crashing.
	public void showPrivacyPolicy() {
		try {
			String url = getPrivacyPolicyUrl();
			getAnalytics().trackEvent("PrivacyClicked");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), "text/html");
			startActivity(i);
		} catch (Exception e) {
			UiUtils.displayError(TAG, "There was a problem displaying the Privacy Policy.", this, e);
		}
	}

	// Same flow as showPrivacyPolicy, but the URL comes from the subclass.
	public void showHelp(MenuItem item) {
		try {
			String url = getHelpFileUrl();
			getAnalytics().trackEvent("HelpClicked");
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse(url), "text/html");
			startActivity(i);
		} catch (Exception e) {
			UiUtils.displayError(TAG, "There was a problem displaying the help.", this, e);
		}
	}

	private String getPrivacyPolicyUrl() {
		return getResources().getString(R.string.privacyUrl);
	}

	protected abstract String getHelpFileUrl();

	// Returning false here and from onPrepareActionMode means no action mode is ever started by
	// this class.
	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Throws NullPointerException if the activity's theme has no action bar.
		Objects.requireNonNull(getActionBar()).setHomeButtonEnabled(true);

		// The registry is static and keyed by class, so tasks started by an earlier instance of
		// this same activity class are found here and get a progress dialog attached to this
		// instance.
		for (ProgressDialogTask<?, ?, ?> task : getTaskList().values()) {
			if (UiUtils.isTaskRunning(task)) {
				task.recreateProgressDialog(this);
			}
		}

		Intent i = getIntent();
		if (i != null) {
			String toastMessage = i.getStringExtra(TOAST_MESSAGE);
			if ((toastMessage != null) && (toastMessage.length() > 0)) {
				Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
			}

			// We have currently set up the search/autocomplete stuff to use a search intent which has params set in the extras.
			// For searches and autocompletes, we don't want the search/autocomplete stuff to pick these up in the onOptionsItemSelected!
			SearchParams sp = SearchParams.fromIntent(i);
			// fromIntent may return null when the intent carries no search; then the extras are
			// left as they are.
			if (sp != null) {
				String searchStr = sp.getSearchString();
				if (!TextUtils.isEmpty(searchStr)) {
					i.putExtra(SearchManager.QUERY, "");
				}
			}
		}
	}

	// Static variant for activities that do not extend this class; it has the same action bar
	// requirement.
	public static void setHomeButtonEnabled(Activity activity) {
		Objects.requireNonNull(activity.getActionBar()).setHomeButtonEnabled(true);
	}

	// Outer key is the concrete activity class and inner key is the caller's task name. Entries
	// are not removed in this class, and a later task under the same key replaces the earlier one.
	static protected HashMap<Class<?>, HashMap<String, ProgressDialogTask<?, ?, ?>>> _runningTasks = new HashMap<>();
	public void manageTask(ProgressDialogTask<?, ?, ?> task, String key) {
		getTaskList().put(key, task);
	}

	// Creates the inner map on first use, so the result is never null; all instances of one
	// subclass share the same map.
	public HashMap<String, ProgressDialogTask<?, ?, ?>> getTaskList() {
		Class<? extends SydavioActivity> klass = getClass();
		if (!_runningTasks.containsKey(klass)) {
			_runningTasks.put(klass, new HashMap<>());
		}
		return _runningTasks.get(klass);
	}

	// A task that is in the map but no longer running is returned as null, so callers can start a
	// new one under the same key.
	public ProgressDialogTask<?, ?, ?> getRunningTask(String key) {
		ProgressDialogTask<?, ?, ?> task = null;
		HashMap<String, ProgressDialogTask<?, ?, ?>> taskList = getTaskList();
		if (taskList != null) {
			if (taskList.containsKey(key)) {
				task = taskList.get(key);
				if (task != null) {
					if (UiUtils.isTaskRunning(task)) {
						// just leave the value in
					} else {
						task = null;
					}
				}
			}
		}
		return task;
	}

	// Subclasses fill this before the menu is created; each resource is inflated ahead of the
	// shared action bar menu.
	protected ArrayList<Integer> _actionBarMenuResIds = new ArrayList<>();

	public abstract void completeLogin();

	// Desired visibility per menu item id. It is reapplied on every create and prepare, so it
	// survives invalidateOptionsMenu.
	protected Map<Integer, Boolean> _menuButtonVisibility = new HashMap<>();

	// Set by configureSearchView; stays null until the menu exists, or when the search item has no
	// action view.
	private SearchView _searchView;
	private ImageView _searchViewCloseButton;
	private MenuItem _searchMenuItem;
	protected Menu _menu;
	protected MenuItem _syncMenuItem;
	private AutoCompleteTextView _searchTextView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// inflate the activity level menu options
		// We inflate it first because the common buttons bar buttons appear after and we want them on the right of the action bar and we want to remember them in this order.
		for (int resId : _actionBarMenuResIds) {
			inflater.inflate(resId, menu);
		}

		// inflate the buttons common to all actionbars
		inflater.inflate(R.menu.actionbarmenu, menu);

		if (menu != null) {
			_menu = menu;

			// Cached so setUploadingState can change its icon and visibility later.
			_syncMenuItem = _menu.findItem(R.id.menu_actionbar_sync);
		}

		// Must run after inflation, because the search item is looked up through _menu.
		configureSearchView();

		setMenuButtonVisibilities();

		// Uses the static Uploading flag, so a state received while no menu existed still shows on
		// the new menu.
		setUploadingState(Uploading);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true keeps the menu displayed; visibilities are refreshed every time before it
		// is shown.
		super.onPrepareOptionsMenu(menu);

		// This is called prior to the menu becoming visible, so this is a good place to control logic for enabling and visibility.
		setMenuButtonVisibilities();

		return true;
	}

	// Points the close, query text and search-button listeners at this activity and gives the view
	// the searchable metadata declared for this component.
	private void configureSearchView() {
		_searchMenuItem = getMenuButton(R.id.menu_actionbar_search);
		_searchView = getSearchView(_searchMenuItem);
		if (_searchView != null) {
			_searchViewCollection.add(_searchView);

			_searchMenuItem.setOnActionExpandListener(this);

			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			Objects.requireNonNull(searchManager);
			SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
			_searchView.setSearchableInfo(searchableInfo);
			_searchView.setSubmitButtonEnabled(true);
			_searchView.setOnCloseListener(this);
			_searchView.setOnQueryTextListener(this);
			_searchView.setOnSearchClickListener(this);

			// The SearchView's text field and close button are found by their platform resource
			// names. The null checks skip the extra setup when a lookup finds nothing.
			int searchActionTextId = _searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			_searchTextView =  _searchView.findViewById(searchActionTextId);
			if (_searchTextView != null) {

				WorkaroundBug2516.workaroundBug2516(this);

				// OR-ing keeps the field's existing IME flags while adding the search action.
				int imeOptions = _searchTextView.getImeOptions();
				_searchTextView.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEARCH);
				// Forces focus and a click on touch; returning false lets the normal touch
				// handling continue as well.
				_searchTextView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						_searchTextView.requestFocusFromTouch();
						_searchTextView.performClick();
						return false;
					}
				});
			}

			int searchCloseButtonId = _searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
			_searchViewCloseButton = _searchView.findViewById(searchCloseButtonId);
			// Clicks on the close button reach onClick, which clears the whole search.
			if (_searchViewCloseButton != null)
				_searchViewCloseButton.setOnClickListener(this);
		}
	}


	// Returns null when the item is missing or has no action view; a different action view type
	// would fail the cast.
	private SearchView getSearchView(MenuItem menuItem) {
		SearchView r = null;

		if (menuItem != null) {
			View av = menuItem.getActionView();
			if (av != null) {
				r = (SearchView) av;
			}
		}

		return r;
	}

	// Items missing from the menu and null values are skipped. Exceptions are caught per entry so
	// one bad id does not stop the remaining items from being applied.
	public void setMenuButtonVisibilities() {
		boolean needCommit = false;
		for (Map.Entry<Integer, Boolean> kvp : _menuButtonVisibility.entrySet()) {
			try {
				MenuItem menuItem = getMenuButton(kvp.getKey());
				if (menuItem != null) {
					Boolean visibilityToSet = kvp.getValue();
					if (visibilityToSet != null) {
						if (!needCommit) {
							needCommit = visibilityToSet != menuItem.isVisible();
						}
						menuItem.setVisible(visibilityToSet);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	// True only when current search params exist and their search string is non-empty.
	public boolean isInSearchMode() {
		if (_currentSearch != null) {
			String query = _currentSearch.getSearchString();
			return query != null && query.length() > 0;
		}

		return false;
	}

	// Only records the wish; commitMenuVisibilityChanges must follow for the menu to change.
	public void setMenuButtonVisible(int id, boolean visible) {
		_menuButtonVisibility.put(id, visible);
	}

	// Invalidating forces the menu to be rebuilt, which reapplies _menuButtonVisibility.
	public void commitMenuVisibilityChanges() {
		invalidateOptionsMenu();
		Log.v(TAG, "commitMenuVisibilityChanges");
	}

	// Home returns the subclass's result. Sync, help, logout and preferences consume the event.
	// Clear-search, search and unknown ids fall through to super, as does any case that throws
	// after its error is shown.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				return startHomeActivity(this);
			} else if (itemId == R.id.menu_actionbar_clearSearch) {
				clearSearch();
			} else if (itemId == R.id.menu_actionbar_search) {
				Log.d(TAG, "onOptionsItemSelected menu_actionbar_search");
			} else if (itemId == R.id.menu_actionbar_sync) {
				syncButtonClicked(item);
				return true;
			} else if (itemId == R.id.menu_actionbar_help) {
				showHelp(item);
				return true;
			} else if (itemId == R.id.menu_actionbar_logout) {
				// The helper is passed as the dialog's click listener; the cancel button has none.
				UiUtils.displayOptionsDialog(this, 0, R.string.sydavioActivity_Title_Logout, R.string.sydavioActivity_Message_Logout, R.string.sydavioActivity_Button_Logout, R.string.sydavioActivity_Button_LogoutCancel, new SydavioActivityLogoutHelper(this), null);
				return true;
			} else if (itemId == R.id.menu_actionbar_preferences) {
				startPreferenceActivity(this);
				return true;
			}
		} catch (Exception e) {
			UiUtils.displayError(TAG, "There was a problem handling this action.", this, e);
		}
		return super.onOptionsItemSelected(item);
	}

	// Starts the server logout in the background and then logs out locally right away without
	// waiting, so the local logout happens even when the task fails to start or the server is
	// unreachable.
	private class SydavioActivityLogoutHelper implements DialogInterface.OnClickListener {

		private final SydavioActivity _activity;

		public SydavioActivityLogoutHelper(SydavioActivity activity) {
			super();
			_activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				Log.i(TAG, "Starting LogoutTask...");
				// The current user is read on the UI thread and passed to the task as its only
				// parameter.
				new LogoutTask(_activity).execute(DbAdapter.getInstance().getUserCurrent());
			} catch (Exception e) {
				Log.e(TAG, "There was a problem starting LogoutTask.", e);
			}
			_activity.logout(getApplicationContext(), true);
		}

	}

	private class LogoutTask extends AsyncTask<User, Integer, MobileMessages.NIDUserLogoutResponse> {

		private final SydavioActivity _activity;

		public LogoutTask(SydavioActivity activity) {
			super();
			_activity = activity;
		}

		@Override
		protected MobileMessages.NIDUserLogoutResponse doInBackground(User... params) {
			JavaUtils.setCurrentThreadName(TAG, "LogoutTask");
			User userCurrent = params[0];
			MobileMessages.NIDUserLogoutResponse r = null;
			String server = "Unknown";
			try {
				server = _activity.getNixServerName();
				String serviceBase = "https://" + server + "/";
				MobileMessages.NIDUserLogoutRequest req = new MobileMessages.NIDUserLogoutRequest();
				final String methodname = "logout";

				List<NameValuePair> nvps = new ArrayList<>(1);
				nvps.add(new BasicNameValuePair("email", ""));

				WebServicesUtil.ProcessRequestResult result = new WebServicesUtil.ProcessRequestResult();
				final String ACCOUNT_TYPE = _activity.getString(R.string.NID_ACCOUNT_TYPE);

				WebServicesUtil.RequestInfo<MobileMessages.NIDUserLogoutResponse> requestInfo = new WebServicesUtil.RequestInfo<>(null, true, TAG, methodname, true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, result, null, null, server, serviceBase, methodname, req, MobileMessages.NIDUserLogoutResponse.class);
				if (userCurrent != null)
					requestInfo.nidUserToken	= userCurrent.getAuthToken(_activity, ACCOUNT_TYPE);
				requestInfo.nameValuePairs = nvps;

				WebServices<MobileMessages.NIDUserLogoutResponse> ns = new WebServices<>();
				r = ns.processRequestWrapper(requestInfo);

				// A null response becomes an exception so the catch below logs why: ErrorMessage,
				// or Message when ErrorMessage is null or empty.
				if (r == null) {
					String tempMsg = result .ErrorMessage ;
					if (tempMsg == null || tempMsg.length() == 0) {
						tempMsg = result.Message;
					}
					throw new Exception("Server '" + server + "' not reachable: " + tempMsg);
				}
			} catch (Exception e) {
				// Don't worry about it!  This call is merely to log out on the server side.
				Log.e(TAG, "Error in LogoutTask.", e);
				r = null;
			}

			return r;
		}

		@Override
		protected void onPostExecute(MobileMessages.NIDUserLogoutResponse result) {
			super.onPostExecute(result);
			try {
				if (isCancelled() || (result == null))
					Log.e(TAG, "NIDUserLogoutResponse was null or operation was canceled.");
				else {
					if (result.IsSuccessResponse())
						Log.i(TAG, "NIDUserLogout was successful.  Status=" + result.Status + ",  logout=" + result.logout + ",  errors=" + result.errors + ",  message=" + result.message);
					else
						Log.e(TAG, "NIDUserLogout was not successful.  Status=" + result.Status + ",  logout=" + result.logout + ",  errors=" + result.errors + ",  message=" + result.message);
				}
			} catch (Exception e) {
				Log.w(TAG, "Problem in onSafePostExecute of NIDUserLogout,", e);
			}
		}

	}

	protected SearchParams _currentSearch;

	// These three hooks default to false, so onResume requires a logged-in user, a current project
	// and a downloaded project; a subclass returns true to skip a check.
	protected boolean allowCurrentProjectNotSet() {
		return false;
	}

	protected boolean allowProjectNotDownloaded() {
		return false;
	}

	protected boolean allowUnLoggedInUsers() {
		return false;
	}

	// Returning false keeps SearchView's default close behaviour after our own clearing.
	public boolean onClose() {
		// this means that the user has chosen to close the search. This should let us clear out our params.
		Log.i(TAG, "SydavioSearchViewHandler onClose");
		clearSearch();
		return false;
	}

	// Any non-empty text that differs from the ignored query resets it to null; empty text leaves
	// it alone. Returning false lets SearchView carry on with its default handling.
	public boolean onQueryTextChange(String newQuery) {
		clearSearchIgnoreQuery(newQuery);
		return false;
	}

	// Records the submitted text as the ignored query and returns false, so SearchView still runs
	// its normal submit. Example: submitting "pump" sets it to "pump"; a later change to "pum"
	// clears it.
	public boolean onQueryTextSubmit(String query) {
		Log.v(TAG, "SydavioSearchViewHandler onQueryTextSubmit query=" + query);
		UiUtils.closeVirtualKeyboardOfView(_searchView);
		setSearchIgnoreQuery(query);
		return false;
	}

	// Also reached through setOnSearchClickListener: opening the search view empties both the
	// query and the text field.
	public void onClick(View v) {
		Log.i(TAG, "SydavioSearchViewHandler onClick");
		if (v == _searchViewCloseButton) {
			clearSearch();
		}
		if (v == _searchView) {
			_searchView.setQuery("", false);
			_searchTextView.setText("", false);
		}
	}

	// Fails if called before the menu has created the search view.
	public String getQuery() {
		return _searchView.getQuery().toString();
	}

	// Static, so the tag and the ignored query are shared by every activity instance and subclass;
	// the tag is logged in onNewIntent.
	protected static String _searchTag;
	protected static String _searchIgnoreQuery;

	public static void setSearchTag(String searchTag) {
		_searchTag = searchTag;
	}

	public static String getSearchTag() {
		return _searchTag;
	}

	public static void setSearchIgnoreQuery(String newQuery) {
		_searchIgnoreQuery = newQuery;
	}

	public static void clearSearchIgnoreQuery(String newQuery) {
		if (newQuery != null) {
			if (newQuery.length() > 0) {
				if (!newQuery.equals(_searchIgnoreQuery)) {
					_searchIgnoreQuery = null;
				}
			}
		}
	}

	public static String getSearchIgnoreQuery() {
		return _searchIgnoreQuery;
	}

	// Records the tag, marks the search item visible and rebuilds the menu; disableSearch reverses
	// all three.
	public void enableSearch(String searchTag) {
		Log.i(TAG, "Enabling search for tag " + searchTag);

		setSearchTag(searchTag);

		setMenuButtonVisible(R.id.menu_actionbar_search, true);
		commitMenuVisibilityChanges();
	}

	public void disableSearch() {
		Log.i(TAG, "Disabling search");

		setSearchTag(null);
		setMenuButtonVisible(R.id.menu_actionbar_search, false);
		commitMenuVisibilityChanges();
	}

	// Null until onCreateOptionsMenu has stored the menu, or when the id is not in it.
	public MenuItem getMenuButton(int menuId) {
		if (_menu == null) {
			Log.e(TAG, "_menu is null while trying to getMenuButton().");
			return null;
		}
		return _menu.findItem(menuId);
	}

	// The gates run in order, and each failing gate navigates away and returns early, so receivers
	// are not registered and no page view is tracked. The terms dialog stops the resume only when
	// the subclass hook returns true.
	protected void onResume() {
		super.onResume();

		if (!allowUnLoggedInUsers()) {
			//check if user is Logged In
			User userCurrent = DbAdapter.getInstance().getUserCurrent();
			if (userCurrent == null) {
				Log.i(TAG, "User not logged in; navigating to Login page");
				startLoginActivity(this);
				return;
			} else if (userCurrent.needToAcceptTermsAndConditions()) {
				boolean shouldFinish = showTermsAndConditionsNidDialog(this);
				if (shouldFinish) {
					return;
				}
			}
		}

		if (!allowCurrentProjectNotSet()) {
			//check if current project is not set
			Project currentProject = DbAdapter.getInstance().getCurrentProject();
			if (currentProject == null) {
				// Both the missing-project and not-downloaded cases go to the same download
				// activity intent.
				Intent intent = getProjectDownloadActivityIntent();
				if (intent != null) {
					Log.i(TAG, "Current project not set; navigating to download activity.");
					startActivity(intent);
				} else {
					Log.w(TAG, "Current project not set, but there is no download activity defined!");
				}
				return;
			}
		}

		if (!allowProjectNotDownloaded()) {
			//check if the project hasn't been downloaded
			Project currentProject = DbAdapter.getInstance().getCurrentProject();
			// A null project passes here; it is caught by the previous gate unless that gate is
			// turned off.
			if (currentProject != null && currentProject.getDownloadState() != DbAdapter.Projects.DownloadState.DOWNLOADED) {
				Intent intent = getProjectDownloadActivityIntent();
				if (intent != null) {
					Log.i(TAG, "Project not downloaded; navigating to download activity.");
					startActivity(intent);
				} else {
					Log.w(TAG, "Project not downloaded, but there is no download activity defined!");
				}
				return;
			}
		}

		try {
			String downloadServiceBroadcastIntentName = getDownloadServiceBroadcastIntent();
			if (downloadServiceBroadcastIntentName != null) {
				IntentFilter intentFilter = new IntentFilter(downloadServiceBroadcastIntentName);
				_downloadServiceReceiver = new DownloadServiceReceiver();
				// From API 33 the overload with a flag is used and the receiver is registered as
				// exported; earlier versions use the two-argument overload.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
						registerReceiver(_downloadServiceReceiver, intentFilter, Context.RECEIVER_EXPORTED);
					}else{
						registerReceiver(_downloadServiceReceiver, intentFilter);
					}
				} else {
					registerReceiver(_downloadServiceReceiver, intentFilter);
				}
			} else {
				Log.w(TAG, "getDownloadServiceBroadcastIntent() returned null.");
			}

			String uploadServiceBroadcastIntentName = getUploadServiceBroadcastIntent();
			if (uploadServiceBroadcastIntentName != null) {
				IntentFilter intentFilter = new IntentFilter(uploadServiceBroadcastIntentName);
				_uploadServiceReceiver = new UploadServiceReceiver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
						registerReceiver(_uploadServiceReceiver, intentFilter, Context.RECEIVER_EXPORTED);
					}else{
						registerReceiver(_uploadServiceReceiver, intentFilter);
					}
				} else {
					registerReceiver(_uploadServiceReceiver, intentFilter);
				}
			} else {
				Log.w(TAG, "getUploadServiceBroadcastIntent() returned null.");
			}

			// Reached only after every gate has passed; a failure here shows an error but does not
			// stop the search reset below.
			getAnalytics().trackPageView(this, getLocalClassName());
		} catch (Exception e) {
			UiUtils.displayError(TAG, "There was a problem resuming this3 activity.", this, e);
		}

		// With no active search, an expanded search view is emptied and collapsed to its icon so
		// old text does not linger.
		if (_currentSearch == null) {
			if (_searchView != null && !_searchView.isIconified()) {
				_searchView.setQuery("", false);
				_searchView.setIconified(true);
			}
		}
	}

	public abstract Analytics getAnalytics();

	// A missing state extra arrives as -999999 and is passed to Project.isDownloading like any
	// other value; the message is kept in LastDownloadMessage.
	public class DownloadServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int downloadState = intent.getIntExtra("EXTRA_DOWNLOAD_STATE", -999999);
			String message = intent.getStringExtra("EXTRA_MESSAGE");

			SydavioActivity.this.setDownloadingState(downloadState, message);
		}
	}

	public class UploadServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as not uploading; the sync icon is refreshed immediately.
			boolean uploadState = intent.getBooleanExtra("EXTRA_UPLOAD_STATE", false);

			SydavioActivity.this.setUploadingState(uploadState);
		}
	}

	// Both method names stay null until set.
	public class WebServiceAppInfo {
		public String SendPasswordReminderEmailRequest = null;
		public String ValidateContactRequestMethodName = null;
	}

	protected DownloadServiceReceiver _downloadServiceReceiver;
	protected UploadServiceReceiver _uploadServiceReceiver;

	// Static flags shared by all instances and updated by the receivers; Uploading is read
	// whenever a menu is created.
	public static boolean Downloading = false;
	public static boolean Uploading = false;
	public static String LastDownloadMessage = "";

	public void setDownloadingState(int downloadState, String message) {
		LastDownloadMessage = message;
		setDownloadingState(downloadState);
	}

	private void setDownloadingState(int downloadState) {
		Downloading = Project.isDownloading(downloadState);
	}

	// Precedence: any upload error row shows the error icon; otherwise the sync icon shows when
	// uploading or items are pending; otherwise the item is hidden. Example: not uploading, no
	// errors, items pending gives a visible sync icon. The cursor is closed in finally on every
	// path.
	private void setUploadingState(boolean uploadState) {
		Uploading = uploadState;

		Cursor c = null;
		try {
			// Sentinel that cannot equal either drawable id, meaning the item is hidden.
			final int noIcon = -1;
			final int uploadingIcon = R.drawable.ic_menu_synchronize;
			final int errorIcon = R.drawable.ic_menu_synchronize_error;

			if (_syncMenuItem != null) {
				DbAdapter dbAdapter = DbAdapter.getInstance();
				User user = dbAdapter.getUserCurrent();

				int menuId = noIcon;

				c = dbAdapter.getErrorsUpload(user, -1);
				if (c != null && c.moveToFirst()) {
					menuId = errorIcon;
				} else if (uploadState || dbAdapter.doItemsNeedToBeUploaded(user, -1)) {
					menuId = uploadingIcon;
				}

				if (menuId == uploadingIcon) {
					_syncMenuItem.setIcon(uploadingIcon);
					_syncMenuItem.setVisible(true);
				} else if (menuId == errorIcon) {
					_syncMenuItem.setIcon(errorIcon);
					_syncMenuItem.setVisible(true);
				} else {
					_syncMenuItem.setVisible(false);
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Error in setUploadingState", e);
		} finally {
			DbAdapter.closeCursor(c);
		}

	}

	public SearchParams getCurrentSearchParams() {
		return _currentSearch;
	}

	protected abstract String getContentProviderAuthority();

	// Receivers are unregistered and nulled so a second pause skips them and the next onResume
	// registers fresh ones.
	protected void onPause(){
		super.onPause();

		try {
			if (_downloadServiceReceiver != null) {
				unregisterReceiver(_downloadServiceReceiver);
				_downloadServiceReceiver = null;
			}

			if (_uploadServiceReceiver != null) {
				unregisterReceiver(_uploadServiceReceiver);
				_uploadServiceReceiver = null;
			}
		} catch (Exception e) {
			UiUtils.displayError(TAG, "There was a problem pausing this activity.", SydavioActivity.this, e);
		}
	}

	public abstract String getNixServerName();

	public abstract MobileMessages getMobileMessages();

	public abstract String getAccountType();

	protected abstract void logout(Context applicationContext, boolean showLogin);

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w(TAG, "onLowMemory!");
	}

	// Copies the non-search extras of the old intent onto the new one before replacing it, so
	// screen state carried in extras survives while search extras come only from the new intent.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		UiUtils.closeVirtualKeyboardOfWindow(getWindow());

		Intent copyExtras = getIntent();

		if (copyExtras != null) {
			// Copy the non-search extras from the current intent to the new one.
			SearchParams.removeSearchExtras(copyExtras);
			intent.putExtras(copyExtras);
		}

		setIntent(intent);

		// Null when the new intent has no search, which ends search mode.
		_currentSearch = SearchParams.fromIntent(intent);

		if (_currentSearch != null) {
			if (_currentSearch.getAction() == SearchParams.ACTION_SEARCH) {
				String searchStr = _currentSearch.getSearchString();

				Log.i(TAG, "doSearchQuery: " + searchStr);
				getAnalytics().trackEvent("SearchComplete");
			} else {
				Log.i(TAG, "doView: " + _searchTag);
				getAnalytics().trackEvent("SearchView");
			}
		}
	}

	// Super is called last, after running tasks have released their context.
	@Override
	protected void onDestroy() {
		// _runningTasks is static so that it will survive through screen
		// rotations. But once this activity is truly destroyed, we don't want 
		// it to retain any references to the activity.
		try {
			for (ProgressDialogTask<?, ?, ?> task : getTaskList().values()) {
				if (UiUtils.isTaskRunning(task)) {
					task.clearContext();
				}
			}

		} catch (Exception e) {
			UiUtils.displayError(TAG, "There was a problem leaving this activity.", this, e);
		}

		super.onDestroy();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	// Shows the error dialog when any upload error row exists, otherwise a long toast; both use
	// the subclass's sync summary message.
	private void syncButtonClicked(MenuItem item) {
		Cursor c = null;
		try {
			DbAdapter dbAdapter = DbAdapter.getInstance();
			User user = dbAdapter.getUserCurrent();
			String message = getSyncSummaryMessage();

			c = dbAdapter.getErrorsUpload(user, -1);
			if (c != null && c.moveToFirst()) {
				showErrorDialog(message);
			} else {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			UiUtils.displayError(TAG, "There was a problem handling this action.", this, e);
		} finally {
			DbAdapter.closeCursor(c);
		}
	}

	// Returning true allows the collapse, and collapsing also drops the search from the intent.
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		Log.d(TAG, "onMenuItemActionCollapse");
		clearIntentOfSearch();
		return true;
	}

	// Returning true allows the expansion.
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		Log.d(TAG, "onMenuItemActionExpand");
		return true;
	}

	// Search views are only added here, once each time configureSearchView finds one.
	private final ArrayList<SearchView> _searchViewCollection = new ArrayList<>(8);

	// Does nothing unless both the search view and its text field were found.
	public void closeSearch() {
		if (_searchView != null && _searchTextView != null) {
			_searchTextView.setText("");
			_searchView.setQuery("", false);
			_searchView.onActionViewCollapsed();

			_searchMenuItem.collapseActionView();
		}
	}

	// For a search intent, the query extra is removed and the intent is run through onNewIntent
	// again so its extras are re-evaluated; _currentSearch is then set to null whatever the intent
	// held.
	public void clearIntentOfSearch() {
		Intent i = getIntent();
		if (i != null && Intent.ACTION_SEARCH.equals(i.getAction())) {
			i.removeExtra(SearchManager.QUERY);
			onNewIntent(i);
		}
		_currentSearch = null;
	}

	// Collapses the UI first, then clears the search state held in the intent.
	public void clearSearch() {
		closeSearch();
		clearIntentOfSearch();
	}
}
