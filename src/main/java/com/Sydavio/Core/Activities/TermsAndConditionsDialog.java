/*
 * Shows terms-and-conditions HTML in a dialog fragment and records the user's acceptance, first in
 * the local database and then on the server. The static getTermsAndConditionsInfo decides whether
 * acceptance is needed, either at organization level from the user's flag or for flagged projects.
 * It returns the content, project GUIDs, server name and user key that belong in the fragment's
 * arguments under the key constants, which onCreate reads back. A subclass supplies a
 * TermsAndConditionsActivityViews through getViews(), which picks one of two modes: an AlertDialog
 * with built-in Accept/Decline buttons, or an inflated layout with its own buttons. Accepting
 * clears the local flags and starts an AsyncTask that sends the request; both choices notify the
 * target fragment or activity listener.
 */
package com.Sydavio.Core.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.Collections;

/*
 * Dialog showing terms and conditions that the user has to accept or decline.
 * Use getTermsAndConditionsInfo() to find out whether it needs to be shown, and implement
 * OnTermsAndConditionsAcceptedListener to be notified of the user's choice.
 */
abstract public class TermsAndConditionsDialog extends SydavioDialogFragment implements View.OnClickListener
{
	/**
	 * Log tag, also passed as the thread-name prefix and as a tag in the background task's web
	 * request info.
	 */
	protected static final String TAG = "TermsAndConditionsDialog";

	/**
	 * Argument-bundle keys read in onCreate, and PROJECT_IDS again in getProjectIds; the values
	 * match the fields of TermsAndConditionsInfo.
	 */
	protected static final String USER_KEY = "USER_KEY";
	protected static final String TERMS_AND_CONDITIONS = "TERMS_AND_CONDITIONS";
	protected static final String PROJECT_IDS = "PROJECT_IDS";
	protected static final String SERVER_NAME = "SERVER_NAME";

	/**
	 * HTML shown in the WebView; once onCreate has run, every '#' in it has become '%23'.
	 */
	protected String _termsAndConditions = null;
	/**
	 * Null means acceptance at organization (user) level; otherwise these are the projects whose
	 * flags acceptOnServer clears and which are sent in the request.
	 */
	protected String[] _projectGuids = null;
	/**
	 * Local database key of the user whose record or projects get updated.
	 */
	private long _userKey;

	/**
	 * Set only when the hosting context is a SydavioActivity; used as the listener fallback and as
	 * the Context for account data and error strings in the background task.
	 */
	private SydavioActivity _activity = null;
	private DbAdapter _dbAdapter = null;

	/**
	 * Same object as this, so the inner classes can dismiss the fragment and pass it to listener
	 * callbacks.
	 */
	private TermsAndConditionsDialog _this = this;
	
	private String _serverName = null;

	/**
	 * Implemented by the target fragment or the hosting activity; the target fragment is checked
	 * first.
	 */
	public interface OnTermsAndConditionsAcceptedListener
	{
		public void onTermsAndConditionsAccepted(TermsAndConditionsDialog dialog); // user accepted
		public void onTermsAndConditionsDeclined(TermsAndConditionsDialog dialog); // user declined
	}

	/**
	 * Called lazily by onCreateView or onCreateDialog, whichever runs first, and the result is
	 * cached in _views.
	 */
	public abstract TermsAndConditionsActivityViews getViews();

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// For any other context _activity stays null, so the activity listener fallback is
		// skipped.
		if (context instanceof SydavioActivity)
			_activity = (SydavioActivity)context;

		_dbAdapter = DbAdapter.getInstance();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// TERMS_AND_CONDITIONS must be present, because the replaceAll below dereferences it.
		// WebView.loadData reads its data like a URL, where a bare '#' would start a fragment and
		// cut off the rest of the text.
		_termsAndConditions = bundle.getString(TERMS_AND_CONDITIONS);
		_projectGuids = bundle.getStringArray(PROJECT_IDS);
		_userKey = bundle.getLong(USER_KEY);
		_serverName = bundle.getString(SERVER_NAME);

