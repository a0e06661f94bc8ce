package com.Sydavio.Core.Utilities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import com.Sydavio.Core.CommonMedia.MediaUtils;
import com.Sydavio.Core.CommonUi.ProgressDialogTask;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.FileDownload;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectFile;

import java.io.File;

/**
* Task to download files from the server.
*/
public class DownloadFileTask extends ProgressDialogTask<Void, Void, String>
{
	/**
	 * Interface for calling back when the download file task has completed.
	 */
	public interface OnDownloadCompleteListener
	{
		/**
		 * perform the needed action upon file download
		 * @param task the task that completed
		 * @param context the context of the activity this method is being called from
		 * @param filePath null if error, otherwise a path to the file
		 * @param cancelled if the task was cancelled
		 * @param errorMessage null if the task was cancelled, otherwise the error message (if any)
		 */
		void onDownloadComplete(DownloadFileTask task, Context context, String filePath, boolean cancelled, String errorMessage);
	}
	
    private static final String TAG = "DownloadFileTask";
	
    private Context _context;
    private Object _tag;
    private int _targetFragmentId;
    private OnDownloadCompleteListener _listener;
    /**
     * Total attempts for the download-URL request, including the first. Only a null (no-response)
     * result is retried.
     */
    private int _maxTries = 5;
	
    private Project _project;
    private DbAdapter _dbAdapter;
    private String _userToken;
    private String _fileProjectPath;
    private String _fileDownloadURL;
    private File  _topLevelSupportingDocsFolder;
	private String _errorMessage;
	
    public DownloadFileTask(Context context, Project project, String userToken, String fileProjectPath, String fileDownloadURL,
			File topLevelSupportingDocsFolder, OnDownloadCompleteListener listener)
    {	
    	_context = context;
    	_project = project;
        _userToken = userToken;
        _dbAdapter = DbAdapter.getInstance();
        _fileProjectPath = fileProjectPath; // The UNC path of the file specified by the server
        _fileDownloadURL = fileDownloadURL; //download URL, if provided
        _topLevelSupportingDocsFolder = topLevelSupportingDocsFolder;
        
		// Preferably, use a fragment as the callback target, since it can survive reconfiguration.
		// Otherwise keep a direct reference to the listener.
		if (listener instanceof Fragment)
		{
			// Only the fragment's id is kept, so the task holds no reference to it, and _listener
			// stays null. An id of 0 is treated as no fragment when the task completes.
			_targetFragmentId = ((Fragment)listener).getId(); 
		}
		else
		{
			_listener = listener;		
		}
    }
    
	/**
	 * Associate a piece of custom data with this task.
	 * @param tag Data to save to the task
	 */
	public void setTag(Object tag)
	{
		_tag = tag;
	}
	
	/**
	 * Retrieve the tag specified by {@link #setTag}.
	 * @return Data associated with the task
	 */
	public Object getTag()
	{
		return _tag;
	}

