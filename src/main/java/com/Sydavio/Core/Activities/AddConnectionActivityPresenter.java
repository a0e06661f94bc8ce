/*
 * Lets the current user find organizations and connect to one. The inner views helper looks up the
 * widgets and wires the list, adapter and loader. The loader fills the list from stored
 * organization suggestions, or from an in-memory cursor that a background search task builds from
 * a server reply. Tapping an unclaimed row asks for a password through LoginNidActivityPresenter.
 * completeLogin then runs a background association request; on success it saves the organization,
 * marks the suggestion claimed, updates the user and hands off to the activity or a download
 * screen. initializeBasicUi must run before refreshUI, onLoadFinished or item clicks, because it
 * creates the adapter and loader manager they use.
 */
package com.Sydavio.Core.Activities;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Sydavio.Core.CommonUi.AdapterSelectionManager;
import com.Sydavio.Core.CommonUi.SydavioScrollView;
import com.Sydavio.Core.CommonUi.PasswordListenerCommonParams;
import com.Sydavio.Core.CommonUi.ProgressDialogTask;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.GenericCursorLoader;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.OrganizationSuggestion;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Search.SearchParams;
import com.Sydavio.Core.Utilities.FontUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves both as the loader callbacks for the suggestions list and as the list's click listener;
 * the views helper registers it in both roles.
 */