		// Escape '#' in the content before it is handed to the WebView.
		_termsAndConditions = _termsAndConditions.replaceAll("#", "%23");
	}

	/**
	 * Holds the layout and view ids and selects the mode: layout buttons wired to onClick, or an
	 * AlertDialog with positive and negative buttons. Both modes end in acceptTermsAndConditions
	 * or declineTermsAndConditions.
	 */
	public class TermsAndConditionsActivityViews implements View.OnClickListener
	{
		private int _layoutId;
		private int _termsAndConditionsDialog_Title_StringId;
		private int _termsAndConditionsDialog_WebView_TAndCs;
		private int _termsAndConditionsDialog_Button_Accept;
		private int _termsAndConditionsDialog_Button_Decline;
		/**
		 * Read by onCreateView and onCreateDialog to decide which path builds the UI.
		 */
		private boolean _isUsingDialogButtons = true;
		
		/*
		 * Uses the layout's own Accept/Decline buttons.
		 */
		@Deprecated
		public TermsAndConditionsActivityViews(int layoutId, 
				int termsAndConditionsDialog_Title_StringId,
				int termsAndConditionsDialog_WebView_TAndCs,
				int termsAndConditionsDialog_Button_Accept,
				int termsAndConditionsDialog_Button_Decline)
		{
			_layoutId = layoutId;
			_termsAndConditionsDialog_Title_StringId = termsAndConditionsDialog_Title_StringId;
			_termsAndConditionsDialog_WebView_TAndCs = termsAndConditionsDialog_WebView_TAndCs;
			_termsAndConditionsDialog_Button_Accept = termsAndConditionsDialog_Button_Accept;
			_termsAndConditionsDialog_Button_Decline = termsAndConditionsDialog_Button_Decline;
			_isUsingDialogButtons = false;			
		}
		
		/*
		 * Uses the Dialog built-in Accept/Decline buttons.
		 */
		public TermsAndConditionsActivityViews(int layoutId, 
				int termsAndConditionsDialog_WebView_TAndCs)
		{
			// Only the layout and WebView ids are set here; the title and button ids keep their
			// default of 0.
			_layoutId = layoutId;
			_termsAndConditionsDialog_WebView_TAndCs = termsAndConditionsDialog_WebView_TAndCs;
			_isUsingDialogButtons = true;
		}

		public void setActivity(SydavioActivity activity)
		{
			// Writes the enclosing fragment's _activity field, since this inner class has none of
			// its own, so it replaces the value onAttach set.
			_activity = activity;
		}
		
		public boolean isUsingDialogButtons()
		{
			return (_isUsingDialogButtons);
		}
		
		/**
		 * Layout-button mode: inflates into the container without attaching, loads the HTML, and
		 * routes both button clicks to this object's onClick.
		 */
		public View getView(LayoutInflater inflater, ViewGroup container)
		{
			View view = inflater.inflate(_layoutId, container, false);

			getDialog().setTitle(_termsAndConditionsDialog_Title_StringId);

			WebView webView = (WebView)view.findViewById(_termsAndConditionsDialog_WebView_TAndCs);
			webView.loadData(_termsAndConditions, "text/html; charset=UTF-8", "UTF-8");

			Button acceptButton = (Button) view.findViewById(_termsAndConditionsDialog_Button_Accept);
			acceptButton.setOnClickListener(this);

			Button declineButton = (Button) view.findViewById(_termsAndConditionsDialog_Button_Decline);
			declineButton.setOnClickListener(this);

			return (view);
		}

		public AlertDialog getDialog()
		{
			// Dialog-button mode: builds a new AlertDialog from the hosting activity with the
			// WebView layout as its body; the Accept/Decline labels come from the library's string
			// resources, not from the layout.
			AlertDialog.Builder builder = new AlertDialog.Builder(TermsAndConditionsDialog.this.getActivity());
			LayoutInflater inflater = TermsAndConditionsDialog.this.getActivity().getLayoutInflater();
			
			// No parent is given because the builder adopts the view through setView.
			View view = inflater.inflate(_layoutId, null);
				
			WebView webView = (WebView)view.findViewById(_termsAndConditionsDialog_WebView_TAndCs);
			webView.loadData(_termsAndConditions, "text/html; charset=UTF-8", "UTF-8");

			builder.setView(view);
			
			builder.setPositiveButton(R.string.termsAndConditionsDialog_Button_Accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					acceptTermsAndConditions();
				}});

			builder.setNegativeButton(R.string.termsAndConditionsDialog_Button_Decline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					declineTermsAndConditions();
				}});

			return(builder.create());
		}

		/**
		 * Compares the clicked view's id with the two button ids; any other id is ignored.
		 */
		public void onClick(View view)
		{
			int id = view.getId();

			if (id == _termsAndConditionsDialog_Button_Accept)
			{
				acceptTermsAndConditions();
			}
			else if (id == _termsAndConditionsDialog_Button_Decline)
			{
				declineTermsAndConditions();
			}
		}

		private
		void acceptTermsAndConditions()
		{						
			// The fragment is dismissed before the local update, the server task and the listener
			// call, so the listener always receives an already dismissed dialog.
			_this.dismiss();
			acceptOnServer();

			// A target fragment that implements the listener wins; otherwise the activity is used
			// if it implements it; if neither does, nobody is told.
			OnTermsAndConditionsAcceptedListener onTermsAndConditionsAcceptedListener = null;
			Fragment targetFragment = getTargetFragment();
			// Target fragment takes precedence over parent activity (if it exists)
			if (targetFragment != null && targetFragment instanceof OnTermsAndConditionsAcceptedListener)
				onTermsAndConditionsAcceptedListener = (OnTermsAndConditionsAcceptedListener)targetFragment;
			else if (_activity != null && _activity instanceof OnTermsAndConditionsAcceptedListener)		
				onTermsAndConditionsAcceptedListener = (OnTermsAndConditionsAcceptedListener)_activity;
			if (onTermsAndConditionsAcceptedListener != null)
				onTermsAndConditionsAcceptedListener.onTermsAndConditionsAccepted(_this);
		}

		private
		void declineTermsAndConditions()
		{
			// Declining only dismisses and notifies; no database or server change is made, so the
			// flags stay set and getTermsAndConditionsInfo reports the same need next time.
			_this.dismiss();

			OnTermsAndConditionsAcceptedListener onTermsAndConditionsAcceptedListener = null;
			Fragment targetFragment = getTargetFragment();
			// Target fragment takes precedence over parent activity (if it exists)
			if (targetFragment != null && targetFragment instanceof OnTermsAndConditionsAcceptedListener)
				onTermsAndConditionsAcceptedListener = (OnTermsAndConditionsAcceptedListener)targetFragment;
			else if (_activity != null && _activity instanceof OnTermsAndConditionsAcceptedListener)		
				onTermsAndConditionsAcceptedListener = (OnTermsAndConditionsAcceptedListener)_activity;
			if (onTermsAndConditionsAcceptedListener != null)
				onTermsAndConditionsAcceptedListener.onTermsAndConditionsDeclined(_this);
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Whichever of onCreateDialog and onCreateView runs first fills _views; the other reuses
		// it.
		if (_views == null)
			_views = getViews();
		// Layout-button mode returns the inflated layout; dialog-button mode defers to the
		// superclass and relies on the AlertDialog from onCreateDialog.
		if (!_views.isUsingDialogButtons())
			return(_views.getView(inflater, container));
		else
			return(super.onCreateView(inflater, container, savedInstanceState));
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (_views == null)
			_views = getViews();
		if (_views.isUsingDialogButtons())
			return(_views.getDialog());
		else
			return(super.onCreateDialog(savedInstanceState));
	}

	protected TermsAndConditionsActivityViews _views = null;

	/**
	 * Reads the ids straight from the arguments rather than _projectGuids; the result is null for
	 * organization-level acceptance.
	 */
	public String[] getProjectIds()
	{
		String[] projectIds = getArguments().getStringArray(PROJECT_IDS);
		return (projectIds);
	}
	
	@Override
	public void onClick(View view)
	{
		// Delegates to the views object, so _views must already be set by onCreateView or
		// onCreateDialog.
		_views.onClick(view);
	}

	@Override
	protected String getNixServerName() {
		return null;
	}

	private
	void acceptOnServer()
	{				
		// Local flags are cleared before the request starts, so the need is no longer reported
		// locally even if the server call later fails.
		if (_projectGuids != null) // Accepting terms and conditions for specific Project(s)
		{
			// Update the Project entries in the database.
			for (String projectGuid : _projectGuids)
			{
				Project project = _dbAdapter.getProject(projectGuid, _userKey);
				project.setNeedToAcceptTermsAndConditions(false);
				_dbAdapter.updateProject(project);
				Log.i(TAG, "Set project to no longer need to accept the Terms and Conditions (in the database): " + project.getName());
			}
		}
		else // Accepting terms and conditions for organization
		{
			Log.i(TAG, "Setting the user in the database to no longer need to accept the Terms and Conditions...");
			User user = _dbAdapter.getUser(_userKey);
			user.setNeedToAcceptTermsAndConditions(false);
			_dbAdapter.updateUser(user);
		}

		Log.i(TAG, "Starting AcceptTermsAndConditionsTask...");
		// Runs asynchronously and only logs its outcome; nothing is reported back to the dialog or
		// its listener.
		new AcceptTermsAndConditionsTask(_projectGuids, _userKey, _serverName).execute((Void [])null);
	}

	private
	class AcceptTermsAndConditionsTask
		extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Copies of the fragment's values taken at construction, so the task does not read
		 * fragment fields for them.
		 */
		private
		String[] _projectIds = null;
		
		private long _userKey = -1;
		
		private String _serverName = null;

		public AcceptTermsAndConditionsTask(String[] projectIds, long userKey, String serverName)
		{
			_projectIds = projectIds;
			_userKey = userKey;
			_serverName = serverName; 
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			JavaUtils.setCurrentThreadName(TAG, "AcceptTermsAndConditionsTask");

			try
			{
				User user = _dbAdapter.getUser(_userKey);
				// Resolves the user's NID account by GUID, then reads the per-organization token
				// stored in its account data under "token:" plus the organization GUID.
				String nidGuid = user.getNidGuid(true);
				User nidUser = _dbAdapter.getUserByGuid(nidGuid);
				String nidOrganizationEntryGuid = user.getOrganizationGuid();
				
				// Uses the fragment's _activity as the Context, so it has to be non-null when the
				// task runs.
				String userToken = nidUser.getUserData(_activity, _activity.getString(R.string.NID_ACCOUNT_TYPE), "token:" + nidOrganizationEntryGuid); 

				// Build the request
				MobileMessages.AcceptedTermsAndConditionsRequest request = new MobileMessages.AcceptedTermsAndConditionsRequest();
				request.UserToken = userToken;
				// Null ProjectIds means organization-level acceptance, mirroring _projectGuids.
				request.ProjectIds = _projectIds;

				// Filled in by the web-service layer with error details when no response comes
				// back.
				WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
				WebServicesUtil.RequestInfo<MobileMessages.AcceptedTermsAndConditionsResponse> requestInfo =
					new WebServicesUtil.RequestInfo<MobileMessages.AcceptedTermsAndConditionsResponse>(
							null,
							true,
							TAG,
							"AcceptedTermsAndConditionsRequest",
							true,
							WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
							processRequestResult,
							null,
							null,
							_serverName,
							null,
							"AcceptedTermsAndConditionsRequest",
							request,
							MobileMessages.AcceptedTermsAndConditionsResponse.class); // responseType
				// A null response counts as a network failure; otherwise IsSuccessResponse
				// separates server-side errors from success.
				MobileMessages.AcceptedTermsAndConditionsResponse response =
					new WebServices<MobileMessages.AcceptedTermsAndConditionsResponse>().processRequestWrapper(requestInfo);
				// Network errors
				if (response == null)
				{
					String errorMessage = processRequestResult.ErrorMessage;
					// Falls back to the general message when the error message is null or empty.
					if (errorMessage == null || errorMessage.length() == 0)
						errorMessage = processRequestResult.Message;
					Log.i(TAG, "Server '" + _serverName + "' not reachable: " + errorMessage);
				}
				else
				{
					// Server-side errors
					if (response.IsSuccessResponse() == false)
					{
						Log.e(TAG, response.GetErrorString(_activity));
					}
					else
					{
						if (_projectIds != null)
						{
							if (_projectIds.length == 1)
								Log.i(TAG, "Terms and Conditions accepted for project: " + _projectIds[0]);
							else
								Log.i(TAG, "Terms and Conditions accepted for " + _projectIds.length + " projects.");
						}
						else
							Log.i(TAG, "Terms and Conditions accepted for current user.");
					}
				}
			}
			catch(Exception e)
			{
				// Any exception ends the task with a log entry; the local flags cleared in
				// acceptOnServer stay cleared.
				Log.e(TAG, "Error in accepting Terms and Conditions.", e);
			}

			return null;
		}
	}

	/**
	 * Result of getTermsAndConditionsInfo, holding the values to put into the dialog's arguments.
	 */
	public
	static class TermsAndConditionsInfo
	{
		public boolean needToAcceptTermsAndConditions = false;
		public String termsAndConditions;
		/**
		 * Null means organization level, matching how the dialog treats PROJECT_IDS.
		 */
		public String[] projectGuids = null;
		public String serverName = null;
		public long userKey = -1;
	}

	/*
	 * Finds out whether terms and conditions need to be accepted, either for the given project,
	 * or for the given organization (at organization level or for its projects).
	 */
	public static
	TermsAndConditionsInfo getTermsAndConditionsInfo(
		DbAdapter dbAdapter,
		User user,
		Project project,
		Organization organization
		)
	{
		// Organization path (project null, organization given): checks the organization user's
		// flag, stops for internal users, then queries flagged projects. Project path: checks the
		// user's flag first, then the project's. With both null, the empty info is returned.
		TermsAndConditionsInfo termsAndConditionsInfo = new TermsAndConditionsInfo();
		termsAndConditionsInfo.needToAcceptTermsAndConditions = false;

		String nidGuid = null;
		// Without a user, the NID GUID is empty and the key is -1, and the lookups below use those
		// values.
		long nidUserKey = -1;
		if (user != null)
		{
			nidGuid = user.getNidGuid(true);
			nidUserKey = user.getNidUserKey(true);
		}
		else
		{
			nidGuid = "";
			nidUserKey = -1;
		}

		if (project == null && organization != null)
		{
			// The organization-level user is looked up by NID user key and organization GUID,
			// replacing the passed user for the rest of this branch.
			String organizationGuid = organization.getGuid();
			// Check organization level first
			user = dbAdapter.getUser(null, nidUserKey, organizationGuid);
			getTermsAndConditionsInfo(termsAndConditionsInfo, user, project, organization);
			// If it needs to be accepted at the organization level, no need to check if it
			// needs to be accepted in specific projects.
			if (termsAndConditionsInfo.needToAcceptTermsAndConditions == true)
				return(termsAndConditionsInfo);
			
			// Internal users need no project-level check.
			if (user.getInternal())
				return(termsAndConditionsInfo);

			// Look for projects of this organization that still need it accepted.
			ArrayList<String> projectsColumns = new ArrayList<String>(Collections.singletonList(
					"projects.need_to_accept_terms_and_conditions"));
			// Selects only projects whose flag column equals 1.
			ArrayList<String> selections = new ArrayList<String>(Collections.singletonList(
				"projects.need_to_accept_terms_and_conditions=1"));
			Cursor cursor = null;
			try
			{
				// Project rows of this NID user within the organization, filtered by the
				// selection; a null cursor counts as zero rows.
				cursor = dbAdapter.getProjectsNid(
					nidGuid,
					projectsColumns,
					selections,
					true,
					false,
					organization.getGuid(),
					null,
					null,
					null);
				
				// No such projects, so nothing needs to be accepted.
				int count = (cursor != null) ? cursor.getCount() : 0;
				if (count == 0)
					return(termsAndConditionsInfo);
				
				// Each row adds its GUID, but the kept content is the last row's. For example,
				// rows A and B give projectGuids [A, B] and B's text, so one text covers all the
				// projects.
				ArrayList<String> result = new ArrayList<String>(count);
				while (cursor.moveToNext())
				{
					Project aProject = new Project(cursor);
					result.add(aProject.getGuid());
					termsAndConditionsInfo.termsAndConditions = aProject.getTermsAndConditions();
				}
				if (result.size() > 0)
				{
					termsAndConditionsInfo.projectGuids = new String[result.size()];
					result.toArray(termsAndConditionsInfo.projectGuids);
				}
			}
			finally
			{
				// Runs on the early return for zero rows as well.
				DbAdapter.closeCursor(cursor);
			}
			
			// There are projects that don't have it accepted yet.
			termsAndConditionsInfo.needToAcceptTermsAndConditions = true;
			// Reached only when at least one flagged project was found; the key is the
			// organization user's id.
			termsAndConditionsInfo.userKey = user.getId();
			termsAndConditionsInfo.serverName = organization.getServerNameFromAuthUrl(); 
		}
		else
		{
			if (project != null)
			{
				// The user is taken from the project's own user key, not from the user argument.
				termsAndConditionsInfo.userKey = project.getUserKey();
				user = dbAdapter.getUser(termsAndConditionsInfo.userKey);
				getTermsAndConditionsInfo(termsAndConditionsInfo, user, project, organization);
				// If it needs to be accepted at the organization level, no need to check if it
				// needs to be accepted at the project level.
				if (termsAndConditionsInfo.needToAcceptTermsAndConditions == true)
					return(termsAndConditionsInfo);

				// The project flag decides here; the result carries this project's GUID, content
				// and server even when the flag is false.
				termsAndConditionsInfo.needToAcceptTermsAndConditions = project.needToAcceptTermsAndConditions();
				termsAndConditionsInfo.termsAndConditions = project.getTermsAndConditions();
				termsAndConditionsInfo.projectGuids = new String[] { project.getGuid() };
				termsAndConditionsInfo.serverName = project.getServer();
			}
		}
		
		return (termsAndConditionsInfo);
	}

	private static
	void getTermsAndConditionsInfo(
		TermsAndConditionsInfo termsAndConditionsInfo,
		User user,
		Project project,
		Organization organization)
	{
		// The user must be non-null. When its flag is set, acceptance is needed at organization
		// level and projectGuids is cleared; the organization's server name, assigned after the
		// project's, wins when both are given.
		if (user.needToAcceptTermsAndConditions() == true)
		{
			termsAndConditionsInfo.needToAcceptTermsAndConditions = true;
			// User is needing to accept at Organization-level, so never accept for individual projects
			termsAndConditionsInfo.projectGuids = null;
			if (project != null)
				termsAndConditionsInfo.serverName = project.getServer();
			if (organization != null)
				termsAndConditionsInfo.serverName = organization.getServerNameFromAuthUrl();
			termsAndConditionsInfo.termsAndConditions = user.getTermsAndConditions();
			termsAndConditionsInfo.userKey = user.getId();
		}
	}
}
