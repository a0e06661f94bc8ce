package com.Sydavio.Core.Integration;

import android.content.Context;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.Utilities.Installation;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

/**
 * Static helpers that download project files over a URL connection and report the outcome through
 * FileDownloadStatus instead of throwing.
 */
public class FileDownload
{
	// Constants go here
	public static final String TAG = "FileDownload";

	/**
	 * Local callback function interface.
	 */
	public interface OnDownloadCompleteListener
	{
		/**
		* Local callback function when download of a file completes.
		*/
		void onDownloadComplete(Project project, File file);
	}

	/**
	 * Used during the file download process to return the results for a single file
	 */
	public static class FileDownloadStatus
	{
		// Success or not?
		public boolean Success;
		
		// Set error value for errors that result in complete failure of the overall operation (e.g. perhaps bad path?)
		public String ErrorMsg = "";
		
		// Set warning value for errors that can be recovered from (e.g. a bad file remote path does not result in total failure)
		public String WarningMsg = "";
		
		// when an exception occurs that is probably transient (e.g. connect timeout), report this message
		// (we anticipate that we can try again later)
		public String TransientErrorMsg = "";

		/**
		 * With no listener set, onDownloadComplete does nothing.
		 */
		private OnDownloadCompleteListener _onDownloadCompleteListener = null;
		
		/**
		 * Add a callback to call when the file download has completed
		 * @param fileDownloadComplete
		 */
		public void setOnFileDownloadedListener(OnDownloadCompleteListener fileDownloadComplete)
		{
			_onDownloadCompleteListener = fileDownloadComplete;
		}
		
		/**
		 * Common event handler for when a download is completed
		 */
		public void onDownloadComplete(Project project, File file)
		{
			// A failing listener is only logged, so it cannot break the download path that calls
			// it.
			try 
			{
				// Call the callback listener
				if (_onDownloadCompleteListener != null)
					_onDownloadCompleteListener.onDownloadComplete(project, file);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error in onDownloadComplete", e);
			}
		}	
	}
	
	/**
	 * The status of downloading the metadata about downloading files
	 */
	public static class FileMetadataDownloadStatus
	{
		// Success or not?
		public boolean Success;
		
		// Set error value for errors
		public String ErrorMsg = "";
		
		// Set warning value for errors that can be recovered from
		public String WarningMsg = "";
	}

