/*
 * Shows a two-tab screen, projects and contacts, in the action bar. The selected tab's list
 * fragment fills the left pane, and when the right pane is present and visible a details fragment
 * fills it. Each tab's ContactsTabListener attaches its list fragment, picks a first organization
 * when neither a project nor an organization is current, and installs or reuses the details
 * fragment. ContactsMediator is the hub the activity and list fragments share to show item
 * details, refresh both lists and run the multi-select action mode. onCreate must set the layout
 * before it builds the mediator, because the mediator records whether two panes exist only when it
 * is built.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.Manifest.permission;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Search.SearchParams;
import com.Sydavio.Core.Utilities.NetworkUtils;
import com.Sydavio.ProjectTeams.ApplicationEx;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.SydavioItems.ContactListItem;
import com.Sydavio.ProjectTeams.R;

import java.util.Calendar;
import java.util.Date;

public class ContactsActivity extends SydavioActivity implements ContactsMediatorContainer {
	public static final String TAG = "ContactsActivity";

	/**
	 * Static, so it is shared by every instance and survives activity recreation;
	 * performLogInInitialization clears it after one run, and only
	 * setPerformLogInInitialization(true) re-arms it.
	 */
	private static boolean _performLogInInitialization = true;

	/**
	 * Used as the key both in the saved instance state and in a launching intent's extras; either
	 * one can carry the tab's string resource id.
	 */
	public static final String LAST_TAB = "LAST_TAB";
	public static final String RIGHT_FRAGMENT_TAG = "RIGHT_FRAGMENT_TAG";
	private static final String PROJECT_LIST_FRAGMENT = "PROJECT_LIST_FRAGMENT";
	private static final String CONTACT_LIST_FRAGMENT = "CONTACT_LIST_FRAGMENT";

	/**
	 * Held only in a static field, so it resets when the process restarts and the toast can then
	 * appear again on the same day.
	 */
	private static Date _toastOfTheDayDisplayTime = null;

	public static void setPerformLogInInitialization(boolean performLogInInitialization) {
		_performLogInInitialization = performLogInInitialization;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Data Members
	private ContactsMediator _mediator;
	/**
	 * Each tab listener also reads this field through the enclosing activity, so it must be set in
	 * onCreate before any tab is added.
	 */
	private DbAdapter _dbAdapter = null;
	private ActionBar.Tab _projectsTab;
	private ActionBar.Tab _contactsTab;
	/**
	 * Identifies the selected tab by its title string resource id. It starts on Contacts, and
	 * onCreate may replace it from saved state, from the intent, or by forcing Projects.
	 */
	public int TabStringResourceId = R.string.contactsActivity_Tabs_Contacts;

	/**
	 * Holds the left list fragments, the current right fragment, the selected item and the
	 * multi-edit state, so one list fragment can drive the details pane without knowing the
	 * activity.
	 */
	public static class ContactsMediator {
		private final SydavioActivity _activity;
		private final DbAdapter _dbAdapter;

		private boolean _hasDetailsFragment = false;
		private boolean _isMultiEdit;
		private ActionMode _actionMode;
		private ContactListItem _item = null;
		private boolean _termsAndConditionsRecentlyDeclined = false;

		private static final String TERMS_AND_CONDITIONS_RECENTLY_DECLINED = "TERMS_AND_CONDITIONS_RECENTLY_DECLINED";

		ProjectListFragment _projectsFragment = null;
		ContactListFragment _contactsFragment = null;
		Fragment _rightFragment = null;

		public ContactsMediator(SydavioActivity activity, boolean hasDetailsFragment) {
			_activity = activity;
			_dbAdapter = DbAdapter.getInstance(activity);
			// Fixed when built: a mediator made while the right pane is hidden keeps launching
			// ContactDetailsActivity even if the layout later changes.
			_hasDetailsFragment = hasDetailsFragment;
		}

		public boolean hasDetailsFragment() {
			return _hasDetailsFragment;
		}

		/**
		 * Removes every fragment it still holds in one committed transaction and drops the
		 * references; when none is held, no transaction is begun.
		 */
		public void dispose() {
			if (_projectsFragment != null || _contactsFragment != null || _rightFragment != null) {
				FragmentManager fragmentManager = _activity.getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (_rightFragment != null)
					transaction.remove(_rightFragment);
				if (_contactsFragment != null)
					transaction.remove(_contactsFragment);
				if (_projectsFragment != null)
					transaction.remove(_projectsFragment);
				transaction.commit();
				_rightFragment = null;
				_contactsFragment = null;
				_projectsFragment = null;
			}
		}

		/**
		 * Any fragment that is neither list type is ignored, so the previously stored list
		 * fragments stay in place.
		 */
		public void setLeftFragment(Fragment fragment) {
			if (fragment instanceof ContactListFragment) {
				_contactsFragment = (ContactListFragment) fragment;
			} else if (fragment instanceof ProjectListFragment) {
				_projectsFragment = (ProjectListFragment) fragment;
			}
		}

		public void setRightFragment(Fragment fragment) {
			_rightFragment = fragment;
		}

		public Fragment getRightFragment() {
			return _rightFragment;
		}

		/**
		 * Records the item first, even when it is null. Only contact items become the database's
		 * current contact. In two-pane mode the right pane is updated only when it holds a
		 * ContactDetailsFragment; otherwise a new activity is started only if the caller asks for
		 * one. Any failure is reported to the user, not thrown.
		 */
		public void showDetails(final ContactListItem item, boolean startContactDetailsActivity) {
			_item = item;
			if (_item != null && item.isContact()) {
				_dbAdapter.setCurrentContact(_item.getId());
			}

			try {
				if (_hasDetailsFragment) {
					if (_rightFragment instanceof ContactDetailsFragment) {
						((ContactDetailsFragment) _rightFragment).displayItemDetails(_item);
					}
				} else if (startContactDetailsActivity) {
					startContactDetailsActivity(_activity, _item);
				}
			} catch (Exception e) {
				UiUtils.displayError(TAG, "There was a problem displaying the item.", _activity, e);
			}
		}

		/**
		 * Works like the item overload but leaves the stored item and the database's current
		 * contact unchanged.
		 */
		public void showDetails(final Project project, boolean startContactDetailsActivity) {
			try {
				if (_hasDetailsFragment) {
					if (_rightFragment instanceof ContactDetailsFragment) {
						((ContactDetailsFragment) _rightFragment).displayItemDetails(project);
					}
				} else if (startContactDetailsActivity) {
					startContactDetailsActivity(_activity, project);
				}
			} catch (Exception e) {
				UiUtils.displayError(TAG, "There was a problem displaying the item.", _activity, e);
			}
		}

		public static void startContactDetailsActivity(Context context, ContactListItem item) {
			if (item == null)
				return;

			Intent intent = new Intent(context, ContactDetailsActivity.class);
			// The item travels as its own saved-state bundle under CONTACT_LIST_ITEM, so
			// ContactDetailsActivity must rebuild it from that key.
			Bundle bundle = item.saveInstanceState(null);
			intent.putExtra("CONTACT_LIST_ITEM", bundle);
			context.startActivity(intent);
		}

		public static void startContactDetailsActivity(Context context, Project project) {
			if (project == null)
				return;

			Intent intent = new Intent(context, ContactDetailsActivity.class);
			// Only the project's id is passed, under PROJECT; the receiver has to look the project
			// up again.
			intent.putExtra("PROJECT", project.getId());
			context.startActivity(intent);
		}

		public void clearUI() {
			// The cast selects the ContactListItem overload, which clears the stored item and, in
			// two-pane mode, shows an empty item in the details fragment.
			showDetails((ContactListItem) null, false);
			if (_contactsFragment != null)
				_contactsFragment.clearUI(true);
		}

		public void refreshItemsList() {
			if (_contactsFragment != null)
				_contactsFragment.refreshUI();
			if (_projectsFragment != null)
				_projectsFragment.refreshUI();
		}

		public ContactListItem getItem() {
			return _item;
		}

		public boolean isMultiEdit() {
			return _isMultiEdit;
		}

		public void beginMultiEdit() {
			_isMultiEdit = true;
			// The activity is passed as the ActionMode callback, so its onCreateActionMode and
			// onDestroyActionMode handle this mode.
			_actionMode = _activity.startActionMode(_activity);
		}

		public void clearActionMode() {
			_actionMode = null;
		}

		/**
		 * Clears the field before calling finish, because finish leads to onDestroyActionMode,
		 * which calls clearActionMode; the local copy keeps the mode reachable while the field is
		 * already null.
		 */
		public void endMultiEdit() {
			_isMultiEdit = false;
			if (_actionMode != null) {
				ActionMode actionMode = _actionMode;
				_actionMode = null;
				actionMode.finish();
			}
		}

		/**
		 * The count itself is not used. Invalidating the mode makes the framework call
		 * onPrepareActionMode again so the menu can change, and with no mode active nothing
		 * happens.
		 */
		public void setCheckedItemCount(int checkedItemCount) {
			if (_actionMode == null)
				return;

			_actionMode.invalidate();
		}

		public boolean termsAndConditionsRecentlyDeclined() {
			return _termsAndConditionsRecentlyDeclined;
		}

		public void setTermsAndConditionsRecentlyDeclined(boolean termsAndConditionsRecentlyDeclined) {
			_termsAndConditionsRecentlyDeclined = termsAndConditionsRecentlyDeclined;
		}

		/**
		 * Only the terms-and-conditions flag is saved; the fragments and the selected item are
		 * rebuilt from the fragment manager and the database.
		 */
		public void saveInstanceState(Bundle outState) {
			if (outState == null)
				outState = new Bundle();

			outState.putBoolean(TERMS_AND_CONDITIONS_RECENTLY_DECLINED, _termsAndConditionsRecentlyDeclined);
		}

		public void restoreInstanceState(Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				setTermsAndConditionsRecentlyDeclined(savedInstanceState.getBoolean(
						TERMS_AND_CONDITIONS_RECENTLY_DECLINED, false));
			}
		}
	}

	/**
	 * Non-static inner class: clearSearch, setMenuButtonVisible and _dbAdapter refer to the
	 * enclosing activity. One instance is bound to each tab and its list fragment.
	 */
	public class ContactsTabListener implements ActionBar.TabListener {
		private final ContactsActivity _activity;
		private final Fragment _fragment;
		private final ContactsMediator _mediator;
		private FragmentManager _fragmentManager = null;
		private final String _fragmentTag;
		private final int _viewId;

		public ContactsTabListener(ContactsActivity activity, Fragment fragment, ContactsMediator mediator,
		                           String fragmentTag, int viewId) {
			if (activity == null) {
				throw new IllegalArgumentException("activity cannot be null");
			}
			if (fragment == null) {
				throw new IllegalArgumentException("fragment cannot be null");
			}
			if (mediator == null) {
				throw new IllegalArgumentException("mediator cannot be null");
			}
			if (fragmentTag == null) {
				throw new IllegalArgumentException("fragmentTag cannot be null");
			}
			_activity = activity;
			_fragment = fragment;
			_mediator = mediator;
			_fragmentTag = fragmentTag;
			_viewId = viewId;

			// The fragment manager is fetched once here and reused for transactions the listener
			// creates itself.
			_fragmentManager = activity.getFragmentManager();
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction transaction) {
			try {
				if (_fragment == null || _activity == null) {
					Log.w(TAG, "_fragment=" + _fragment + ", _activity=" + _activity);
					return;
				}
				// Tabs are tagged with their title resource id in addTab; an untagged tab gives 0,
				// so the selected tab is left unchanged and updateRightFragment changes nothing.
				int tabId = getTabId(tab);
				if (tabId > 0) {
					_activity.TabStringResourceId = tabId;
					switch (tabId) {
						case R.string.contactsActivity_Tabs_Contacts:
							Log.i(TAG, "Switched to Contacts tab.");
							break;
						case R.string.contactsActivity_Tabs_Projects:
							Log.i(TAG, "Switched to Projects tab.");
							break;
						default:
							Log.i(TAG, "Switched to an unknown tab.");
							break;
					}
				}

				// Clear the search.
				clearSearch();

				// When no project is current and the user has no current organization, the first
				// organization returned for the user's id becomes current. With no current user
				// this step is skipped.
				Project currentProject = _dbAdapter.getCurrentProject();
				if (currentProject == null) {
					// Select an organization.
					User currentUser = _dbAdapter.getUserCurrent();
					Organization currentOrganization = _dbAdapter.getCurrentOrganization(currentUser);
					if (currentOrganization == null) {
						// choose the first organization
						Cursor orgCursor = null;
						if (currentUser != null) {
							try {
								String nidGuid = currentUser.getNidGuid(true);
								orgCursor = _dbAdapter.getOrganizations(nidGuid, null, null);
								if (orgCursor.moveToFirst())
									_dbAdapter.setCurrentOrganization(orgCursor);
							} finally {
								// Runs even if the query or move throws, so the cursor is always
								// released.
								DbAdapter.closeCursor(orgCursor);
							}
						}
					}
				}

				//
				// Get a transaction if one wasn't passed in.
				//
				boolean newTransactionCreated = false;
				// Runs pending transactions first so that isAdded reflects earlier tab switches
				// before the fragment is added or attached.
				_fragmentManager.executePendingTransactions();
				// The action bar normally supplies an open transaction that it commits itself;
				// only a transaction begun here is committed here.
				if (transaction == null) {
					transaction = _fragmentManager.beginTransaction();
					newTransactionCreated = true;
				}

				//
				// Get or create the left fragment.
				//
				if (!_fragment.isAdded()) {
					//
					// Add the left fragment.
					//
					try {
						Log.d(TAG, "Add fragment to left view.");
						transaction.add(_viewId, _fragment, _fragmentTag);
					} catch (IllegalStateException ise) {
						Log.w(TAG, "The left fragment has already been set", ise);
					}
				} else {
					Log.d(TAG, "Fragment.isAdded()");
				}
				// Attach follows add in every case, which undoes the detach done by
				// onTabUnselected or by addTab for a tab that was not selected.
				transaction.attach(_fragment);

				//
				// Right Fragment
				//
				if (_mediator.hasDetailsFragment()) {
					updateRightFragment(tabId, transaction);
				}

				if (newTransactionCreated) {
					transaction.commit();
				}

				// Registered only after the transaction is built, so the mediator's refresh and
				// clear calls reach the list that is now showing.
				_mediator.setLeftFragment(_fragment);
				setMenuButtonVisible(tab);
				setMenuButtonVisibilities();
			} catch (Exception ex) {
				UiUtils.displayError(TAG, "There was a problem selecting the tab.", _activity, ex);
			}
		}

		/**
		 * Detaches rather than removes, so the fragment instance and its state stay with the
		 * fragment manager for the next selection of this tab.
		 */
		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction transaction) {
			// Sometimes the fragmentTransaction is null, detecting this is easy.
			boolean newTransactionCreated = false;
			if (transaction == null) {
				transaction = _fragmentManager.beginTransaction();
				newTransactionCreated = true;
			}

			transaction.detach(_fragment);

			if (newTransactionCreated) {
				// Execute the new transaction.
				transaction.commit();
			}
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction transaction) {
			// Reselecting runs the full selection path again, which clears the search and
			// re-attaches the same fragment.
			onTabSelected(tab, transaction);
		}

		private int getTabId(Tab tab) {
			int retVal = 0;
			Object tag = tab.getTag();
			if (tag instanceof Integer) {
				retVal = ((Integer) tag).intValue();
			}
			return retVal;
		}

		/**
		 * Both known tabs share one ContactDetailsFragment. An existing one is kept, so its
		 * displayed item survives a tab switch; otherwise a fresh one replaces whatever the right
		 * pane holds. Any other id leaves the pane alone.
		 */
		public void updateRightFragment(final int tabId, FragmentTransaction transaction) {
			//
			// Get the fragment to use.
			//
			Fragment fragment = null;
			Fragment rightFragment = _mediator.getRightFragment();
			switch (tabId) {
				case R.string.contactsActivity_Tabs_Contacts:
				case R.string.contactsActivity_Tabs_Projects:
					//
					// Reuse or create new ContactDetailsFragment.
					//
					if (rightFragment instanceof ContactDetailsFragment) {
						Log.d(TAG, "Re-using existing ContactDetailsFragment");
					} else {
						fragment = ContactDetailsFragment.newInstance(null, null);
					}
					break;

				default:
					break;
			}
			//
			// Show the fragment in the right pane.
			//
			if (fragment != null) {
				try {
					// Create a new right fragment.
					Log.d(TAG, "Replace right fragment.");
					// The tag literal matches RIGHT_FRAGMENT_TAG.
					transaction.replace(R.id.itemsViewRight, fragment, "RIGHT_FRAGMENT_TAG");
				} catch (IllegalStateException ise) {
					Log.e(TAG, "The right fragment has already been set.", ise);
				}
				// The mediator keeps the new fragment even when the replace call failed.
				_mediator.setRightFragment(fragment);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.closeVirtualKeyboardOfWindow(getWindow());

		_dbAdapter = DbAdapter.getInstance(this);
		User currentUser = _dbAdapter.getUserCurrent();
		final String nixServerName = getNixServerName();

		// Without a server name (null or empty) or without a current user the login activity is
		// started, but onCreate still goes on to build this screen.
		if(nixServerName==null || (nixServerName!=null && nixServerName.length()==0)){
			startLoginActivity(this);
		}else{
			if (currentUser == null) {
				startLoginActivity(this);
			}
		}
		performLogInInitialization();

		setContentView(R.layout.contactsactivity);
		// Must follow setContentView: hasDetailsFragment looks up the right pane in the inflated
		// layout and returns false before it exists.
		_mediator = new ContactsMediator(this, hasDetailsFragment());
		_mediator.restoreInstanceState(savedInstanceState);

		//
		// Determine TabStringResourceId
		//
		if (savedInstanceState != null) {
			int lastTab = savedInstanceState.getInt(LAST_TAB);
			if (lastTab != 0)
				TabStringResourceId = lastTab;
		}
		// An intent extra overrides the saved tab. For example, saved Projects with an intent
		// extra for Contacts opens on Contacts, unless the check below forces Projects.
		int lastTab = getIntent().getIntExtra(LAST_TAB, 0);
		if (lastTab != 0)
			TabStringResourceId = lastTab;

		//
		// Forced Tab Determination: show Projects when there's no project and no organization.
		//
		// There's no saved project.
		Project currentProject = _dbAdapter.getCurrentProject();
		// There's no saved organization.
		Organization currentOrganization = _dbAdapter.getCurrentOrganization(currentUser);
		if (currentProject == null && currentOrganization == null) {
			// Do not allow the contacts tab to be selected, as there's no project and there's no organization.
			TabStringResourceId = R.string.contactsActivity_Tabs_Projects;
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		FragmentManager fragmentManager = getFragmentManager();
		// After recreation the fragment manager already holds the list fragments under these tags,
		// so they are reused rather than duplicated.
		ProjectListFragment projectsFragment = (ProjectListFragment)fragmentManager.findFragmentByTag(PROJECT_LIST_FRAGMENT);
		if (projectsFragment == null) {
			projectsFragment = ProjectListFragment.newInstance();
		}

		ContactListFragment contactsFragment = (ContactListFragment)fragmentManager.findFragmentByTag(CONTACT_LIST_FRAGMENT);
		if (contactsFragment == null) {
			contactsFragment = ContactListFragment.newInstance();
		}

		// Projects is added first, so the action bar auto-selects it. addTab then selects the tab
		// matching TabStringResourceId.
		_projectsTab = addTab(actionBar, R.string.contactsActivity_Tabs_Projects,  R.drawable.ic_menu_social_group,  fragmentManager, projectsFragment, PROJECT_LIST_FRAGMENT, R.id.itemsViewLeft);
		_contactsTab = addTab(actionBar, R.string.contactsActivity_Tabs_Contacts,  R.drawable.ic_menu_social_person, fragmentManager, contactsFragment, CONTACT_LIST_FRAGMENT, R.id.itemsViewLeft);

		setMenuButtonVisible(actionBar.getSelectedTab());

		SharedPreferences sharedPref = getSharedPreferences("SharedPrefPermission", Context.MODE_PRIVATE);
		// The flag is stored after the first permission result, so the request dialog is shown at
		// most once, whatever the user answered.
		isPermissionShowed =  sharedPref.getBoolean("isPermissionDisplay",false);

		if(!isPermissionShowed && !checkPermissionArray(this,ApplicationPermissionList))
		{
			ActivityCompat.requestPermissions(this, ApplicationPermissionList, 1);
		}
	}

	private boolean isPermissionShowed = false;

	/*
	* This method is invoked by Contacts Activity to Check the permissions
	* @param context Context From where this method has called by Activity
	* @param permissionList variable length arguement of permission for checking grant or not
	* @return boolean true means permission granted and false means not granted
	*
	* */

	private boolean checkPermissionArray(Context context, String... permissionList) {
		boolean result = true;
		if (null != context && null != permissionList) {
			for (String permission : permissionList) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	private final String[] ApplicationPermissionList = new String[] {
			permission.WRITE_EXTERNAL_STORAGE,
			permission.READ_CONTACTS,
			permission.CALL_PHONE,
			permission.ACCESS_FINE_LOCATION};


	/**
	 * The tab gets a DummyTabListener before it is added, so the automatic selection of the first
	 * added tab reaches that listener, not the real one. The real listener is set afterwards. A
	 * tab other than the one to show has its fragment detached, which hides fragments restored
	 * after recreation.
	 */
	private ActionBar.Tab addTab(ActionBar actionBar, int resourceId,  int resourceIconId, FragmentManager fragmentManager,
	                             Fragment fragment, String fragmentTag, int viewId) {
		Tab tab = actionBar.newTab();
		setContactsActivityTabProperties(tab, getResources().getString(resourceId),resourceIconId);
		tab.setTag(resourceId);
		tab.setTabListener(new DummyTabListener());
		actionBar.addTab(tab);

		// Set the real listener.
		tab.setTabListener(new ContactsTabListener(this, fragment, _mediator, fragmentTag, viewId));
		if (resourceId == TabStringResourceId) {
			tab.select();
		} else {
			// When recreating the Activity, ensure that any previously-created fragment is hidden
			FragmentTransaction trans = fragmentManager.beginTransaction();
			trans.detach(fragment);
			trans.commit();
		}
		return tab;
	}

	/**
	 * Only the two known tab ids are accepted; any other id is logged and ignored.
	 */
	public void selectTab(int resourceId) {
		ActionBar.Tab tab = null;
		switch (resourceId) {
			case R.string.contactsActivity_Tabs_Contacts:
				tab = _contactsTab;
				break;
			case R.string.contactsActivity_Tabs_Projects:
				tab = _projectsTab;
				break;
		}
		if (tab != null) {
			TabStringResourceId = resourceId;
			tab.select();
			setMenuButtonVisible(tab);
			setMenuButtonVisibilities();
		} else {
			Log.e(TAG, "Unknown tab in selectTab()");
		}
	}

	/**
	 * The icon id is accepted but only the text is applied.
	 */
	private void setContactsActivityTabProperties(ActionBar.Tab tab, String text, int resourceId) {
		tab.setText(text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also called from onCreate; the static flag makes updateDevice run only once per arming.
		performLogInInitialization();
	}

	/**
	 * Back from Contacts goes to Projects only when this activity is the task root; otherwise, and
	 * on Projects, the default Back behavior runs.
	 */
	@Override
	public void onBackPressed() {
		// 'Back' from contacts returns to projects.
		boolean inContacts = TabStringResourceId == R.string.contactsActivity_Tabs_Contacts;
		if (inContacts && isTaskRoot()) {
			// Display projects tab.
			selectTab(R.string.contactsActivity_Tabs_Projects);
		} else {
			super.onBackPressed();
		}
	}

	private void performLogInInitialization() {
		if (_performLogInInitialization) {
			_performLogInInitialization = false;

			updateDevice();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(LAST_TAB, TabStringResourceId);
		if (_mediator != null) {
			_mediator.saveInstanceState(outState);
		}
	}

	/**
	 * Determines whether or not the details and left views are visible side-by-side.
	 *
	 * @return True if the details fragment is visible, false otherwise.
	 */
	public boolean hasDetailsFragment() {
		View itemsViewRight = findViewById(R.id.itemsViewRight);
		if (itemsViewRight == null) {
			return false;
		}
		boolean result = (itemsViewRight.getVisibility() == View.VISIBLE);
		return result;
	}

	/**
	 * Sets the tab id before selecting so the Back handling and saved state see Contacts.
	 */
	public void showContactsForCurrentProject() {
		TabStringResourceId = R.string.contactsActivity_Tabs_Contacts;
		_contactsTab.select();
		_mediator.clearUI();
		_mediator.refreshItemsList();
	}

	@Override
	protected void onProjectChanged(Project item) {
		_mediator.clearUI();
		_mediator.refreshItemsList();
	}

	public static void displayToastOfTheDayIfRequired(Context context) {
		if (shouldDisplayToastOfTheDay()) {
			try {
				Project project = DbAdapter.getInstance(context).getCurrentProject();
				if (project != null) {
					// The welcome format string receives the current project's name. Without a
					// current project nothing is shown and the time is not recorded, so the next
					// call tries again.
					String formatString = context.getString(R.string.notesActivity_Message_Welcome);
					String toastText = String.format(formatString, project.getName());
					// Display the toast.
					Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
					// Persist the time of the last toast.
					_toastOfTheDayDisplayTime = new Date();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error displaying toast of the day", e);
			}
		}
	}

	/**
	 * Returns true when no toast has been shown yet or when today differs from the stored time by
	 * day-of-year or year. For example, a toast shown on day 40 and checked on day 40 of the next
	 * year gives equal days but different years, so true.
	 */
	public static boolean shouldDisplayToastOfTheDay() {
		boolean result = true;
		if (_toastOfTheDayDisplayTime != null) {
			// Only display the toast of the day once per day.
			Calendar calendar = Calendar.getInstance();
			int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			int nowYear = calendar.get(Calendar.YEAR);
			calendar.setTime(_toastOfTheDayDisplayTime);
			int toastDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			int toastYear = calendar.get(Calendar.YEAR);
			result = (nowDayOfYear != toastDayOfYear || nowYear != toastYear);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			int itemId = item.getItemId();
			// Add Connection opens its activity only when a network connection exists; the item
			// counts as handled either way.
			if (itemId == R.id.menu_actionbar_addconnection) {
				if (NetworkUtils.isConnectedWithToast(this)) {
					Intent intent = new Intent(this, AddConnectionActivity.class);
					startActivity(intent);
				}
				return true;
			} else if (itemId == R.id.menu_actionbar_sendmail) {
				// Send Mail is handled by the right-pane fragment as a ContactDetailsFragment; any
				// exception, including a failed cast, is reported through displayError.
				Fragment rightFragment = _mediator.getRightFragment();
				((ContactDetailsFragment) rightFragment).sendEmail();
				return true;
			}
		} catch (Exception ex) {
			UiUtils.displayError(TAG, "There was a problem handling this action.", this, ex);
		}
		return super.onOptionsItemSelected(item);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// ActionMode.Callback Overrides
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		Log.i(TAG, "onCreateActionMode");
		MenuInflater menuInflater = mode.getMenuInflater();
		// Inflates the contextual menu used while beginMultiEdit's action mode is active.
		menuInflater.inflate(R.menu.actionbarprojectteamscontextual, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Log.i(TAG, "onPrepareActionMode");
		return super.onPrepareActionMode(mode, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		Log.i(TAG, "onActionItemClicked");
		int itemId = item.getItemId();
		// Select All only invalidates the mode and leaves it open. Other items go through the
		// options-menu handler, and the mode closes when that reports them handled.
		if (itemId == R.id.menu_actionbarcontextual_selectall) {
			selectAll(mode);
			return true;
		}
		boolean success = onOptionsItemSelected(item);
		if (success) {
			mode.finish();
		}
		return success;
	}

	private void selectAll(ActionMode mode) {
		mode.invalidate();
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.i(TAG, "onDestroyActionMode");
		// Keeps the mediator from holding a mode the framework has already destroyed.
		_mediator.clearActionMode();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Search
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		SearchParams params = getCurrentSearchParams();
		// A search VIEW action opens one contact directly. Its extra is used as the email, and the
		// organization id comes from the current project, or else from the current organization,
		// or is empty.
		if (params != null && params.getAction() == SearchParams.ACTION_VIEW) {
			// Jump straight to the contact details.
			String email = params.getExtra();
			User currentUser = _dbAdapter.getUserCurrent();
			Project currentProject = _dbAdapter.getCurrentProject();
			String organizationId;
			if (currentProject != null) {
				organizationId = currentProject.getOrganizationGuid();
			} else {
				// The current organization id.
				Organization currentOrganization = _dbAdapter.getCurrentOrganization(currentUser);
				organizationId = currentOrganization != null ? currentOrganization.getGuid() : "";
			}
			ContactListItem item = new ContactListItem(this, currentUser.getNidGuid(true), organizationId, email);
			boolean showActivityIfNotTwoPane = true;
			_mediator.showDetails(item, showActivityIfNotTwoPane);
			clearSearch();
		} else {
			// Forward the search to the UI.
			FragmentManager fragmentManager = getFragmentManager();
			// For other searches the contact list fragment rebuilds its contents; if it was never
			// added under its tag nothing happens.
			ContactListFragment fragment = (ContactListFragment)fragmentManager.findFragmentByTag(CONTACT_LIST_FRAGMENT);
			if (fragment != null) {
				fragment.refreshUI();
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// ActionBar Search: Contacts search.
		Bundle args = new Bundle();
		// Marks the search as aimed at the contact list, matching the name passed to enableSearch.
		args.putString("TAG", "ContactListFragment");
		startSearch(null, false, args, false);
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// ContactsMediatorContainer Overrides
	@Override
	public ContactsMediator getMediator() {
		return _mediator;
	}

	/**
	 * Show or hide options based on project/contact tab selection.
	 *
	 * @param tab selected tab.
	 */
	public void setMenuButtonVisible(Tab tab) {
		boolean isProjects = tab == _projectsTab;

		// Log whether the menu buttons exist.
		if (_menu!=null) {
			Log.i(TAG, "MenuButton Update Device: " + (_menu.findItem(R.id.menu_actionbar_updatedevice) != null));
			Log.i(TAG, "MenuButton Add Connection: " + (_menu.findItem(R.id.menu_actionbar_addconnection) != null));
			Log.i(TAG, "MenuButton Send Mail: " + (_menu.findItem(R.id.menu_actionbar_sendmail) != null));
		}

		setMenuButtonVisible(R.id.menu_actionbar_updatedevice, isProjects);
		setMenuButtonVisible(R.id.menu_actionbar_addconnection, isProjects);

		if (isProjects) {
			setMenuButtonVisible(R.id.menu_actionbar_sendmail, false);
		}

		if (isProjects) {
			disableSearch();
		} else {
			enableSearch("ContactListFragment");
		}
	}

	/**
	 * Updates the project list and refreshes the lists after login.
	 */
	@Override
	public void completeLogin() {
		Log.i(TAG, "completeLogin (really update user)");
		// The project list is updated before the lists refresh. The mediator may still be null if
		// this runs before onCreate has built it.
		ApplicationEx.updateProjectList(this, true);
		// Refresh the lists
		if (_mediator != null) {
			_mediator.refreshItemsList();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Set after any result, including a denied or interrupted request, so onCreate never asks
		// again.
		if (!isPermissionShowed){
			isPermissionShowed=true;

		}

		SharedPreferences sharedPreferences = getSharedPreferences("SharedPrefPermission", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("isPermissionDisplay", isPermissionShowed);
		editor.apply();

		// The results are empty when the request was interrupted.
		if (requestCode==1 && grantResults.length >= 4){
			if (grantResults[0]== PackageManager.PERMISSION_GRANTED ){
				Log.d("PERMISSION","PERMISSION GRANTED");
				if (grantResults[1]== PackageManager.PERMISSION_GRANTED ){
					Log.d("PERMISSION","PERMISSION GRANTED");
				}
				if (grantResults[2]== PackageManager.PERMISSION_GRANTED ){
					Log.d("PERMISSION","PERMISSION GRANTED");
					if (grantResults[3]== PackageManager.PERMISSION_GRANTED ){
						Log.d("PERMISSION","PERMISSION GRANTED");
					}
				}
			}
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Data validation overrides

	@Override
	protected boolean allowCurrentProjectNotSet() {
		// The user is always allowed to change the current project without having to select a current project
		// beforehand.
		return true;
	}

	/**
	 * Also lets this screen open while the current project has not been downloaded.
	 */
	@Override
	protected boolean allowProjectNotDownloaded() {
		// The user is always allowed to change the current project without having to download a project beforehand.
		return true;
	}

}
