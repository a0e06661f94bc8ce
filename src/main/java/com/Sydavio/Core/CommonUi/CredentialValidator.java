/*
 * Decides whether a user may log in against a server, in three ordered stages driven by
 * authenticate: a client version check through GetSupportedVersion, a token check through
 * ValidateContact, and a password check against the locally stored user row. The local check runs
 * only when a server call gets no response at all. Each stage reports through an
 * AuthenticationResult, and the first invalid one is returned as it is. An unreachable server is
 * signalled by the private NixNotAvailableException, which is how the stages hand control to the
 * local check. A successful ValidateContact also stores the terms-and-conditions flag and text on
 * the validator instance, where the two getters expose them afterwards.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.Sydavio.Core.Activities.SydavioActivity;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.Installation;

public class CredentialValidator {
	/**
	 * Set only by a successful ValidateContact in areCredentialsValid, so these read their
	 * defaults until authenticate has reached that stage on this instance.
	 */
	private String		_termsAndConditions;
	private boolean		_needToAcceptTermsAndConditions;

	public String getTermsAndConditions() {
		return _termsAndConditions;
	}
	
	public boolean getNeedToAcceptTermsAndConditions(){
		return _needToAcceptTermsAndConditions;
	}
	 
	/**   
	 * credential validation will include the following:
	 * - check client compatibility with server using GetSupportedVersion
	 * - validate credentials against server using ValidateContact
	 * - if the server cannot be reached, validate credentials against locally-stored user info
	 * In optional mode, version check failures do not block the login.
	 */
	public AuthenticationResult authenticate(AsyncTask<?, ?, ?> task, SydavioActivity act, User user, String acctType, String serverName, boolean isOptionalMode) {
		// Get local credentials as retrieved from local dispatch.
		String		username	= user.getUsername();
		String		password	= user.getPassword();
		// The server check sends only the token; username and password are kept for the offline
		// fallback.
		String		token		= user.getToken(act, acctType, false);
		// These defaults survive into the final result when the offline path succeeds: no contact
		// info, no terms text and a false acceptance flag.
		MobileMessages.ContactInfo	contactInfo = null;
		String termsAndConditions = null;
		boolean needToAcceptTermsAndConditions = false;
		
		try {
			// A NixNotAvailableException falls through to the local credential check.
			AuthenticationResult clientCheckResult = isClientCompatible(act, serverName, isOptionalMode);
			if (!clientCheckResult.valid) {
				return clientCheckResult;
			}
			
			// Check for user interrupt.
			if ((task != null) && task.isCancelled()) {
				// Status 0 is used for every result built in this class except a ValidateContact
				// failure, which carries the server's status.
				return new AuthenticationResult( false, contactInfo, "User cancelled",  0 );
			}
			
			// See if the credentials are valid.
			AuthenticationResult nixCheckResult = areCredentialsValid( act, serverName, token );
			// Kept in locals so the success result built at the end carries them; on failure the
			// check's own result is returned instead.
			contactInfo = nixCheckResult.contactInfo;
			needToAcceptTermsAndConditions = nixCheckResult.NeedToAcceptTermsAndConditions;
			termsAndConditions = nixCheckResult.TermsAndConditions;
			if (!nixCheckResult.valid) {
				return nixCheckResult;
			}

			// Check for user interrupt.
			if ((task != null) && task.isCancelled()) {
				return new AuthenticationResult( false, contactInfo, "User cancelled",  0 );
			}
		} catch (NixNotAvailableException e) {
			Log.i(LOG_TAG, "NIX is not reachable, validating user credentials against local account");
			// If the server could not be reached at all, then allow the user
			// to log in if the credentials match a local user record.
			
			// Check for user interrupt.
			if ((task != null) && task.isCancelled()) {
				return new AuthenticationResult( false, contactInfo, "User cancelled",  0 );
			}
			
			// The row is looked up by the server name stored on the User, not by the serverName
			// argument.
			AuthenticationResult result = checkLocalCredentials( act, user.getServerName(), username, password, acctType );
			if (!result.valid) {
				return result;
			}
		}
		// Reached after both server checks pass or after a successful local check; on the local
		// path contactInfo and termsAndConditions are null and the flag is false.
		return new AuthenticationResult(true, contactInfo, null, 0, needToAcceptTermsAndConditions, termsAndConditions);
	}
	
	/**
	 * Turns the version check into a result: valid when getSupportedVersion returns, valid with
	 * the exception's message when the server is unreachable in optional mode, a rethrow when it
	 * is unreachable otherwise, and invalid with the message for any other failure. That message
	 * is null for the unreachable case, since NixNotAvailableException is built without one; the
	 * incompatibility Exception thrown in mandatory mode supplies its text.
	 */
	private AuthenticationResult isClientCompatible(SydavioActivity act, String serverName, boolean isOptionalMode) throws NixNotAvailableException{
		try {
			getSupportedVersion(act, serverName, act.getMobileMessages(), isOptionalMode);
			return new AuthenticationResult( true, null, null, 0 );
	    } 
	    catch (NixNotAvailableException ex) {
	    	if (isOptionalMode) {
	    		return new AuthenticationResult( true, null, ex.getLocalizedMessage(), 0 );
	    	} else {
	    		throw ex;
	    	}
        } 
	    catch (Exception ex) {
        	// We could not check the client compatibility.
	    	Log.e(LOG_TAG, "Error in callIsClientCompatible.", ex );
        	return new AuthenticationResult( false, null, ex.getLocalizedMessage(), 0 );
        }
	}
	
	
	/**
	 * Sends GetSupportedVersionRequest with this client's version list and classifies the reply.
	 * No reply throws NixNotAvailableException, while an error status or an unsupported-version
	 * answer builds an error string that is logged and, unless optional is true, thrown as a plain
	 * Exception. The response is returned whenever nothing is thrown, so in optional mode callers
	 * get it even when it reports incompatibility.
	 */
	public static MobileMessages.GetSupportedVersionResponse  getSupportedVersion(Context context, String serverName, MobileMessages mobileMessages, boolean optional) throws Exception {
		DbAdapter dbAdapter 				  			= DbAdapter.getInstance();
		MobileMessages.GetSupportedVersionRequest 		request 						= new MobileMessages.GetSupportedVersionRequest();
		MobileMessages.GetSupportedVersionResponse 		response						= null;
		WebServicesUtil.ProcessRequestResult		   	processRequestResult			= new WebServicesUtil.ProcessRequestResult();

												
		request.InterfaceType = 1;
		request.ClientVersions = mobileMessages.getClientVersions();
		Class<?> responseClass = MobileMessages.GetSupportedVersionResponse.class;
		
		WebServicesUtil.RequestInfo requestInfo = new WebServicesUtil.RequestInfo(null,
				                                                                 true,
				                                                                 LOG_TAG,
				                                                                 "Get supported client versions",
				                                                                 true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, processRequestResult,
				                                                                 dbAdapter, null,
				                                                                 serverName, null,
				                                                                 "GetSupportedVersionRequest", request, responseClass);
		response = new WebServices<MobileMessages.GetSupportedVersionResponse>().processRequestWrapper(requestInfo);	
		
		if (response == null) {
			// Prefers ErrorMessage and falls back to Message when that is null or empty; the text
			// is only logged, never returned.
			String errMsg = processRequestResult.ErrorMessage;
			if ((errMsg == null || errMsg.length() == 0)) {
				errMsg = processRequestResult.Message;
			} 
			Log.i( LOG_TAG, "NIX '"+ serverName + "' not reachable: "+ errMsg );
			
			throw new NixNotAvailableException();
			
		} else {  
			StringBuffer clientVersions; 
			int i;
			String errorString = "";
			if (!response.IsSuccessResponse()) {			
				// Only if the IS reports it cannot support this explicit client
				// should we consider it incompatible.
				if (response.Status == STATUS_INVALID_INTERFACE_TYPE &&
					response.StatusDescription.contains("invalid interface type")) {
					errorString = "This application is not supported by the server.";
				} else {
					// Assume any other results mean something else went wrong, 
					// so the action could not be taken at this time.
					errorString = "Unable to check server version: " + response.GetErrorString(context);
				}
			}
			else if (response.SupportedVersion == CLIENT_IS_NOT_SUPPORTED) {
				clientVersions = new StringBuffer(); 
				// Joins the sent versions with commas for the message, so versions 3 and 4 give
				// "3, 4".
				for (i = 0; i < request.ClientVersions.length; i++) {
					if (i != 0) {
						clientVersions.append(", ");						
					}
					clientVersions.append(request.ClientVersions[i]);					
				}
					
				errorString = "This client is incompatible with the server. " +
							  response.GetErrorString(context) + " " +
							  String.format("(Current supported versions from the client: %s)", clientVersions); 
			}		
			
			// An empty errorString means the server gave a success status and did not report the
			// client as unsupported.
			if ( errorString.length() > 0 ) {
				Log.e(LOG_TAG, errorString);					
				if (!optional){
					throw new Exception( errorString );
				}
			}
			else {
				Log.i("CredentialValidator", "status="+ response.Status +", SupportedVersion="+ response.SupportedVersion);
			}		
		} 	
		return response;
	}
	
	
	
	/**
	 * Validates the user token against the server using ValidateContact.
	 */
	private AuthenticationResult areCredentialsValid(SydavioActivity act, String serverName, String token) throws NixNotAvailableException {
		MobileMessages.ContactInfo contactInfo = null;

		MobileMessages.ValidateContactRequest 			request 						= null;
		String 									errorString						= null;
		MobileMessages.ValidateContactResponse 			response						= null;
		WebServicesUtil.ProcessRequestResult		   	processRequestResult			= new WebServicesUtil.ProcessRequestResult();
						
		try {
			// Tell the NIX server to validate the Contact.			
			
			String validateContactRequestMethodName = act.getWebServiceAppInfo().ValidateContactRequestMethodName;			
			// The request carries client app information and the user token; the method name comes
			// from the activity's web service app info.
			request = new MobileMessages.ValidateContactRequest();
			request.ClientInfo = Installation.getClientAppInformation(act);
			request.UserToken = token;		
			Class<?> responseClass = MobileMessages.ValidateContactResponse.class;			
			
			WebServicesUtil.RequestInfo requestInfo = new WebServicesUtil.RequestInfo(null,
					                                                                 true,
					                                                                 LOG_TAG,
					                                                                 "Validate Contact",
					                                                                 true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
					                                                                 processRequestResult,
					                                                                 null, null,
					                                                                 serverName, null,
					                                                                 validateContactRequestMethodName,
					                                                                 request, responseClass);
			
			response = new WebServices<MobileMessages.ValidateContactResponse>().processRequestWrapper(requestInfo);		
			
			if (response == null) {
				String errMsg = processRequestResult.ErrorMessage;
				if ((errMsg == null || errMsg.length() == 0)) {
					errMsg = processRequestResult.Message;
				} 
				Log.i( LOG_TAG, "Server '"+ serverName + "' not reachable: "+ errMsg );
				
				// Getting no reply at all is the only case that leaves as an exception, which lets
				// authenticate switch to the local check.
				throw new NixNotAvailableException();
				
			} else {
				if (response.IsSuccessResponse()) {
					contactInfo = contactInfoFromValidateContactResponse( response );
					
					Log.i(LOG_TAG,
			              "Success response: the user is a valid contact - " +
			              String.format("FirstName: %s, LastName: %s, Internal: %s, NeedToAcceptTermsAndConditions: %s",
			            		  response.FirstName, response.LastName,
			            		  response.InternalUser, response.NeedToAcceptTermsAndConditions ));
			          
			        // The flag is always overwritten, but the terms text only when acceptance is
			        // needed, so the text field keeps its earlier value when the flag is false.
			        _needToAcceptTermsAndConditions = response.NeedToAcceptTermsAndConditions;
			        if ( _needToAcceptTermsAndConditions )
			        	_termsAndConditions = response.TermsAndConditions;
			        
			        return new AuthenticationResult( true, contactInfo, null, 0, response.NeedToAcceptTermsAndConditions, response.TermsAndConditions );	
				} else {				
					errorString = response.GetErrorString(act); 
					Log.e(LOG_TAG, errorString);
					// The server's status is passed through as the result's status code.
					int failureReasonCode = response.Status;
					return new AuthenticationResult( false, contactInfo, errorString,  failureReasonCode );
				}
			}
			
       } 
       catch (NixNotAvailableException ex) {
    	   // Rethrown ahead of the generic catch below, which would otherwise turn an unreachable
    	   // server into a plain invalid result and skip the local fallback.
    	   throw ex;
       }
       catch (Exception ex) {
        	// We could not validate the User credentials
        	Log.e(LOG_TAG, "Error in ValidateContact.", ex );
        	return new AuthenticationResult( false, null, ex.getLocalizedMessage(), 0 );
        }
	}
	

		
	/**
	 * Outcome of one validation stage. As a non-static inner class it is created from the
	 * validator's instance methods. The four-argument constructor leaves
	 * NeedToAcceptTermsAndConditions false and TermsAndConditions null.
	 */
	public class AuthenticationResult {
		public boolean		valid		 		= true;
		public MobileMessages.ContactInfo	contactInfo 		= null;
		public String		errorMessage 		= null;
		public int 			status 				= 0;
		
		public boolean NeedToAcceptTermsAndConditions;
		public String TermsAndConditions;
		
		public AuthenticationResult() {
			super();
		}
		
		public AuthenticationResult(boolean valid, MobileMessages.ContactInfo contactInfo, String errorMessage, int status, boolean needToAccept, String terms) {
			this(valid, contactInfo, errorMessage, status);
	        NeedToAcceptTermsAndConditions = needToAccept;
	        TermsAndConditions = terms;
		}

		public AuthenticationResult(boolean valid, MobileMessages.ContactInfo contactInfo, String errorMessage, int status) {
			super();
			this.valid = valid;
			this.contactInfo = contactInfo;
			this.errorMessage = errorMessage;
			this.status  = status;
		}
	}
	
	/**
	 * Copies the contact fields of a successful ValidateContact reply into a new ContactInfo;
	 * InternalUser maps to Internal.
	 */
	static private MobileMessages.ContactInfo contactInfoFromValidateContactResponse(MobileMessages.ValidateContactResponse resp) {
		MobileMessages.ContactInfo ret = new MobileMessages.ContactInfo();
		
		ret.Company = resp.Company;
		ret.ContactId = resp.ContactId;
		ret.EmailAddress = resp.EmailAddress;
		ret.FirstName = resp.FirstName;
		ret.LastName = resp.LastName;
		ret.PhoneNumberMobile = resp.PhoneNumberMobile;
		ret.PhoneNumberWork = resp.PhoneNumberWork;
		ret.Internal = resp.InternalUser;
		
		return ret;
	}
	
	
	/**
	 * Carries no message and marks only that a request got no response. Because it is private,
	 * outside callers of the public getSupportedVersion can catch it only as Exception.
	 */
	private static class NixNotAvailableException extends Exception{
		private static final long serialVersionUID = 1L;
	}
	
	/*
	 * Used when the server cannot be reached: the credentials are checked
	 * against the locally stored user record for the server.
	 */
	private AuthenticationResult checkLocalCredentials( SydavioActivity act, String serverName, String username,
			                                            String password, String acctType )
	{
		boolean status;
		Cursor cursor = null;
		try {
			// Only the first matching row is used.
			cursor = DbAdapter.getInstance().getUserWithServerNameCursor(serverName, username);
			if ( cursor != null && cursor.moveToFirst() )
			{
				// Validate the entered password against the stored user.
				User user = new User(cursor);
				status = user.validatePassword( act, password, acctType );
				
				if (status) {
					// Valid credentials located locally.
					return new AuthenticationResult( true, null, null, 0 );
				}
				
				// A stored user with a different password and a missing user get different
				// messages, both formatted with the server name.
				String errMsg
					= String.format(act.getString( R.string.login_Message_ServerDownLoginInvalid ), serverName );
				return new AuthenticationResult( false, null, errMsg, 0);
			}
			else {
				String errMsg
					= String.format(act.getString( R.string.login_Message_ServerDown ), serverName );
				return new AuthenticationResult( false, null, errMsg, 0 );
			}
		}
		catch (Exception ex) {	
			// A failure during the lookup is reported with the same message as a missing user.
			Log.e(LOG_TAG, "Error checking local credentials", ex);
			String errMsg
				= String.format(act.getString( R.string.login_Message_ServerDown ), serverName );
			return new AuthenticationResult( false, null, errMsg, 0 );
		}
		finally {			
			// Runs on every return path above, including the early returns.
			DbAdapter.closeCursor(cursor);
		}
	}
		
	// =============================================================================
	// Private constants
	// =============================================================================
	private final static Integer STATUS_INVALID_INTERFACE_TYPE = 16;

	private final static Integer CLIENT_IS_NOT_SUPPORTED = -1;
	private final static String LOG_TAG = "CredentialValidator";
}
