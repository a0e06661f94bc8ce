package com.Sydavio.ProjectTeams.Activities;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.Sydavio.Core.CommonUi.AdapterSelectionManager;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.GenericCursorLoader;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.DownloadService;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.SydavioItems.ContactListItem;
import com.Sydavio.ProjectTeams.R;

/***
 * Displays the projects list.
 */
@SuppressWarnings("ALL")
public class ProjectListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	//region Fields
	public static final String TAG = "ProjectsFragment";

	private ProjectsAdapter _projectsAdapter;
	private LoaderManager _loaderManager;

	/**
	 * The broadcast receiver for the download service.
	 */
	private DownloadServiceReceiver _downloadServiceReceiver;

	private DbAdapter _dbAdapter;

	/**
	 * -1 means no pending selection. Only refreshUI(long) sets this, with keys above -1, and a
	 * non-empty load clears it back to -1.
	 */
	private long _keyToSelectAfterLoad = -1;
	private ContactsActivity _activity;

	// These are the "empty projects list" views.
	private View _emptyLabelGroup;
	private ImageView _emptyImage;
	private TextView _emptyTitle;
	private TextView _emptySecondary;
	private ProgressBar _progressBar;

	private String _nidGuid;
	private User _user;

	//endregion

	//region Constructor

	/**
	 * Create instance
	 */
	public static ProjectListFragment newInstance() {
		return new ProjectListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_dbAdapter = DbAdapter.getInstance(getActivity());
	}

	public String getNidGuid() {
		// Looked up lazily and retried on every call while null or empty, so it fills in once a
		// current user exists.
		if (_nidGuid == null || _nidGuid.length() == 0) {
			_user = _dbAdapter.getUserCurrent();
			if (_user != null)
				_nidGuid = _user.getNidGuid(true);
		}
		return _nidGuid;
	}

	//endregion

	//region UI events
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the view.
		View view = inflater.inflate(R.layout.projectslistfragment, container, false);
		Context context = inflater.getContext();

		// Create the adapters so it's ready as soon as needed.
		_projectsAdapter = this.new ProjectsAdapter(context, null, 0, this);

		// Set the adapter for the list view
		ListView listView = view.findViewById(android.R.id.list);
		listView.setAdapter(_projectsAdapter);
		listView.setOnItemClickListener(this);

		View emptyListFragment = view.findViewById(R.id.projectsListFragment_Panel_Empty);

		listView.setEmptyView(emptyListFragment);

		_emptyLabelGroup = view.findViewById(R.id.projectsListFragment_Label_Empty);
		_emptyImage = view.findViewById(R.id.projectsListFragment_ImageView_Instructional);
		_emptyTitle = view.findViewById(R.id.projectsListFragment_Label_InstructionalTitle);
		_emptySecondary = view.findViewById(R.id.projectsListFragment_Label_InstructionalDescription);
		_progressBar = view.findViewById(R.id.projectsListFragment_ProgressBar_Empty);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// TODO: make dependency better!
		_activity = (ContactsActivity) getActivity();

		_loaderManager = getLoaderManager();

		// State 0 shows the downloading views only while ContactsActivity.Downloading is set.
		// Otherwise it shows the empty-list instructions.
		setEmptyViews(0);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loading project cursor. This makes it the “live” cursor, used for selecting, displaying data.

		return new GenericCursorLoader(_activity, new GenericCursorLoader.LoadCursorCallback() {
			@Override
			public Cursor LoadData(Context c){
				Log.i(TAG, "LoadData");
				JavaUtils.setCurrentThreadName(TAG, "LoadData getServerProjectsCursor");
				try {
					// Any exception becomes a null cursor, which onLoadFinished shows as the empty
					// list.
					return ServerProjectsCursor.getServerProjectsCursor(_activity, null);
				} catch (Exception e) {
					Log.w(TAG, "Could not get Projects.", e);
					return null;
				}
			}
		});

	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		Log.i(TAG, "onLoadFinished");

		// This also moves a non-empty cursor to its first row before it is swapped into the
		// adapter.
		boolean noProjects = HandleNoProjects(cursor);

		// These views appear only while the list has no rows, because the panel is the ListView's
		// empty view.
		setEmptyViewsWhenEmpty();

		// Calling swapCursor on an UI object triggers a layout operation on a UI thread. This is slow.
		SydavioTimingLogger swapCursorSw = new SydavioTimingLogger(TAG, "swapCursor");
		_projectsAdapter.swapCursor(cursor);
		swapCursorSw.addSplit("swapCursor");
		swapCursorSw.dumpToLog();

		// Selection fallback order: the pending key or stored current project, then the first
		// regular project, then the first All Contacts row. If no project is found at all, the
		// first-project step is skipped.
		if (!noProjects) {
			// Get the current project from the database. If it can't be selected, we default
			// to the first one.
			ServerProjectsCursor pc = (ServerProjectsCursor) cursor;
			Project p = getItemToSelect();
			boolean selected = p != null && selectItemAndDisplayDetails(pc, p);
			if (p != null && !selected) {
				// Move to the first regular project.
				selected = pc.moveToFirstProject();
				if (selected) {
					Project p2 = new Project(pc);
					// Select this one and display it.
					selectItemAndDisplayDetails(pc, p2);
				}
			}
			if (!selected) {
				// Select "All Contacts".
				pc.moveToAllContacts();
				Project proj = null;
				// With a null project this ends in showDetails(-1). The mediator gets a null
				// project and the list highlight is left as it was.
				selectItemAndDisplayDetails(pc, proj);
			}

			// Zap this.
			_keyToSelectAfterLoad = -1;
		} else {
			// There are no items in the list at all. Display a blank screen.
			ContactsActivity.ContactsMediator mediator = getMediator();
			if (mediator != null)
				mediator.showDetails((ContactListItem) null, false);
			else
				Log.e(TAG, "mediator was null");
		}
	}

	/**
	 * Returns true for a null cursor or one with no rows. A null comes from the loader when there
	 * is no user or no organization, or when loading threw.
	 */
	private boolean HandleNoProjects(Cursor cursor) {
		// return true if there are no projects.
		boolean noProjects = cursor == null;

		if (cursor != null) {
			noProjects = cursor.moveToFirst() == false;
		}
		return noProjects;
	}

	/**
	 * The pending key wins over the stored current project. Any lookup error yields null, which
	 * drops the selection to the fallbacks.
	 */
	private Project getItemToSelect() {
		Project p = null;
		try {
			if (_keyToSelectAfterLoad > -1)
				p = _dbAdapter.getProject(_keyToSelectAfterLoad);
			if (p == null) {
				p = _dbAdapter.getCurrentProject();
			}
		} catch (Exception e) {
			Log.w(TAG, "Error getting current item", e);
		}
		return p;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		setEmptyViewsWhenEmpty();
		_projectsAdapter.swapCursor(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// This broadcast receiver gets notified when the ServerSync happens. Reload the Projects list.
	public class DownloadServiceReceiver extends BroadcastReceiver {
		/**
		 * This sentinel differs from the intent's default of -999999. So the first broadcast
		 * always redraws the empty views, even if it has no state extra.
		 */
		private int _lastReceivedDownloadState = -9999999;

		@Override
		public void onReceive(Context context, Intent intent) {
			int downloadState = intent.getIntExtra("EXTRA_DOWNLOAD_STATE", -999999);
			String message = intent.getStringExtra("EXTRA_MESSAGE");
			_activity.setDownloadingState(downloadState, message);
			// The activity hears every broadcast, but the empty views are redrawn only when the
			// state changes.
			if (downloadState != _lastReceivedDownloadState) {
				_lastReceivedDownloadState = downloadState;
				setEmptyViews(downloadState);
			}
			// Only these two states reload the list. Other states just update the empty views.
			if (downloadState == DownloadService.DownloadProjectListState.PROJECTS_UPDATED || downloadState == DbAdapter.Projects.DownloadState.DOWNLOADED) {
				refreshUI();
			}
		}
	}

	@Override
	public void onPause() {
		try {
			// This pairs with the registration in onResume. The field is nulled so each resume
			// creates a fresh receiver.
			this.getActivity().unregisterReceiver(_downloadServiceReceiver);
			_downloadServiceReceiver = null;

		} catch (Exception ex) {
			UiUtils.displayError(
				TAG,
				String.format("There was a problem pausing this activity."),
				this.getActivity(), ex);
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		try {
			// The reload starts before the receiver is registered. A sync finishing in between is
			// still picked up by this load.
			refreshUI();

			//region register for notification that the ServerSync is doing something!
			IntentFilter intentFilter = new IntentFilter(SydavioActivity.getDownloadServiceBroadcastIntentStatic());
			_downloadServiceReceiver = new DownloadServiceReceiver();
			// From API 33 the export flag is passed explicitly. Apps targeting API 34 must pass it
			// for non-system broadcasts, or registration throws.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					getActivity().registerReceiver(_downloadServiceReceiver, intentFilter, Context.RECEIVER_EXPORTED);
				} else {
					getActivity().registerReceiver(_downloadServiceReceiver, intentFilter);
				}
			} else {
				getActivity().registerReceiver(_downloadServiceReceiver, intentFilter);
			}
			//endregion
		} catch (Exception ex) {
			UiUtils.displayError(
				TAG,
				String.format("There was a problem resuming this4 activity."),
				this.getActivity(), ex);
		}
	}

	/**
	 * Returns null when the fragment is not attached to an activity.
	 */
	private ContactsActivity.ContactsMediator getMediator() {
		ContactsMediatorContainer mediatorContainer = (ContactsMediatorContainer) getActivity();
		if (mediatorContainer == null) {
			Log.e(TAG, "mediatorContainer == null");
			return null;
		}
		ContactsActivity.ContactsMediator m = mediatorContainer.getMediator();
		return m;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SydavioActivity.recordUserInteraction();
		ContactsActivity.ContactsMediator m = getMediator();
		m.setTermsAndConditionsRecentlyDeclined(false);
		showDetails((ProjectsAdapter) parent.getAdapter(), position, m.hasDetailsFragment(), true);
	}

	@Override
	public void onClick(View view) {
		SydavioActivity.recordUserInteraction();
	}

	/**
	 * If it's running a tablet it shows the details in this same activity.
	 *
	 * @param projectsAdapter
	 * @param position
	 * @param showDetailsHere
	 * @param isUserSelected  if the user is selecting this, then the "All Projects" row is a regular row but not selected this way.
	 */
	private void showDetails(ProjectsAdapter projectsAdapter, int position, boolean showDetailsHere, boolean isUserSelected) {
		// Position -1 means no row. Non-user calls only update the details pane and highlight;
		// user taps persist the choice and navigate.
		ContactsActivity.ContactsMediator m = ((ContactsMediatorContainer) this.getActivity()).getMediator();
		ServerProjectsCursor pc = null;
		pc = (ServerProjectsCursor) projectsAdapter.getCursor();

		// Get the project from the database in case it's changed.
		// The user may have clicked on the "All Contacts". If this is tab 1, it's a regular click. If this is tab2,
		// we hide the details fragment.
		Project currentProject = null;
		boolean infoItemClicked = position >= 0;

		if (infoItemClicked) {
			pc.moveToPosition(position);
			if (!pc.isSpecialRow()) {
				currentProject = new Project(pc);

				// Save it in the database as the current project.
				_dbAdapter.setCurrentProject(pc, true);
			}
		}

		if (!isUserSelected) {
			// Update the Contacts view. Display details.
			m.showDetails(currentProject, isUserSelected);
			if (infoItemClicked) projectsAdapter.setSelectedPosition(position);
		} else {
			if (!pc.isSpecialRow()) {
				_activity.getAnalytics().trackEvent("ProjectSelected");
				_activity.showContactsForCurrentProject();
			} else if (pc.isAllContactsRow()) {
				_activity.getAnalytics().trackEvent("AllContactsSelected");
				// User re-selected - no item selected
				//is true cause the Project was actually selected by user although an All Contacts was selected
				_dbAdapter.setCurrentProject((Cursor) null, true);

				// Save it as the "all projects" organization.
				String orgGuid = pc.getExtraText();
				_dbAdapter.setCurrentOrganization(orgGuid);

				_activity.showContactsForCurrentProject();
			}
		}
	}

	//endregion

	//region Adapter - this creates each item on the list
	private class ProjectsAdapter extends CursorAdapter {
		private final AdapterSelectionManager _selectionManager;

		/**
		 * Create instance
		 *
		 * @param context
		 * @param cursor
		 * @param flags
		 */
		public ProjectsAdapter(Context context, Cursor cursor, int flags, View.OnClickListener deleteCallback) {
			super(context, cursor, flags);

			_selectionManager = new AdapterSelectionManager();
			// This sets the fragment's _user, not an adapter field.
			_user = _dbAdapter.getUserCurrent();
			// TODO: get resources in correct way through context.
			Drawable selectedDrawable = context.getResources().getDrawable(R.drawable.notelistitembackgroundselected);
			Drawable nonSelectedDrawable = context.getResources().getDrawable(R.drawable.notelistitembackgroundunselected);
			_selectionManager.setBackgroundDrawables(selectedDrawable, nonSelectedDrawable);
		}

		public void setSelectedPosition(int position) {
			_selectionManager.setSelectedPosition(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			return view;
		}

		@Override
		public void bindView(View view, Context cxt, Cursor cursor) {
			// Handle the section header view.
			ServerProjectsCursor cur = (ServerProjectsCursor) cursor;
			boolean headerWritten = false;
			boolean displayColumnHeader = cur.displayColumnHeader();
			TextView labelSectionHeader = (TextView) view.findViewById(R.id.projectListItem_Label_SectionHeader);
			View ruleSectionHeader = view.findViewById(R.id.projectListItem_Rule_SectionHeader);
			// Display the section header.
			if (labelSectionHeader == null || ruleSectionHeader == null) {
				Log.w(TAG, "A section header view was null.");
			} else {
				if (displayColumnHeader) {
					// For special rows the extra text column holds the organization guid.
					String orgGuid = cur.getExtraText();
					Organization org = _dbAdapter.getOrganization(getNidGuid(), orgGuid);
					if (org == null) {
						Log.w(TAG, "Organization was null: " + getNidGuid());
					} else {
						String name = org.getName();
						if (name != null && name.length() > 0) {
							labelSectionHeader.setText(name);
							labelSectionHeader.setVisibility(View.VISIBLE);
							ruleSectionHeader.setVisibility(View.VISIBLE);
							headerWritten = true;
						} else {
							Log.w(TAG, "Organization name was null/blank.");
						}
					}
				}
			}
			if (!headerWritten) {
				labelSectionHeader.setVisibility(View.GONE);
				ruleSectionHeader.setVisibility(View.GONE);
			}

			// Name
			String name = cur.getName();
			TextView tv = view.findViewById(R.id.projectListItem_Label_Name);
			tv.setText(name);

			// Secondary
			tv = view.findViewById(R.id.projectListItem_Label_Secondary);
			tv.setVisibility(View.GONE);

			// Check mark.
			// Get current project
			Project current = null;
			try {
				current = _dbAdapter.getCurrentProject();
			} catch (Exception ignore) {
			}
			boolean show = false;
			// With no current project, the check mark goes on the All Contacts row of the current
			// organization. Otherwise it goes on the project with the same id.
			if (current == null) {
				// Check if the All Projects row is selected instead.
				if (cur.isAllContactsRow()) {
					String orgGuid = cur.getExtraText();
					// See what selected organization is.
					Organization orgSelected = _dbAdapter.getCurrentOrganization(getNidGuid());
					String orgSelectedGuid = null;
					if (orgSelected != null)
						orgSelectedGuid = orgSelected.getGuid();
					show = orgGuid.equals(orgSelectedGuid);
				}
			} else {
				// See if we'll show the check mark on this item.
				if (!cur.isSpecialRow()) {
					Project pro = new Project(cur);
					show = current.getId() == pro.getId();
				}
			}
			RadioButton b = (RadioButton) view.findViewById(R.id.projectListItem_RadioButton_CurrentProject);
			b.setVisibility(View.VISIBLE);
			b.setChecked(show);
		}

		@Override
		public View newView(Context cxt, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(cxt);
			// Inflated without a parent; the ListView attaches it.
			View view = inflater.inflate(R.layout.projectlistitem, null);
			return view;
		}
	}
	//endregion

	private boolean selectItemAndDisplayDetails(Cursor cursor, Project project) {
		try {
			// Get the final view of the list and make sure this entry is selected. This will be false
			// when the tablet is launched initially.
			boolean selectedInList = false;
			// A cast failure or a missing mediator lands in the catch below and returns false.
			boolean hasDetailsFragment = ((ContactsMediatorContainer) getActivity()).getMediator().hasDetailsFragment();
			if (project != null) {
				if (DbAdapter.setCursorPosition(cursor, project.getId())) {
					// The position is re-validated, since the helper may leave the cursor outside
					// the rows.
					if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
						// Sometimes the cursor is pointed invalidly.
						cursor.moveToFirst();
					}
					int pos = cursor.getPosition();
					View v = getView();
					if (v != null) {
						ListView lv = (ListView) v.findViewById(android.R.id.list);
						lv.setSelection(pos);
						selectedInList = true;
						// Returns true only if the list view exists, so the caller can fall back.
						showDetails(_projectsAdapter, pos, hasDetailsFragment, false);
						return true;
					} else
						Log.e(TAG, "View was null!");
				}
			}
			if (!selectedInList) {
				// Project not found. We don't select or display anything.
				showDetails(_projectsAdapter, -1, hasDetailsFragment, false);
			}
			return false;
		} catch (Exception e) {
			Log.w(TAG, "Error trying to display the current item.", e);
			return false;
		}
	}

	//region User interface - Instructional text
	public void clearUI() {
		setEmptyViewsWhenLoading();
		this._projectsAdapter.swapCursor(null);
	}

	public void refreshUI() {
		refreshUI(-1);
	}

	/**
	 * Keys of -1 or less keep any earlier pending key.
	 */
	public void refreshUI(long keyToSelectAfterLoad) {
		if (keyToSelectAfterLoad > -1) {
			_keyToSelectAfterLoad = keyToSelectAfterLoad;
		}
		// Hide info text views and show the progress bar.

		setEmptyViewsWhenLoading();
		// This does nothing until onActivityCreated has set both fields.
		if (_loaderManager != null && _activity != null) {
			// Restart the loader. This forces it to load the data.
			_loaderManager.restartLoader(DbAdapter.LoaderIds.ProjectListProjects, null, ProjectListFragment.this);
		}
	}

	private void setEmptyViewsWhenLoading() {
		if (_progressBar != null)
			_progressBar.setVisibility(View.VISIBLE);
		if (_emptyLabelGroup != null)
			_emptyLabelGroup.setVisibility(View.GONE);
	}

	private void setEmptyViewsWhenDownloading() {
		if (_progressBar != null)
			_progressBar.setVisibility(View.VISIBLE);
		if (_emptyImage != null)
			_emptyImage.setVisibility(View.GONE);
		if (_emptyTitle != null)
			_emptyTitle.setText(R.string.projectsListFragment_Label_EmptyTitleDownloading);
		if (_emptySecondary != null)
			_emptySecondary.setText(R.string.projectsListFragment_Label_EmptySecondaryDownloading);
		if (_emptyLabelGroup != null)
			_emptyLabelGroup.setVisibility(View.VISIBLE);
	}

	private void setEmptyViewsWhenEmpty() {
		if (_progressBar != null)
			_progressBar.setVisibility(View.GONE);
		UiUtils.setInstructionalInfoForProjects(_activity, _dbAdapter, null, true, getNidGuid(), _emptyLabelGroup, _emptyImage, _emptyTitle, _emptySecondary);
		if (_emptyLabelGroup != null)
			_emptyLabelGroup.setVisibility(View.VISIBLE);
	}

	private void setEmptyViews(int downloadState) {
		boolean isDownloading = Project.isDownloading(downloadState);
		// Has downloading stopped?
		if (isDownloading || ContactsActivity.Downloading) {
			setEmptyViewsWhenDownloading();
		} else {
			setEmptyViewsWhenEmpty();
		}
	}
	//endregion
}