    /* Retrieves the file metadata status from the server */
    private FileDownload.FileMetadataDownloadStatus DownloadFileStatus(String projectFilePath)
    {
    	//create download file status object to return
    	FileDownload.FileMetadataDownloadStatus downloadFileStatus = new FileDownload.FileMetadataDownloadStatus();
    	// Success is set true in one place only: when the status list is non-empty and its first
    	// entry carries no warning.
    	downloadFileStatus.Success = false;  		//notes that since no status has been added download operation is not a success
    	
    	//file metadata
    	Log.v(TAG, "About to download file metadata for file "+projectFilePath);
    	
    	//determine project server
    	String projectServer = _project.getServer();
    	// Without a project server, the organization's auth-server name is used. doInBackground
    	// applies the same fallback for the URL request.
    	if ((projectServer == null)||(projectServer.length() == 0))
    	{
    		projectServer = _dbAdapter.getOrganization(_project.getNidGuid(), _project.getOrganizationGuid())
    			.getServerNameFromAuthUrl();
    	}
    	
    	//create a request to query file metadata
        MobileMessages.GetProjectFilesStatusRequest statusRequest = new MobileMessages.GetProjectFilesStatusRequest();
        statusRequest.ProjectId = _project.getGuid();
        statusRequest.UserToken = _userToken;
        // Exactly one path is requested, so only FileStatuses[0] is examined below.
        statusRequest.UncPaths = new String[] { projectFilePath };
        
        WebServicesUtil.ProcessRequestResult requestResult = new WebServicesUtil.ProcessRequestResult();
        MobileMessages.GetProjectFilesStatusResponse statusResponse = null;
        try
        {
			WebServicesUtil.RequestInfo<MobileMessages.GetProjectFilesStatusResponse> statusRequestInfo =
				new WebServicesUtil.RequestInfo<MobileMessages.GetProjectFilesStatusResponse>(null,false,
					"DownloadFileTask", "download file metadata", true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
					requestResult,
					null, null,
					projectServer, null,
					"GetProjectFilesStatusRequest", statusRequest,
					MobileMessages.GetProjectFilesStatusResponse.class);
                    	
			WebServices<MobileMessages.GetProjectFilesStatusResponse> webService =
				new WebServices<MobileMessages.GetProjectFilesStatusResponse>();
			statusResponse = webService.processRequestWrapper(statusRequestInfo);
			// If the server can't be accessed, return the error message
			if (statusResponse == null)
			{
				// An unreachable server is reported as a warning, not an error. doInBackground
				// prefers a non-blank warning over the error.
				downloadFileStatus.WarningMsg = requestResult.ErrorMessage;
				return downloadFileStatus;
			}
        }
        catch (Exception ex)
        {
			// If the server can't be accessed, return the error message
			downloadFileStatus.WarningMsg = requestResult.ErrorMessage;
			return downloadFileStatus;
        }
    	        
        // if the request to get file metadata failed, return the server's error
		if (!statusResponse.IsSuccessResponse())
		{
			// Failures reported by the server, and an empty status list, go into ErrorMsg;
			// transport failures and per-file warnings use WarningMsg.
			downloadFileStatus.ErrorMsg = statusResponse.GetErrorString(_context);

			return downloadFileStatus;
		}
		
		//if no error returned continue metadata parsing
		if(statusResponse.FileStatuses.length>0)
		{
			//check for any warning tied to retrieved file status
			String warnMessage = statusResponse.FileStatuses[0].ErrorMsg;
			
			//A warning message on the file status means the metadata is not usable
			if (warnMessage!=null&&warnMessage.trim().length()>0)
			{
				downloadFileStatus.WarningMsg = warnMessage;
				
				return downloadFileStatus;
			}
			
			//Only if there was no error or warning message set success flag for file status
			Log.i(TAG, "File metadata successfully added for "+projectFilePath);
			downloadFileStatus.Success = true;
		}
		else
		{
			downloadFileStatus.ErrorMsg = "No project file metadata is retured!";
			return downloadFileStatus;
		}
		
	    return downloadFileStatus;
    }
    

