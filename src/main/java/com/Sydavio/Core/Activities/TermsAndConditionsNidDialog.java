/*
 * Shows terms and conditions text, fetched from a server, in a WebView inside a non-cancelable
 * dialog fragment, and records whether the user accepts or declines. onCreate starts a
 * progress-dialog task that GETs "users/terms" unless the static cached text is already non-empty.
 * When the task finishes it stores the text and asks the views holder to load it into the WebView.
 * The inner views holder builds either a custom layout with its own buttons or an AlertDialog with
 * positive and negative buttons, depending on which constructor the subclass's getViews used.
 * Accepting updates the local user record and POSTs a timestamp in the background, and onDismiss
 * then reports the outcome to a listener or falls back to opening the home screen or logging out.
 */
package com.Sydavio.Core.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.Sydavio.Core.CommonUi.ProgressDialogTask;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subclasses must supply the views holder through getViews and should override getNixServerName,
 * which feeds _serverName.
 */
public abstract class TermsAndConditionsNidDialog extends SydavioDialogFragment implements View.OnClickListener
{

    /**
     * Implemented by either the target fragment or the host activity; onDismiss prefers the target
     * fragment when both qualify.
     */
    public interface OnTermsAndConditionsNidAcceptedListener
    {
        public void onTermsAndConditionsNidAccepted(TermsAndConditionsNidDialog dialog);

        public void onTermsAndConditionsNidDeclined(TermsAndConditionsNidDialog dialog);
    }

    protected static final String TAG = "TermsAndConditionsNidDialog";
    /**
     * Key under which the fetch task is registered with the activity through manageTask.
     */
    protected static final String NID_USER_TERMS_STATUS = "NID_USER_TERMS_STATUS";
    
    protected TermsAndConditionsNidActivityViews _views = null;
    /**
     * Lets the inner classes reach the fragment itself to dismiss it, read its dialog and pass it
     * to the listener.
     */
    private TermsAndConditionsNidDialog _this = this;
    /**
     * Static, so the text is shared by every instance in the process: once fetched, later dialogs
     * skip the network call. An empty or null value means nothing has been fetched yet.
     */
    private static String _termsAndConditions = "";
    
    /**
     * Set in onCreate from getNixServerName and passed to both requests and to the log messages.
     */
    private String _serverName;
    /**
     * Set to true only by the accept path; onDismiss uses it to choose between the accepted and
     * declined outcomes.
     */
    private boolean _termsAndConditionsAccepted;
    /**
     * True only when an accept or decline button ended the dialog, so any other dismissal neither
     * notifies a listener nor triggers home or logout.
     */
    public boolean _userDismissed;

    private SydavioActivity _activity;
    private DbAdapter _dbAdapter;

    public TermsAndConditionsNidDialog()
    {
        // required empty constructor.
    }

    /**
     * Returns null here, which leaves _serverName null unless a subclass overrides it.
     */
    @Override
    protected String getNixServerName()
    {
        return null;
    }

    public abstract TermsAndConditionsNidActivityViews getViews();