	/**
	 * Record a project file download for the app mon_download
	 * 
	 * @param project
	 * @param clientAppInfo
	 * @param path
	 * @param fileSize
	 * @param projectId
	 * @param projectName
	 * @param userToken
	 * @param internalWSURL
	 * @throws InterruptedException
	 */
	public static void AddAppMonDownloadOneProjectFile(Context context, Project project, Installation.ClientAppInformation clientAppInfo, 
			String path, long fileSize, String projectId, String projectName, String userToken, String internalWSURL)
	 throws InterruptedException
	{
		try
		{
			Log.v(TAG, "About to record a file download ...");
		
			// Get the instance for the AppMonDownloadProjectFile web API
			MobileMessages.AppMonDownloadProjectFileRequest appMonDownloadProjectFileReq = new MobileMessages.AppMonDownloadProjectFileRequest();
			appMonDownloadProjectFileReq.FileLength = fileSize;
			appMonDownloadProjectFileReq.ProjectId = projectId;
			appMonDownloadProjectFileReq.ProjectName = projectName;
			appMonDownloadProjectFileReq.UserToken = userToken;
			// The server receives whatever name the caller passes here. AppMonDownloadOneFile
			// passes only the local file name, not a path.
			appMonDownloadProjectFileReq.FileName = path;
			appMonDownloadProjectFileReq.ClientInfo = clientAppInfo;
					
			// Get the service results
			WebServicesUtil.ProcessRequestResult projFilesResult = new WebServicesUtil.ProcessRequestResult();
	
			// Get the details for the request
			WebServicesUtil.RequestInfo<MobileMessages.AppMonDownloadProjectFileResponse> webApiRequest = new WebServicesUtil.RequestInfo<MobileMessages.AppMonDownloadProjectFileResponse>(
					project, false,
					// processRequest information
					TAG, "Record a project file download", true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, projFilesResult,
					// Web API request information
					null, null, internalWSURL, null, "AppMonDownloadProjectFileRequest", appMonDownloadProjectFileReq, MobileMessages.AppMonDownloadProjectFileResponse.class);
					
			// Invoke the WEB api request
			MobileMessages.AppMonDownloadProjectFileResponse appMonDownloadProjectFileResp = new WebServices<MobileMessages.AppMonDownloadProjectFileResponse>().processRequestWrapper(webApiRequest);
			
			// Setup the success result
			if ((appMonDownloadProjectFileResp != null) && appMonDownloadProjectFileResp.IsSuccessResponse())
			{
				// Log a message
				Log.v(TAG, "Successfully recorded a file download!");
			}
			else
			{
				// Log an error - but do not stop the overall download of content
				Log.v(TAG, "Unable to record a file download :" + 
						(appMonDownloadProjectFileResp != null ? appMonDownloadProjectFileResp.GetErrorString(context) : ""));
			}
		}
		catch (final InterruptedException e)
		{
			// Cancellation is rethrown so the caller can stop the whole project download. Every
			// other failure below is only logged, because recording the download must not stop
			// content download.
			Log.v(TAG, "User canceled the project download during a project file download");
			// Pass through the exception
			throw e;
		}
		catch (final Exception e)
		{
			// Log an error - but do not stop the overall download of content
			Log.e(TAG, "Unable to record a file download: " + e.getMessage());
		}
	}
	

	/**
	 * Asynchronously download one file
	 * @param service The thread pool to use
	 * @param project The current project
	 * @param dbAdapter Local database to update with the metadata information
	 * @param clientAppInfo Sydavio client application information
	 * @param downloadURLPath Systemic download URL (may replace part of the fileURL member of the fileMetadata parameter)
	 * @param file The given file to (down)load
	 * @param status Result of the file download
	 */
	public static Future<DownloadOneFileContentContext> DownloadOneProjectFile(Context context, ExecutorService service, Project project, DbAdapter dbAdapter, Installation.ClientAppInformation clientAppInfo, 
		String downloadURLPath, File file, FileDownloadStatus status, int fileContentChunkSize,
		String projectId, String projectName, String userToken, String internalWSURL, 
		String fileIdToCleanUp, String fileContentDownloadURL)
	{	
		// WARNING! This method only starts the asynchronous task, and therefore does not complete

		// Create the container object holding the complete set of data needed to request the metadata and download the file content
		DownloadOneFileContentContext downloadOneFileContentContext = new DownloadOneFileContentContext();
		downloadOneFileContentContext.File = file;
		downloadOneFileContentContext.Status = status;
		downloadOneFileContentContext.ProjectFilePath = downloadURLPath;
		downloadOneFileContentContext.FileContentDownloadURL = fileContentDownloadURL;
		
		// Start the asynchronous implementation
		DownloadOneFileContentCallable callable = new DownloadOneFileContentCallable(context, downloadOneFileContentContext);
				
		// Handle data needed to clean up a previous copy of the file
		if ((fileIdToCleanUp != null) && (fileIdToCleanUp.trim().length() > 0))
		{
			// A null or blank id means there is no old copy to clean up. The id is stored trimmed.
			callable.needToCleanupOldFile = true;
			callable.oldFilePath = fileIdToCleanUp.trim();
		}
		// Returns as soon as the task is queued. The status object travels inside the context, so
		// the caller should not reuse it for another file until the Future completes.
		return service.submit(callable);
	}
		
