/*
 * Downloads project file contents in parallel on a fixed thread pool and collects the outcomes in
 * batches. InitExecutorService resets the shared DownloadProjectImmutableContext and creates the
 * pool, a fresh executor ID and the futures list that CollectFileContentDownloadStatus drains.
 * Each callable keeps the executor ID current at its construction, and treats a changed ID or a
 * cancel reported by the database as cancellation. call() fetches a URL when none was given,
 * retries while failures are transient and may delete an older copy. The collector records errors,
 * or updates the database and media scanner, for each finished result.
 */
package com.Sydavio.Core.Integration;

import android.content.Context;
import android.util.Log;

import com.Sydavio.Core.CommonMedia.MediaUtils;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.DownloadProjectCommonParameters;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectFile;
import com.Sydavio.Core.Utilities.ExecutorServiceUtil;
import com.Sydavio.Core.Utilities.Installation;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadOneFileContentCallable implements Callable<DownloadOneFileContentContext>
{
    // Constants, globals, and statics
    public static final String TAG = "FileContentDownload";
    /**
     * Thread count for each pool created by InitExecutorService, so at most ten downloads run at
     * the same time.
     */
    public static final int FILEDOWNLOAD_NTHREADS = 10;
    public static ExecutorService FileContentDownload_Executor; 
    /**
     * Futures not yet collected; CollectFileContentDownloadStatus removes the finished ones and
     * leaves the rest for its next call.
     */
    public static List<Future<DownloadOneFileContentContext>> FileContentDownload_Status;
    /**
     * Volatile so pool threads running DownloadCanceled see the value that InitExecutorService or
     * ShutDownExecutorService last wrote.
     */
    public static volatile String CurrentRunningFileContentDownload_Executor_ID;
    /**
     * Incremented only on successful results in CollectFileContentDownloadStatus and used only in
     * its log line; neither InitExecutorService nor ShutDownExecutorService resets it.
     */
    public static int TotalDownloadedFileCountInProject = 0; 
    
    /**
     * Must run before any callable is constructed, because the constructor copies the executor ID,
     * and before CollectFileContentDownloadStatus, which iterates FileContentDownload_Status and
     * would throw on a null list.
     */
    public static void InitExecutorService(DownloadProjectCommonParameters commonParams, Installation.ClientAppInformation clientAppInfo) 
    {
        Log.v(TAG, "Initializing file content download ExecutorService...");
        
        // Reset the shared context used by the download callables
        DownloadProjectImmutableContext.ResetDownloadProjectContext(commonParams.dbAdapter,commonParams.project, commonParams.serverName, clientAppInfo, commonParams.projectGuid, commonParams.serverName, commonParams.token);
        
        FileContentDownload_Executor = Executors.newFixedThreadPool(FILEDOWNLOAD_NTHREADS);
        // A new random ID makes any callable built for an earlier pool fail the ID comparison in
        // DownloadCanceled and return without downloading.
        CurrentRunningFileContentDownload_Executor_ID = UUID.randomUUID().toString();
        FileContentDownload_Status = new ArrayList<Future<DownloadOneFileContentContext>>();
        Log.v(TAG, "Done with initialization of file content download ExecutorService");
    }
    
    /**
     * Afterwards the ID is empty, so a callable built for the earlier pool that checks it sees a
     * mismatch and marks itself canceled; the futures list is null until InitExecutorService runs
     * again.
     */
    public static void ShutDownExecutorService()
    {
        Log.v(TAG, "Shutting down all the file content download threads...");
        ExecutorServiceUtil.shutdownAndAwaitTermination(FileContentDownload_Executor);
        FileContentDownload_Executor = null;
        FileContentDownload_Status = null;
        CurrentRunningFileContentDownload_Executor_ID = "";
        Log.v(TAG, "Done with shutdown all the file content download threads");
    }
    
    
    /* Returns false if any fatal errors occurred */
    public static boolean CollectFileContentDownloadStatus(DownloadProjectCommonParameters commonParams, boolean lastBatch, Context context) throws Exception
    {
        // Get all the completed file content download results from the thread pool and collect them to a local List variable
        Future<DownloadOneFileContentContext> status;
        // Makes one pass over the futures without waiting; finished results are gathered here and
        // removed only after the loop. A fatal error returns false before that removal, and a
        // canceled result throws InterruptedException, so in both cases nothing is removed.
        List<Future<DownloadOneFileContentContext>> collectedResults = new ArrayList<Future<DownloadOneFileContentContext>>(); 
        
        int counter = 0;
        if (lastBatch)
        {
            Log.v(TAG, "Processing last batch!");
        }
        else
        {
            Log.v(TAG, "Processing one batch");
        }
        
        Log.v(TAG, "Size of file content download tasks prior to processing: " + FileContentDownload_Status.size());
        
        Iterator<Future<DownloadOneFileContentContext>> it = FileContentDownload_Status.iterator();
        while (it.hasNext())
        {
            status = it.next();
            // Checking isDone first means the get() below returns at once instead of blocking on a
            // running download.
            if (!status.isDone())
            {
                Log.v(TAG, "Skipping not completed file content download task");
                continue;
            }
            
            // Move completed tasks to a 'completed' list for removal from the full status collection
            DownloadOneFileContentContext downloadContext = status.get();
            
            // User has canceled the project download
            if (downloadContext.Canceled)
                throw new InterruptedException("Project download canceled!");
            
            // A canceled result has already thrown above, so only results that were actually
            // processed are queued for removal.
            collectedResults.add(status);
            
            // ErrorMsg decides the case: a non-empty ErrorMsg is fatal and stops the whole project
            // download, while otherwise the transient or warning message, or "" if both are empty,
            // is stored as a per-file error and the loop goes on.
            if (!downloadContext.Status.Success)
            {
                if (downloadContext.Status.ErrorMsg.length() > 0)
                {
                    // Fatal error, stop project download
                    Log.e(TAG, "Fatal error occurred for file content download "+downloadContext.ProjectFilePath+": " + downloadContext.Status.ErrorMsg);
                    return false;
                }
                else
                {
                    String failureReason = "";
                    
                    if (downloadContext.Status.TransientErrorMsg.length() > 0)
                        failureReason = downloadContext.Status.TransientErrorMsg;
                    else if (downloadContext.Status.WarningMsg.length() > 0)
                        failureReason = downloadContext.Status.WarningMsg;
                    
                    // Record the non-fatal error for this file
                    Log.e(TAG, "Error occurred for file content download "+downloadContext.ProjectFilePath+": " + failureReason);
                    Log.e(TAG, "About to  insert an error for file:" + downloadContext.ProjectFilePath);
                    com.Sydavio.Core.SydavioItems.Error.insertFileErrorDownload(commonParams, commonParams.dbAdapter.getFileByProjectPath(downloadContext.ProjectFilePath), failureReason);
                    Log.e(TAG, "Inserted an error for file: " + downloadContext.ProjectFilePath);
                }
            }
            else 
            {
                // On success the file's new path is written to the database and the media scanner
                // is told about the file.
                TotalDownloadedFileCountInProject++;
                Log.v(TAG, TotalDownloadedFileCountInProject + ": Successfully downloaded file content: " + downloadContext.File.getAbsolutePath());
                
                // Successful download then update the project file path in the DB
                ProjectFile.updateProjectFilePathInDb(commonParams.dbAdapter, downloadContext.ProjectFilePath, downloadContext.File);
                                                
                // Notify the media scanner that a new file has been added to the file system
                // so it can index it
                MediaUtils.scanMediaFileUsingIntent(context, downloadContext.File);
            }
            
            // Only finished results reach this point, so the check runs after the 5th, 10th, 15th
            // processed result and so on, however many unfinished futures were skipped.
            counter++;
            if ((counter % 5) == 0)
            {
                // Periodically yield the db and check whether the user has
                // canceled the download while still in the processing loop
                YieldAndCheckForCancel(commonParams);
            }
        }
        
        // Removal is a second pass because calling remove on the ArrayList while its iterator is
        // in use would make the next it.next() throw ConcurrentModificationException.
        Log.v(TAG, "About to remove " + collectedResults.size() + " file content download status results...");
        
        // Clean up completed tasks
        it = collectedResults.iterator();
        while (it.hasNext())
        {
            status = it.next();
            FileContentDownload_Status.remove(status);
        }
        
        Log.v(TAG, "Successfully removed " + collectedResults.size() + " file content download status results!");
        Log.v(TAG, "Size of file content download tasks after processing: " + FileContentDownload_Status.size());
        
        // On the last batch with downloads still pending, it waits 2000 ms and checks for cancel,
        // yet still returns true and leaves the pending futures for another call.
        if (lastBatch && FileContentDownload_Status.size() > 0)
        {
            int insurance = 2000;
            Log.v(TAG, "About to sleep " + insurance + " milliseconds for last batch...");
            Thread.sleep(insurance);
            
            // Check for cancel in the event user has canceled the download during the sleep
            YieldAndCheckForCancel(commonParams);
        }
        
        return true;        
    }
    
    /**
     * A failure to yield is only logged, but a cancel found by checkForDownloadCanceled leaves as
     * an exception, which ends CollectFileContentDownloadStatus.
     */
    private static void YieldAndCheckForCancel(DownloadProjectCommonParameters commonParams) throws Exception
    {
        // Give waiting transactions a chance to run by yielding the database
        // if another transaction is contending for it
        try
        {
            boolean yielded = commonParams.dbAdapter.yieldIfContendedSafely(500);
            if (yielded)
                Log.d(TAG, "yieldOrCancel: " + yielded + " (sleepAfterYieldDelay="+500+")");
        }
        catch (Exception e)
        {
            Log.w(TAG, "yieldOrCancel: " + e.getMessage());
        }
        
        // After yielding to give other waiting transactions a chance, we need to check
        // if user has canceled the download while we were waiting
        DbAdapter.checkForDownloadCanceled(commonParams.dbAdapter, commonParams.project);      
    }
    
    /**
     * Per-file record that call() fills in and returns, which CollectFileContentDownloadStatus
     * later reads through the future.
     */
    private DownloadOneFileContentContext myContext;
    
    /**
     * Public fields set by the creator before the callable runs; the old file is deleted only
     * after a successful download when the flag is true and the path is not blank.
     */
    public String oldFilePath; 
    public boolean needToCleanupOldFile;
    
    private Context _context;
    
    // The ExecutorID constructed at the time the callable is constructed
    // So this callable can detect whether the currentRunnignExecutorID has not changed 
    // since the time this callable is constructed.
    
    private String myExecutorID; 
    
    /**
     * Copies the executor ID current at construction, so a callable created after
     * InitExecutorService belongs to that pool.
     */
    public DownloadOneFileContentCallable(Context appContext, DownloadOneFileContentContext context)
    {
        _context = appContext;
        myContext = context;
        myExecutorID = CurrentRunningFileContentDownload_Executor_ID;
    }
    
    /**
     * Returns true on an executor ID mismatch or on any exception from the database cancel check;
     * either way it sets Canceled, which makes CollectFileContentDownloadStatus throw
     * InterruptedException when it reads this result.
     */
    private boolean DownloadCanceled()
    {
        // The currentRunningFileContentDownload_Executor_ID has changed since the time this
        // callable is constructed. Do not run this callable and return immediately.
        if ((!(CurrentRunningFileContentDownload_Executor_ID.equals(myExecutorID)))) 
        {  
            Log.v(TAG, "File content download callable is not goingg to run since the user has canceled the download.");            
            myContext.Canceled = true;            
            return true;      
        }
        
        try
        {
            DbAdapter.checkForDownloadCanceled(DownloadProjectImmutableContext.Value().DbAdapter, DownloadProjectImmutableContext.Value().Project);
            return false;
        }
        catch (Exception ex)
        {
            Log.v(TAG, "Project download is detected to be canceled.");
            myContext.Canceled = true;
            return true;
        }
    }
    
    /**
     * Returns myContext in every case; Status must already be non-null, since every path writes to
     * it or reads it.
     */
    public DownloadOneFileContentContext call()
    {        
        // Get all the context information
        Project project = DownloadProjectImmutableContext.Value().Project;
        Installation.ClientAppInformation clientAppInfo = DownloadProjectImmutableContext.Value().ClientInfo;
        String projectId = DownloadProjectImmutableContext.Value().ProjectId;
        String projectName = DownloadProjectImmutableContext.Value().ProjectName;
        String userToken = DownloadProjectImmutableContext.Value().UserToken;
        String serverName = DownloadProjectImmutableContext.Value().ServerName;
        DbAdapter dbAdapter = DownloadProjectImmutableContext.Value().DbAdapter;
        String filePath = myContext.ProjectFilePath;
        // A null or empty supplied URL becomes "", which makes the code below ask the server for a
        // download link first.
        String url = (myContext.FileContentDownloadURL != null && myContext.FileContentDownloadURL.length() > 0) ? myContext.FileContentDownloadURL : "";
        int retry = 0; 
        // The timing logger records one split per download attempt and is dumped after each
        // attempt in the finally block.
        SydavioTimingLogger lLogger = new SydavioTimingLogger(TAG, "DownloadOneProjectFileContent-"+Thread.currentThread().getName());
        MobileMessages.GetDownloadProjectFileURLResponse urlResponse;
         
        // Poll for cancel
        if (DownloadCanceled()) return myContext;
        
        if (url.length() == 0)
        {
            // get the file link
            MobileMessages.GetDownloadProjectFileURLRequest request = new MobileMessages.GetDownloadProjectFileURLRequest();
            request.UserToken = userToken;
            request.ProjectId = project.getGuid();
            request.UncPath = filePath;
            request.ServerName = serverName;
           
            int waitCounter = 0; 
            WebServices services = new WebServices();
            WebServicesUtil.ProcessRequestResult result = new WebServicesUtil.ProcessRequestResult();
            try
            {
                // Launch asynchronous request
                WebServicesUtil.RequestInfo<MobileMessages.GetDownloadProjectFileURLResponse> requestInfo =
                    new WebServicesUtil.RequestInfo<MobileMessages.GetDownloadProjectFileURLResponse>(project, true, TAG, "Download a file link", true, WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable, result, dbAdapter,
                    null, serverName, null, "GetDownloadProjectFileURLRequest", request, MobileMessages.GetDownloadProjectFileURLResponse.class);
                
                // A null reply counts as no response yet and the request is sent again; cancel is
                // polled on every third null reply, e.g. after the 3rd, 6th and 9th.
                while ((urlResponse = (MobileMessages.GetDownloadProjectFileURLResponse) services.processRequestWrapper(requestInfo)) == null)
                {
                    result = new WebServicesUtil.ProcessRequestResult();
                    // Poll for cancel every nth iteration of the loop
                    int waitDelay = 3;
                    waitCounter++;
                    if ((waitCounter % waitDelay) == 0)
                    {
                        if (DownloadCanceled()) return myContext;
                    }        
                }
                
                // Putting the server error into ErrorMsg makes CollectFileContentDownloadStatus
                // treat this file as a fatal error for the project.
                if (!urlResponse.IsSuccessResponse())
                {
                    Log.v(TAG, "Failed to obtain the file link");
                    myContext.Status.Success = false;
                    myContext.Status.ErrorMsg = urlResponse.GetErrorString(_context);
                    return myContext;
                }
                
                Log.v(TAG, "Successfully obtained the file link");
                
                // set the URL  
                url = urlResponse.URL;
            }
            catch (Exception ex)
            {
               // Any exception while getting the link is also reported through ErrorMsg, and so is
               // likewise fatal to the project download.
               String err = "Error encountered in obtaining the file link: " + ex.getLocalizedMessage();
               Log.v(TAG, err);
               myContext.Status.Success = false;
               myContext.Status.ErrorMsg = err;
               return myContext;
            }
            
        }
                
        // Start file download, retrying while the failure is transient
        do
        {
            // No limit on attempts: the loop repeats while the download fails with a non-empty
            // TransientErrorMsg, e.g. attempt 1 transient failure, attempt 2 success, then exit; a
            // failure with an empty TransientErrorMsg ends the loop at once.
            try
            {
                // Poll for cancel
                if (DownloadCanceled()) return myContext;
                
                retry++;
                String msg = String.format(Locale.US, "Attempt %d to download project file: %s", retry, myContext.ProjectFilePath);
                Log.v(TAG, msg);
                lLogger.addSplit(msg);
                FileDownload.DownloadOneFile(dbAdapter, project, url, myContext.File, myContext.Status, serverName);
                if ((!myContext.Status.Success) && (myContext.Status.TransientErrorMsg.length() > 0))
                {
                    Log.v(TAG, "Keep retrying file content download due to transient error: " + myContext.Status.TransientErrorMsg);
                }
            }
            finally
            {
                // Runs even when the cancel check returns early, so the timing of each attempt is
                // always logged.
                lLogger.dumpToLog();
            }
        }
        while ((!myContext.Status.Success) && (myContext.Status.TransientErrorMsg.length() > 0));        
        
        if (myContext.Status.Success)
        {
            Log.v(TAG, "File content download successful!");
                    
            // Delete the previous copy of the file if requested
            if (needToCleanupOldFile && oldFilePath!=null && oldFilePath.trim().length() > 0)
            {
                try
                {
                    // Deletion problems are only logged and leave Status.Success true, so a kept
                    // old file does not fail the download.
                    final File oldFile = new File(oldFilePath);
                    if (oldFile.exists())
                    {
                        boolean success = oldFile.delete();
                        if (success)
                        {
                            Log.v(TAG, "Successfully deleted the previous project file: " + oldFilePath);
                        }
                        else
                        {
                            Log.v(TAG, "Failed to delete the previous project file: " + oldFilePath);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Error occurred during deletion of the previous project file: " + oldFilePath + ", Error: " + ex.getLocalizedMessage() );
                }
            }
        }
        else
        {
            // Unsuccessful file content download
            Log.v(TAG, "File content download not successful!");
        }
        
        // A failed result is returned with its Status as set by FileDownload.DownloadOneFile, and
        // the collector decides whether it is fatal.
        return myContext;            
    }
    
    
}
