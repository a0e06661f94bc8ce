/*
 * Drives a sign-up screen that collects an email address and first and last names, then posts them
 * as form fields to the "signup" controller over HTTPS. onCreate loads initial values from the
 * intent extras and then from saved state. The inner views class reads those presenter fields when
 * it fills the edit texts, so onCreate must run before initializeBasicUi. Tapping the action-bar
 * done button or the home item validates the fields and shows a confirmation dialog. The presenter
 * is the dialog's click listener, and its onClick starts CreateNidTask. When the task completes,
 * it opens the login activity on success or shows a dialog chosen by the response status.
 */
package com.Sydavio.Core.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.Sydavio.Core.CommonUi.SydavioScrollView;
import com.Sydavio.Core.CommonUi.ProgressDialogTask;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.FontUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateNidActivityPresenter implements DialogInterface.OnClickListener
{
	public static final String TAG = "CreateNidActivityPresenter";
	
	/* Intent Parameters */
	public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
	/**
	 * These keys name both the intent extras and the Bundle entries, so onCreate reads saved state
	 * with the same keys onSaveInstanceState writes.
	 */
	public static final String FIRST_NAME = "FIRST_NAME";
	public static final String LAST_NAME = "LAST_NAME";
	
	/**
	 * Name under which the running task is registered through the activity's manageTask.
	 */
	private static final String TASK = "CreateNidTask";

	private SydavioActivity _activity;
	private CreateNidActivityViews _views;
	
	/**
	 * These start empty, but onCreate can set them to null because getStringExtra returns null for
	 * an absent extra. Readers therefore check for null as well as length.
	 */
	private String _emailAddress = "";
	private String _firstName = "";
	private String _lastName = "";
	
	public CreateNidActivityPresenter(SydavioActivity activity)
	{
		setActivity(activity);
		_views = new CreateNidActivityViews(activity);
	}
	
	public CreateNidActivityViews getViews()
	{
		return _views;
	}
	
	public void setActivity(SydavioActivity activity)
	{
		_activity = activity;
	}
	
	/**
	 * Saved state is applied after the intent, so it wins. After the activity is recreated, the
	 * text the user typed replaces the original extras.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = _activity.getIntent();
		if (intent != null)
		{
			_emailAddress = intent.getStringExtra(EMAIL_ADDRESS);
			_firstName = intent.getStringExtra(FIRST_NAME);
			_lastName = intent.getStringExtra(LAST_NAME);
		}
		
		if (savedInstanceState != null)
		{
			_emailAddress = savedInstanceState.getString(EMAIL_ADDRESS);
			_firstName = savedInstanceState.getString(FIRST_NAME);
			_lastName = savedInstanceState.getString(LAST_NAME);
		}
	}
	
	/**
	 * The home (up) item submits the form instead of navigating. Only that item returns true; any
	 * other item, or an exception, returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			int id = item.getItemId();
			
			if (id == android.R.id.home)
			{
				createSydavioId();
				return true;
			}
		} 
		catch(Exception ex)
		{
			UiUtils.displayError(TAG, "There was a problem handling this action.", _activity, ex);
		}
		
		return false;
	}
	
	private void createSydavioId()
	{
		String emailAddress = _views.getEmailAddress();
		
		if (emailAddress == null || emailAddress.length() == 0)
		{
			Toast.makeText(_activity, "Fill out all fields before completing.", Toast.LENGTH_LONG).show();
			return;
		}

		String firstName = _views.getFirstName();
		
		if (firstName == null || firstName.length() == 0)
		{
			Toast.makeText(_activity, "Fill out all fields before completing.", Toast.LENGTH_LONG).show();
			return;
		}

		String lastName = _views.getLastName();
		
		if (lastName == null || lastName.length() == 0)
		{
			Toast.makeText(_activity, "Fill out all fields before completing.", Toast.LENGTH_LONG).show();
			return;
		}
		
    	String message = _activity.getString(R.string.createSydavioId_Message_ConfirmationDialog, emailAddress); 
		
		// Passing this as the listener routes the dialog's button press to onClick below.
		UiUtils.displayOptionsDialog(_activity, 0, R.string.createSydavioId_Label_Title_Create, message, R.string.Continue, R.string.cancel, this, null);
	}


	/**
	 * The progress dialog is attached before execute, and the task is then registered with the
	 * activity under TASK.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		try
		{
			CreateNidTask loginTask = new CreateNidTask(_activity, this);
			loginTask.createProgressDialog(_activity, R.string.createSydavioId_Title_LoginProgress, R.string.createSydavioId_Message_LoginProgress);
			loginTask.execute();
			_activity.manageTask(loginTask, TASK);
		}
		catch(Exception ex)
		{
			UiUtils.displayError(TAG, "There was a problem creating the Sydavio ID.", _activity, ex);
		}
	}
	
	/**
	 * A static nested class, so it holds its activity and presenter through explicit fields. The
	 * background step returns the response or null; any exception is kept in _error for
	 * onSafePostExecute.
	 */
	private static class CreateNidTask extends ProgressDialogTask<User, Integer, MobileMessages.NIDUserSignUpResponse> 
	{
		private SydavioActivity _activity;
		private CreateNidActivityPresenter _createNidActivityPresenter;
		private Exception _error;
		
    	public CreateNidTask(SydavioActivity activity, CreateNidActivityPresenter createNidActivityPresenter) 
    	{
    		_activity = activity;
    		_createNidActivityPresenter = createNidActivityPresenter;
    	}
    	
		
		@Override
		protected MobileMessages.NIDUserSignUpResponse doInBackground(User... params) 
		{
			JavaUtils.setCurrentThreadName(TAG, "CreateNidTask");
			
			try
			{
				String nidServicesServerName = _activity.getNixServerName();
				String nidServicesUrl = "https://" + nidServicesServerName + "/";

				MobileMessages.NIDUserSignUpRequest request = new MobileMessages.NIDUserSignUpRequest(); 
				
				CreateNidActivityViews views = _createNidActivityPresenter.getViews();
				// The request object stays empty; the three form fields are sent in
				// nameValuePairs, read from the views on the worker thread.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				
				nameValuePairs.add(new BasicNameValuePair("email", views.getEmailAddress()));
				nameValuePairs.add(new BasicNameValuePair("name_first", views.getFirstName()));
				nameValuePairs.add(new BasicNameValuePair("name_last", views.getLastName()));
				
				WebServices<MobileMessages.NIDUserSignUpResponse> webService = new WebServices<MobileMessages.NIDUserSignUpResponse>();
				
				boolean singleTry = true;
				String activityTag = TAG;
				boolean downloadProject = true;
				// Passed into the request so that its ErrorMessage and Message can be read after a
				// null response.
				WebServicesUtil.ProcessRequestResult processRequestResult = new WebServicesUtil.ProcessRequestResult();
				String controllerName = "signup";
				
				WebServicesUtil.RequestInfo<MobileMessages.NIDUserSignUpResponse> requestInfo = 
						new WebServicesUtil.RequestInfo<MobileMessages.NIDUserSignUpResponse>(null, singleTry, activityTag, controllerName, downloadProject, 
								WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, processRequestResult, null, null, nidServicesServerName, 
								nidServicesUrl, controllerName, request, MobileMessages.NIDUserSignUpResponse.class);
		        
		        requestInfo.nameValuePairs = nameValuePairs;

		        MobileMessages.NIDUserSignUpResponse response = webService.processRequestWrapper(requestInfo);
		        
		        // For a null response, ErrorMessage is used if it is non-empty, otherwise Message.
		        // The thrown exception is caught below and stored in _error.
		        if (response == null)
		        {
		        	//The exception message is not being passed along; so try this...
		        	String exceptionMessage = "";
		        	if (processRequestResult.ErrorMessage != null && processRequestResult.ErrorMessage.length() > 0)
		        		exceptionMessage = processRequestResult.ErrorMessage;
		        	else
		        		exceptionMessage = processRequestResult.Message;
		        			
		        	throw new Exception ("Server '" + nidServicesServerName +  "' not reachable: " + exceptionMessage);
		        }
		        
		        return response;
			}
			catch (Exception ex) 
			{
				Log.e(TAG, "Error in CreateNidTask.", ex);
				// Storing the exception and returning null makes onSafePostExecute show the error
				// dialog.
				_error = ex;
			}
			
			return null;
		}
			
		/**
		 * Nothing is shown if the task was cancelled. When the current context is a
		 * SydavioActivity, it replaces the stored activity, so the dialogs and login start use the
		 * context the task now reports.
		 */
		@Override
		protected void onSafePostExecute(MobileMessages.NIDUserSignUpResponse response)
		{
			super.onSafePostExecute(response);
			
			//And check for null in case the connection failed
			if (!this.isCancelled() && response != null)
			{
				Context context = this.getCurrentContext();
				if (context instanceof SydavioActivity)
					_activity = (SydavioActivity)context;

				// On success, the event is tracked only when the context is a SydavioActivity, and
				// the login activity is started either way.
				if (response.IsSuccessResponse())
				{
					if (context instanceof SydavioActivity)
					{
						_activity.getAnalytics().trackEvent("SydavioIdCreated");
					}
					else
					{
						Log.w(TAG, "context isn't a SydavioActivity in CreateNidTask, so app monitoring can't be recorded");
					}
					
					_activity.startLoginActivity(_activity);
				}
				else
				{
					//check for the email address existing...
					if (response.Status == 400)
					{
						// Status 400 shows the already-exists message and 403 shows the forbidden
						// message. Any other failure shows the server's error string.
						int titleId = R.string.createSydavioId_Label_Title_Create;
						int messageId = R.string.createSydavioId_Message_AlreadyExists;
						int positiveButtonId = R.string.ok;
						UiUtils.displayMessageDialog(_activity, 0, titleId, messageId, positiveButtonId);
					}
					//forbidden
					else if (response.Status == 403)
					{
						UiUtils.displayMessageDialog(_activity, 0, R.string.createSydavioId_Label_Title_Create, R.string.createSydavioId_Message_Forbidden, R.string.ok);
					}
					else
					{
						UiUtils.displayMessageDialog(_activity, 0, R.string.createSydavioId_Label_Title_Create, response.GetErrorString(_activity), R.string.ok);
					}
				}
			}
			else if (!this.isCancelled() && _error != null)
			{
				// A null response with no stored error shows nothing.
				UiUtils.displayError(TAG, "There was a problem creating the Sydavio ID.", getCurrentContext(), _error);
			}
		}
	}
	
	/**
	 * Saves the current field text, with the email trimmed and lowercased, under the keys onCreate
	 * reads back.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString(EMAIL_ADDRESS, _views.getEmailAddress());
		outState.putString(FIRST_NAME, _views.getFirstName());
		outState.putString(LAST_NAME, _views.getLastName());
	}
	
	/**
	 * An inner class, so it reads the presenter's _emailAddress, _firstName and _lastName when
	 * filling the fields.
	 */
	public class CreateNidActivityViews implements SydavioScrollView.SydavioOnLayoutChangeListener, View.OnClickListener
	{
		private SydavioActivity _activity;
		private ActionBar _actionBar;

		private EditText _emailEditText;
		private EditText _firstNameEditText;
		private EditText _lastNameEditText;
		private ImageButton _clearEmailAddressButton; 
		private View _doneButton;
		private TextView _titleTextView;
		
		public CreateNidActivityViews(SydavioActivity activity)
		{
			setActivity(activity);
		}
		
		public void setActivity(SydavioActivity activity)
		{
			_activity = activity;
		}
		
		/**
		 * The email parameter is set first but is replaced by the presenter's _emailAddress when
		 * that is non-empty, which also switches the title to the unrecognized variant. A call
		 * with "a@b" while _emailAddress is "c@d" shows "c@d" under that title.
		 */
		public void initializeBasicUi(ActionBar actionBar, int emailEditTextId, String emailAddress, int firstNameEditTextId, int lastNameEditTextId, int clearEmailAddressButtonId, int titleTextViewId)
		{
			_actionBar = actionBar;
			
			_emailEditText = (EditText)_activity.findViewById(emailEditTextId);
			_emailEditText.setText(emailAddress);
			int titleId = R.string.createSydavioId_Label_Title_Create;
			if (_emailAddress != null && _emailAddress.length() > 0)
			{
				_emailEditText.setText(_emailAddress);
				titleId = R.string.createSydavioId_Label_Title_Unrecognized;
			}
			
			_firstNameEditText = (EditText)_activity.findViewById(firstNameEditTextId);
			if (_firstName != null && _firstName.length() > 0)
			{
				_firstNameEditText.setText(_firstName);
			}
			
			_lastNameEditText = (EditText)_activity.findViewById(lastNameEditTextId);
			
			if (_lastName != null && _lastName.length() > 0)
			{
				_lastNameEditText.setText(_lastName);
			}
			
			// The clear button and the done button both route to this class's onClick.
			_clearEmailAddressButton = (ImageButton)_activity.findViewById(clearEmailAddressButtonId);
			_clearEmailAddressButton.setOnClickListener(this);
			
			TextView titleTextView = (TextView)_activity.findViewById(titleTextViewId);
			FontUtils.setTypeface(titleTextView, FontUtils.getFontDanielBlack(_activity));
			
			// The title is set on both the action bar and the custom view. The default title is
			// then hidden, so the custom view's TextView is the one shown.
			_actionBar.setTitle(titleId);
			_actionBar.setCustomView(R.layout.actionbarcustomviewcheckbutton);	
	        _actionBar.setDisplayShowCustomEnabled(true);
	        _actionBar.setDisplayShowTitleEnabled(false);			
	        _actionBar.setDisplayShowHomeEnabled(false);
	        
	        View customActionBarLayoutView = _actionBar.getCustomView();
	        TextView actionBarTitleTextView = (TextView)customActionBarLayoutView.findViewById(R.id.actionBarCustomViewCheckButton_TextView_Title);
	        actionBarTitleTextView.setText(titleId);

			_doneButton = customActionBarLayoutView.findViewById(R.id.actionBarCustomViewCheckButton_TextView);
			_doneButton.setOnClickListener(this);
		}
		
		@Override
		public void onLayoutChange()
		{
		}
		
		public void onResume()
		{
			// Hides the logout menu item on this screen.
			_activity.setMenuButtonVisible(R.id.menu_actionbar_logout, false);
		}
		
		public String getEmailAddress()
		{
			// Requires initializeBasicUi to have run, since the EditText fields are assigned only
			// there.
			return _emailEditText.getText().toString().trim().toLowerCase();
		}
		
		public void setEmailAddress(String emailAddress)
		{
			_emailEditText.setText(emailAddress);
		}
		
		public String getFirstName()
		{
			return _firstNameEditText.getText().toString().trim();
		}
		
		public String getLastName()
		{
			return _lastNameEditText.getText().toString().trim();
		}

		@Override
		public void onClick(View view)
		{
			// The clear button empties the email field. The done button runs the same validation
			// and confirmation as the home item.
			int id = view.getId();
			
			if (id == _clearEmailAddressButton.getId())
			{
				setEmailAddress("");
			}
			else if (id == R.id.actionBarCustomViewCheckButton_TextView)
			{
				createSydavioId();
			}
		}
	}
}