	/**
	 * On demand file download
	 * @param clientAppInfo Sydavio client application information
	 * @param downloadURLPath Systemic download URL (may replace part of the fileURL member of the fileMetadata parameter)
	 * @param file The given file to (down)load
	 * @param status Result of the file download
	 */
	public static void DownloadOneProjectFileOnDemand(Installation.ClientAppInformation clientAppInfo, 
		String downloadURLPath, String fileContentDownloadURL, File file, FileDownloadStatus status,
		String projectId, String projectName, String userToken, String webApiURL)
	{
		// On-demand downloads have no project, so the user agent is built with a null project and
		// database, and the listener receives a null project.
		Project dummyProject = null;
		SydavioTimingLogger timings = new SydavioTimingLogger(TAG, "DownloadOneProjectFileOnDemand");
		
		try
		{
			// Log the attempt to download the file
			final String downFileMsg = String.format("Attempt to download project file: %s", downloadURLPath);
			Log.v(TAG, downFileMsg);
			timings.addSplit(downFileMsg);

			// Download the content from the download URL
			DownloadOneFile(null, dummyProject, fileContentDownloadURL, file, status, webApiURL);
			// On-demand downloads never record an application monitoring event.
			if (status.Success)
			{
				timings.addSplit("Successfully downloaded file to " + file.getAbsolutePath());
				
			}

			timings.addSplit(downFileMsg);

			// Check for an error
			if (status.ErrorMsg.length() > 0)
			{
				Log.e(TAG, "Error downloading file: " + status.ErrorMsg);
			}
			else if (status.WarningMsg.length() > 0)
			{
				Log.w(TAG, "Unable to download a project file: " + status.WarningMsg);
			}
		}
		finally 
		{
			timings.dumpToLog();
		}
	}	

