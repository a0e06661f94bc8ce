/*
 * Logs a user in against the NID server through a form-encoded login call, and falls back to the
 * locally stored user record when the server cannot be reached. authenticate drives the flow:
 * areCredentialsValid posts the email and password and repeats the request once if the reply asks
 * for a logout. Its result is returned unless an unreachable server (NixNotAvailableException) or
 * an unknown host sends control to checkLocalCredentials. The static getSupportedVersion and
 * updateNidUser issue their own requests and report an unreachable server in the same way. The
 * outcome of a login attempt travels in AuthenticationResultNid, which can also hold the raw login
 * response.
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
import com.Sydavio.Core.Utilities.SydavioTimingLogger;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CredentialValidatorNid {
	final static String LOG_TAG = "CredentialValidatorNid"; 
	
	/**   
	 * credential validation will include the following:
	 * - validate credentials against server using login, and then against locally-stored user info, if necessary
	 */
	public AuthenticationResultNid authenticate(AsyncTask<?, ?, ?> task, SydavioActivity act, User user, String acctType) {
		Log.i(LOG_TAG, "authenticate");
		
		// Get local credentials as retrieved from local dispatch.
		String						username	= user.getUsername();
		String						password	= user.getPassword();
		MobileMessages.UserInfoWithSuggestions1000	userInfo	= null;
		
		try {
			// See if the credentials are valid.
			AuthenticationResultNid nixCheckResult = areCredentialsValid( act, username, password );
			userInfo = nixCheckResult.userInfo;
			if (!nixCheckResult.valid) {
				return nixCheckResult;
			}

			// Check for user interrupt.
			if ((task != null) && task.isCancelled()) {
				return new AuthenticationResultNid( false, userInfo, "User cancelled" );
			}
		} catch(Exception e) {
			if(e instanceof NixNotAvailableException || e instanceof UnknownHostException) {
				Log.i(LOG_TAG, "Server is not reachable, validating user credentials against local account");
				// If the server could not be reached at all, then allow the user
				// to log in if the credentials match a local user record.
				
				// Check for user interrupt.
				if ((task != null) && task.isCancelled()) {
					return new AuthenticationResultNid( false, userInfo, "User cancelled" );
				}
				
				// The local lookup is keyed on username, NID user key and organization GUID rather
				// than on a server name.
				AuthenticationResultNid result = checkLocalCredentials( act, user.getNidUserKey(true), user.getOrganizationGuid(),
				                                                      username, password, acctType );
				if (!result.valid) {
					return result;
				}
			} else {
				// Any other exception becomes an invalid result with its message, and no local
				// check is tried.
				return new AuthenticationResultNid( false, userInfo, e.getLocalizedMessage() );
			}
		}

		// On the offline path userInfo is still null, so a successful result carries no user
		// details.
		return new AuthenticationResultNid( true, userInfo, null );
	}
	
	/**
	 * Runs the version check in optional mode, so incompatibility is only logged; an unreachable
	 * server is rethrown and any other failure becomes an invalid result with its message.
	 */
	private AuthenticationResultNid isClientCompatible(SydavioActivity act) throws NixNotAvailableException {
		try {
			getSupportedVersion(act, act.getNixServerName(), act.getMobileMessages(), true);
			return new AuthenticationResultNid( true, null, null );
	    }
	    catch (NixNotAvailableException ex) {
    		// if the server is not available, throw so we can check w/ local creds. 
	    	throw ex;
        } 
	    catch (Exception ex) {
        	// We could not check the client compatibility.
	    	Log.e(LOG_TAG, "Error in callIsClientCompatible.", ex );
        	return new AuthenticationResultNid( false, null, ex.getLocalizedMessage() );
        }
	}
	
	/**
	 * Sends GetSupportedVersionRequest and classifies the reply. No reply throws
	 * NixNotAvailableException, while an error status or an UnsupportedVersion answer builds an
	 * error that is logged and, unless optional is true, thrown. Otherwise the response is
	 * returned. Here the server name goes in the RequestInfo position after the null one, and the
	 * interface-type status is checked against StatusConst.StatusInvalidArgument.
	 */
	public static MobileMessages.GetSupportedVersionResponse  getSupportedVersion(Context context, String nixServerName, MobileMessages mobileMessages, boolean optional) throws Exception {
		Log.i(LOG_TAG, "getSupportedVersion");		

		DbAdapter dbAdapter 				  			= DbAdapter.getInstance();
		MobileMessages.GetSupportedVersionRequest 		request 	= new MobileMessages.GetSupportedVersionRequest();
		MobileMessages.GetSupportedVersionResponse 		response			= null;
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
				                                                                 null, nixServerName,
				                                                                 "GetSupportedVersionRequest", request, responseClass);
		response = new WebServices<MobileMessages.GetSupportedVersionResponse>().processRequestWrapper(requestInfo);	
		
		if (response == null) {
			// Prefers ErrorMessage and falls back to Message when that is null or empty; the text
			// is only logged.
			String errMsg = processRequestResult.ErrorMessage;
			if ((errMsg == null || errMsg.length() == 0)) {
				errMsg = processRequestResult.Message;
			} 
			Log.i( LOG_TAG, "Server at '"+ nixServerName + "' not reachable: "+ errMsg );
			
			throw new NixNotAvailableException();
			
		} else { 
			StringBuffer clientVersions; 
			int i;
			String errorString = "";
			if (!response.IsSuccessResponse()) {	
				// Only if the IS reports it cannot support this explicit client
				// should we consider it incompatible.
				if (response.Status == WebServicesUtil.StatusConst.StatusInvalidArgument &&
					response.StatusDescription.contains("invalid interface type")) {
					errorString = "This application is not supported by the server.";
				} else {
					// Assume any other results mean something else went wrong, 
					// so the action could not be taken at this time.
					errorString = "Unable to check server version: " + response.GetErrorString(context);
				}
			}
			else if (response.SupportedVersion == WebServicesUtil.SydavioProtocolVersions.UnsupportedVersion) {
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
			
			if ( errorString.length() > 0 ) {
				Log.e(LOG_TAG, errorString);					
				if (!optional){
					throw new Exception( errorString );
				}
			}
			else {
				Log.i(LOG_TAG, "status="+ response.Status +", SupportedVersion="+ response.SupportedVersion);
			}				
		} 	
		return response;
	}
	
	/**
	 * Logs the user in at the NID server; a logout reply during login is retried once.
	 */
	private AuthenticationResultNid areCredentialsValid(SydavioActivity act, String username, String password) throws NixNotAvailableException, UnknownHostException {
		String 									errorString						= null;
		MobileMessages.NIDUserLoginResponse 			response						= null;
		WebServicesUtil.ProcessRequestResult		   	processRequestResult			= new WebServicesUtil.ProcessRequestResult();
		
		try {
			// Ask the server to log the user in.
			String nixServerName = act.getNixServerName();
			// The login URL is the server root over HTTPS and ends with a slash, unlike the
			// users/user URL in updateNidUser.
			String serverURL = "https://" + nixServerName + "/";
			MobileMessages.NIDUserLoginRequest request = new MobileMessages.NIDUserLoginRequest();
			// Credentials travel as form pairs named email and password; no fields are set on the
			// request object itself.
			List<NameValuePair> nameValuePairs = new ArrayList<>(2);
			nameValuePairs.add(new BasicNameValuePair("email", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			
			// A user already stored for this server and email supplies its auth token on each
			// attempt; when there is no such user, no token is attached.
			User currUser = DbAdapter.getInstance().getUserWithServerName(nixServerName, username);
			String acctType = act.getString(R.string.NID_ACCOUNT_TYPE);
			Class<?> responseClass = MobileMessages.NIDUserLoginResponse.class;
			
			SydavioTimingLogger timingLogger = new SydavioTimingLogger(LOG_TAG, "login");
			
			// These two flags drive the loop. The first logout reply sets hasRetried and repeats
			// the request, and a second one throws, which the generic catch turns into an invalid
			// result. Trace: replies with logout true then false give two requests and a normal
			// exit; true then true give an invalid result.
			boolean logout = false;
			boolean hasRetried = false;
			
			do {
				// RequestInfo is rebuilt on each pass, so the stored user's token is read again
				// before a retry.
				WebServicesUtil.RequestInfo requestInfo = new WebServicesUtil.RequestInfo(null,
						                                                                  true,
						                                                                  LOG_TAG,
						                                                                  "NIDUserLogin",
						                                                                  true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
						                                                                  processRequestResult,
						                                                                  null, timingLogger,
						                                                                  nixServerName, serverURL,
						                                                                  "login", request, responseClass);

				if(currUser != null) {
					requestInfo.nidUserToken = currUser.getAuthToken(act, acctType);
				}
				requestInfo.nameValuePairs = nameValuePairs;

				response = new WebServices<MobileMessages.NIDUserLoginResponse>().processRequestWrapper(requestInfo);

				if (response == null) {
					String errMsg = processRequestResult.ErrorMessage;
					if ((errMsg == null || errMsg.length() == 0)) {
						errMsg = processRequestResult.Message;
					}
					Log.w(LOG_TAG, "Server '" + nixServerName + "' not reachable: " + errMsg);

					// Thrown from inside the loop, so a missing reply on the retry also leads to
					// the local check.
					throw new NixNotAvailableException();

				}
				else {
					logout = response.logout;

					if (logout && hasRetried) {
						Log.e(LOG_TAG, "Received a logout request during login, but already retried once; not retrying the login.");
						throw new Exception("There was a problem retring login.");
					}
					else if(logout) {
						Log.w(LOG_TAG, "Received a logout request during login; retrying the login.");
						hasRetried = logout;
					}
				}
			} while(logout);

			// Timing is dumped only when the loop ends normally.
			timingLogger.dumpToLog();
			
			// Both branches build the result from the response, and its constructor sets valid
			// from IsSuccessResponse, so the branch only changes what is logged.
			if (response.IsSuccessResponse()) {
				MobileMessages.UserInfoWithSuggestions1000 uinfo = response.user;
				Log.i(LOG_TAG, "Success response: the user is a valid contact - " +
			              String.format("FirstName: %s, LastName: %s", uinfo.name_first, uinfo.name_last));
			    return new AuthenticationResultNid( act, response );			          
			} else {				
				errorString = response.GetErrorString(act); 
				Log.e(LOG_TAG, errorString);				
				return new AuthenticationResultNid( act, response );	
			}			
       } 
       catch (NixNotAvailableException | UnknownHostException ex) {
    	   // Rethrown so authenticate can fall back to the local record; anything else is reported
    	   // below as an invalid result.
    	   throw ex;
       }
       catch (Exception ex) {
        	// We could not validate the User credentials
        	Log.e(LOG_TAG, "Error in ValidateContact.", ex );
        	return new AuthenticationResultNid( false, null, ex.getLocalizedMessage() );
        }
	}
	
	/**
	 * Fetches the current details of a stored NID user with a GET to users/user, passing the
	 * username as the user parameter and the user's auth token. It returns the user info on
	 * success and null when the server answers with an error. It throws NixNotAvailableException
	 * when no reply arrives and rethrows any other exception after logging it.
	 */
	public static MobileMessages.UserInfoWithSuggestions1000 updateNidUser(SydavioActivity act, User nidUser) throws Exception {
		Log.i(LOG_TAG, "updateNidUser nidUser="+nidUser.getFullNameWithEmail());

		MobileMessages.NIDGetUserRequest 						request 						= null;
		String 									errorString						= null;
		MobileMessages.NIDGetUserResponse 						response						= null;
		WebServicesUtil.ProcessRequestResult		   	processRequestResult			= new WebServicesUtil.ProcessRequestResult();
		WebServicesUtil.RequestInfo 					requestInfo						= null;
		
		try {
			// obtain user data from NIX server
			String nixServerName = act.getNixServerName();
			String serverURL = "https://" + nixServerName;
			Class<?> responseClass = MobileMessages.NIDGetUserResponse.class;
			
			List<NameValuePair> nameValuePairs = new ArrayList<>(1);
			nameValuePairs.add(new BasicNameValuePair("user", nidUser.getUsername()));
			
			request = new MobileMessages.NIDGetUserRequest();
			
			SydavioTimingLogger timingLogger = new SydavioTimingLogger(LOG_TAG, "users/user");
			requestInfo	= new WebServicesUtil.RequestInfo(null, true, LOG_TAG, "users/user", true,
					WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, processRequestResult, null, timingLogger, nixServerName, serverURL,
					"users/user", request, responseClass);			
			
			// The HTTP method and the form parameters are set on the RequestInfo after it is
			// built.
			requestInfo.requestMethod = "GET";
			requestInfo.nameValuePairs = nameValuePairs;
			
			String acctType = act.getString(R.string.NID_ACCOUNT_TYPE);
			requestInfo.nidUserToken = nidUser.getAuthToken(act, acctType);
			
			response = new WebServices<MobileMessages.NIDGetUserResponse>().processRequestWrapper(requestInfo);

			// Dumped before the reply is checked, so timing is logged even when no reply came
			// back.
			timingLogger.dumpToLog();
			
			if (response == null) {
				String errMsg = processRequestResult.ErrorMessage;
				if ((errMsg == null || errMsg.length() == 0)) {
					errMsg = processRequestResult.Message;
				} 
				Log.w( LOG_TAG, "Server '"+ nixServerName + "' not reachable: "+ errMsg );
				throw new NixNotAvailableException();				
			} else {
				if (response.IsSuccessResponse()) {
					MobileMessages.UserInfoWithSuggestions1000 uinfo = response.user;
					Log.i(LOG_TAG, "Success response: Got user details successfully - " +
				              String.format("FirstName: %s, LastName: %s", uinfo.name_first, uinfo.name_last));
				    
					return uinfo;
				} else {				
					errorString = response.GetErrorString(act); 
					Log.e(LOG_TAG, errorString);
					// Callers must handle null, which here means the server answered with an error
					// status.
					return null;
		        }
			}
	    } 
	    catch (NixNotAvailableException ex) {
	    	throw ex;
	    }
	    catch (Exception ex) {
	    	// We could not validate the User credentials
	    	Log.e(LOG_TAG, "Error in updateNidUser.", ex );
	    	throw ex;
	    }
	}
	
	private AuthenticationResultNid checkLocalCredentials( SydavioActivity act, long nidUserKey, String organizationGuid,
            															  String username, String password, String acctType) {
		Log.i(LOG_TAG, "checkLocalCredentials");
		Cursor cursor = null;
		try {
			// The stored user is found by username, NID user key and organization GUID, and only
			// the first row is used.
			cursor = DbAdapter.getInstance().getUserCursor(username, nidUserKey, organizationGuid );
			if ( cursor != null && cursor.moveToFirst() )
			{
				// Validate the entered password against the stored user.
				User user = new User(cursor);
				boolean status = user.validatePassword( act, password, acctType );

				if ( ! status ) {				
					// A wrong password and a missing user get different messages, both formatted
					// with the activity's NID server name.
					String errMsg
					= String.format(act.getString( R.string.login_Message_ServerDownLoginInvalid ), act.getNixServerName() );
					return new AuthenticationResultNid( false, null, errMsg );
				}
				return new AuthenticationResultNid( true, null, null );
			} else {
				String errMsg
					= String.format(act.getString( R.string.login_Message_ServerDown ), act.getNixServerName() );
				return new AuthenticationResultNid( false, null, errMsg );
			}
		}
		catch (Exception ex) {	
			// A failure during the lookup is reported with the same message as a missing user.
			Log.e(LOG_TAG, "Error checking local credentials", ex );
			String errMsg
				= String.format(act.getString( R.string.login_Message_ServerDown ), act.getNixServerName() );
			return new AuthenticationResultNid( false, null, errMsg );
		}
		finally {			
			// Runs on every return path above, including the early returns.
			DbAdapter.closeCursor(cursor);
		}
	}
	
	// =============================================
	// Inner classes
	// =============================================		
	public class AuthenticationResultNid {
		/**
		 * valid defaults to true, so the no-argument constructor yields a successful result with
		 * no details.
		 */
		public boolean		valid		 		= true;
		public MobileMessages.UserInfoWithSuggestions1000	userInfo 			= null;
		public String		errorMessage 		= null;		
		/**
		 * Set only by the constructor that takes a login response, and held as the base Response
		 * type.
		 */
		public WebServicesUtil.Response response				= null;

		public AuthenticationResultNid() {
			super();
		}

		public AuthenticationResultNid(boolean valid, MobileMessages.UserInfoWithSuggestions1000 userInfo, String errorMessage) {
			super();
			this.valid = valid;
			this.userInfo = userInfo;
			this.errorMessage = errorMessage;
		}
		
		/**
		 * Every field comes from the login reply: valid from IsSuccessResponse, userInfo from its
		 * user field, and errorMessage from GetErrorString even when the reply is a success.
		 */
		public AuthenticationResultNid(Context ctx, MobileMessages.NIDUserLoginResponse response) {
			super();
			this.response = response;
			this.valid = response.IsSuccessResponse();
			this.userInfo = response.user;
			this.errorMessage = response.GetErrorString(ctx);
		}
	}
	
	/**
	 * Carries no message and marks only that a request got no response.
	 */
	private static class NixNotAvailableException extends Exception{
		private static final long serialVersionUID = 1L;
	}
}