public class AddConnectionActivityPresenter implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
    /**
     * Implemented by the hosting activity to take over after a connection is saved; if the
     * activity does not implement it, AddConnectionTask opens the project download screen instead.
     */
    public interface OnConnectionAddedListener
    {
        void onConnectionAdded();
    }

    /**
     * Names under which manageTask registers each background task with the activity, one for
     * searches and one for the association request.
     */
    private static final String TASK_SEARCH_CONNECTION = "TASK_SEARCH_CONNECTION";
    private static final String TASK_ADD_CONNECTION = "TASK_ADD_CONNECTION";

    //This is initialized when the search is done, and cleared when the search view is closed
    public MatrixCursor _searchCursor;

    /**
     * Used as log tag, as thread-name prefix, as the key for enableSearch and as the app search
     * data placed in the search bundle.
     */
    public final static String TAG = "AddConnectionActivityPresenter";

    /**
     * setActivity can swap this reference, but the views helper and any task already built keep
     * the activity they were given.
     */
    private SydavioActivity _activity;
    private final AddConnectionActivityViews _views;
    private ConnectionsAdapter _connectionsAdapter;
    private LoaderManager _loaderManager;
    /**
     * Organization picked by the last item click; completeLogin reads it, so addConnection must
     * have set it first.
     */
    private Organization _currentOrg;
    /**
     * Password state shared with LoginNidActivityPresenter.requestPassword; completeLogin checks
     * its _credentialsAccepted and AddConnectionTask reads its _password.
     */
    private PasswordListenerCommonParams _params = null;
    /**
     * Set to true only by AddConnectionTask after the server accepts the association; nothing here
     * sets it back to false.
     */
    private boolean _connectionAddedSuccessfully = false;

    /**
     * The views helper is created here, but it looks up no widgets until initializeBasicUi is
     * called.
     */
    public AddConnectionActivityPresenter(final SydavioActivity activity)
    {
        setActivity(activity);
        _views = new AddConnectionActivityViews(activity, this);
    }

    public AddConnectionActivityViews getViews()
    {
        return _views;
    }

    public void setActivity(final SydavioActivity activity)
    {
        _activity = activity;
    }

    /**
     * Enables search.
     */
    public void onResume()
    {
        try
        {
            // Registers this screen with the activity's search support under TAG; any failure is
            // shown as an error dialog rather than thrown.
            _activity.enableSearch(TAG);

        }
        catch (final Exception e)
        {
            UiUtils.displayError(TAG,
                    "There was a problem resuming this2 activity.", _activity, e);
        }
    }

    /**
     * A non-empty search string starts a network search and switches to the search title; results
     * appear only later, when the task builds _searchCursor and calls refreshUI. Null params or an
     * empty string drop any earlier results and reload the stored suggestions.
     */
    public void onNewIntent(final Intent intent)
    {
        SearchParams searchParams = _activity.getCurrentSearchParams();
        if (searchParams != null)
        {
            String searchString = searchParams.getSearchString();
            if (searchString != null && searchString.length() > 0)
            {
                searchConnection(searchString);
                _views.setTitle(true);
            }
            else
            {
                clearSearch();
                refreshUI();
            }
        }
        else
        {
            clearSearch();
            refreshUI();
        }
    }

    /**
     * Clear the title and current search.
     */
    private void clearSearch()
    {
        // The old result cursor is closed before its field is cleared, so the next load cannot
        // hand a closed or stale cursor to the adapter.
        DbAdapter.closeCursor(_searchCursor);
        _searchCursor = null;
        try
        {
            _views.setTitle(false);            
        }
        catch (Exception ex)
        {
            //This is to catch errors when this method is called early in the activity lifecycle, before the views are created
        }
    }

    /**
     * Send the search request to the SydavioActivity.
     */
    public boolean onSearchRequested()
    {
        // Calls startSearch with no initial query, no text selection and local rather than global
        // search; the bundle carries TAG as app search data.
        final Bundle appSearchData = new Bundle();
        appSearchData.putString("TAG", TAG);
        _activity.startSearch(null, false, appSearchData, false);
        return true;
    }

    /**
     * Search for connections.
     */
    public void searchConnection(final String searchString)
    {
        try
        {
            // The task takes the user through its constructor, so execute is called with no
            // arguments.
            final User user = DbAdapter.getInstance()
                    .getUserCurrent();
            final SearchConnectionTask task = new SearchConnectionTask(_activity, user, searchString);
            task.createProgressDialog(_activity, R.string.addConnection_Title_SearchProgress, R.string.addConnection_Message_SearchProgress);
            // Execution starts before manageTask registers the task under TASK_SEARCH_CONNECTION.
            task.execute();
            _activity.manageTask(task, TASK_SEARCH_CONNECTION);
        }
        catch (final Exception e)
        {
            UiUtils.displayError(TAG,
                    "There was a problem searching for connections.", _activity, e);
        }
    }


    /**
     * Close the current search.
     */
    public void onDestroy()
    {
        // Closes the in-memory search cursor so that its rows are released with the screen.
        clearSearch();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        // With no current search params, LoadData queries the stored suggestions for the current
        // user's NID guid. With params, it returns _searchCursor, which is null until a search
        // task has finished. Any exception is logged and yields a null cursor, which
        // onLoadFinished treats as empty. The id and args arguments are not read.
        return new GenericCursorLoader(_activity,
                new GenericCursorLoader.LoadCursorCallback()
                {
                    @Override
                    public Cursor LoadData(final Context context)
                    {
                        JavaUtils.setCurrentThreadName(TAG, "LoadData getOrganizationSuggestionsCursor");
                        Cursor results = null;
                        final DbAdapter dbAdapter = DbAdapter.getInstance();
                        try
                        {
                            final User user = dbAdapter.getUserCurrent();
                            final SearchParams searchParams = _activity.getCurrentSearchParams();
                            if(searchParams == null)
                            {
                                results = dbAdapter.getOrganizationSuggestionsCursor(user.getNidGuid(true));
                            }
                            else
                            {
                                Log.i(TAG, "Show items with this search string:" + searchParams.getSearchString());
                                results = _searchCursor;
                            }
                        }
                        catch (final Exception e)
                        {
                            Log.w(TAG, "Could not get organization suggestions.", e);
                        }
                        return results;
                    }
                });
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor)
    {
        Log.i(TAG, "onLoadFinished");
        // A null cursor and a cursor with zero rows both count as empty.
        final boolean emptyResults = cursor == null || !cursor.moveToFirst();
        // The progress bar and empty label stay null until initializeBasicUi runs, hence the null
        // checks.
        if(_views._progressBar != null)
        {
            _views._progressBar.setVisibility(View.GONE);
        }

        // The empty label is only ever shown here; refreshUI and onLoaderReset hide it again
        // before the next load, so results arriving later do not hide it by themselves.
        if(emptyResults)
        {
            if(_views._emptyLabel != null)
            {
                _views._emptyLabel.setVisibility(View.VISIBLE);
            }
        }
        // The footer shows the search-results graphic whenever a search cursor exists, even one
        // with zero rows; otherwise it shows the default search prompt.
        _views.setInstructionalGraphics(_searchCursor != null);
        // swapCursor hands the cursor to the adapter without closing the previous one; the search
        // cursor is closed separately by clearSearch.
        _connectionsAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader)
    {
        if(_views._emptyLabel != null && _views._progressBar != null)
        {
            _views._emptyLabel.setVisibility(View.GONE);
            _views._progressBar.setVisibility(View.VISIBLE);
        }
        // Drops the adapter's reference to the cursor that the loader is about to release.
        _connectionsAdapter.swapCursor(null);
    }

    /**
     * Update the UI.
     */
    public void refreshUI()
    {
        // Puts the screen back into its loading state before the reload.
        if(_views._emptyLabel != null && _views._progressBar != null)
        {
            _views._emptyLabel.setVisibility(View.GONE);
            _views._progressBar.setVisibility(View.VISIBLE);
        }
        // restartLoader discards any earlier load and runs LoadData again, so it picks up a
        // freshly built _searchCursor or fresh suggestions.
        _loaderManager.restartLoader(DbAdapter.LoaderIds.AddConnectionOrganizationSuggestions, null, this);
    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id)
    {
        // The footer is added as not selectable and no header views are added, so clicks land only
        // on cursor rows, and each list position equals a cursor position.
        final Cursor cursor = _connectionsAdapter.getCursor();
        cursor.moveToPosition(position);
        final OrganizationSuggestion orgSuggestion = new OrganizationSuggestion(cursor);

        //Don't launch login for an already connected connection
        if(orgSuggestion.getClaimed())
        {
            UiUtils.displayMessageDialog(_activity, 0, R.string.addConnection_Title_AlreadyConnected,
                    _activity.getString(R.string.addConnection_Message_AlreadyConnected, orgSuggestion.getName()),
                    R.string.ok);
            return;
        }

        final Organization org = new Organization(orgSuggestion);
        String authUrl = org.getAuthUrl();

        //Append /RemoteWeb when the auth URL doesn't already contain it
        if(authUrl.toLowerCase().contains("remoteweb") == false)
        {
            authUrl += "/RemoteWeb";
            org.setAuthUrl(authUrl);
        }
        addConnection(org);
    }

    /**
     * Stores the chosen organization and fresh password state, then asks for a password. It sends
     * no request itself; completeLogin starts the association request and relies on _currentOrg
     * and _params set here.
     */
    private void addConnection(final Organization org)
    {
        final DbAdapter dbAdapter = DbAdapter.getInstance();
        final User user = dbAdapter.getUserCurrent();
        _currentOrg = org;
        final String orgName = org.getName();

        // A new params object is made for each click, so the state of an earlier password prompt
        // does not carry over.
        _params = new PasswordListenerCommonParams(_activity, user);

        //Request a password from the user.
        final String title = _activity.getString(R.string.login_Title_OrganizationPassword, orgName);
        final String message = "";

        // The info-graphic layout and view ids saved by initializeBasicUi are passed through to
        // the password prompt.
        LoginNidActivityPresenter.requestPassword(_params, org, title, message, 
            _views._infoGraphicLayout,
            _views._infoGraphicImageId,
            _views._infoGraphicImageLeftId,
            _views._infoGraphicImageRightId,
            _views._infoGraphicTitleId,
            _views._infoGraphicDescriptionId);
    }

    /**
     * Stops when params exist and _credentialsAccepted is 0. Otherwise it looks up the stored user
     * by the chosen organization's host username, NID user key and guid, and passes that user as
     * the task argument. Any exception, including one from a missing _currentOrg, is shown as an
     * error dialog.
     */
    public void completeLogin()
    {
        try
        {
            if(_params != null && _params._credentialsAccepted == 0)
            {
                return;
            }
            final DbAdapter dbAdapter = DbAdapter.getInstance();
            final User user = dbAdapter.getUser(_currentOrg.getHostUsername(), _currentOrg.getNidUserKey(), _currentOrg.getGuid());
            //Create Connection for this organization.
            final AddConnectionTask task = new AddConnectionTask(_activity, this, _currentOrg, _params);
            task.createProgressDialog(_activity, R.string.addConnection_Title_LoginProgress, R.string.addConnection_Message_LoginProgress);
            task.execute(user);
            _activity.manageTask(task, TASK_ADD_CONNECTION);
        }
        catch (final Exception e)
        {
            UiUtils.displayError(TAG,
                    "There was a problem adding the connection.", _activity, e);
        }
    }

    /**
     * @return the _connectionAddedSuccessfully
     */
    public boolean connectionAddedSuccessfully()
    {
        // AddConnectionTask sets this flag just before it hands off to the listener or the
        // download screen.
        return _connectionAddedSuccessfully;
    }

    /**
     * @param connectionAdded the _connectionAddedSuccessfully to set
     */
    public void setConnectionAddedSuccessfully(final boolean connectionAdded)
    {
        _connectionAddedSuccessfully = connectionAdded;
    }

    public boolean onOptionsItemSelected(final MenuItem item)
    {
        return false; // Nothing to do in this activity.
    }

    /**
     * A non-static inner class, because its post-execute step writes the presenter's _searchCursor
     * and calls refreshUI.
     */
    private class SearchConnectionTask extends
            ProgressDialogTask<User, Integer,
            MobileMessages.NIDGetOrganizationsByNameSearchResponse>
    {
        private final String _searchString;
        private final User _user;
        private final SydavioActivity _activity;
        /**
         * Carries a failure from doInBackground to onSafePostExecute; the background step stores
         * exceptions here instead of throwing them.
         */
        private Exception _error;

        public SearchConnectionTask(SydavioActivity activity, User user, String searchString)
        {
            _activity = activity;
            _user = user;
            _searchString = searchString;
        }

        @Override
        protected MobileMessages.NIDGetOrganizationsByNameSearchResponse doInBackground(
                final User... params)
        {
            // The thread name includes the search text, so log lines from this task can be told
            // apart by query.
            JavaUtils.setCurrentThreadName(TAG, "SearchConnectionTask " + _searchString);
            MobileMessages.NIDGetOrganizationsByNameSearchResponse asyncResponse = null;

            try
            {
                final String nixHostname = _activity.getNixServerName();
                String authUrl = "https://" + nixHostname + "/";
                // No fields of this request are set; the search term travels only in the
                // name-value pairs.
                final MobileMessages.MobileNIDAssociateUserHostRequest serviceRequest = new MobileMessages.MobileNIDAssociateUserHostRequest();

                // The same value is passed twice to RequestInfo, once as the request id and once
                // in the slot that AddConnectionTask labels as the API name.
                String id = "orgs";

                // Add parameters
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("search", _searchString));

                // The web layer writes ErrorMessage and Message into this object, and the code
                // below reads them when no response comes back.
                WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
                final boolean singleTry = true;
                final int batchSizeType = WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable;
                final String tag = TAG;
                final boolean downloadProject = true;

                // The argument order matches AddConnectionTask: base URL, then API name, request
                // object and response class used to parse the reply.
                @SuppressWarnings("unchecked")
                final WebServicesUtil.RequestInfo<MobileMessages.NIDGetOrganizationsByNameSearchResponse> requestDeliverer =
                        new WebServicesUtil.RequestInfo<MobileMessages.NIDGetOrganizationsByNameSearchResponse>
                (
                    null,
                    singleTry,
                    tag,
                    id,
                    downloadProject,
                    batchSizeType,
                    processRequestResult,
                    null,
                    null,
                    null,
                    authUrl,
                    id,
                    serviceRequest,
                    MobileMessages.NIDGetOrganizationsByNameSearchResponse.class
                );
                // The search pairs are attached after construction, because the constructor has no
                // slot for them.
                requestDeliverer.nameValuePairs = nameValuePairs;

                // Add the NID user token
                final String accountType = _activity.getString(R.string.NID_ACCOUNT_TYPE);
                // The NID user token comes from the user's stored auth token for the account type
                // read from resources.
                requestDeliverer.nidUserToken = _user.getAuthToken(_activity, accountType);

                // We use this to actually execute the request.
                final WebServices<MobileMessages.NIDGetOrganizationsByNameSearchResponse> webServices =
                            new WebServices<MobileMessages.NIDGetOrganizationsByNameSearchResponse>();
                asyncResponse = webServices.processRequestWrapper(requestDeliverer);
                // A cancelled task returns null, and onSafePostExecute then exits without showing
                // an error.
                if (isCancelled())
                {
                    return null;
                }
                if (null == asyncResponse)
                {
                    String errorDetails = processRequestResult.ErrorMessage;
                    if(errorDetails == null || errorDetails.length() == 0)
                    {
                        errorDetails = processRequestResult.Message;
                    }
                    final String errorMsg = "URL '" + authUrl + "' not reachable: " + errorDetails;
                    throw new Exception(errorMsg);
                }
            }
            catch (final Exception e)
            {
                Log.e(TAG, "Error in SearchConnectionTask.", e);
                _error = e;
            }

            return asyncResponse;
        }

        @Override
        protected void onSafePostExecute(final MobileMessages.NIDGetOrganizationsByNameSearchResponse response)
        {
            super.onSafePostExecute(response);
            // A cancelled task shows nothing; a null response after a recorded failure shows an
            // error dialog. Either way _searchCursor is left unchanged.
            if(isCancelled() || response == null)
            {
                //Exception should be logged in doInBackground
                if (!isCancelled() && _error != null)
                    UiUtils.displayError(TAG, "There was a problem searching for connections.", getCurrentContext(), _error);
                return;
            }            
            final Context context = getCurrentContext();
            
            final String[] columns = OrganizationSuggestion.getSearchConnectionColumns();
            // The capacity of 8 is only a starting size; the cursor grows for more rows.
            _searchCursor = new MatrixCursor(columns, 8 /*initial capacity*/);

            if(response.IsSuccessResponse())
            {
                // The event is only tracked when the current context is a SydavioActivity, even
                // though it is recorded through the activity captured at construction.
                if(context instanceof SydavioActivity)
                {    
                    _activity.getAnalytics().trackEvent("SydavioIdSearchConnection");
                }
                else
                {
                    Log.w(TAG, "context isn't a SydavioActivity in SearchConnectionTask, so app monitoring can't be recorded");
                }
                // A null organizations array is treated as zero results, which leaves an empty
                // cursor and still triggers a reload.
                int cnt = response.organizations == null ? 0 : response.organizations.length;
                //Row ids start at the current time and increase by one per row
                long rowId = new Date().getTime();
                if(cnt > 0)
                {
                    for (final MobileMessages.ConnectionInfo1000 info : response.organizations)
                    {
                        // Values are added in column order, so their sequence must match
                        // OrganizationSuggestion.getSearchConnectionColumns. The last two columns
                        // hold the current user's NID guid and key, not values from the server.
                        final MatrixCursor.RowBuilder row = _searchCursor.newRow();
                        row.add(rowId++);
                        row.add(info.app);
                        row.add(info.app_version);
                        row.add(info.auth_url);
                        // The connected flag is stored as 1 or 0 because the cursor holds numbers,
                        // not booleans.
                        row.add(info.connected ? 1 : 0);
                        row.add(Long.valueOf(info.enterprise_subscription));
                        row.add(info.getGuid());
                        row.add(info.host_role);
                        row.add(info.host_username);
                        row.add(info.name);
                        row.add(_user.getNidGuid(true));
                        row.add(Long.valueOf(_user.getNidUserKey(true)));
                    }
                }
                // Search params are set during a search, so the restarted loader returns this new
                // _searchCursor.
                refreshUI();
            }
            else
            {
                // On a failed reply the server's error text is shown in a dialog; the loader is
                // not restarted, so the list keeps its previous contents.
                final String errorDetails = response.GetErrorString(_activity);
                UiUtils.displayMessageDialog(_activity,
                        0,
                        R.string.addConnection_Title_SearchProgress,
                        errorDetails,
                        R.string.ok);    
            }
        }
    }

    /**
     * Renders rows from either the stored suggestions or the search cursor, greying out
     * organizations that are already claimed.
     */
    private class ConnectionsAdapter extends CursorAdapter
    {
        private final int _defaultColor;
        private final int _connectedColor;
        /**
         * Adjusts each row view by position after binding, inside getView.
         */
        private final AdapterSelectionManager _selectionManager = new AdapterSelectionManager();

        public ConnectionsAdapter(final Context context, final Cursor c,
                final int flags, final View.OnClickListener cl)
        {
            super(context, c, flags);

            // Both colors are resolved once here, so bindView does no resource lookups.
            _defaultColor = ContextCompat.getColor(context,
                    android.R.color.primary_text_light);
            _connectedColor = ContextCompat.getColor(context,
                    android.R.color.darker_gray);
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent)
        {
            // super.getView creates or reuses the row through newView and bindView; the selection
            // manager then updates the bound view for its position.
            final View view = super.getView(position, convertView, parent);
            _selectionManager.updateListItemView(view, position);
            return view;
        }

        @Override
        public void bindView(View view, final Context context, final Cursor cursor)
        {
            final OrganizationSuggestion suggestion = new OrganizationSuggestion(cursor);

            //Hide the section headers
            final TextView sectionHeaderLabel = (TextView) view.findViewById(_views._projectListItemLabelSectionHeader);
            // Rows reuse the project-list item layout, so its section header, secondary label and
            // radio button are hidden on each bind. A recycled view keeps the visibility and color
            // from its earlier row, so each bind must set them again.
            final View sectionHeaderRule = view.findViewById(_views._projectListItemRuleSectionHeader);
            sectionHeaderLabel.setVisibility(View.GONE);
            sectionHeaderRule.setVisibility(View.GONE);

            //Fill in the data in the subviews
            final TextView primaryLabel = ((TextView) view.findViewById(_views._projectListItemLabelName));
            primaryLabel.setText(suggestion.getName());

            final TextView secondaryLabel = ((TextView) view.findViewById(_views._projectListItemLabelSecondary));
            secondaryLabel.setVisibility(View.GONE);

            // Both branches set a color, so a recycled row that was grey does not stay grey for an
            // unclaimed organization.
            if(suggestion.getClaimed())
            {
                primaryLabel.setTextColor(_connectedColor);
            }
            else
            {
                primaryLabel.setTextColor(_defaultColor);
            }

            //Get and hide the unused project selector
            final RadioButton radioButton = (RadioButton) view.findViewById(_views._projectListItemRadioButtonCurrentProject);
            radioButton.setVisibility(View.GONE);            
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
        {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates the layout id saved by initializeBasicUi, with no parent view.
            final View view = inflater.inflate(_views._projectListItemLayoutId, null);
            return view;
        }
    }

    /**
     * A static nested class, so it holds explicit references to the presenter and the activity
     * instead of an implicit outer reference.
     */
    private static class AddConnectionTask extends
            ProgressDialogTask<User, Integer,
            MobileMessages.MobileNIDAssociateUserHostResponse>
    {
        private final AddConnectionActivityPresenter _presenter;
        private final Organization _org;
        private final PasswordListenerCommonParams _params;
        private final SydavioActivity _activity;
        /**
         * Loaded in the background step and read again in the post-execute step for the contact
         * info and the token.
         */
        private User _nidUser;
        /**
         * Recorded from a successful reply; the same values are also stored on the user.
         */
        private boolean _needToAcceptTermsAndConditions;
        private String _termsAndConditions;
        private Exception _error;

        public AddConnectionTask(SydavioActivity activity, AddConnectionActivityPresenter presenter, Organization org, PasswordListenerCommonParams params)
        {
            _activity = activity;
            _presenter = presenter;
            _org = org;
            _params = params;
        }

        @Override
        protected MobileMessages.MobileNIDAssociateUserHostResponse doInBackground(
                final User... params)
        {
            JavaUtils.setCurrentThreadName(TAG, "AddConnectionTask");
            // The single argument is the user that completeLogin looked up and passed to execute.
            final User user = params[0];
            MobileMessages.MobileNIDAssociateUserHostResponse response = null;
            try
            {
                String authUrl = _org.getAuthUrl();
                MobileMessages.MobileNIDAssociateUserHostRequest request = new MobileMessages.MobileNIDAssociateUserHostRequest();

                DbAdapter dbAdapter = DbAdapter.getInstance();
                final String nidGuid = user.getNidGuid(true);
                // The NID user is found by the current user's NID guid, and its app value goes
                // into the request token.
                _nidUser = dbAdapter.getUserByGuid(nidGuid);
                String password = _params._password;
                // The token combines the organization's host username with the password collected
                // by the password prompt.
                request.UserToken = User.createUserToken(_activity, null,
                        _nidUser.getApp(), nidGuid, _org.getHostUsername(), password, true);
                // The request id is the organization's NID guid.
                request.Id = _org.getNidGuid();
            
                WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
                final boolean singleTry = true;
                final int batchSizeType = WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable;
                final String tag = TAG;
                final boolean downloadProject = true;
                // The request goes to the organization's own auth URL, which onItemClick may have
                // extended with "/RemoteWeb".
                WebServicesUtil.RequestInfo<MobileMessages.MobileNIDAssociateUserHostResponse> deliverer =
                        new WebServicesUtil.RequestInfo<MobileMessages.MobileNIDAssociateUserHostResponse>(
                                null,
                                singleTry,
                                tag,
                                "MobileNIDAssociateUserHostRequest",
                                downloadProject,
                                batchSizeType,
                                processRequestResult,
                                null,
                                null,
                                null,
                                authUrl,
                                "MobileNIDAssociateUserHostRequest", //API Name
                                request, //Request object
                                MobileMessages.MobileNIDAssociateUserHostResponse.class //Response Object
                        );
                WebServices<MobileMessages.MobileNIDAssociateUserHostResponse> webServices =
                        new WebServices<MobileMessages.MobileNIDAssociateUserHostResponse>();
                response = webServices.processRequestWrapper(deliverer); //This is what actually makes the request
                if(response == null)
                {
                    // Builds the error text the same way as the search task: ErrorMessage first,
                    // Message as the fallback.
                    String errorDetails = processRequestResult.ErrorMessage;
                    if(errorDetails == null || errorDetails.length() == 0)
                    {
                        errorDetails = processRequestResult.Message;
                    }
                    String errorMsg = "URL '" + authUrl + "' not reachable: " + errorDetails;
                    throw new Exception(errorMsg);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error in AddConnectionTask.", e);
                _error = e;
            }
            return response;
        }

        @Override
        protected void onSafePostExecute(final MobileMessages.MobileNIDAssociateUserHostResponse response)
        {
            super.onSafePostExecute(response);            
            // The same exit rule as the search task: cancellation is silent, and a recorded
            // failure is shown as an error dialog.
            if(isCancelled() == true || response == null)
            {
                if (!isCancelled() && _error != null)
                    UiUtils.displayError(TAG, "There was a problem adding the connection.", getCurrentContext(), _error);
                return;
            }
            Context context = getCurrentContext();
            // On success the steps run in order: analytics, log, contact info, user create or
            // update, organization save with the server's username, suggestion claim, user update,
            // token store, presenter flag, then hand-off.
            if(response.IsSuccessResponse() == true)
            {
                if(context instanceof SydavioActivity)
                {    
                    _activity.getAnalytics().trackEvent("SydavioIdAddConnection");
                }
                else
                {
                    Log.w(TAG, "context isn't a SydavioActivity in AddConnectionTask, so app monitoring can't be recorded");
                }
                Log.i(TAG, "MobileNIDAssociateUserHostResponse: " + String.format("FirstName: %s, " +
                        "LastName: %s, " +
                        "Internal: %s, " +
                        "NeedToAcceptTermsAndConditions: %s",
                        response.FirstName,
                        response.LastName,
                        response.InternalUser,
                        response.NeedToAcceptTermsAndConditions));

                // Copies the reply's contact fields into a ContactInfo that is then attached to
                // the user together with the NID user, organization guid and organization id.
                MobileMessages.ContactInfo contactInfo = new MobileMessages.ContactInfo();
                contactInfo.Company = response.Company;
                contactInfo.ContactId = response.ContactId;
                contactInfo.EmailAddress = response.EmailAddress;
                contactInfo.FirstName = response.FirstName;
                contactInfo.LastName = response.LastName;
                contactInfo.PhoneNumberMobile = response.PhoneNumberMobile;
                contactInfo.PhoneNumberWork = response.PhoneNumberWork;
                contactInfo.Internal = response.InternalUser;

                String password = _params._password;

                DbAdapter dbAdapter = DbAdapter.getInstance();
                // The user is created or updated from the organization before the organization's
                // host username is replaced with the one in the reply, and only then is the
                // organization saved.
                User user = LoginNidActivityPresenter.createOrUpdateUser(dbAdapter, _org.getNidGuid(), _org.getNidUserKey(), _org, password);
                _org.setHostUsername(response.Username);
                dbAdapter.saveOrganization(_org);

                //We should have a suggestion for this organization. Update it to show that the user has connected.
                OrganizationSuggestion suggestion = dbAdapter.getOrganizationSuggestion(_org.getNidGuid(), _org.getGuid());
                if(suggestion != null)
                {
                    suggestion.setClaimed(true);
                    dbAdapter.updateOrganizationSuggestion(suggestion);
                }

                // The assignment inside the condition stores the flag in both cases, while the
                // terms text is kept only when acceptance is needed.
                if(_needToAcceptTermsAndConditions = response.NeedToAcceptTermsAndConditions)
                {
                    _termsAndConditions = response.TermsAndConditions;
                }
                user.setUsername(response.Username);
                user.setContactInfo(contactInfo, _nidUser.getId(), _org.getGuid(), _org.getId());
                user.setNeedToAcceptTermsAndConditions(response.NeedToAcceptTermsAndConditions);
                user.setTermsAndConditions(response.TermsAndConditions);

                // All the user changes above are persisted in this one update.
                dbAdapter.updateUser(user);

                // The token is stored for the NID user only after the user record has been saved.
                LoginNidActivityPresenter.setUserToken(_activity, _nidUser, _org, password, true);

                if(_presenter != null)
                {
                    _presenter.setConnectionAddedSuccessfully(true);
                }

                //clear user info in analytics
                _activity.getAnalytics().clearUserInfo();
                // The hosting activity decides what follows when it implements the listener;
                // otherwise the project download screen is started with its intent passed through
                // UiUtils.clearBackStack.
                if(_activity instanceof OnConnectionAddedListener)
                {
                    ((OnConnectionAddedListener)_activity).onConnectionAdded();
                }
                else
                {
                    Log.w(TAG, "Calling activity is not an OnConnectionAddedListener; going to \"download activity\" instead: " + _activity.getLocalClassName());

                    //Go to the project download activity
                    final Intent intent = _activity.getProjectDownloadActivityIntent();
                    UiUtils.clearBackStack(intent);
                    _activity.startActivity(intent);
                }

            }
            else
            {
                // A failed reply shows the server's error text under the add-connection error
                // title.
                String errorDetails = response.GetErrorString(_activity);
                UiUtils.displayMessageDialog(_activity,
                        0,
                        R.string.addConnection_Message_Error,
                        errorDetails,
                        R.string.ok);
            }
        }
    }

    /**
     * An inner class, because it assigns the presenter's _connectionsAdapter and _loaderManager.
     * Its layout, click and key listener methods do nothing.
     */
    public class AddConnectionActivityViews implements SydavioScrollView.SydavioOnLayoutChangeListener, View.OnClickListener, View.OnKeyListener
    {
        private SydavioActivity _activity = null;
        private ActionBar _actionBar = null;
        /**
         * Read directly by the presenter; these stay null until initializeBasicUi runs, which is
         * why the presenter checks them for null.
         */
        private View _emptyLabel = null;
        private ProgressBar _progressBar = null;
        private TextView _title = null;
        private ListView _list = null;
        private final AddConnectionActivityPresenter _parent;

        /**
         * Views of the footer graphic, switched between search prompt and search results by
         * setInstructionalGraphics.
         */
        private ImageView _footerImageView;
        private TextView _footerTitle;
        private TextView _footerDescription;
        private View _footerView;
        final private Typeface _tf = null;

        //Values set by initializeBasicUi
        private int _projectListItemLabelSectionHeader;
        private int _projectListItemRuleSectionHeader;
        private int _projectListItemLabelName;
        private int _projectListItemLabelSecondary;
        private int _projectListItemRadioButtonCurrentProject;
        private int _projectListItemLayoutId;

        /**
         * Layout and view ids for the info graphic, which the presenter passes on to the password
         * prompt.
         */
        private int _infoGraphicLayout;
        private int _infoGraphicImageId;
        private int _infoGraphicImageLeftId;
        private int _infoGraphicImageRightId;
        private int _infoGraphicTitleId;
        private int _infoGraphicDescriptionId;

        /**
         * String resource ids for the normal title and the search title, used by setTitle.
         */
        private int _addConnectionTitleStringId;
        private int _addConnectionTitleSearchStringId;

        public AddConnectionActivityViews(final SydavioActivity activity, final AddConnectionActivityPresenter parent)
        {
            setActivity(activity);
            _parent = parent;
        }

        public void setActivity(final SydavioActivity activity)
        {
            _activity = activity;
        }

        /**
         * Initialize UI with basic pieces.
         */
        public void initializeBasicUi(final int emptyLabelId, 
                                    final int progressBarId,
                                    final int listId,
                                    final int cursorLabelId,
                                    final int titleId,
                                    final int addConnectionTitleStringId,
                                    final int addConnectionTitleSearchStringId,
                                    final int projectListItemLayoutId,

                                    final int projectListItemLabelSectionHeader,
                                    final int projectListItemRuleSectionHeader,
                                    final int projectListItemLabelName,
                                    final int projectListItemLabelSecondary,
                                    final int projectListItemRadioButtonCurrentProject,

                                    final int infoGraphicLayout,
                                    final int infoGraphicImageId,
                                    final int infoGraphicImageLeftId,
                                    final int infoGraphicImageRightId,
                                    final int infoGraphicTitleId,
                                    final int infoGraphicDescriptionId
                                    )
        {
            // Depends on the activity having an action bar; isViewInit treats a non-null one as
            // the sign that this method has run.
            _actionBar = _activity.getActionBar();
            _actionBar.setDisplayHomeAsUpEnabled(true);
            _actionBar.setDisplayShowTitleEnabled(true);
            _actionBar.setDisplayShowHomeEnabled(true);

            // The adapter starts with no cursor; the loader supplies one through onLoadFinished.
            _connectionsAdapter = new ConnectionsAdapter(_activity, null, 0, this);

            final View contentView = _activity.findViewById(android.R.id.content);
            _emptyLabel = contentView.findViewById(emptyLabelId);
            _progressBar = (ProgressBar) contentView.findViewById(progressBarId);
            _title = (TextView) contentView.findViewById(titleId);

            this._addConnectionTitleStringId = addConnectionTitleStringId;
            this._addConnectionTitleSearchStringId = addConnectionTitleSearchStringId;

            _list = (ListView)contentView.findViewById(listId);

            this._infoGraphicLayout = infoGraphicLayout;
            this._infoGraphicImageId = infoGraphicImageId;
            this._infoGraphicImageLeftId = infoGraphicImageLeftId;
            this._infoGraphicImageRightId = infoGraphicImageRightId;
            this._infoGraphicTitleId = infoGraphicTitleId;
            this._infoGraphicDescriptionId = infoGraphicDescriptionId;

            final LayoutInflater inflater = LayoutInflater.from(_activity);
            // The footer is inflated with no parent and is not attached yet; it is added to the
            // list further down.
            _footerView = inflater.inflate(this._infoGraphicLayout, null, false);


            //Get objects
            _footerImageView =  (ImageView)_footerView.findViewById(this._infoGraphicImageId);
            _footerTitle     =  (TextView)_footerView.findViewById(this._infoGraphicTitleId);
            _footerDescription = (TextView)_footerView.findViewById(this._infoGraphicDescriptionId);


            // Must be assigned before initLoader, and before any refreshUI call, since both go
            // through this manager.
            _loaderManager = _activity.getLoaderManager();

            //Initialize the loader that populates the list
            //This may already have been initialized
            _loaderManager.initLoader(DbAdapter.LoaderIds.AddConnectionOrganizationSuggestions, null, _parent);

            FontUtils.setTypeface(_footerTitle, FontUtils.getFontDanielBlack(_activity));
            // Starts with the default search-prompt graphic until a search cursor exists.
            setInstructionalGraphics(false);
            // The footer is added before setAdapter and is not selectable, so clicks on it never
            // reach onItemClick.
            _list.addFooterView(_footerView, null, false);

            //Add the adapter to handle the list
            _list.setAdapter(_connectionsAdapter);
            // The presenter handles row clicks, as well as the loader callbacks registered above.
            _list.setOnItemClickListener(_parent);

            //Save values for later
            this._projectListItemLabelSectionHeader = projectListItemLabelSectionHeader;
            this._projectListItemRuleSectionHeader = projectListItemRuleSectionHeader;
            this._projectListItemLabelName = projectListItemLabelName;
            this._projectListItemLabelSecondary = projectListItemLabelSecondary;
            this._projectListItemRadioButtonCurrentProject = projectListItemRadioButtonCurrentProject;
            this._projectListItemLayoutId = projectListItemLayoutId;
        }

        /**
         * Set the title
         */
        public void setTitle(final boolean showSearchTitle)
        {
            // Calling this before initializeBasicUi fails because _title is still null;
            // clearSearch catches that failure for early calls.
            if(showSearchTitle)
            {
                _title.setText(_addConnectionTitleSearchStringId);
            }
            else
            {
                _title.setText(_addConnectionTitleStringId);
            }
        }

        /**
         * Set the instructional graphics based on whether search results are shown.
         */
        public void setInstructionalGraphics(final boolean showResultsTitle)
        {
            // The presenter passes true whenever a search cursor exists, so an empty search shows
            // the company-not-found art.
            if(showResultsTitle)
            {
                _footerImageView.setImageResource(R.drawable.art_company_not_found);
                _footerTitle.setText(R.string.addConnection_Label_CompanySearchResultsTitle);
                _footerDescription.setText(R.string.addConnection_Label_CompanySearchResultsDescription);
            }
            else
            {
                _footerImageView.setImageResource(R.drawable.art_company_search);
                _footerTitle.setText(R.string.addConnection_Label_CompanySearchTitle);
                _footerDescription.setText(R.string.addConnection_Label_CompanySearchDescription);
            }
        }

        public boolean isViewInit()
        {
            // The action bar is the first thing initializeBasicUi assigns, so a non-null value
            // means the method has started.
            return _actionBar != null;
        }

        @Override
        public void onLayoutChange()
        {
            // Nothing to do here yet.
        }

        @Override
        public void onClick(final View view)
        {
        }

        @Override
        public boolean onKey(final View view, final int keyCode, final KeyEvent event)
        {
            // Returning false leaves every key event to the default handling.
            return false;
        }

    }

}
