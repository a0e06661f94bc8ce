package com.Sydavio.Core.Integration;

import android.content.Context;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.DownloadProjectCommonParameters;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class WebServicesUtil {

	private static final String TAG = "WebServicesUtil";

	// Force all upload project file chunk calls to include URLs to upload in the same response
	public static final int GetUploadProjectFileLinksResponseChunkURLInfoBatchSize = 2000000;
	
	// 'true' signals infinite retry, 'false' otherwise
	public static final boolean RetryForever = false;
	
	public static final int RetryDownloadMax = 3;
	public static final int RetryUploadMax = 3;

	public static final int DataFormatJSON = 1;
	
	public static final int InterfaceTypeMobile = 1; // MobileInterface_Mobile of MobileMessage.proto
	
	// Logs a successful project download response, otherwise records the error for the project download
	public static boolean checkProjectDownloadResponse(Response response, DownloadProjectCommonParameters parameters,
			String tag) throws Exception {
		// Only the success path logs with the caller's tag. On failure one project error of type
		// Project is recorded with the text from GetErrorString, looked up with
		// parameters.context, and the method returns false rather than throwing; exceptions come
		// only from the error insert or the lookup.
		if (response.IsSuccessResponse()) {
			Log.v(tag, parameters.methodName + " was successful!");
			return true;
		}
		com.Sydavio.Core.SydavioItems.Error.insertProjectErrorDownload(parameters, DbAdapter.Errors.ErrorType.Project,
				response.GetErrorString(parameters.context));
		return false;
	}
	
	/**
	 * Response.Status is compared against these values in IsSuccessResponse and GetErrorString, so
	 * changing a number changes how a reply is classified and which message is shown. Values up to
	 * 60 are application codes and values from 200 are HTTP status codes; 28, 30 and 31 have no
	 * constant here. Being compile-time constants, they can serve as case labels even though this
	 * class is not static.
	 */
	public class StatusConst {
		// Success they would probably return in the status element
		public static final int StatusSuccess = 0;

		public static final int StatusInternalUserOnly = 1;

		// Not logged in codes
		public static final int StatusUserNotAllowed = 2;
		public static final int StatusInvalidLogin = 3;

		// Project codes - they would probably return in the error code element
		public static final int StatusProjectNotFound = 4;
		public static final int StatusProjectUnavailable = 5;

		public static final int StatusProjectCenterServerNotFound = 6; // NGInfoEx is unable to contact ProjectCenter server

		// Generic error codes - would probably return in the error code element
		public static final int StatusTimeoutProcessingRequest = 7; // The call to ProjectCenter.NET timed out

		// Projectitem object codes - they would probably return in the error
		// code element
		public static final int StatusItemNotFound = 8; // Items specified in the request that were not found

		// Document codes - they would probably return in the error code element
		public static final int StatusFileNotFound = 9; // File specified in the request was not found

		// User contact information codes
		public static final int StatusContactNotFound = 10; // Contact info is not found for a user

		// Unknown error codes - these should never really happen
		public static final int StatusUnknown = 11; // An error has occurred, but we don't know why

		public static final int StatusRequestNotSupported = 12;
		public static final int StatusDataFormatNotSupported = 13;
		public static final int StatusDataNotParsable = 14;
		public static final int StatusDataNotSerializable = 15;
		public static final int StatusInvalidArgument = 16;
		public static final int StatusFileAlreadyExists = 17;
		public static final int StatusTransportError = 18;

		// Objects changed since the last attempt to access those objects
		public static final int StatusItemModified = 19;
		public static final int StatusFileNotInProjectFolder = 20;
		public static final int StatusFileAccessDenied = 21;
		public static final int StatusLicenseNotAllowed = 22;
		public static final int StatusItemAlreadyExists = 23;
		public static final int StatusActivityHiddenOnNix = 24;
		public static final int StatusIntegrationNotFound = 25;
		public static final int StatusProjectMoved = 26;
		public static final int StatusNotLicensed = 27;
		public static final int StatusContactNotAssociatedWithCompany = 29;

		public static final int StatusProjectNotOnInfoExchange = 32;

		public static final int StatusExternalProjectNotFound = 33;

		public static final int StatusNoSubscribedProjects = 34;

		// Contact email not specified for current login user
		public static final int StatusContactEmailNotSpecified = 35;

		public static final int StatusWorkflowError = 36;

		public static final int StatusUserNotOnProjectTeam = 37;

		public static final int StatusUserDoesNotHaveInfoExchangeAccess = 38;

		// The entire ActivityCenter is unavailable and can't be queried for or operated upon
		public static final int StatusActivityCenterNotOnInfoExchange = 39;

		public static final int StatusUserPermssionsNotSufficient = 40;

		public static final int StatusProjectNotPublished = 41;

		// The Company that is specified in the request as a Team Member was not found on the Project Team
		public static final int StatusProjectTeamMemberNotFound = 42;

		public static final int StatusApplicationNotRecognized = 43;

		// The server no longer recognizes the particular type of Object sent up from the device
		public static final int StatusObjectTypeNotSupported = 44;

		public static final int StatusNIDNoAssociatedUser = 45;

		public static final int StatusNIDExternalUsersOnly = 46;

		public static final int StatusNIDInvalidHashword = 47;

		public static final int StatusClientNotSupported = 48;

		public static final int StatusProjectNotAccessible = 49;

		public static final int StatusLoginUserNotFound = 50; // User not found on server during login

		public static final int StatusNIDExternalUserIsNowInternalUser = 51; // User is now an internal user

		public static final int StatusWorkflowErrorInvalidProjectItemType = 52; // The@object@type@differs@from@the@object@type@request@corresponding
		// to@the@file@name.The@request@cannot@be@sent.www

		public static final int StatusWorkflowErrorForwardItemAlreadyExists = 53; // A@Forward@Transfer@request@cannot@be@created.The@following@fields@of@the@[ItemName]@object@have@changed@since@the@request@was@sent:@[PropertyName].Accept,@reject@or@discard@the@request@and@then@try@again.www

		public static final int StatusWorkflowErrorForwardItemNotExpectedOrPreviouslyReceived = 54; // An@error@occurred@when@processing@the@received@[ItemName].There@is@no@matching@Response@being@requested@(@or@this@Response@has@been@previously@received@and@successfully@processed)@from@a@company@or@project@connected@to@for@that@[ItemName]@that@corresponds@to@ID@#@{0}
		public static final int StatusWorkflowErrorForwardTransmittalAlreadyExists = 55;// A@Forward@Transmittal@request@cannot@be@created.The@following@fields@of@the@[ItemName]@project@item@object@have@changed@since@the@request@was@sent:@[PropertyName].Accept,@reject@or@discard@the@Forward@Transfer@request@and@then@try@again.At@least@one@of@the@fields@in@the@list@has@changed.
		public static final int StatusWorkflowErrorForwardTransferAlreadyExists = 56;// A@Forward@Transfer@request@cannot@be@created.The@following@fields@of@the@[ItemName]@folder@have@changed@since@the@request@was@sent:@[PropertyName].Accept,@reject@or@discard@the@Forward@Transfer@request@and@then@try@again.At@least@one@of@the@fields@in@the@list@has@changed.
		public static final int StatusWorkflowErrorResponseItemNotFound = 57;// The@corresponding@Sent@[RequestType]@no@longer@exists@in@the@remote@Info@Exchange@Server.The@processing@of@this@received@Response@will@be@cancelled@and@discarded.There@may@be@other@actions@and@subsequent@communications@required@due@to@this.
		public static final int StatusWorkflowErrorResponseTransmittalAlreadyExists = 58; // A@state@change@of@the@[ItemName]@cannot@be@initiated.The@following@fields@of@the@[ItemName]@project@item@object@have@changed@since@the@request@was@sent:@[PropertyName].Accept,@reject@or@discard@the@Forward@Transfer@request@and@then@try@again.At@least@one@of@the@fields@in@the@list@has@changed.
		public static final int StatusWorkflowErrorResponseTransferAlreadyExists = 59;// A@state@change@of@the@[ItemName]@folder@cannot@be@initiated.The@following@fields@of@the@[ItemName]@folder@have@changed@since@the@request@was@sent:@[PropertyName].Accept,@reject@or@discard@the@Forward@Transfer@request@and@then@try@again.At@least@one@of@the@fields@in@the@list@has@changed.
		public static final int StatusErrorParsingFile = 60;// "Error@parsing@file"

		// Generic HTTP codes; like StatusUnknown these indicate a problem with
		// the web service connection.

		// REST codes
		public static final int StatusOK = 200;
		public static final int StatusCreated = 201;
		public static final int StatusAccepted = 202;
		public static final int StatusNoContent = 204;

		// Not logged in codes
		public static final int StatusBadRequest = 400;
		public static final int StatusUnauthorized = 401;
		public static final int StatusPaymentRequired = 402;
		public static final int StatusForbidden = 403;

		//Invalid resource requested
		public static final int StatusNotFound = 404;
		public static final int StatusMethodNotAllowed = 405;
		public static final int StatusGone = 410;

		public static final int StatusInternalServerError = 500;
		public static final int StatusNotImplemented = 501;
	}

	/**
	 * Each value is the version in the name with a trailing zero, e.g. Version92 is 920 and
	 * Version102 is 1020, so plain integer comparison orders versions correctly, and
	 * UnsupportedVersion (-1) is below all of them.
	 */
	public static class SydavioProtocolVersions {
		public final static int UnsupportedVersion = -1;
		public final static int Version80		= 800;
		public final static int Version92		= 920;
		public final static int Version100 		= 1000;
		public final static int Version101 		= 1010;
		public final static int Version102 		= 1020;
		public final static int Version110		= 1100;
	}
	
	/**
	 * ErrorMessage starts null while Message starts empty, so code reading ErrorMessage needs a
	 * null check.
	 */
	public static class ProcessRequestResult {
		// Message given to caller of the operation
		public String Message = "";
		
		// Error message to log instead of message
		public String ErrorMessage;
		
		// Indicate whether or not the batch size should be reduced if possible
		public boolean BatchSizeChanged;
		
		// If an error occurs the Retry boolean will attempt to retry the request again 
		// (up to a max # of times) if true
		public boolean Retry;
		
		public boolean IgnoreResult;
	}
	
	// RequestInfo is a utility class for passing Web Services request parameters around
	public static class RequestInfo<T extends Response> {
		
		public String TAG;
		
		// If new project was created and available on server for downloads 
		// projectToDownload should be passed to trigger download of project on server
		// after operation is complete.
		public Project projectToDownload;
		
		// If singleTry is true the method will attempt the web request only once, else
		// the method will allow for retries if they are determined necessary.
		public boolean singleTry;
		
		// Method to request server to do which is passed as query string parameter
		public String operation;
		
		// Type of request being made
		public String requestType;
		
		// Data is to be requested in JSON format for this request
		public int dataFormat;
		
		// User token from logging in or that's being acted on
		public String nidUserToken = null;
		
		// POST or GET
		public String requestMethod = "POST";
		
		// Mobile server version (ex: "4.0")
		public String clientVersion;
		
		// Mobile server application information (ex: "Sydavio For Android/5.0 (Samsung Galaxy S; Android 2.2.1)")
		public String appInfo;
		
		// Mobile server application name for use in HTTP Request User-Agent header
		public String callerHttpRequestUserAgentAppName;
		
		// If true and downloadProject it triggers a check of whether projects found or 
		// updated on the server.
		public boolean downloadProject;
		
		// Type of batch size to be requested
		public int batchSizeType;
		
		public ProcessRequestResult result;
		
		public DbAdapter dbAdapter;
		
		public SydavioTimingLogger timingLogger;
		
		public List<NameValuePair> nameValuePairs;
		
		public String requestData;
		
		public String serverName;
		
		public String authUrl;
		
		public MobileMessages.Request request;
	    
		/**
		 * Holds the concrete Response subclass at run time, since the type parameter T alone is
		 * erased.
		 */
		public Class<T> responseClass;
		
		/**
		 * Copies dbAdapter, serverName and authUrl from downloadProjectCommonParameters, which
		 * therefore must not be null. Fields such as nameValuePairs, requestData, nidUserToken,
		 * dataFormat, clientVersion and appInfo are not set by either constructor and keep their
		 * defaults until the caller assigns them.
		 */
		public RequestInfo(DownloadProjectCommonParameters downloadProjectCommonParameters, Project projectToDownload, boolean singleTry, 
				String TAG, String operation, boolean downloadProject, int batchSizeType, ProcessRequestResult result, 
				SydavioTimingLogger timingLogger, String requestType, MobileMessages.Request message, Class<T> responseClass) {
			this.projectToDownload = projectToDownload;
			this.singleTry = singleTry;
			this.TAG = TAG;
			this.operation = operation;
			this.downloadProject = downloadProject;
			this.batchSizeType = batchSizeType;
			this.result = result;
			this.dbAdapter = downloadProjectCommonParameters.dbAdapter;
			this.timingLogger = timingLogger;
			this.serverName = downloadProjectCommonParameters.serverName;
			this.authUrl = downloadProjectCommonParameters.authUrl;
			this.requestType = requestType;
			this.request = message;
			this.responseClass = responseClass;
			setServerName();
		}
		
		public RequestInfo(Project projectToDownload, boolean singleTry, 
				String TAG, String operation, boolean downloadProject, int batchSizeType, ProcessRequestResult result, 
				DbAdapter dbAdapter, SydavioTimingLogger timingLogger, String serverName, String authUrl, String requestType, 
				MobileMessages.Request message, Class<T> responseClass) {
			this.projectToDownload = projectToDownload;
			this.singleTry = singleTry;
			this.TAG = TAG;
			this.operation = operation;
			this.downloadProject = downloadProject;
			this.batchSizeType = batchSizeType;
			this.result = result;
			this.dbAdapter = dbAdapter;
			this.timingLogger = timingLogger;
			this.serverName = serverName;
			this.authUrl = authUrl;
			this.requestType = requestType;
			this.request = message;
			this.responseClass = responseClass;
			setServerName();
		}
		
		/**
		 * Runs last in both constructors, after serverName and authUrl are assigned; called
		 * earlier it would see both as null and do nothing. When serverName is null or empty it
		 * becomes the host part of authUrl, so an http authUrl with a host and port yields only
		 * the host name, without the port. A null or malformed authUrl throws inside and is
		 * swallowed, leaving serverName null or empty.
		 */
		private void setServerName() {
			// Parse out the Server name from the AuthUrl if it isn't already set
			if (serverName == null || serverName.length() == 0) {
				try {
					URL url = new URL(authUrl);
					serverName = url.getHost();
				}
				catch (Exception e) {
					// do nothing
				}
			}
		}
		
		/**
		 * True whenever nameValuePairs has been set, even to an empty list; requestData is not
		 * consulted.
		 */
		public boolean isFormData() {
			boolean forFormData = false;
			if (nameValuePairs != null) {
				forFormData = true;
			}
			return forFormData;
		}
	}
	
	/**
	 * The current sizes are static, so a change made through SetCurrentBatchSizeByType applies to
	 * every later lookup of the same group in the process. Types 0 to 2 share the large-object
	 * size (max 100) and types 3 to 7 share the small-object size (max 500).
	 */
	public static class BatchSize {

		// The level of batch size, the larger the more information for that element
		public static class TypeBatchSize {
			/**
			 * None of the BatchSize methods handle this value; all three throw for it as for any
			 * unlisted type.
			 */
			public final static int NotApplicable		= -1;

			// Check to see if any ProjectCenter projects are unavailable for download
			public final static int MyInfoExchangeProjects 	= 0;
			// The following are used for Download Project
			public final static int ProjectItems 		= 1;
			public final static int DiscussionLogs 		= 2;
			public final static int KeywordDefinitions 	= 3;
			public final static int Elements 			= 4;
			public final static int Descriptions 		= 5;
			public final static int ProjectItemIds 		= 6;
			public final static int SupportingDocuments	= 7;

		}

		/**
		 * Starts at the maximum; SetCurrentBatchSizeByType keeps it between 1 and
		 * MaxBatchSizeLargeObjects.
		 */
		public static int CurrentBatchSizeLargeObjects			= 100;
		public final static int MaxBatchSizeLargeObjects		= 100;
		/**
		 * Starts at the maximum; SetCurrentBatchSizeByType keeps it between 1 and
		 * MaxBatchSizeSmallObjects.
		 */
		public static int CurrentBatchSizeSmallObjects			= 500;
		public final static int MaxBatchSizeSmallObjects		= 500;
				
		/**
		 * Accepts sizes from 1 to the group's maximum inclusive; 0, negatives or values above the
		 * maximum throw before anything is changed. Setting ProjectItems to 50 also makes
		 * DiscussionLogs and MyInfoExchangeProjects return 50, because they share one field.
		 * NotApplicable and any other unlisted type throw. The returned text only describes the
		 * change.
		 */
		public static String SetCurrentBatchSizeByType(int type, int batchSize) throws Exception {
			String message = "";
			switch (type) {
			case TypeBatchSize.MyInfoExchangeProjects:
			case TypeBatchSize.ProjectItems:
			case TypeBatchSize.DiscussionLogs:
				if (!(1 <= batchSize && batchSize <= MaxBatchSizeLargeObjects)) {
					throw (new Exception(String.format("Batch size %d is out of range of [%d, %d]", batchSize, 1, MaxBatchSizeLargeObjects)));
				}
				CurrentBatchSizeLargeObjects = batchSize;
				message = String.format(Locale.US, "Large object batch size changed to %d", batchSize);
				break;
			case TypeBatchSize.Elements:
			case TypeBatchSize.Descriptions:
			case TypeBatchSize.KeywordDefinitions:
			case TypeBatchSize.ProjectItemIds:
			case TypeBatchSize.SupportingDocuments:
				if (!(1 <= batchSize && batchSize <= MaxBatchSizeSmallObjects)) {
					throw new Exception(String.format("Batch size %d is out of range of [%d, %d]", batchSize, 1, MaxBatchSizeSmallObjects));
				}
				CurrentBatchSizeSmallObjects = batchSize;
				message = String.format(Locale.US, "Small object batch size changed to %d", batchSize);
				break;
			default:
				throw (new Exception(String.format("Unrecognized type %d for retrieving batch size", type)));
			}
			return message;
		}

		/**
		 * Returns the fixed ceiling of the type's group, 100 or 500, regardless of the current
		 * size.
		 */
		public static int GetMaxBatchSizeByType(int type) throws Exception {
			int batchSize = 0;
			switch (type) {
			case TypeBatchSize.MyInfoExchangeProjects:
			case TypeBatchSize.ProjectItems:
			case TypeBatchSize.DiscussionLogs:
				batchSize = MaxBatchSizeLargeObjects;
				break;
			case TypeBatchSize.ProjectItemIds:
			case TypeBatchSize.Elements:
			case TypeBatchSize.Descriptions:
			case TypeBatchSize.KeywordDefinitions:
			case TypeBatchSize.SupportingDocuments:
				batchSize = MaxBatchSizeSmallObjects;
				break;
			default:
				throw new Exception(String.format("Unrecognized type %d for retrieving max batch size", type));
			}
			return batchSize;
		}

		/**
		 * Returns the value last set for the type's group, not the maximum; both groups start at
		 * their maximum, so before any change this equals GetMaxBatchSizeByType.
		 */
		public static int GetCurrentBatchSizeByType(int type) throws Exception {
			int batchSize = 0;
			switch (type) {
			case TypeBatchSize.MyInfoExchangeProjects:
			case TypeBatchSize.ProjectItems:
			case TypeBatchSize.DiscussionLogs:
				batchSize = BatchSize.CurrentBatchSizeLargeObjects;
				break;
			case TypeBatchSize.ProjectItemIds:
			case TypeBatchSize.Elements:
			case TypeBatchSize.Descriptions:
			case TypeBatchSize.KeywordDefinitions:
			case TypeBatchSize.SupportingDocuments:
				batchSize = BatchSize.CurrentBatchSizeSmallObjects;
				break;
			default:
				throw new Exception(String.format("Unrecognized type %d for retrieving batch size", type));
			}
			return batchSize;
		}
	}
	
	// Request methods used in processing web requests
	public static class RequestMethods {
		public static final String GET		= "GET";
		public static final String POST		= "POST";
	}
		
	/**
	 * Status holds either an application code from StatusConst or an HTTP status, and
	 * StatusDescription is the server's own text, which may be null.
	 */
	public static class Response {

		public int Status;
		
		public String StatusDescription;
		
		/**
		 * A Response counts as successful for any HTTP 2xx status and also for StatusSuccess (0),
		 * because replies carry either the application codes or HTTP codes. Status is an int field
		 * that starts at 0, so a Response whose Status was never assigned also counts as success.
		 * Negative values and anything from 300 up fail.
		 */
		public boolean IsSuccessResponse() {
			boolean isSuccess = Status >= 200 && Status < 300;
			return isSuccess || Status == StatusConst.StatusSuccess;

		}
		
		/**
		 * Maps Status to a localized message from the app resources, so context is only touched
		 * for mapped codes. Success codes such as 200, 201 and 202 have messages too, so this can
		 * be called on any Response. Codes with no case here, such as 44 through 59, fall through
		 * to StatusDescription, which can be null or empty. Logging uses the outer class TAG, not
		 * a caller's tag.
		 */
		public String GetErrorString(Context context) {
			if ((StatusDescription != null) && (StatusDescription.length() > 0)) {
				Log.v(TAG, "GetErrorString: Status=" + Status + ", StatusDescription=" + StatusDescription);
			} else {
				Log.v(TAG, "GetErrorString: Status=" + Status);
			}
			// Note: Some of these are generic. We are probably not handling
			// these properly...
			switch (Status) {
			case StatusConst.StatusInternalUserOnly:
				return context.getString(R.string.error_WebServices_InternalUsersOnly);

			case StatusConst.StatusTransportError:
				return context.getString(R.string.error_WebServices_TransportError);

			case StatusConst.StatusTimeoutProcessingRequest:
				return context.getString(R.string.error_WebServices_WebServiceTimedOut);

			// This is the only case that prefers the server's own text; the resource string is
			// used only when StatusDescription is null or empty.
			case StatusConst.StatusUserNotAllowed: 		
				if ((StatusDescription != null)
						&& (StatusDescription.length() > 0))
					return StatusDescription;
				else
					return context.getString(R.string.error_WebServices_UserNotAllowed);

			case StatusConst.StatusInvalidLogin:
				return context.getString(R.string.error_WebServices_InvalidLogin);

			case StatusConst.StatusLicenseNotAllowed:
				return context.getString(R.string.error_WebServices_LicenseNotEnabled);

			case StatusConst.StatusNotLicensed:
				return context.getString(R.string.error_WebServices_NotLicensed);

			case StatusConst.StatusActivityHiddenOnNix: 
				return context.getString(R.string.error_WebServices_ActivityNotEnabled);

			case StatusConst.StatusIntegrationNotFound:
				return context.getString(R.string.error_WebServices_IntegrationNotSupported);

			case StatusConst.StatusExternalProjectNotFound: 
				return context.getString(R.string.error_WebServices_ExternalProjectNotFound);

			case StatusConst.StatusProjectMoved:
				return context.getString(R.string.error_WebServices_ProjectMoved);

			case StatusConst.StatusRequestNotSupported:
				return context.getString(R.string.error_WebServices_RequestNotSupported);

			case StatusConst.StatusDataFormatNotSupported:
				return context.getString(R.string.error_WebServices_DataFormatNotSupported);

			case StatusConst.StatusDataNotParsable:
				return context.getString(R.string.error_WebServices_DataNotParsed);

			case StatusConst.StatusDataNotSerializable:
				return context.getString(R.string.error_WebServices_DataNotSerializable);

			case StatusConst.StatusInvalidArgument:
				return context.getString(R.string.error_WebServices_InvalidArgument);

			case StatusConst.StatusFileAlreadyExists:
				return context.getString(R.string.error_WebServices_FileAlreadyExists);

			case StatusConst.StatusItemAlreadyExists:
				return context.getString(R.string.error_WebServices_ItemAlreadyExists);

			case StatusConst.StatusProjectCenterServerNotFound:
				return context.getString(R.string.error_WebServices_ServerForProjectNotFound);

			case StatusConst.StatusProjectUnavailable:
				return context.getString(R.string.error_WebServices_ProjectNotAvailable);

			case StatusConst.StatusProjectNotFound:
				return context.getString(R.string.error_WebServices_ProjectNotFound);

			case StatusConst.StatusProjectNotPublished:
				return context.getString(R.string.error_WebServices_ProjectNotPublished);

			case StatusConst.StatusContactNotAssociatedWithCompany:
				return context.getString(R.string.error_WebServices_ContactNotAssociatedWithCompany);

			case StatusConst.StatusProjectNotOnInfoExchange:
				return context.getString(R.string.error_WebServices_ProjectNotOnServer);

			case StatusConst.StatusNoSubscribedProjects: 
				return context.getString(R.string.error_WebServices_NoSubscribedProjects);

			case StatusConst.StatusContactEmailNotSpecified: 	
				return context.getString(R.string.error_WebServices_ContactEmailAddressNotSpecified);

			case StatusConst.StatusWorkflowError:
				return context.getString(R.string.error_WebServices_WorkflowError);

			case StatusConst.StatusUserNotOnProjectTeam:
				return context.getString(R.string.error_WebServices_UserNotOnProjectTeam);

			case StatusConst.StatusUserDoesNotHaveInfoExchangeAccess:
				return context.getString(R.string.error_WebServices_UserNoAccessToServer);

			case StatusConst.StatusActivityCenterNotOnInfoExchange:
				return context.getString(R.string.error_WebServices_ActivityCenterNotOnServer);

			case StatusConst.StatusUserPermssionsNotSufficient:
				return context.getString(R.string.error_WebServices_UserDoesNotHavePermission);

			case StatusConst.StatusProjectTeamMemberNotFound:
				return context.getString(R.string.error_WebServices_ProjectTeamMemberNotFound);

			case StatusConst.StatusApplicationNotRecognized: 	
				return context.getString(R.string.error_WebServices_AppNotRecognized);

				// Project item object codes - they would probably return in the
				// error code element
			case StatusConst.StatusItemNotFound: 		
				return context.getString(R.string.error_WebServices_ProjectItemNotFound);

			case StatusConst.StatusContactNotFound: 
				return context.getString(R.string.error_WebServices_UsersContactInfoNotFound);

			case StatusConst.StatusFileNotFound:
				return context.getString(R.string.error_WebServices_FileNotFound);

			case StatusConst.StatusItemModified:
				return context.getString(R.string.error_WebServices_ItemModifiedBySomeoneElse);

			case StatusConst.StatusFileNotInProjectFolder: 
				return context.getString(R.string.error_WebServices_FileNotInAnyProjectFolders);

			case StatusConst.StatusFileAccessDenied: 		
				return context.getString(R.string.error_WebServices_AccessDeniedToFile);

			case StatusConst.StatusErrorParsingFile:
				return context.getString(R.string.error_WebServices_ErrorParsingFile);

			// Unlike StatusUserNotAllowed there is no resource fallback here, so the result is
			// null when the server sent no description.
			case StatusConst.StatusUnknown:
				return StatusDescription;

			case StatusConst.StatusOK: 	
				return context.getString(R.string.error_WebServices_OK);

			case StatusConst.StatusCreated: 	
				return context.getString(R.string.error_WebServices_ItemCreated);

			case StatusConst.StatusAccepted:
				return context.getString(R.string.error_WebServices_RequestAccepted);

			case StatusConst.StatusPaymentRequired:
				return context.getString(R.string.error_WebServices_PaymentRequired);

			case StatusConst.StatusBadRequest:
				return context.getString(R.string.error_WebServices_BadRequest);

			case StatusConst.StatusForbidden:
				return context.getString(R.string.error_WebServices_Forbidden);					

			case StatusConst.StatusNotFound:
				return context.getString(R.string.error_WebServices_NotFound);

			case StatusConst.StatusMethodNotAllowed:
				return context.getString(R.string.error_WebServices_RequestMethodNotSupported);

			case StatusConst.StatusUnauthorized:
				return context.getString(R.string.error_WebServices_UserMustBeLoggedIn);

			case StatusConst.StatusInternalServerError:
				return context.getString(R.string.error_WebServices_InternalServerError);

			case StatusConst.StatusNotImplemented:
				return context.getString(R.string.error_WebServices_NotImplemented);

			case StatusConst.StatusNoContent:
				return context.getString(R.string.error_WebServices_NoContent);

			case StatusConst.StatusGone:
				return context.getString(R.string.error_WebServices_ResourceNoLongerAvailable);
			}
			
			// It's a status we have yet to implement, so just report what the
			// server gave us
			return StatusDescription;
		}
	}

}