	/**
	 * Download one file from a remote server to the local computer via a web API
	 * that kicks out the file content.
	 * 
	 * @param dbAdapter Database object used when building the user agent
	 * @param project The current project
	 * @param remoteDownloadURL Remote download URL
	 * @param file The file reference object
	 * @param status Error, warning, and success messages (if any)
	 * @param webApiURL Web API URL
	 */
	public static void DownloadOneFile(DbAdapter dbAdapter, Project project, String remoteDownloadURL, File file, FileDownloadStatus status, String webApiURL)
	{
		InputStream is = null;
		FileOutputStream os = null;
		// The output file is opened only after getInputStream succeeds, so a failed connection or
		// a missing remote file leaves any existing local copy untouched. Once opened, the file is
		// truncated, and a failure mid-stream leaves a partial file with Success still false.
		try
		{
			// Set the initial status
			status.Success = false;
			// Success is cleared first so that any exception thrown below leaves it false.
			// TransientErrorMsg is not cleared here.
			status.ErrorMsg = "";
			status.WarningMsg = "";

			// Get the connection from the factory
			URLConnection conn = new URL(remoteDownloadURL).openConnection();
			
			// Set the user agent
			conn.addRequestProperty("User-Agent", Installation.getApplicationUserAgentString(null, dbAdapter, webApiURL, project));
			
			// Localize the request to the desired culture
			conn.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
		
			if (conn instanceof HttpsURLConnection)
			{
			}

			// Set the connection timeout parameters
			WebServices.SetConnectionTimeoutValues(conn);
			
			conn.setDoOutput(true);
						
			// Read the results
			is = conn.getInputStream();

			// Open the file output stream
			// NOTE: This creates the file as a side effect if it does not yet exist
			os = new FileOutputStream(file);

			// Stream in the file buffer by buffer
			int totalbytes = 0;
			// Copies in 1024-byte reads. For example, a 2500-byte body takes reads of 1024, 1024
			// and 452 bytes. totalbytes is used only for the log message.
			byte[] buffer = new byte[1024];
			int readbytes = 0;
			while ((readbytes = is.read(buffer))!=-1)
			{
				os.write(buffer, 0, readbytes);
				totalbytes += readbytes;
			}
			// Flush before Success is set, so the data is written out before the listener is
			// called.
			os.flush();

			// Success!
			status.Success = true;
			final String logMsg = String.format(Locale.US, 
					"Successfully saved %d bytes of data to file %s", totalbytes, file.getAbsolutePath());
			if (WebServices.ProductionMode)
				Log.i(TAG, logMsg);
			// Runs only after a complete read and flush, while the output stream is still open.
			// Listener exceptions are caught inside onDownloadComplete, so they cannot turn this
			// download into a failure.
			status.onDownloadComplete(project, file);
			
		}
		catch(final FileNotFoundException e)
		{
			// Because we did not find the file, we will log this as a warning
			status.WarningMsg = "The file does not exist";
		}
		catch (final UnknownHostException e)
		{
			// The message names webApiURL, which need not be the host in remoteDownloadURL that
			// failed to resolve.
			status.TransientErrorMsg = String.format("Server '%s' cannot be reached", webApiURL);
		}
		catch (final ConnectException e)
		{
			status.TransientErrorMsg = "Connection error occurred: " + e.getLocalizedMessage();
		}
		catch (final SocketTimeoutException e)
		{
			status.TransientErrorMsg = "Socket timeout occurred: " + e.getLocalizedMessage();
		}
		catch (final SocketException e)
		{
			// ConnectException is a subclass of SocketException, so its handler must stay above
			// this one or connect failures would get the generic socket message.
			status.TransientErrorMsg = "Socket error occurred: " + e.getLocalizedMessage();
		}
		catch (final Exception e)
		{
			// Every other exception, including a malformed URL, is recorded as transient. The
			// message may be null when the exception carries none.
			status.TransientErrorMsg = e.getLocalizedMessage();
		}
		finally
		{
			// Cleanup the streams
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (final Exception e)  
				{
					if (WebServices.ProductionMode)
						Log.e(TAG, "Error in cleaning up input stream: " + e.getMessage());
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (final Exception e)  
				{
					if (WebServices.ProductionMode)
						Log.e(TAG, "Error in cleaning up output stream: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Record download of one file
	 * @param status the status of the download
	 * @param file the file downloaded
	 * @param appMonStopWatch timing harness holding the results of the download operation
	 * @param project the parent project
	 * @param clientAppInfo basic client application information 
	 * @param projectId id of the project
	 * @param projectName name of the project
	 * @param userToken user ident token
	 * @param webApiURL web API URL
	 */
	public static void AppMonDownloadOneFile(Context context, FileDownloadStatus status, File file, SydavioTimingLogger appMonStopWatch,
			Project project, Installation.ClientAppInformation clientAppInfo, String projectId, String projectName, 
			String userToken, String webApiURL)
	{
		// Call the application monitoring event
		if (status.Success)
		{
			// Nothing is timed or recorded for a failed download.
			appMonStopWatch.addSplit("Successfully downloaded file to " + file.getAbsolutePath());

			// The size sent is the length of the file on disk, read after the download has
			// finished.
			try
			{
				// Call the application monitoring event
				AddAppMonDownloadOneProjectFile(context, project, clientAppInfo, file.getName(), file.length(), projectId, projectName, 
						userToken, webApiURL); 
			}
			catch (InterruptedException e)
			{
				// Unlike AddAppMonDownloadOneProjectFile, this method returns normally when
				// interrupted. The interruption is only logged.
				Log.v(TAG, "Interrupted exception encountered during add application monitoring for a project content download.");
			}
			catch (Exception e)
			{
				Log.v(TAG, "Failed to record a project file download: " + e.getMessage());
			}
			finally
			{
				// The split is added whether or not the recording succeeded, so the timings show
				// how long the attempt took.
				appMonStopWatch.addSplit("AddAppMonDownloadOneProjectFile");
			}
		}

	}
}