    /**
     * _activity is set only when the host is a SydavioActivity; otherwise it stays null.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        if (activity instanceof SydavioActivity)
            _activity = (SydavioActivity) activity;
        _dbAdapter = DbAdapter.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close the dialog, so the buttons are the only
        // way out.
        this.setCancelable(false);

        _serverName = getNixServerName();

        // Fetches only while the shared cache is null or empty; a fetch that returned no response
        // leaves it empty, so the next dialog tries again.
        if (_termsAndConditions == null || _termsAndConditions.length() == 0)
        {
            Log.i(TAG, "Starting NIDUserTermsStatusTask...");

            NIDUserTermsStatus getNIDUserTermsStatusTask = new NIDUserTermsStatus();
            // The progress dialog is shown over the activity while the request runs.
            getNIDUserTermsStatusTask.createProgressDialog(_activity,
                    R.string.termsAndConditionsDialog_Title_GettingTermsAndConditions,
                    R.string.termsAndConditionsDialog_Label_GettingTermsAndConditions);
            getNIDUserTermsStatusTask.execute((Void[]) null);
            _activity.manageTask(getNIDUserTermsStatusTask, NID_USER_TERMS_STATUS);
        }
        else
        {
            Log.i(TAG, "Skipping NIDTermsTask since we already have the Sydavio ID Terms and Conditions.");
        }
    }

    /**
     * Runs the GET in the background and returns the parsed response. It returns null when the
     * server is unreachable or an exception is thrown, but returns non-success responses as they
     * are.
     */
    private class NIDUserTermsStatus extends
            ProgressDialogTask<Void, Void, com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusResponse>
    {
        public NIDUserTermsStatus()
        {
            super();
        }

        @Override
        protected com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusResponse doInBackground(
                final Void... params)
        {
            JavaUtils.setCurrentThreadName(TAG, "NIDUserTermsStatus");
            com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusResponse nidUserTermsStatusResponse = null;

            try
            {
                final String nixUrl = "https://" + _activity.getNixServerName() + "/";
                com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusRequest nidTermsRequest = new com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusRequest();

                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

                final WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
                final WebServicesUtil.RequestInfo<MobileMessages.NIDUserTermsStatusResponse> userTermsRequestInfo = new WebServicesUtil.RequestInfo<com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusResponse>(
                        null,
                        true,
                        TAG,
                        "users/terms",
                        true,
                        WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
                        processRequestResult,
                        null,
                        null,
                        _serverName,
                        nixUrl,
                        "users/terms",
                        nidTermsRequest,
                        com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusResponse.class);
                final String nidAccountTypeString = _activity.getString(R.string.NID_ACCOUNT_TYPE);
                // The request is authorised with the current user's token for the NID account type
                // named by the string resource.
                userTermsRequestInfo.nidUserToken = _dbAdapter.getUserCurrent().getAuthToken(_activity,
                        nidAccountTypeString);
                userTermsRequestInfo.requestMethod = "GET";
                userTermsRequestInfo.nameValuePairs = nameValuePairs;

                final WebServices<MobileMessages.NIDUserTermsStatusResponse> ws = new WebServices<MobileMessages.NIDUserTermsStatusResponse>();
                nidUserTermsStatusResponse = ws
                        .processRequestWrapper(userTermsRequestInfo);

                // A null response is treated as an unreachable server. The log message uses
                // ErrorMessage and falls back to Message when ErrorMessage is null or empty.
                if (nidUserTermsStatusResponse == null)
                {
                    // Server not reachable.
                    String message = processRequestResult.ErrorMessage;
                    if (message == null || message.length() == 0)
                        message = processRequestResult.Message;
                    Log.i(TAG, "Server '" + _serverName + "' not reachable: " + message);
                }
                else if (!nidUserTermsStatusResponse.IsSuccessResponse())
                {
                    Log.e(TAG, nidUserTermsStatusResponse.GetErrorString(_activity));
                }
                else
                {
                    Log.i(TAG, "Sydavio ID Terms and Conditions received.");
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Error getting Sydavio ID Terms and Conditions.", ex);
            }
            // Any exception is logged and yields null here, which onSafePostExecute treats as no
            // result.
            return nidUserTermsStatusResponse;
        }

        /**
         * Runs on the UI thread after the base class handles the progress dialog. It returns early
         * when the task was cancelled or got no response, so the cache stays empty in those cases.
         */
        @Override
        protected void onSafePostExecute(
                final com.Sydavio.Core.Integration.MobileMessages.NIDUserTermsStatusResponse nidUserTermsStatusResponse)
        {
            super.onSafePostExecute(nidUserTermsStatusResponse);
            if (this.isCancelled())
            {
                return;
            }

            if (nidUserTermsStatusResponse == null)
            {
                return;
            }

            // The text is stored in the static cache before it is displayed, because
            // displayTermsAndConditions and getDialog both read the cache. A non-success response
            // also reaches this line, and its terms field is stored.
            _termsAndConditions = nidUserTermsStatusResponse.terms;
            if (_views != null)
            {
                _views.displayTermsAndConditions();
            }
            else
            {
                Log.e(TAG, "_views were null when trying to display the Terms and conditions.");
            }
        }
    }

    /**
     * getViews is called lazily by whichever of onCreateView and onCreateDialog runs first, and
     * both share the result. In dialog-button mode the AlertDialog supplies the content, so this
     * defers to super; otherwise it inflates the custom layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (_views == null)
        {
            _views = getViews();
        }
        if (_views.isUsingDialogButtons())
        {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        else
        {
            return _views.getView(inflater, container);
        }
    }

    /**
     * In dialog-button mode this returns the AlertDialog built by the views holder. Otherwise it
     * returns the default dialog, which then hosts the view from onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (_views == null)
        {
            _views = getViews();
        }
        if (_views.isUsingDialogButtons())
        {
            return _views.getDialog();
        }
        else
        {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Holds the resource IDs and the inflated view for one of two modes, which the constructor
     * fixes. In custom-button mode the layout supplies its own title and buttons; in dialog-button
     * mode the AlertDialog supplies them.
     */
    public class TermsAndConditionsNidActivityViews implements View.OnClickListener
    {
        private int _termsAndConditionsDialog_Title_StringId;
        private int _termsAndConditionsDialog_WebView_TAndCs;
        private int _termsAndConditionsDialog_Button_Accept;
        private int _termsAndConditionsDialog_Button_Decline;
        private int _layoutId;

        private View _view;
        private boolean _isUsingDialogButtons;

        /**
         * Custom-layout mode: the caller provides the title string and the IDs of the accept and
         * decline buttons inside the layout.
         */
        @Deprecated
        public TermsAndConditionsNidActivityViews(int layoutId, int termsAndConditionsDialog_Title_StringId,
                int termsAndConditionsDialog_WebView_TAndCs, int termsAndConditionsDialog_Button_Accept,
                int termsAndConditionsDialog_Button_Decline)
        {
            _layoutId = layoutId;
            _termsAndConditionsDialog_Title_StringId = termsAndConditionsDialog_Title_StringId;
            _termsAndConditionsDialog_WebView_TAndCs = termsAndConditionsDialog_WebView_TAndCs;
            _termsAndConditionsDialog_Button_Accept = termsAndConditionsDialog_Button_Accept;
            _termsAndConditionsDialog_Button_Decline = termsAndConditionsDialog_Button_Decline;
            _isUsingDialogButtons = false;
        }

        /**
         * Dialog-button mode: only the layout and the WebView ID are given. The title and button
         * IDs stay 0, and the button labels come from fixed string resources in getDialog.
         */
        public TermsAndConditionsNidActivityViews(int layoutId, int termsAndConditionsDialog_WebView_TAndCs)
        {
            _layoutId = layoutId;
            _termsAndConditionsDialog_WebView_TAndCs = termsAndConditionsDialog_WebView_TAndCs;
            _isUsingDialogButtons = true;
        }

        /**
         * Writes the enclosing fragment's _activity field, replacing whatever onAttach set.
         */
        public void setActivity(SydavioActivity activity)
        {
            _activity = activity;
        }

        public boolean isUsingDialogButtons()
        {
            return _isUsingDialogButtons;
        }

        /**
         * Keeps the inflated view in _view so that a later displayTermsAndConditions can find the
         * WebView. In dialog-button mode it only inflates the layout.
         */
        public View getView(LayoutInflater inflater, ViewGroup container)
        {
            _view = inflater.inflate(_layoutId, container, false);

            if (!_isUsingDialogButtons)
            {
                // Sets the title on the fragment's own dialog, which onCreateDialog has already
                // created by this point.
                _this.getDialog().setTitle(_termsAndConditionsDialog_Title_StringId);
                // If the fetch has not finished yet, this only logs an error, and the text is
                // loaded later when the task completes.
                displayTermsAndConditions();
                ((Button) _view.findViewById(_termsAndConditionsDialog_Button_Accept)).setOnClickListener(this);
                ((Button) _view.findViewById(_termsAndConditionsDialog_Button_Decline)).setOnClickListener(this);
            }
            
            return _view;
        }

        /**
         * Builds the AlertDialog used in dialog-button mode, wiring the positive button to accept
         * and the negative button to decline.
         */
        public AlertDialog getDialog()
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(_layoutId, null);

            final WebView termsAndConditionsWebView = (WebView) view.findViewById(_termsAndConditionsDialog_WebView_TAndCs);
            // Loads whatever the cache holds now, which is an empty string while the fetch is
            // still running.
            termsAndConditionsWebView.loadData(_termsAndConditions, "text/html; charset=UTF-8", "UTF-8");

            builder.setView(view);
            builder.setPositiveButton(R.string.termsAndConditionsDialog_Button_Accept,
                    new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            acceptTermsAndConditions();
                        }
                    });
            builder.setNegativeButton(R.string.termsAndConditionsDialog_Button_Decline,
                    new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            declineTermsAndConditions();
                        }
                    });

            final AlertDialog alert = builder.create();
            
            // Keeping the view lets the fetch task's call to displayTermsAndConditions refill this
            // WebView once the text arrives.
            _view = view;
            
            return alert;
        }

        /**
         * Loads the cached text into the WebView only when both the inflated view and non-empty
         * text exist; otherwise it just logs which one is missing.
         */
        public void displayTermsAndConditions()
        {
            if (_view != null)
            {
                if (_termsAndConditions != null && _termsAndConditions.length() > 0)
                {
                    final WebView termsAndConditionsWebView = (WebView) _view
                        .findViewById(_termsAndConditionsDialog_WebView_TAndCs);
                    termsAndConditionsWebView.loadData(_termsAndConditions, "text/html; charset=UTF-8", "UTF-8");
                }
                else
                {
                    Log.e(TAG, "_termsAndConditions not yet set.");
                }
            }
            else
            {
                Log.e(TAG, "_view was null when trying to load the Terms and Conditions.");
            }
        }

        /**
         * Any click that does not come from the accept button is treated as a decline.
         */
        @Override
        public void onClick(View v)
        {
            if (v.getId() == _termsAndConditionsDialog_Button_Accept)
            {
                acceptTermsAndConditions();
            }
            else
            {
                declineTermsAndConditions();
            }
        }

        /**
         * _userDismissed is set before dismiss so that onDismiss treats this as a button choice,
         * and _termsAndConditionsAccepted selects the accept branch there.
         */
        private void acceptTermsAndConditions()
        {
            _userDismissed = true;
            _this.dismiss();
            acceptOnServer();
            _termsAndConditionsAccepted = true;
        }

        /**
         * Leaves _termsAndConditionsAccepted false, so onDismiss reports a decline or logs out.
         */
        private void declineTermsAndConditions()
        {
            _userDismissed = true;
            _this.dismiss();
        }
    }

    /**
     * Forwards clicks to the views holder, whose _views field onCreateView or onCreateDialog has
     * already set.
     */
    @Override
    public void onClick(View v)
    {
        _views.onClick(v);
    }

    /**
     * The local database is updated at once, on the calling thread. The server update then runs in
     * the background; nothing waits for its result, and failures are only logged.
     */
    private void acceptOnServer()
    {
        // Update the current user's account in the database.
        // Asynchronously let the server know that the user has accepted the Sydavio ID Terms and Conditions. 
        Log.i(TAG, "Setting the user in the database to no longer need to accept the Sydavio ID Terms and Conditions...");
        User currUser = _dbAdapter.getUserCurrent();
        currUser.setNeedToAcceptTermsAndConditions(false);
        _dbAdapter.updateUser(currUser);
        
        Log.i(TAG, "Starting UpdateUserTermsStatusTask...");

        UpdateUserTermsStatusTask updateUserTermsStatusTask = new UpdateUserTermsStatusTask();
        updateUserTermsStatusTask.execute((Void[]) null);
    }

    /**
     * A plain AsyncTask with no progress dialog; unlike the fetch task, it is not registered
     * through manageTask.
     */
    private class UpdateUserTermsStatusTask extends AsyncTask<Void, Void, Void>
    {
        public UpdateUserTermsStatusTask()
        {
            super();
        }

        @Override
        protected Void doInBackground(final Void... params)
        {
            JavaUtils.setCurrentThreadName(TAG, "UpdateUserTermsStatusTask");
            try
            {
                com.Sydavio.Core.Integration.MobileMessages.NIDUpdateUserTermsStatusRequest nidUpdateUserTermsStatusRequest = new com.Sydavio.Core.Integration.MobileMessages.NIDUpdateUserTermsStatusRequest();
                // The acceptance time from DateTimeUtils.getTimeInSeconds is sent as a decimal
                // string in the ts_terms parameter.
                String ts = Long.toString(DateTimeUtils.getTimeInSeconds());
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("ts_terms", ts));

                final WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
                // Unlike the fetch, this passes null where the fetch passes its built URL.
                final WebServicesUtil.RequestInfo<MobileMessages.NIDUpdateUserTermsStatusResponse> updateUserTermsStatusRequestInfo = new WebServicesUtil.RequestInfo<com.Sydavio.Core.Integration.MobileMessages.NIDUpdateUserTermsStatusResponse>(
                        null,
                        true,
                        TAG,
                        "users/terms",
                        true,
                        WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
                        processRequestResult,
                        null,
                        null,
                        _serverName,
                        null,
                        "users/terms",
                        nidUpdateUserTermsStatusRequest,
                        com.Sydavio.Core.Integration.MobileMessages.NIDUpdateUserTermsStatusResponse.class);
                final String nidAccountTypeString = _activity.getString(R.string.NID_ACCOUNT_TYPE);
                updateUserTermsStatusRequestInfo.nidUserToken = _dbAdapter.getUserCurrent()
                        .getAuthToken(_activity, nidAccountTypeString);
                updateUserTermsStatusRequestInfo.requestMethod = "POST";
                updateUserTermsStatusRequestInfo.nameValuePairs = nameValuePairs;

                final WebServices<MobileMessages.NIDUpdateUserTermsStatusResponse> ws = new WebServices<MobileMessages.NIDUpdateUserTermsStatusResponse>();
                com.Sydavio.Core.Integration.MobileMessages.NIDUpdateUserTermsStatusResponse nidUpdateUserTermsStatusResponse = ws
                        .processRequestWrapper(updateUserTermsStatusRequestInfo);

                if (nidUpdateUserTermsStatusResponse == null)
                {
                    // Server not reachable.
                    String message = processRequestResult.ErrorMessage;
                    if (message == null || message.length() == 0)
                        message = processRequestResult.Message;
                    Log.i(TAG, "Server '" + _serverName + "' not reachable: " + message);
                }
                else if (!nidUpdateUserTermsStatusResponse.IsSuccessResponse())
                {
                    Log.e(TAG, nidUpdateUserTermsStatusResponse.GetErrorString(_activity));
                }
                else
                {
                    Log.i(TAG, "Sydavio ID Terms and Conditions accepted.");
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Error in accepting Sydavio ID Terms and Conditions.", ex);
            }
            // The task has no result to return; success or failure appears only in the log.
            return null;
        }
    }

    /**
     * Acts only on button dismissals. It reports to the target fragment if that implements the
     * listener, otherwise to the activity if that does. With no listener, accept opens the home
     * activity and decline calls logout on the activity.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        try
        {
            if (_userDismissed)
            {
                OnTermsAndConditionsNidAcceptedListener onTermsAndConditionsNidAcceptedListener = null;
                Fragment targetFragment = this.getTargetFragment();
                if (targetFragment != null && targetFragment instanceof OnTermsAndConditionsNidAcceptedListener)
                {
                    onTermsAndConditionsNidAcceptedListener = (OnTermsAndConditionsNidAcceptedListener) targetFragment;
                }
                else if (_activity != null && _activity instanceof OnTermsAndConditionsNidAcceptedListener)
                {
                    onTermsAndConditionsNidAcceptedListener = (OnTermsAndConditionsNidAcceptedListener) _activity;
                }

                if (_termsAndConditionsAccepted == true)
                {
                    if (onTermsAndConditionsNidAcceptedListener != null)
                    {
                        onTermsAndConditionsNidAcceptedListener.onTermsAndConditionsNidAccepted(_this);
                    }
                    else
                    {
                        _activity.startHomeActivity(_activity);
                    }
                }
                else
                {
                    if (onTermsAndConditionsNidAcceptedListener != null)
                    {
                        onTermsAndConditionsNidAcceptedListener.onTermsAndConditionsNidDeclined(_this);
                    }
                    else
                    {
                        _activity.logout(_activity, true);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error in onDismiss", ex);
        }
        finally
        {
            // Placed in finally so the base dismissal handling runs even if a listener callback
            // throws.
            super.onDismiss(dialog);
        }
    }
}