	@Override
	protected String doInBackground(Void... arg0)
	{
		JavaUtils.setCurrentThreadName("DownloadFileTask", TAG);
		// Every failure path returns null and leaves the reason in _errorMessage for the listener.
		try
		{
			String fileDownloadURL = _fileDownloadURL;
			
			// Stays null when a download URL was supplied, because the server is resolved only on
			// the metadata path. It is then passed to the download as null.
			String projectServerName = null;
			if ((fileDownloadURL==null)||(fileDownloadURL.length()==0))
			{
				//retrieve file metadata status before requesting the download url
				FileDownload.FileMetadataDownloadStatus downloadFileStatus = DownloadFileStatus(_fileProjectPath);
				if (!downloadFileStatus.Success)
				{
					// A non-blank warning takes precedence over the error message.
					_errorMessage = (downloadFileStatus.WarningMsg != null && downloadFileStatus.WarningMsg.trim().length() != 0) ? downloadFileStatus.WarningMsg : downloadFileStatus.ErrorMsg;
					return null;
				}
				
				//request URL to download specified file
		        MobileMessages.GetDownloadProjectFileURLRequest getDownloadProjectFileURLRequest = new MobileMessages.GetDownloadProjectFileURLRequest();
		        getDownloadProjectFileURLRequest.ServerName = _project.getServer();
		        if ((getDownloadProjectFileURLRequest.ServerName == null)
		        	||(getDownloadProjectFileURLRequest.ServerName.length() == 0))
		        {
		            getDownloadProjectFileURLRequest.ServerName = _dbAdapter.getOrganization(
		            	_project.getNidGuid(), _project.getOrganizationGuid()).getServerNameFromAuthUrl();
		        }
		        projectServerName = getDownloadProjectFileURLRequest.ServerName;
		        getDownloadProjectFileURLRequest.ProjectId = _project.getGuid();
		        getDownloadProjectFileURLRequest.UncPath = _fileProjectPath;
		        getDownloadProjectFileURLRequest.UserToken = _userToken;
		        
		        WebServices<MobileMessages.GetDownloadProjectFileURLResponse> webService =
		        	new WebServices<MobileMessages.GetDownloadProjectFileURLResponse>();
		        MobileMessages.GetDownloadProjectFileURLResponse response = null;
		        int retries = 0;
		        SydavioTimingLogger  downloadUrlTimingLogger= new SydavioTimingLogger(TAG, "DownloadFileLink");
		        // There is no delay between attempts. An error response ends the loop at once and
		        // is not retried.
		        do
		        {
					WebServicesUtil.ProcessRequestResult requestResult = new WebServicesUtil.ProcessRequestResult();
					WebServicesUtil.RequestInfo<MobileMessages.GetDownloadProjectFileURLResponse> requestInfo =
						new WebServicesUtil.RequestInfo<MobileMessages.GetDownloadProjectFileURLResponse>(null,false,
							"DownloadFileTask", "Download a file link",true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
							requestResult,
							_dbAdapter, downloadUrlTimingLogger,
							getDownloadProjectFileURLRequest.ServerName, null, 
							"GetDownloadProjectFileURLRequest", getDownloadProjectFileURLRequest,
							MobileMessages.GetDownloadProjectFileURLResponse.class);
		            
					response = webService.processRequestWrapper(requestInfo);
					
	                // If unable to reach server, try again
			        ++retries;
		        } while ((response == null) && (retries < _maxTries));
		        
		        if (response == null)
		        {
					_errorMessage = String.format("The download failed because there was no response from the server '%s'", getDownloadProjectFileURLRequest.ServerName);
					return null;
		        }
                if (!response.IsSuccessResponse())
	    		{
		    		_errorMessage = response.GetErrorString(_context);
		    		
					return null;
	    		}
		        fileDownloadURL = response.URL;
			}
			
			File projectDocsFolder = FileSystemUtils.getSupportingDocsFolderForProject(
				_project, _topLevelSupportingDocsFolder, true);
			
			File downloadFile = FileSystemUtils.getSupportingDocPath(_fileProjectPath, projectDocsFolder);
			
			FileDownload.FileDownloadStatus downloadStatus = new FileDownload.FileDownloadStatus();
			FileDownload.DownloadOneProjectFileOnDemand(
				Installation.getClientAppInformation(_context),
				downloadFile.getAbsolutePath(), fileDownloadURL, downloadFile, downloadStatus,
				_project.getGuid(), _project.getName(), _userToken, projectServerName);
				
			if (!downloadStatus.Success)
			{
				String errString = "";
				// Precedence is ErrorMsg, then TransientErrorMsg, then WarningMsg. All three must
				// be non-null here, and if all are empty the listener receives an empty message.
				if (downloadStatus.ErrorMsg.length() > 0)
					errString = downloadStatus.ErrorMsg;
				else if (downloadStatus.TransientErrorMsg.length() > 0)
					errString = downloadStatus.TransientErrorMsg;
				else if (downloadStatus.WarningMsg.length() > 0)
					errString = downloadStatus.WarningMsg;
				_errorMessage = errString;
				
				return null;
			}
			
			// Update the path of the downloaded file in the DB
    		ProjectFile projectFile = ProjectFile.updateProjectFilePathInDb(_dbAdapter, _fileProjectPath, downloadFile);
    		// Clear any recorded download error for this file
    		_dbAdapter.deleteErrorForProjectFile(
                DbAdapter.Errors.ErrorOperation.Download, _project.getId(), projectFile.getId());
    			    		
    		// Notify the media manager of the downloaded file so that it can be opened
    		MediaUtils.scanMediaFileUsingIntent(_context, downloadFile);
 
    		// Reached only after the DB update, error cleanup and media scan succeed. An exception
    		// in any of them discards this path and reports failure.
    		return downloadFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error downloading a file content", e);
			_errorMessage = e.getLocalizedMessage();
			// getLocalizedMessage may return null, so the exception class name keeps the message
			// non-null.
			if (_errorMessage == null)
				_errorMessage = String.format("There was an error downloading the file: %s", e.getClass().getName());
			
			return null;
		}
	}
    
	@Override
	protected void onSafePostExecute(String result)
	{
		super.onSafePostExecute(result);
		
		Context context = getCurrentContext();
		
		// Prefer the target fragment as the listener, if one was specified
		OnDownloadCompleteListener listener = null;
			
		// Lookup order: the fragment by id (only when the current context is an Activity), then
		// the direct listener, then the context itself.
		if ((_targetFragmentId != 0) && (context instanceof Activity))
		{
			FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
			listener = (OnDownloadCompleteListener)fragmentManager.findFragmentById(_targetFragmentId);
		}
		if (listener == null)
		{
			// Otherwise use any fallback listener that got specified
			listener = _listener;
		}
		if (listener == null && context instanceof OnDownloadCompleteListener)
		{
			// Finally, check to see if the calling activity implements the interface
			listener = (OnDownloadCompleteListener)context;
		}
		
		// When no listener is found, the result is dropped without notice.
		if (listener != null)
		{
			// A cancelled task passes null as the error message, matching the interface contract.
			if (!isCancelled())
			{
				listener.onDownloadComplete(this, context, result, false, _errorMessage);
			}
			else
			{
				listener.onDownloadComplete(this, context, result, true, null);
			}
		}
	}

}
