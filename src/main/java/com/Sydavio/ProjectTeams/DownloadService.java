/*
 * Syncs project data from the server into the local database in a wakeful service. Static helpers
 * queue Intents tagged by EXTRA_TASK, and doWakefulWork sends each one either to a list sync for
 * every local user sharing the current user's NID GUID or to one project's team download. The list
 * sync fetches the paged project list, then contacts, companies and office locations for all
 * projects, deletes global rows not synced in this run, and downloads each project's teams. One
 * DownloadProjectCommonParameters object carries token, user, project, sync time, logger and
 * errorMsg between steps, while sendProgress and yieldOrCancel report progress and poll for
 * cancellation.
 */
package com.Sydavio.ProjectTeams;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.Sydavio.Core.CommonUi.CredentialValidatorNid;
import com.Sydavio.Core.DownloadProjectCommonParameters;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.SydavioItems.Company;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.OfficeLocation;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroup;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroupMember;
import com.Sydavio.Core.SydavioItems.ProjectTeamMember;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Utilities.Installation;
import com.Sydavio.Core.Utilities.NetworkUtils;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;
import com.Sydavio.Core.Utilities.WakefulIntentService;
import com.Sydavio.ProjectTeams.Activities.ContactsActivity;
import com.Sydavio.ProjectTeams.Activities.SydavioActivity;
import com.Sydavio.ProjectTeams.Authentication.NidAccountAuthenticatorService;
import com.Sydavio.ProjectTeams.Integration.ProjectTeamsMobileMessages;
import com.Sydavio.ProjectTeams.Utilities.FileSystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Work arrives as Intents queued through sendWakefulWork and is handled in the doWakefulWork
 * override. Instance methods need the service as a Context for getString, startForeground and
 * sendBroadcast. Static members such as the cancel flag and the notification builder are shared by
 * every run in the process.
 */
public class DownloadService extends WakefulIntentService
{
    /**
     * Tag for every log line in this class; it is also passed to
     * WebServicesUtil.checkProjectDownloadResponse so that method's messages log under the same
     * tag.
     */
    private static final String TAG = "DownloadService";
    
    /**
     * Holds the user's numeric row id from User.getId(); doWakefulWork reads it back with
     * getLongExtra and gets -1 when the extra is missing.
     */
    public static final String EXTRA_USER_KEY = "user";
    /**
     * Holds the project GUID string; getDownloadProjectIntent leaves it out when the GUID is null
     * or empty.
     */
    public static final String EXTRA_PROJECT_GUID = "project";
	
    /**
     * The same id goes to startForeground and to NotificationManager.notify in sendProgress, so
     * each progress update replaces the foreground notification instead of posting a second one.
     */
    private static final int NOTIFICATION_ID = 10262012;
    
    /**
     * Created in doWakefulWork only when the Intent asks for notifications; sendProgress updates
     * the notification only while this is non-null. Being static and never cleared, it keeps the
     * builder from the most recent run that showed notifications.
     */
    private static NotificationCompat.Builder _notificationBuilder;

    /**
     * Passes a fixed worker name to the superclass; the platform needs a no-argument constructor
     * to create the service.
     */
    public DownloadService()
    {
        super("DownloadServiceDefaultConstructor");
        Log.i(TAG, "DownloadService from default constructor");
    }
    
	/**
	 * Lets a caller choose the worker name; behaves like the default constructor in every other
	 * respect.
	 */
	public DownloadService(String name)
	{
	    super(name);
	    Log.i(TAG, "DownloadService: " + name);
	}

    /**
     * This and the lifecycle overrides down to onUnbind only log and defer to the superclass, so
     * they add tracing without changing behavior.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "DownloadService onBind() intent=" + intent);
        return super.onBind(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        Log.d(TAG, "DownloadService onCreate()");
    }
    
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.d(TAG, "DownloadService onDestroy()");
	}

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        Log.d(TAG, "DownloadService onStart()" + " startId=" + startId + ", intent=" + intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "DownloadService onConfigurationChanged()" + " newConfig=" + newConfig);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.d(TAG, "DownloadService onLowMemory()");
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        Log.d(TAG, "DownloadService onRebind() intent=" + intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "DownloadService onTaskRemoved() rootIntent=" + rootIntent);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Log.d(TAG, "DownloadService onTrimMemory() level=" + level);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "DownloadService onUnbind() intent=" + intent);
        return super.onUnbind(intent);
    }

    /**
     * Percent values passed to sendProgress, which stores them through setProjectDownloadState and
     * broadcasts them as EXTRA_DOWNLOAD_STATE. The same channel also carries
     * DbAdapter.Projects.DownloadState values such as CANCELED, ERROR_DURING_DOWNLOAD and
     * DOWNLOADED, and Project.isDownloading decides from the number whether a download is active.
     * A list sync sends them in the order STARTED, NIX_PROJECTS_REQUESTED, PROJECTS_UPDATED,
     * GET_TIMESTAMP, CONTACTS, COMPANIES, OFFICE_LOCATIONS, DELETE_GLOBAL_DATA, then
     * PROJECT_TEAM_MEMBERS and PROJECT once per project.
     */
    public class DownloadProjectListState
    {
    	/*
    	  Progress bar percentages reported while downloading; they range
    	  from 1 to 100.
    	 */
    	
    	public static final int STARTED = 5;
    	/**
    	 * Sent right after getNixProjects returns, before its result is checked.
    	 */
    	public static final int NIX_PROJECTS_REQUESTED = 10;
    	
    	/**
    	 * Sent after every server project has been saved and local projects missing from the
    	 * server have been removed.
    	 */
    	public static final int PROJECTS_UPDATED = 20;	
    	/**
    	 * Sent by downloadTimestamp only when its sendProgressToUI argument is true, and again on
    	 * every retry of the timestamp request.
    	 */
    	public static final int GET_TIMESTAMP = 25;
    	/**
    	 * Sent once before the contacts paging starts and again for each contacts request that
    	 * comes back null.
    	 */
    	public static final int CONTACTS = 30;
    	
    	/**
    	 * Sent before the company paging starts and on each company request retry.
    	 */
    	public static final int COMPANIES = 50;
    	/**
    	 * Sent before the office location paging starts and on each retry of that request.
    	 */
    	public static final int OFFICE_LOCATIONS = 60;
    	/**
    	 * Used for the start of downloadProjectTeams and for retries in all three of its paged
    	 * loops: members, group members and groups.
    	 */
    	public static final int PROJECT_TEAM_MEMBERS = 80;
    	/**
    	 * Sent from downloadProject's finally block once a project's team data has been stored and
    	 * its row marked downloaded.
    	 */
    	public static final int PROJECT = 75;

    	/**
    	 * Sent at the start of deleteGlobalData, after the three global downloads have finished.
    	 */
    	public static final int DELETE_GLOBAL_DATA = 95;
    }

    /**
     * Outcome of getNixProjects. When Success is true, Response holds one element per fetched
     * page; when it is false, ErrorMessage holds the reason and Response stays null.
     */
    public static class GetNixProjectsTaskResult
    {
    	public boolean Success;
    	public String ErrorMessage;
    	/**
    	 * Pages in request order; downloadProjectInformationForAllProjects reads the user's
    	 * contact info and internal flag from element 0 only.
    	 */
    	public MobileMessages.MobileGetMyProjectsResponse[] Response;
    	public String TermsAndConditions;
    }
    
    /**
     * Polled by checkForDownloadCanceled on every yieldOrCancel, which throws InterruptedException
     * while it is true. doWakefulWork resets it to false at the start of each Intent, so a cancel
     * set before a run begins does not carry into it.
     */
    public static boolean _cancelDownload;
    
	/**
	 * Can be called from another thread; the running download only notices at its next
	 * yieldOrCancel, including the one inside each sendProgress.
	 */
	public static void setCancelDownload(boolean cancelDownload)
	{
		Log.w(TAG, "Setting cancelDownload...");
		_cancelDownload = cancelDownload;
	}
	
	/**
	 * Queues a project-list sync for the current user. With showNotifications true, doWakefulWork
	 * runs the work in the foreground with a progress notification.
	 */
	public static void updateProjectList(Context context, boolean showNotifications) 
    {
        Log.i(TAG, "updateProjectList");
        
        sendWakefulWork(context, getUpdateProjectListIntent(context, showNotifications));
    }

    /**
     * The title extra is a string resource id, read back with getIntExtra and resolved with
     * getString. stopServices also uses this Intent, with notifications off, only to name this
     * service.
     */
    public static Intent getUpdateProjectListIntent(Context context, boolean showNotifications)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("EXTRA_TASK", "TASK_DOWNLOAD_PROJECT_LIST");
        intent.putExtra("EXTRA_SHOW_NOTIFICATIONS", showNotifications);
        intent.putExtra("EXTRA_NOTIFICATION_TITLE", R.string.notificationTitleProjectList);
        
        return intent;
    }

	// This version of downloadProject is for use with a Project object
	
    public static void downloadProject(Context context, Project project, User user) 
    {
        // A null project is only logged; nothing is queued and the caller gets no error back.
        if(project == null)
        {
        	Log.e(TAG, "Project was null; project not downloaded/updated.");
        	
        	return;
        }
        
        downloadProject(context, project.getGuid(), user);
    }
    
   // This is the version of downloadProject that queues the download of a project

   private static void downloadProject(Context context, String projectGuid, User user)
   {
	   // Both checks run before queuing, because getDownloadProjectIntent would drop a missing
	   // user or GUID and doWakefulWork would then read a userKey of -1 and a null GUID.
	   if(user == null)
	   {
		   Log.e(TAG, "User was null; project not downloaded/updated.");
		   
		   return;
	   }
	   
	   if(projectGuid == null || projectGuid.length() == 0)
	   {
	       Log.e(TAG, "Project GUID was null or blank; project not downloaded/updated.");
	       
	       return;
	   }
	   
	   Log.i(TAG, "downloadProject, projectGuid=" + projectGuid + ", user=" + user);
		
	   sendWakefulWork(context, getDownloadProjectIntent(context, projectGuid, user));
   }
 
   /**
    * Extras are added only for values that are present. stopServices passes two nulls to get a
    * bare Intent that only names the service class.
    */
   public static Intent getDownloadProjectIntent(Context context, String projectGuid, User user)
   {
       Intent intent = new Intent(context, DownloadService.class);
       intent.putExtra("EXTRA_TASK", "TASK_DOWNLOAD_PROJECT");	
       
       if(user != null)
       {
           intent.putExtra(EXTRA_USER_KEY, user.getId());
       }
       
       if(projectGuid != null && projectGuid.length() > 0)
       {
           intent.putExtra(EXTRA_PROJECT_GUID, projectGuid);
       }
       
       return intent;
   }
   
    /**
     * Handles one queued Intent: it may go to the foreground with a notification, lowers the
     * thread priority, clears the cancel flag, and then runs the task named by EXTRA_TASK. Any
     * exception is logged and swallowed, and the finally block calls stopForeground(true) whether
     * or not startForeground ran.
     */
    @Override
    protected void doWakefulWork( Intent intent )
    {
        try
        {
            Log.i(TAG, "doWakefulWork, intent=" + intent);
            
            final Context context = getApplicationContext();
            
            final String task = intent.getStringExtra("EXTRA_TASK");
            
            final boolean showNotifications = intent.getBooleanExtra("EXTRA_SHOW_NOTIFICATIONS", false);
            // Project download Intents carry no title extra, so they fall back to
            // notificationTitleDefault here.
            final int notificationTitle = intent.getIntExtra("EXTRA_NOTIFICATION_TITLE", R.string.notificationTitleDefault);

            if (showNotifications)
            {
                final Intent contactsIntent = new Intent(this, ContactsActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing ContactsActivity to the front when
                // the notification is tapped, instead of stacking a new copy.
                contactsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE keeps the PendingIntent's Intent from being changed by its
                // receiver; recent Android versions require a mutability flag here.
                final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contactsIntent, PendingIntent.FLAG_IMMUTABLE);
                
                // Stored in the static field so sendProgress can rewrite the title and text of
                // this same notification as the steps advance.
                _notificationBuilder = new NotificationCompat.Builder(this, SydavioActivity.CHANNEL_ID);

                _notificationBuilder.setSmallIcon(R.drawable.ic_notification_teams);
                _notificationBuilder.setColor(DownloadService.this.getResources().getColor(R.color.DefaultDarkColor));
                _notificationBuilder.setTicker(getString(notificationTitle));
                _notificationBuilder.setContentTitle(getString(notificationTitle));
                _notificationBuilder.setContentText(getString(R.string.notificationDownloadInitializing));
                _notificationBuilder.setContentIntent(pendingIntent);
                // Only the first post alerts, so the many progress updates that follow replace the
                // text silently; setOngoing keeps the user from dismissing it while work runs.
                _notificationBuilder.setOnlyAlertOnce(true);
                _notificationBuilder.setOngoing(true);

                // Starts the foreground state with the same id that sendProgress later updates.
                startForeground(NOTIFICATION_ID, _notificationBuilder.build());
            }
            
            // Background priority keeps a long sync from competing with the UI thread for CPU
            // time.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            
            // Clears any earlier cancel request so this run starts uncanceled; a cancel set later
            // during the run still stops it.
            _cancelDownload = false;

            if("TASK_DOWNLOAD_PROJECT_LIST".equals(task))
            {
            	Log.i(TAG, "Downloading project list...");

                // Only the current user is looked up here; downloadProjectListForAllOrganizations
                // then widens the sync to every user row sharing that user's NID GUID.
                final User user = DbAdapter.getInstance(this).getUserCurrent();
                
                if(user != null)
                {
    	            downloadProjectListForAllOrganizations(task, user);
                }
                else
                {
                    Log.w(TAG, "Project list not downloaded; no current user.");
                }
            }
            else if("TASK_DOWNLOAD_PROJECT".equals(task))
            {
           	    Log.i(TAG, "Downloading project...");

                // -1 when the extra is absent, which happens only for Intents built without a
                // user.
                final long userKey = intent.getLongExtra(EXTRA_USER_KEY, -1);

                String projectToDownloadGuid = intent.getStringExtra(EXTRA_PROJECT_GUID);
                
                Log.i(TAG, "DownloadService Intent: userKey=" + userKey);
                Log.i(TAG, "DownloadService Intent: projectGuid=" + projectToDownloadGuid);
                
                // Single-project parameters leave organization and projectGuidsList unset, so the
                // later steps take their one-project branches; the logger is set inside
                // downloadProject.
                final DownloadProjectCommonParameters downloadProjectCommonParameters = new DownloadProjectCommonParameters(context);
                
                downloadProjectCommonParameters.syncTime = new Date();
                downloadProjectCommonParameters.dbAdapter = DbAdapter.getInstance(this);
                downloadProjectCommonParameters.task = task;
                downloadProjectCommonParameters.projectGuid = projectToDownloadGuid;
                // If either the project or the organization lookup gives null, the dereference
                // throws and the outer catch below only logs it.
                downloadProjectCommonParameters.project = downloadProjectCommonParameters.dbAdapter.getProject(projectToDownloadGuid, userKey);
                downloadProjectCommonParameters.serverName = downloadProjectCommonParameters.dbAdapter.getOrganization(
                        downloadProjectCommonParameters.project.getNidGuid(), downloadProjectCommonParameters.project.getOrganizationGuid()).getServerNameFromAuthUrl();
                downloadProjectCommonParameters.user = downloadProjectCommonParameters.dbAdapter.getUser(userKey);
                // The token is read from account user data under "token:" plus the user's
                // organization GUID, with the account type taken from
                // NidAccountAuthenticatorService; downloadProjectList builds the same key but
                // reads the account type from a string resource.
                downloadProjectCommonParameters.token = downloadProjectCommonParameters.dbAdapter.getUserByGuid(downloadProjectCommonParameters.user.getNidGuid(true)).getUserData(this, NidAccountAuthenticatorService.getAccountTypeStatic(context), "token:" + downloadProjectCommonParameters.user.getOrganizationGuid());

        		// Calls the private instance overload that does the work, not the static overloads
        		// that only queue Intents.
        		downloadProject(downloadProjectCommonParameters);  		
            } 
			else
			{
				Log.e(TAG, "Unknown download service task: " + task);
			}
        }
        catch(Exception ex)
        {
        	Log.e(TAG, "Error in download service.", ex);
        }
        finally
        {
            // Removes the foreground state and its notification; on runs without notifications
            // there is nothing to remove.
            stopForeground(true);
        }   
    }

    /**
     * stopService matches on the component, so both Intents address this same service and their
     * extras do not matter; the second call returns true only if the service was running again by
     * then.
     */
    public static void stopServices(Context context)
    {
        Log.w(TAG, "stopServices");
        
        
        boolean stopped = context.stopService(getUpdateProjectListIntent(context, false));
        Log.d(TAG, "stopService UpdateProjectList stopped=" + stopped);
        stopped = context.stopService(getDownloadProjectIntent(context, null /* projectGuid */, null /* user */));
        Log.d(TAG, "stopService DownloadProject stopped=" + stopped);
    }
 
    /**
     * Runs the list sync once per user row sharing the given user's NID GUID. All runs share a
     * single syncTime, so every run stamps and deletes rows against the same moment.
     * downloadProjectList catches its own step failures, so one user's error does not stop the
     * loop for the next.
     */
    private void downloadProjectListForAllOrganizations(String task, User user) throws Exception
    {
        Log.i(TAG, "downloadProjectListForAllOrganizations, task=" + task + ", user=" + user);

        final DbAdapter dbAdapter = DbAdapter.getInstance(this);
    	
    	String nidGuid = user.getNidGuid(true);
    	
        // One Date taken before the loop; each user's run receives this same object as its sync
        // time.
        Date syncTime = new Date();
        
        Cursor usersCursor = null;
        try
        {
        	usersCursor = dbAdapter.getUsersByNidCursor(nidGuid);
        	
        	// A null cursor means no iterations rather than an exception.
        	while(usersCursor != null && usersCursor.moveToNext())
        	{
        		User sydavioUser = new User(usersCursor);
    	        
    	        downloadProjectList(task, syncTime, sydavioUser);
        	}
        }
        finally
        {
            // Closes the cursor even when a user's run throws out of the loop.
            DbAdapter.closeCursor(usersCursor);
        }
    }
    
    // This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
    // do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
    // via an Intent to the UI thread.
    
    private boolean downloadProjectList(String task, Date syncTime, User user) throws Exception
    {
    	// Runs the list sync for one user. A step that returns false leads to an exception whose
    	// message is errorMsg when that is set, or a fixed text otherwise; the catch blocks then
    	// report ERROR_DURING_DOWNLOAD, or CANCELED for InterruptedException. The method returns
    	// true on full success, and also when no organization matches or no projects are stored
    	// locally.
    	Log.i(TAG, "downloadProjectList, task=" + task + ", user=" + user);
    	
        // A fresh parameter object per user, so errorMsg, project and token from one user's run
        // never leak into the next.
        final DownloadProjectCommonParameters downloadProjectCommonParameters = new DownloadProjectCommonParameters(getApplicationContext());
        
        final SydavioTimingLogger logger = new SydavioTimingLogger(TAG, "downloadProjects");
        boolean result = false;
        
        DbAdapter dbAdapter = null;
        
        try
        {
        	NetworkUtils.logNetworkConnection(downloadProjectCommonParameters.context);
        	
			downloadProjectCommonParameters.syncTime = syncTime;
			downloadProjectCommonParameters.dbAdapter = DbAdapter.getInstance(this);
			downloadProjectCommonParameters.task = task;
	        downloadProjectCommonParameters.user = user;	 
	        // Kept as a local so the finally block can test it: it stays null if anything before
	        // this line throws, and then neither the success message nor the transaction cleanup
	        // runs.
	        dbAdapter = (DbAdapter) downloadProjectCommonParameters.dbAdapter;
	        
	        String userNidGuid = downloadProjectCommonParameters.user.getNidGuid(true);
	        
	        // The token is read from the user row found by NID GUID, while the organization GUID
	        // in the key comes from the user being synced.
	        User currentUser = downloadProjectCommonParameters.dbAdapter.getUserByGuid(userNidGuid);
	        
	        String organizationGuid = downloadProjectCommonParameters.user.getOrganizationGuid();
	        
	        // Builds the account user-data key; for an organization GUID of "abc" the key is
	        // "token:abc".
	        String userDataToken = "token:" + organizationGuid;

	        downloadProjectCommonParameters.token = currentUser.getUserData(downloadProjectCommonParameters.context, downloadProjectCommonParameters.context.getString(R.string.NID_ACCOUNT_TYPE), userDataToken);
			downloadProjectCommonParameters.logger = logger;
				
        	String organizationGuidToValidate = user.getOrganizationGuid();
        	// Looked up by the user's NID GUID and organization GUID; a null result only logs and
        	// falls through to result = true, with no error progress sent.
        	Organization organization = dbAdapter.getOrganization(userNidGuid, organizationGuidToValidate);
        	
            if(organization == null)
            {
                Log.i(TAG, "No organizations for this user: " + user.getUsername());
            }
            else
            {
	            downloadProjectCommonParameters.organization = organization;
	            downloadProjectCommonParameters.authUrl = organization.getAuthUrl();
	    
	            sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjects), DownloadProjectListState.STARTED);
				// This step saves server projects and deletes stale local ones, so the GUID list
				// built just below from the database already reflects that refresh.
				if (downloadProjectInformationForAllProjects(downloadProjectCommonParameters))
				{
					downloadProjectCommonParameters.projectGuidsList = new ArrayList<String>();
					Cursor cursor = null;
	                try
	                {
	                	cursor = dbAdapter.getProjects(downloadProjectCommonParameters.user, false);
	                    
					    while(cursor != null && cursor.moveToNext())
					    {
					    	Project project = new Project(cursor);
					    	
					    	downloadProjectCommonParameters.projectGuidsList.add(project.getGuid());
					    }
	                }
	                finally
	                {
	                    DbAdapter.closeCursor(cursor);
	                }
	
	                // With no local projects the run only logs a warning, skips every later step,
	                // and still counts as a success.
	                if (downloadProjectCommonParameters.projectGuidsList.isEmpty() == false)
					{
				        // projectGuidsList is set at this point, so downloadTimestamp sends an
				        // empty ProjectId rather than a single project's GUID.
				        if (downloadTimestamp(downloadProjectCommonParameters, true))
				        {
							// Called before the three global downloads, each of which sends
							// serverTimestampOldest as its TimestampFilter.
							downloadProjectCommonParameters.determineOldestProjectTimestamp();
							
							if (downloadContacts(downloadProjectCommonParameters))
					        {
					            if (downloadCompanies(downloadProjectCommonParameters))
					            {
					                if (downloadOfficeLocations(downloadProjectCommonParameters))
					                {
					                    // Runs only after contacts, companies and office locations
					                    // have stamped every row they saw with syncTime, because
					                    // its delete receives that same syncTime; its log line
					                    // counts the rows "not sync'ed".
					                    if (deleteGlobalData(downloadProjectCommonParameters))
					                    {
					                    	// The global data has been downloaded at this point.  It's time to
					                    	// kick off the individual project downloads
					                    	
					                    	if(downloadAllProjects(downloadProjectCommonParameters))
					                    	{
					                            result = true;					                    		
					                    	}
					                    	else
							                {
								                // The same two-part throw recurs in each else branch
								                // below: errorMsg set by the failing step wins, and
								                // the fixed text is used only when errorMsg is null
								                // or empty.
								                if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
								                {
								                    throw new Exception(downloadProjectCommonParameters.errorMsg);
								                }
									             
								                throw new Exception("Unable to download all projects.");
							                }
					                    }
						                else
						                {
							                if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
							                {
							                    throw new Exception(downloadProjectCommonParameters.errorMsg);
							                }
								             
							                throw new Exception("Unable to delete global data that was not sync'ed.");
						                }
					                }
					                else
					                {
						                if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
						                {
						                    throw new Exception(downloadProjectCommonParameters.errorMsg);
						                }
							             
						                throw new Exception("Unable to download the office locations.");
					                }
					            }
						        else
						        {
						            if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
						            {
						                throw new Exception(downloadProjectCommonParameters.errorMsg);
						            }
							         
						            throw new Exception("Unable to download the companies.");
						        }
					        }
					        else
					        {
					            if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
					            {
					                throw new Exception(downloadProjectCommonParameters.errorMsg);
					            }
						         
					            throw new Exception("Unable to download the contacts.");
					        }
				        }
				        else
				        {
				            if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
				            {
				                throw new Exception(downloadProjectCommonParameters.errorMsg);
				            }
					         
				            throw new Exception("Unable to download the new timestamp.");
				        }	                			
					}
	                else
			        {
			            Log.w(TAG, "No projects on which to gather information");
			        }

				}
			    else
			    {
		            // Reached when the project list could not be fetched; errorMsg then holds the
		            // server or request error copied from getNixProjects.
		            if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
					{
						throw new Exception(downloadProjectCommonParameters.errorMsg);
					}
			         
		            throw new Exception("Unable to download basic project information.");
			    }
            }
			
        	// Set on every path that reaches here without throwing, including the no-organization
        	// and no-project paths.
        	result = true;        	
        }
        catch(InterruptedException e)
        {
        	// InterruptedException comes from yieldOrCancel when the global or per-project cancel
        	// flag is set, and is reported as CANCELED instead of an error.
        	Log.w(TAG, e.toString(), e);
    
        	sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjectsCanceled, e.getLocalizedMessage()), DbAdapter.Projects.DownloadState.CANCELED);
        }
        catch(Exception e)
        {
        	Log.e(TAG, e.toString(), e);
            
            // Any other failure, including the exceptions thrown above from errorMsg, is reported
            // with its localized message as ERROR_DURING_DOWNLOAD.
            sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjectsNotDownloaded, e.getLocalizedMessage()), DbAdapter.Projects.DownloadState.ERROR_DURING_DOWNLOAD);
        }
        finally
        {
        	downloadProjectCommonParameters.logger = logger;
            logger.dumpToLog();
            
            if(dbAdapter != null)
            {
                // The success message goes out from here rather than the try block, so it follows
                // the logger dump.
                if(result)
                {
                    sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjectsSuccess), DbAdapter.Projects.DownloadState.DOWNLOADED);
                }
                
                // A step interrupted between beginTransaction and endTransaction can leave one
                // open; it is marked successful and ended here, so the rows it wrote are kept
                // rather than discarded.
                if(dbAdapter.inTransaction())
                {
                    dbAdapter.setTransactionSuccessful();
                    dbAdapter.endTransaction();
                }
            }
        }
            
        return result;
    }
    
    // This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
    // do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
    // via an Intent to the UI thread.

    private boolean deleteGlobalData(DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception
    {
    	// Sends DELETE_GLOBAL_DATA progress, then passes the user's NID GUID, organization GUID
    	// and syncTime in milliseconds to the adapter's delete. It returns true whenever it
    	// returns; failures arrive as exceptions.
    	Log.i(TAG, "deleteGlobalData");

    	sendProgress(downloadProjectCommonParameters, getString(R.string.downloadDeletedRowsNotSynced), DownloadProjectListState.DELETE_GLOBAL_DATA);
        
        long syncTime = downloadProjectCommonParameters.syncTime.getTime();

        DbAdapter dbAdapter = (DbAdapter) downloadProjectCommonParameters.dbAdapter;
        
        String userNidGuid = downloadProjectCommonParameters.user.getNidGuid(true);
        String organizationGuid = downloadProjectCommonParameters.user.getOrganizationGuid();
        int deletedGlobalData = dbAdapter.deleteGlobalData(userNidGuid, organizationGuid, syncTime);
    	
    	downloadProjectCommonParameters.logger.addSplit("Total deleted global data rows not sync'ed: " + deletedGlobalData);
    	
		Log.i(TAG, "Done with deleting global data.");
		
		return true;
    }
	
    // This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
    // do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
    // via an Intent to the UI thread.
    
    private boolean downloadProjectInformationForAllProjects(DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception
    {
        // Every server project saved in this run is recorded here; the cleanup pass below deletes
        // local projects whose GUID is missing from this set.
        Set<String> remoteProjectIds = new HashSet<String>();
        int projectCount = 0;
        
        Cursor cursor = null;
		try
		{
			// downloadProjectList calls this only after setting organization, so on that path
			// these null fallbacks, including the -1 ids, are not used.
			String serverName = downloadProjectCommonParameters.organization == null ? null : downloadProjectCommonParameters.organization.getName();
			String organizationGuid = downloadProjectCommonParameters.organization == null ? null : downloadProjectCommonParameters.organization.getGuid();
			long organizationId = downloadProjectCommonParameters.organization == null ? -1 : downloadProjectCommonParameters.organization.getId();
			long nidUserKey = downloadProjectCommonParameters.organization == null ? -1 : downloadProjectCommonParameters.organization.getNidUserKey();
			
			Log.i(TAG, "About to download basic project information: " + serverName);
			
		    // getNixProjects catches its own exceptions and reports them through the result, so a
		    // failure here shows up as Success being false.
		    GetNixProjectsTaskResult nixProjects = getNixProjects(downloadProjectCommonParameters);
			
		    // Gives cancellation a chance after the network round trip and before anything is
		    // written.
		    yieldOrCancel(downloadProjectCommonParameters);
	        
	        sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjects), DownloadProjectListState.NIX_PROJECTS_REQUESTED 
	        		);

		    if(nixProjects.Success)
		    {
		        MobileMessages.MobileGetMyProjectsResponse[] responseArray = nixProjects.Response;
		        
		        // Indexing element 0 holds when Success is true: getNixProjects loops at least
		        // once, and it returns success only after adding a successful page for each pass.
		        downloadProjectCommonParameters.user.setContactInfo(
		        		responseArray[0].MyContactInfo,
		        		nidUserKey,
		        		organizationGuid,
		        		organizationId
		        		);
		        
		        downloadProjectCommonParameters.user.setInternal(responseArray[0].IsInternalUser);
		        
		        // The user's contact info and internal flag are saved before the project check, so
		        // they are stored even when the server lists no projects.
		        downloadProjectCommonParameters.dbAdapter.updateUser(downloadProjectCommonParameters.user);
		        
		        // Emptiness is judged by the first page alone; a null or empty first page ends the
		        // step with the "No projects" error.
		        if (responseArray[0].MyProjects != null && responseArray[0].MyProjects.length != 0)
		        {
		        	// Verify Supported Version
		        	
		        	MobileMessages.GetSupportedVersionResponse supportedVersionResponse = CredentialValidatorNid.getSupportedVersion(
		        	        downloadProjectCommonParameters.context,
		        			downloadProjectCommonParameters.authUrl,
		        			ProjectTeamsMobileMessages.getInstance(),
		        			true
		        			);
		        	
		        	// For internal users, we need to ensure that we're only pulling down projects that are marked as favorite
		        	final boolean isInternalUser = downloadProjectCommonParameters.user.getInternal();
		        	
					// Walks every page and every project on it. The supported-version response
					// fetched once above is applied to each project saved. Each page's
					// TermsAndConditions is passed to the projects from that page.
					for (int i = 0, n = responseArray.length; i < n ; i++)
					{
						MobileMessages.MobileGetMyProjectsResponse response = responseArray[i];
						
						String termsAndConditions = response.TermsAndConditions;
						
						for (int j = 0, numProjects = response.MyProjects.length; j < numProjects ; j++)
						{
						    MobileMessages.MobileGetMyProjectsResponseProject mobileProject = response.MyProjects[j];
						    
						    // A skipped non-favorite is never added to remoteProjectIds, so the
						    // cleanup pass below deletes its local copy unless it has items
						    // waiting to upload.
						    if(isInternalUser && !mobileProject.IsFavorite)
						    {
						        Log.w(TAG, "Skipping non-favorite project for internal user: " + mobileProject.ProjectName);
						        
						        continue;
						    }
				        
                            Log.i(TAG, "Adding/Updating Project: " + mobileProject.ProjectName);
                            // Counts only projects that are saved, not the skipped non-favorites,
                            // for the split logged at the end.
                            projectCount++;

                            Project project = null;
                            
                            try 
                            {
                                // A failed lookup is swallowed and leaves project null, so the
                                // code below builds a new Project from the response.
                                project = downloadProjectCommonParameters.dbAdapter.getProject(mobileProject.ProjectId, downloadProjectCommonParameters.user.getId());
                            } 
                            catch (Exception exception) 
                            {
                                // If there is an error looking up the project object in the 
                                // database, continue and create a project object. 
                            }
                                    
                            // If updating from the response throws, the exception is dropped and
                            // the stored project is still saved below with whatever fields were
                            // already set.
                            if (project != null)
                            {
                                try 
                                {
                                    Log.i(TAG, "Updating previously known project: " + mobileProject.ProjectName);
                                    
                                    project.updateProjectUsingResponse(mobileProject, downloadProjectCommonParameters.context,
                                            mobileProject.ServerName, organizationGuid, organizationId, 
                                            downloadProjectCommonParameters.authUrl, true,
                                            termsAndConditions);
                                } 
                                catch (Exception exception) 
                                {
                                    // nothing much to do here.
                                }
                            }
                            
                            // Reached when the lookup found nothing or threw; the new project is
                            // built from the response with the current user.
                            if (project == null)
                            {
                                Log.i(TAG, "Creating new project: " + mobileProject.ProjectName);
                                
                                project = new Project(mobileProject, downloadProjectCommonParameters.context,
                                        downloadProjectCommonParameters.user, mobileProject.ServerName, organizationGuid, 
                                        downloadProjectCommonParameters.authUrl, termsAndConditions);
                            }

                            if(supportedVersionResponse != null)
                            {
                                project.setSupportedServerVersion(supportedVersionResponse.SupportedVersion);
                            }
                            
                            // A FavoriteDisplayOrder of -1 becomes Integer.MAX_VALUE, putting the
                            // project above every real order: orders 0 and 2 stay as they are, and
                            // -1 is stored as 2147483647.
                            if(mobileProject.FavoriteDisplayOrder != -1)
                            {
                                project.setMyProjectDisplayOrder(mobileProject.FavoriteDisplayOrder);                                
                            }
                            else
                            {
                                project.setMyProjectDisplayOrder(Integer.MAX_VALUE);
                            }

                            project.setProjectCode(mobileProject.ProjectCode);
                            project.setEnterpriseSubscription(mobileProject.EnterpriseSubscription);
                
                            // Each project is saved in its own transaction, so projects saved
                            // earlier stay stored even if a later save throws.
                            downloadProjectCommonParameters.dbAdapter.beginTransaction();

                            try
                            {
                                downloadProjectCommonParameters.dbAdapter.saveProject(project);
                                
                                downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                            } 
                            finally
                            {
                                if(downloadProjectCommonParameters.dbAdapter.inTransaction())
                                {
                                    // Commits.  And, if there was an error, leaves data unmodified.

                                    downloadProjectCommonParameters.dbAdapter.endTransaction();
                                }
                            }

                            // Recorded only after the save succeeded, so the cleanup pass keeps
                            // this project.
                            if (!remoteProjectIds.contains(mobileProject.ProjectId))
                            {
                                remoteProjectIds.add(mobileProject.ProjectId);
                            }

                            // Checks for cancellation between projects; a cancel here leaves the
                            // projects saved so far in place.
                            yieldOrCancel(downloadProjectCommonParameters);
                        }
					}
			    }
			    else
			    {
			        downloadProjectCommonParameters.errorMsg = "No projects are available on the Info Exchange Server" + ": " + downloadProjectCommonParameters.projectGuid;

		            Log.e(TAG, downloadProjectCommonParameters.errorMsg);
			      
			        return false;
			    }
			    
			    // Cleanup pass: reads back every local project of this user and compares its GUID
			    // with the ids the server just returned.
			    cursor = downloadProjectCommonParameters.dbAdapter.getProjects(downloadProjectCommonParameters.user, false);
			    
			    while(cursor != null && cursor.moveToNext())
			    {
					Project localProject = new Project(cursor);
					boolean deleteProject = !remoteProjectIds.contains(localProject.getGuid());
					
					if (deleteProject)
					{
						// A project missing from the server is kept while it still has items
						// waiting to upload, so local changes are not lost.
						if (downloadProjectCommonParameters.dbAdapter.doItemsNeedToBeUploaded(downloadProjectCommonParameters.user, localProject.getId()))
						{
							Log.w(TAG, "Keep a deleted/inaccessible project with pending upload in the project list: " + localProject.getFullName());
							
							deleteProject = false;
						}
					}
					
					if (deleteProject)
					{
					    Log.w(TAG, "Deleting project that is no longer in the project list: " + localProject.getFullName());
					    
						// Removes the project row together with its supporting documents folder on
						// the device.
						downloadProjectCommonParameters.dbAdapter.deleteProject(localProject.getId(), true, true,
						        FileSystemUtils.getSupportingDocsFolderForProject(downloadProjectCommonParameters.context, localProject));
					}
			    }
	            
	            sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjects), DownloadProjectListState.PROJECTS_UPDATED);
		    }
		    else
		    {
		        // Copies the message from getNixProjects so downloadProjectList can throw it.
		        downloadProjectCommonParameters.errorMsg = nixProjects.ErrorMessage;
	
	            Log.e(TAG, "Error downloading project list: " + downloadProjectCommonParameters.errorMsg);
		        
		        return false;
		    }
			
			downloadProjectCommonParameters.logger.addSplit("Downloaded Project Information: " + projectCount + " projects");
		}
		finally
		{
		    // Runs on the early returns too, closing the cleanup cursor if it was opened.
		    DbAdapter.closeCursor(cursor);
		}
		
		Log.i(TAG, "Done downloading basic project information.");

		return true;
    }
    
    // This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
    // do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
    // via an Intent to the UI thread.
    
    private boolean downloadAllProjects(DownloadProjectCommonParameters downloadProjectCommonParameters)
    {
    	// Runs the per-project download for every GUID collected by downloadProjectList, then
    	// deletes project team data not synced in this run. The task is switched so broadcasts
    	// from these downloads carry TASK_DOWNLOAD_PROJECT, and the logger is saved because
    	// downloadProject replaces it with its own.
    	Log.i(TAG, "downloadAllProjects");
    	
    	downloadProjectCommonParameters.task = "TASK_DOWNLOAD_PROJECT";
    	SydavioTimingLogger originalLogger = downloadProjectCommonParameters.logger;
    	List<String> projectGuids = downloadProjectCommonParameters.projectGuidsList;
    	
    	// Nulling the list makes downloadProjectTeams build its requests from the current
    	// project's GUID alone instead of from the whole list.
    	downloadProjectCommonParameters.projectGuidsList = null;
    	
        try
        {
        	// Projects are downloaded one at a time in list order; downloadProject handles its own
        	// failures, so only an exception escaping it ends the loop.
        	for(String projectGuid : projectGuids)
	        {
	        	Project project = downloadProjectCommonParameters.dbAdapter.getProject(projectGuid,
					downloadProjectCommonParameters.user.getId());
				// Each iteration overwrites projectGuid, project, serverName and authUrl in the
				// shared parameters, so later steps and sendProgress refer to the current project.
				downloadProjectCommonParameters.projectGuid = project.getGuid();
				downloadProjectCommonParameters.project = project;
				downloadProjectCommonParameters.serverName = downloadProjectCommonParameters.dbAdapter.getOrganization(
						downloadProjectCommonParameters.project.getNidGuid(), downloadProjectCommonParameters.project.getOrganizationGuid()).getServerNameFromAuthUrl();
				// From here on requests use the project's own URL rather than the organization's
				// auth URL.
				downloadProjectCommonParameters.authUrl = downloadProjectCommonParameters.project.getUrl();

				Log.i(TAG, "Starting project download: " + project.getFullName() + ", authUrl=" + downloadProjectCommonParameters.authUrl);
				
	        	downloadProject(downloadProjectCommonParameters);
	        }
			
        	// Runs only after every project has been downloaded; the organization's NID GUID and
        	// GUID together with syncTime select what the adapter deletes.
        	downloadProjectCommonParameters.dbAdapter.deleteProjectTeamData(downloadProjectCommonParameters.organization.getNidGuid(), 
        			downloadProjectCommonParameters.organization.getGuid(), downloadProjectCommonParameters.syncTime.getTime());
        }
        catch(Exception e)
        {
            Log.e(TAG, "Unexpected error", e);
                    
            // Stored so downloadProjectList can throw this text; the exception itself stops here
            // and the caller sees only false.
            downloadProjectCommonParameters.errorMsg = "Unexpected error: " + e.getMessage();

            return false;
        }
        finally
        {
	        // Clearing projectGuid stops later sendProgress calls from writing project download
	        // state; project is left pointing at the last project, so later notification titles
	        // use its name.
	        downloadProjectCommonParameters.projectGuid = null;
	        downloadProjectCommonParameters.logger = originalLogger;
	        
        	// Logs the size of the list, which counts projects attempted, not projects downloaded.
        	downloadProjectCommonParameters.logger.addSplit("Downloaded All Projects: " + projectGuids.size());
			
			Log.i(TAG, "Done with downloading all projects.");
        }
        
        return true;
    }    
   
    // This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
    // do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
    // via an Intent to the UI thread.

    public static GetNixProjectsTaskResult getNixProjects(DownloadProjectCommonParameters downloadProjectCommonParameters)
    {
        // Fetches the user's project list page by page. Limit comes from the current batch size
        // for MyInfoExchangeProjects, and Offset follows NextOffset until it is -1. If the server
        // answers NextOffset 50, then 100, then -1, three requests are made and Response holds
        // three pages. A null page or a failed response stops at once with an error, and so does
        // any thrown exception.
        Log.i(TAG, "getNixProjects");
        
    	GetNixProjectsTaskResult result = new GetNixProjectsTaskResult();

    	try
		{
    		ArrayList<MobileMessages.MobileGetMyProjectsResponse> projectResponses = new ArrayList<MobileMessages.MobileGetMyProjectsResponse>();
			
			MobileMessages.MobileGetMyProjectsRequest req = new MobileMessages.MobileGetMyProjectsRequest();
			req.ClientInfo = Installation.getClientAppInformation(downloadProjectCommonParameters.context);
			req.Limit = WebServicesUtil.BatchSize.GetCurrentBatchSizeByType(WebServicesUtil.BatchSize.TypeBatchSize.MyInfoExchangeProjects);
			req.Offset = 0;
		    // The same request object is reused for every page; only Offset changes between
		    // requests.
		    req.UserToken = downloadProjectCommonParameters.token;	
			
		    // An offset of -1 marks the end of the paged results
		    while(req.Offset != -1)
		    {	
    			// A new result holder for each page, so the error read after a null response
    			// belongs to that request.
    			WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();
    			WebServicesUtil.RequestInfo<MobileMessages.MobileGetMyProjectsResponse> reqInfo =
    		        new WebServicesUtil.RequestInfo<MobileMessages.MobileGetMyProjectsResponse>(downloadProjectCommonParameters,
    		        		null, 
    		        		true, 
    		        		"DownloadService", 
    		        		"Get my projects", 
    		        		true, 
    		        		WebServicesUtil.BatchSize.TypeBatchSize.MyInfoExchangeProjects,
    		        		procRes, 
    		        		null,
    		        		"MobileGetMyProjectsRequest", 
    		        		req, 
    		        		MobileMessages.MobileGetMyProjectsResponse.class
    		        		);

				MobileMessages.MobileGetMyProjectsResponse response = new WebServices<MobileMessages.MobileGetMyProjectsResponse>().processRequestWrapper(reqInfo);
				    
				// Unlike the per-step downloads, this request is not retried; a null response ends
				// the fetch with the request's error message.
				if (response == null)
				{
					result.ErrorMessage = procRes.ErrorMessage;
					result.Success = false;
					return result;
				}
				else if (!response.IsSuccessResponse())
				{
					String errMsg = response.GetErrorString(downloadProjectCommonParameters.context);
					result.Success = false;
					result.ErrorMessage = errMsg;
					return result;
				}
				else
				{
    				// Successfully got response
				    projectResponses.add(response);
    				// The next pass asks for this offset; -1 ends the loop.
    				req.Offset = response.NextOffset;
				}
		    }
		    
            // Copies the pages into an array in request order for the result.
            MobileMessages.MobileGetMyProjectsResponse[] responseArray = new MobileMessages.MobileGetMyProjectsResponse[projectResponses.size()];
            projectResponses.toArray(responseArray);
            
            result.Success = true;
            result.Response = responseArray;
		} 
    	catch (Exception ex)
    	{
            result.Success = false;

            result.ErrorMessage = ex.getLocalizedMessage();
    	}

    	return result;
    }
    
    // This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
    // do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
    // via an Intent to the UI thread.

    private void downloadProject(DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception
    {
    	// Downloads one project's team data with its own timing logger, then marks the project
    	// downloaded. Failures are caught here: a cancel stores CANCELED, and any other error
    	// stores ERROR_DURING_DOWNLOAD with a progress message. A leftover open transaction is
    	// committed in the finally block.
    	Log.i(TAG, "downloadProject");
    	
    	SydavioTimingLogger logger = new SydavioTimingLogger(TAG, "DownloadProject");
    	
    	DbAdapter dbAdapter = null;
    	boolean downloaded = false;
    	
        try
        {
        	NetworkUtils.logNetworkConnection(downloadProjectCommonParameters.context);
        	
        	// Replaces the shared logger for this project's splits; downloadAllProjects puts the
        	// list-level logger back afterwards.
        	downloadProjectCommonParameters.logger = logger;
            dbAdapter = (DbAdapter) downloadProjectCommonParameters.dbAdapter;

            String serverName = WebServices.getNixServer(downloadProjectCommonParameters.context);

            // Records a ProjectDownload analytics event for the server name read from WebServices.
            Analytics.getInstance(downloadProjectCommonParameters.context, serverName).trackEvent("ProjectDownload");
            
            // Needs project to be set, since it clears stored download errors by the project's row
            // id before fetching.
            removeAllDownloadErrors(downloadProjectCommonParameters);
			if (downloadProjectTeams(downloadProjectCommonParameters))
			{
                Project project = downloadProjectCommonParameters.project;

                if (project != null)
                {
                    // Fetches the stored row again before changing it, so the save below writes
                    // over the current database values and not the copy held in the parameters.
                    project = dbAdapter.getProject(
                            downloadProjectCommonParameters.project, downloadProjectCommonParameters.user.getId());
                }

                if (project != null)
                {
					project.setDownloadState(DbAdapter.Projects.DownloadState.DOWNLOADED);
					project.setDownloadTime(downloadProjectCommonParameters.syncTime);
					// On the list path this is the single timestamp fetched by downloadTimestamp
					// before the global downloads, shared by every project.
					project.setServerTimestamp(downloadProjectCommonParameters.serverTimestamp);
	                Log.d(TAG, "saveProjectResult after setting to downloaded: " + dbAdapter.saveProject(project));
                }
			}
		    else
		    {
		        if(downloadProjectCommonParameters.errorMsg != null && downloadProjectCommonParameters.errorMsg.length() != 0)
		        {
		            throw new Exception(downloadProjectCommonParameters.errorMsg);
		        }
			     
		        throw new Exception("Unable to download the Project Teams.");
		    }
			
			downloaded = true;
        }
        catch(InterruptedException ex)
        {
        	Log.w(TAG, ex.toString(), ex);

            // The CANCELED state is stored before the progress report, which itself calls
            // yieldOrCancel again.
            dbAdapter.setProjectDownloadState(downloadProjectCommonParameters.projectGuid, downloadProjectCommonParameters.user.getId(), DbAdapter.Projects.DownloadState.CANCELED);

        	sendProgress(downloadProjectCommonParameters, getString(R.string.downloadCanceled, ex.getLocalizedMessage()), DbAdapter.Projects.DownloadState.CANCELED);
        }
        catch(Exception ex)
        {
        	Log.e(TAG, ex.toString(), ex);

            sendProgress(downloadProjectCommonParameters, getString(R.string.downloadNotDownloaded, ex.getLocalizedMessage()), DbAdapter.Projects.DownloadState.ERROR_DURING_DOWNLOAD);

            // The error state is written after the progress message, so it overrides the percent
            // that sendProgress stored for this project.
            dbAdapter.setProjectDownloadState(downloadProjectCommonParameters.projectGuid, downloadProjectCommonParameters.user.getId(), DbAdapter.Projects.DownloadState.ERROR_DURING_DOWNLOAD);
        }
        finally
        {
            logger.dumpToLog();
            
            if(dbAdapter != null)
            {
                // Completed
                if(downloaded)
                {
                	// Success is reported with PROJECT progress and the project's name, then the
                	// stored state is set to DOWNLOADED using the project's own GUID and user key.
                	sendProgress(downloadProjectCommonParameters, getString(R.string.downloadSuccess, downloadProjectCommonParameters.project.getName()), DownloadProjectListState.PROJECT);

                	dbAdapter.setProjectDownloadState(downloadProjectCommonParameters.project.getGuid(), downloadProjectCommonParameters.project.getUserKey(), DbAdapter.Projects.DownloadState.DOWNLOADED);
                }
                
                // Commits a transaction left open by an interrupted step so the rows already
                // written are kept.
                if(dbAdapter.inTransaction())
                {
                    dbAdapter.setTransactionSuccessful();
                    dbAdapter.endTransaction();                    
                }
            }
        }
    }

    //Gets the project timestamp
	// This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
	// do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
	// via an Intent to the UI thread.
    
	private boolean downloadTimestamp(final DownloadProjectCommonParameters downloadProjectCommonParameters, boolean sendProgressToUI) 
			throws Exception 
	{
		// Needs either a project or a non-empty GUID list. With a list it sends an empty
		// ProjectId, otherwise the project's GUID. A null response is retried with no limit: each
		// retry reports its status and calls yieldOrCancel, so only a response or a cancel ends
		// the loop. It returns true only when checkProjectDownloadResponse accepts the response.
		if (downloadProjectCommonParameters.project == null
				&& (downloadProjectCommonParameters.projectGuidsList == null || downloadProjectCommonParameters.projectGuidsList.size() == 0))
        {
            Log.e(TAG, "No projects specified; can't download timestamp.");
            
			return false;
        }
		else
		{
			if (downloadProjectCommonParameters.projectGuidsList != null)
			{
				Log.i(TAG, "About to download timestamp for " + downloadProjectCommonParameters.projectGuidsList.size() + " project(s)");
			}
			else
			{
				Log.i(TAG, "About to download timestamp for project " + downloadProjectCommonParameters.project.getName());
			}
			
			final String operation = "get timestamp";

			final WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();

			final MobileMessages.MobileGetTimestampRequest req = new MobileMessages.MobileGetTimestampRequest();
			
			if (downloadProjectCommonParameters.projectGuidsList != null)
			{
				req.ProjectId = "";
			}
			else
			{
				req.ProjectId = downloadProjectCommonParameters.project.getGuid();
			}
			
			req.UserToken = downloadProjectCommonParameters.token;

			if (sendProgressToUI)
			{
				sendProgress(downloadProjectCommonParameters, getString(R.string.downloadTimestamp), DownloadProjectListState.GET_TIMESTAMP);
			}

			downloadProjectCommonParameters.methodName = "MobileGetTimestampRequest";

			WebServicesUtil.RequestInfo<MobileMessages.MobileGetTimestampResponse> reqInfo =
		        new WebServicesUtil.RequestInfo<MobileMessages.MobileGetTimestampResponse>(downloadProjectCommonParameters,
						downloadProjectCommonParameters.project,
						false,
						"DownloadService",
						operation,
						true, 
						WebServicesUtil.BatchSize.TypeBatchSize.NotApplicable,
						procRes, 
						null,
						downloadProjectCommonParameters.methodName, 
						req, 
						MobileMessages.MobileGetTimestampResponse.class
						);

	        MobileMessages.MobileGetTimestampResponse mobileResponse;
	        
			for (;;)
			{
				mobileResponse = new WebServices<MobileMessages.MobileGetTimestampResponse>().processRequestWrapper(reqInfo);
				   
				if (mobileResponse != null)
				{
					break;
				}
				else
				{
					sendRequestStatus(downloadProjectCommonParameters, reqInfo.result, DownloadProjectListState.GET_TIMESTAMP);
		        }

				// A fresh result for the next try, so a later failure's message is not mixed with
				// this one's.
				reqInfo.result = new WebServicesUtil.ProcessRequestResult();
				yieldOrCancel(downloadProjectCommonParameters);
			}

			if (WebServicesUtil.checkProjectDownloadResponse(mobileResponse, downloadProjectCommonParameters, TAG))
			{
				// The timestamp is in seconds, as the log below multiplies it by 1000 to build a
				// Date; a value of 1000 logs as 1000000 milliseconds after the epoch.
				downloadProjectCommonParameters.serverTimestamp = mobileResponse.Timestamp;

		        Log.d(TAG, "Got timestamp: " + new Date(downloadProjectCommonParameters.serverTimestamp * 1000) + " (" + downloadProjectCommonParameters.serverTimestamp + ")");

		        downloadProjectCommonParameters.logger.addSplit("Downloaded Timestamp");
                
			    Log.i(TAG, "Done with downloading timestamp");
				
				return true;
			}
		}
		
		return false;
	}

    /**
     * Clears stored download errors by the project's row id, so project must not be null when this
     * is called.
     */
    private void removeAllDownloadErrors(DownloadProjectCommonParameters downloadProjectCommonParameters)
    {
		downloadProjectCommonParameters.dbAdapter.removeErrorsDownload(downloadProjectCommonParameters.project.getId());
	}

    // This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
    // do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
    // via an Intent to the UI thread.
    
    private boolean downloadContacts(DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception
    {
		// Fetches contacts for all listed projects, or for the current project alone. Paging
		// follows NextOffset until -1; each page runs two transactions: unchanged ids get their
		// sync time stamped, and changed contacts are inserted with it. A null response is retried
		// with status reports; a rejected response returns false at once.
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			Log.i(TAG, "About to download contacts for " + downloadProjectCommonParameters.projectGuidsList.size() + " project(s)");
		}
		else
		{
			Log.i(TAG, "About to download contacts for project " + downloadProjectCommonParameters.project.getName());
		}
    	
		MobileMessages.MobileGetProjectTeamContacts_AWESOMEResponse response;
		final MobileMessages.MobileGetProjectTeamContacts_AWESOMERequest req;

   		final int batchSize = WebServicesUtil.BatchSize.GetCurrentBatchSizeByType(WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems);
		req = new MobileMessages.MobileGetProjectTeamContacts_AWESOMERequest();
		req.Limit = batchSize;
		req.Offset = 0;
		req.UserToken = downloadProjectCommonParameters.token;
		
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			String[] projectGuidsAsArray = downloadProjectCommonParameters.projectGuidsList.toArray(new String[downloadProjectCommonParameters.projectGuidsList.size()]);
			req.ProjectIds = projectGuidsAsArray;
		}
		else
		{
			String[] projectGuidsAsArray = new String[1];
			projectGuidsAsArray[0] = downloadProjectCommonParameters.project.getGuid();
			req.ProjectIds = projectGuidsAsArray;
		}
		
		// Filters by the oldest timestamp set in downloadProjectList; the global downloads use
		// this value, while downloadProjectTeams uses each project's own.
		req.TimestampFilter = downloadProjectCommonParameters.serverTimestampOldest;
		
		sendProgress(downloadProjectCommonParameters, getString(R.string.downloadContacts), DownloadProjectListState.CONTACTS);

		// The loop test uses this local copy of the offset; it is kept equal to req.Offset after
		// each accepted page.
		long offset = 0;
		int numUnchangedItems = 0;
		int numChangedItems = 0;
		
	    while (offset != -1)
		{
			final WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();
			
			WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamContacts_AWESOMEResponse> reqInfo 
				= new WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamContacts_AWESOMEResponse>(downloadProjectCommonParameters,
					downloadProjectCommonParameters.project,
					false,
					"DownloadService",
					"Download contact information",
					true, 
					WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems,
					procRes, 
					null,
					"MobileGetProjectTeamContacts_AWESOMERequest",
					req, 
					MobileMessages.MobileGetProjectTeamContacts_AWESOMEResponse.class
					);
			
			for (;;)
			{
				response = new WebServices<MobileMessages.MobileGetProjectTeamContacts_AWESOMEResponse>().processRequestWrapper(reqInfo);
							
				if (response != null)
				{
					break;
				}
				else
				{
					sendRequestStatus(downloadProjectCommonParameters, reqInfo.result, DownloadProjectListState.CONTACTS);
		        }
				
				reqInfo.result = new WebServicesUtil.ProcessRequestResult();
				yieldOrCancel(downloadProjectCommonParameters);
			}
			
			if (WebServicesUtil.checkProjectDownloadResponse(response, downloadProjectCommonParameters, TAG))
			{
				// If the server returns the same offset it was asked for, the next pass requests
				// that page again; the warning records it and paging continues.
				if (req.Offset == response.NextOffset)
				{
					Log.w(TAG, "Probable defect!  request.OffSet == response.NextOffset == " + response.NextOffset);
				}
				
				offset = response.NextOffset;
				req.Offset = offset;
								
				final long syncTimeMillis = downloadProjectCommonParameters.syncTime.getTime();
				final String nidGuid = downloadProjectCommonParameters.user.getNidGuid(true);

				downloadProjectCommonParameters.dbAdapter.beginTransaction();
				try
				{						
					for (String unchangedContactId : response.UnchangedContactIds)
					{
						numUnchangedItems++;
						
						Cursor contactCursor = null;
						try
						{
							// Check that contact exists in database, just for sanity
							contactCursor = downloadProjectCommonParameters.dbAdapter.getContactCursor(nidGuid, unchangedContactId);
							// Only contacts already in the database get their sync time stamped;
							// an unknown id is logged and skipped.
							if (contactCursor != null && contactCursor.moveToFirst())
							{
								// Stamps both the contact row and its related_contacts row; the
								// related row is found with the same -1, -1 and "Contact"
								// arguments that insertContact receives below.
								downloadProjectCommonParameters.dbAdapter.updateSyncTime("contacts", nidGuid, "contact_id=?", Collections.singletonList(unchangedContactId), syncTimeMillis);

								long contactRowId = downloadProjectCommonParameters.dbAdapter.getRelatedContactKey(nidGuid, unchangedContactId, -1L, -1L, "Contact");
								
								downloadProjectCommonParameters.dbAdapter.updateSyncTime("related_contacts", nidGuid, "_id=?", Collections.singletonList(Long.toString(contactRowId)), syncTimeMillis);
							}
							else
							{
								Log.e(TAG, "Sync error!  Unchanged contact not found in database with id: " + unchangedContactId);
							}
							
							yieldOrCancel(downloadProjectCommonParameters);
						}
						finally
						{
							DbAdapter.closeCursor(contactCursor);
						}
					}
				}
				finally
				{
					// setTransactionSuccessful sits in finally, so even when yieldOrCancel throws
					// mid-page the updates made so far are marked for commit rather than rolled
					// back.
					downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
					downloadProjectCommonParameters.dbAdapter.endTransaction();
				}
				
				downloadProjectCommonParameters.dbAdapter.beginTransaction();
				try
				{
					// Contacts take nidUserKey from the user, while companies use the
					// organization's value.
					final long nidUserKey = downloadProjectCommonParameters.user.getNidUserKey(true);

					final String organizationGuid = downloadProjectCommonParameters.organization.getGuid();
					final long organizationId = downloadProjectCommonParameters.organization.getId();
												
					for (MobileMessages.ContactInfo1000 contact : response.ChangedContacts)
					{
						numChangedItems++;
						String changedContactId = contact.ContactId;
						// Built with the same NID GUID, user key and organization values that are
						// passed to insertContact below, and stamped with this run's sync time.
						Contact c = new Contact(contact, nidGuid, nidUserKey, organizationGuid, organizationId);
						c.setSyncTime(syncTimeMillis);

                        Log.v(TAG, "About to insert contact " + c.getFullName() + " with id: " + changedContactId);
						
						// Entering the contact in the local contact database.
						downloadProjectCommonParameters.dbAdapter.insertContact(c,
								nidGuid,
								nidUserKey,
								organizationGuid,
								organizationId,
								-1L,
								-1L,
								"Contact",
								null
								); 
						
						yieldOrCancel(downloadProjectCommonParameters);
					}
				}
				finally
				{
					downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                    downloadProjectCommonParameters.dbAdapter.endTransaction();                    
				}
			}
			else
			{
				return false;
			}
		}

        // The counts add up over all pages, not just the last one.
        downloadProjectCommonParameters.logger.addSplit("Downloaded Contacts: " + numChangedItems + " changed, " + numUnchangedItems + " unchanged");

        Log.i(TAG, "Done with downloading contacts");

		return true;
	}

	/**
	 * Downloads the companies that are associated with the projects.
	 * 
	 * This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
	 * do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction 
	 * via an Intent to the UI thread.
	 */
	private boolean downloadCompanies(DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception
	{
		// Same paging and two-transaction pattern as downloadContacts, for companies. Unchanged
		// companies are looked up by NID GUID, organization GUID and company id and stamped in the
		// "company" table; changed ones are saved with the organization's nidUserKey. It returns
		// false at the first rejected page.
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			Log.i(TAG, "About to download companies for " + downloadProjectCommonParameters.projectGuidsList.size() + " project(s)");
		}
		else
		{
			Log.i(TAG, "About to download companies for project " + downloadProjectCommonParameters.project.getName());
		}

		MobileMessages.MobileGetProjectTeamCompanies_AWESOMEResponse response;
		final MobileMessages.MobileGetProjectTeamCompanies_AWESOMERequest req;

		final int batchSize = WebServicesUtil.BatchSize.GetCurrentBatchSizeByType(WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems);
		req = new MobileMessages.MobileGetProjectTeamCompanies_AWESOMERequest();
		req.Limit = batchSize;
		req.Offset = 0;
		req.UserToken = downloadProjectCommonParameters.token;

		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			String[] projectGuidsAsArray = downloadProjectCommonParameters.projectGuidsList.toArray(new String[downloadProjectCommonParameters.projectGuidsList.size()]);
			req.ProjectIds = projectGuidsAsArray;
		}
		else
		{
			String[] projectGuidsAsArray = new String[1];
			projectGuidsAsArray[0] = downloadProjectCommonParameters.project.getGuid();
			req.ProjectIds = projectGuidsAsArray;
		}
		
		req.TimestampFilter = downloadProjectCommonParameters.serverTimestampOldest;

		sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjectTeamCompanies), DownloadProjectListState.COMPANIES);

		long offset = 0;
		int numUnchangedItems = 0;
		int numChangedItems = 0;
		
		while (offset != -1)
		{
			final WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();
			
			WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamCompanies_AWESOMEResponse> reqInfo 
				= new WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamCompanies_AWESOMEResponse>(downloadProjectCommonParameters,
					downloadProjectCommonParameters.project,
					false,
					"DownloadService",
					"Download company information",
					true, 
					WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems,
					procRes, 
					null,
					"MobileGetProjectTeamCompanies_AWESOMERequest",
					req, 
					MobileMessages.MobileGetProjectTeamCompanies_AWESOMEResponse.class
					);
			
			for (;;)
			{
				response = new WebServices<MobileMessages.MobileGetProjectTeamCompanies_AWESOMEResponse>().processRequestWrapper(reqInfo);
				   
				if (response != null)
				{
					break;
				}
				else
				{
					sendRequestStatus(downloadProjectCommonParameters, reqInfo.result, DownloadProjectListState.COMPANIES);
	            }

				reqInfo.result = new WebServicesUtil.ProcessRequestResult();
				yieldOrCancel(downloadProjectCommonParameters);
			}
			
			// A false result ends the method with false; pages stored before it stay in the
			// database.
			boolean proceedProcess = WebServicesUtil.checkProjectDownloadResponse(response, downloadProjectCommonParameters, TAG);

			if (proceedProcess)
			{
				offset = response.NextOffset;
				req.Offset = offset;
				
				final long syncTimeMillis = downloadProjectCommonParameters.syncTime.getTime();
				final String nidGuid = downloadProjectCommonParameters.user.getNidGuid(true);

				downloadProjectCommonParameters.dbAdapter.beginTransaction();
				try
				{
					for (String unchangedCompanyId : response.UnchangedCompanyIds)
					{
						numUnchangedItems++;
						
						Cursor companyCursor = null;						
						try
						{
							// Check that company exists in database, just for sanity
							companyCursor = downloadProjectCommonParameters.dbAdapter.getCompanyCursor(nidGuid, downloadProjectCommonParameters.organization.getGuid(), unchangedCompanyId);

							if (companyCursor != null && companyCursor.moveToFirst())
							{
								// Stamps only the sync time, matched by guid; company fields are
								// left as they are.
								downloadProjectCommonParameters.dbAdapter.updateSyncTime("company", nidGuid, "guid=?", Collections.singletonList(unchangedCompanyId), syncTimeMillis);
							}
							else
							{
		                        Log.e(TAG, "Sync error!  Unchanged company not found in database with id: " + unchangedCompanyId);

								// Do nothing else
							}

							yieldOrCancel(downloadProjectCommonParameters);
						}
						finally
						{
						    DbAdapter.closeCursor(companyCursor);
						}
					}
				}
				finally
				{
                    downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
					downloadProjectCommonParameters.dbAdapter.endTransaction();
				}

				downloadProjectCommonParameters.dbAdapter.beginTransaction();
				try
				{
					for (MobileMessages.CompanyInfo comp : response.ChangedCompanies)
					{
						numChangedItems++;
						
                        String changedCompanyId = comp.CompanyId;
						// Company rows take the organization's nidUserKey, unlike contacts and
						// office locations, which use the user's.
						Company companyToInsert = new Company(comp, nidGuid, 
								downloadProjectCommonParameters.organization.getNidUserKey(), // Use nidUserKey of organization
								downloadProjectCommonParameters.organization.getGuid(),
								downloadProjectCommonParameters.organization.getId());

						companyToInsert.setSyncTime(syncTimeMillis);

	                    Log.v(TAG, "About to insert company " + companyToInsert.getFullName() + " with id: " + changedCompanyId);

						// Entering the company in the local contact database.
						downloadProjectCommonParameters.dbAdapter.saveCompany(companyToInsert);
						
						yieldOrCancel(downloadProjectCommonParameters);
					}						
				}
				finally
				{
                    downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
					downloadProjectCommonParameters.dbAdapter.endTransaction();
				}                
			}
			else
			{
				return false;
			}
		}
        
        downloadProjectCommonParameters.logger.addSplit("Downloaded Project Team Companies: " + numChangedItems + " changed, " + numUnchangedItems + " unchanged");
		
		Log.i(TAG, "Done with downloading project team members");

		return true;
	}

	/**
	 * This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
	 * do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
	 * via an Intent to the UI thread.
	 */	
	private boolean downloadOfficeLocations(DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception
	{
		// Same paging pattern for office locations. Unchanged ids are stamped in "office_location"
		// by guid; changed ones are saved with the user's nidUserKey and the organization's GUID
		// and id. It returns false on the first rejected page.
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			Log.i(TAG, "About to download office locations for " + downloadProjectCommonParameters.projectGuidsList.size() + " project(s)");
		}
		else
		{
			Log.i(TAG, "About to download office locations for project " + downloadProjectCommonParameters.project.getName());
		}
		
		MobileMessages.MobileGetProjectTeamOfficeLocations_AWESOMEResponse response;

    	final MobileMessages.MobileGetProjectTeamOfficeLocations_AWESOMERequest req;

   		final int batchSize = WebServicesUtil.BatchSize.GetCurrentBatchSizeByType(WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems);
		req = new MobileMessages.MobileGetProjectTeamOfficeLocations_AWESOMERequest();
		req.Limit = batchSize;
		req.Offset = 0;
		req.UserToken = downloadProjectCommonParameters.token;
		
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			String[] projectGuidsAsArray = downloadProjectCommonParameters.projectGuidsList.toArray(new String[downloadProjectCommonParameters.projectGuidsList.size()]);
			req.ProjectIds = projectGuidsAsArray;
		}
		else
		{
			String[] projectGuidsAsArray = new String[1];
			projectGuidsAsArray[0] = downloadProjectCommonParameters.project.getGuid();
			req.ProjectIds = projectGuidsAsArray;
		}
		
		req.TimestampFilter = downloadProjectCommonParameters.serverTimestampOldest;
		
		sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjectTeamOfficeLocations), DownloadProjectListState.OFFICE_LOCATIONS);

        long offset = 0;
        int numUnchangedItems = 0;
        int numChangedItems = 0;

	    while (offset != -1)
		{
			final WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();
			
			WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamOfficeLocations_AWESOMEResponse> reqInfo 
				= new WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamOfficeLocations_AWESOMEResponse>(downloadProjectCommonParameters,
					downloadProjectCommonParameters.project,
					false,
					"DownloadService",
					"Download office location information",
					true,
					WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems,
					procRes, 
					null,
					"MobileGetProjectTeamOfficeLocations_AWESOMERequest",
					req, 
					MobileMessages.MobileGetProjectTeamOfficeLocations_AWESOMEResponse.class
				);
			
			for (;;)
			{
				response = new WebServices<MobileMessages.MobileGetProjectTeamOfficeLocations_AWESOMEResponse>().processRequestWrapper(reqInfo);
				   
				if (response != null)
				{
					break;
				}
				else
				{
					sendRequestStatus(downloadProjectCommonParameters, reqInfo.result, DownloadProjectListState.OFFICE_LOCATIONS);
	            }

				reqInfo.result = new WebServicesUtil.ProcessRequestResult();
				yieldOrCancel(downloadProjectCommonParameters);
			}
			
			boolean proceedProcess = WebServicesUtil.checkProjectDownloadResponse(response, downloadProjectCommonParameters, TAG);

			if (proceedProcess)
			{
				offset = response.NextOffset;
				req.Offset = offset;

				final long syncTimeMillis = downloadProjectCommonParameters.syncTime.getTime();
				final String nidGuid = downloadProjectCommonParameters.user.getNidGuid(true);

				downloadProjectCommonParameters.dbAdapter.beginTransaction();
				try
				{
					for (String unchangedOfficeLocationId : response.UnchangedOfficeLocationIds)
					{
						numUnchangedItems++;
						
						Cursor officeLocationCursor = null;
						try
						{
							// Check that office location exists in database, just for sanity
							officeLocationCursor = downloadProjectCommonParameters.dbAdapter.getOfficeLocationCursor(nidGuid, unchangedOfficeLocationId);

							if (officeLocationCursor != null && officeLocationCursor.moveToFirst())
							{
								// Stamps the existing row so the global delete in this run leaves
								// it in place.
								downloadProjectCommonParameters.dbAdapter.updateSyncTime("office_location", nidGuid, "guid=?", Collections.singletonList(unchangedOfficeLocationId), syncTimeMillis);
							}
							else
							{
								Log.e(TAG, "Sync error!  Unchanged office location not found in database with id: " + unchangedOfficeLocationId);
								
								// Do nothing else
							}

							yieldOrCancel(downloadProjectCommonParameters);
						}
						finally
						{
							DbAdapter.closeCursor(officeLocationCursor);								
	                    }
					}
				}
				finally
				{
                    downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                    downloadProjectCommonParameters.dbAdapter.endTransaction();
				}

				downloadProjectCommonParameters.dbAdapter.beginTransaction();	
				try
				{
                    String organizationGuid = downloadProjectCommonParameters.organization.getGuid();
                    long organizationKey = downloadProjectCommonParameters.organization.getId();
                    
                    for (MobileMessages.OfficeLocationInfo officeLocation : response.ChangedOfficeLocations)
					{
						numChangedItems++;
						
                        String changedOfficeLocationId = officeLocation.OfficeLocationId;
						// Saved with this run's sync time so it also counts as synced in this run.
						OfficeLocation officeLocationToInsert= new OfficeLocation(officeLocation, nidGuid, 
								downloadProjectCommonParameters.user.getNidUserKey(true),
								organizationGuid, organizationKey);	
						
						officeLocationToInsert.setSyncTime(syncTimeMillis);

	                    Log.v(TAG, "About to insert office location " + officeLocationToInsert.getFullName() + " with id: " + changedOfficeLocationId);
						
						downloadProjectCommonParameters.dbAdapter.saveOfficeLocation(officeLocationToInsert);
						
						yieldOrCancel(downloadProjectCommonParameters);
	                }						
				}
				finally
				{
                    downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();

                    downloadProjectCommonParameters.dbAdapter.endTransaction();
				}
			}
			else
			{
				return false;
			}
		}

        downloadProjectCommonParameters.logger.addSplit("Downloaded Project Team Office Locations: " + numChangedItems + " changed, " + numUnchangedItems + " unchanged");

		Log.i(TAG, "Done with downloading project team office locations");

		return true;
	}
	
	/**
	 * This code will be run on a worker thread.  DO NOT interact with the UI thread from this method -- do not call any UI functions;
	 * do not post anything to any widgets.  The only exception to this is the sendProgress method, which will handle UI interaction (when needed) 
	 * via an Intent to the UI thread.
	 */	

	private boolean downloadProjectTeams(final DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception
	{
		// Runs three paged downloads in sequence, for members, group members and groups, each with
		// the same retry, stamp-then-save pattern. All three filter by the project's own server
		// timestamp and report under PROJECT_TEAM_MEMBERS. A rejected page returns false at once
		// and skips the loops after it.
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			Log.i(TAG, "About to download project teams for " + downloadProjectCommonParameters.projectGuidsList.size() + " project(s)");
		}
		else
		{
			Log.i(TAG, "About to download project teams for project " + downloadProjectCommonParameters.project.getName());
		}
				
   		final int batchSize = WebServicesUtil.BatchSize.GetCurrentBatchSizeByType(WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems);
		final MobileMessages.MobileGetProjectTeamMembers_AWESOMERequest req = new MobileMessages.MobileGetProjectTeamMembers_AWESOMERequest();
		req.Limit = batchSize;
		req.Offset = 0;
		req.UserToken = downloadProjectCommonParameters.token;
		
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			String[] projectGuidsAsArray = downloadProjectCommonParameters.projectGuidsList.toArray(new String[downloadProjectCommonParameters.projectGuidsList.size()]);
			req.ProjectIds = projectGuidsAsArray;
		}
		else
		{
			String[] projectGuidsAsArray = new String[1];
			projectGuidsAsArray[0] = downloadProjectCommonParameters.project.getGuid();
			req.ProjectIds = projectGuidsAsArray;
		}
		
		// Reads the project even when a GUID list is set, so project must not be null here.
		req.TimestampFilter = downloadProjectCommonParameters.project.getServerTimestamp();
		
		sendProgress(downloadProjectCommonParameters, getString(R.string.downloadProjectTeamMembers), DownloadProjectListState.PROJECT_TEAM_MEMBERS);

		int numUnchangedItems = 0;
	    int numChangedItems = 0;
        // Computed once and reused by all three loops for lookups and sync stamps.
        final String nidGuid = downloadProjectCommonParameters.user.getNidGuid(true);
        long offset = 0;
		
        while (offset != -1)
		{
			MobileMessages.MobileGetProjectTeamMembers_AWESOMEResponse response;
			
			final WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();
			
			final String operation = "Download project team members";

			WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamMembers_AWESOMEResponse> reqInfo 
				= new WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamMembers_AWESOMEResponse>(downloadProjectCommonParameters,
					downloadProjectCommonParameters.project,
					false,
					"DownloadService",
					operation,
					true,
					WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems,
					procRes, 
					null,
					"MobileGetProjectTeamMembers_AWESOMERequest",
					req, 
					MobileMessages.MobileGetProjectTeamMembers_AWESOMEResponse.class
				);
			
			for (;;)
			{
				response = new WebServices<MobileMessages.MobileGetProjectTeamMembers_AWESOMEResponse>().processRequestWrapper(reqInfo);
				   
				if (response != null)
				{
					break;
				}
				else
				{
					sendRequestStatus(downloadProjectCommonParameters, reqInfo.result, DownloadProjectListState.PROJECT_TEAM_MEMBERS);
		        }
				
				reqInfo.result = new WebServicesUtil.ProcessRequestResult();
				yieldOrCancel(downloadProjectCommonParameters);
			}
			
			boolean proceedProcess = WebServicesUtil.checkProjectDownloadResponse(response, downloadProjectCommonParameters, TAG);
			
			if (proceedProcess)
			{
				offset = response.NextOffset;
				req.Offset = offset;
				
				{
					final long syncTimeMillis = downloadProjectCommonParameters.syncTime.getTime();
					
					downloadProjectCommonParameters.dbAdapter.beginTransaction();
					try
					{
						for (String unchangedMemberId : response.UnchangedMemberIds)
						{
							numUnchangedItems++;
							
							Cursor projectTeamMemberCursor = null;
							try
							{
								projectTeamMemberCursor = downloadProjectCommonParameters.dbAdapter.getProjectTeamMemberCursor(nidGuid, unchangedMemberId);
	
								// Check that cursor exists in database, just for sanity
								if (projectTeamMemberCursor != null && projectTeamMemberCursor.moveToFirst())
								{
									// Stamps the member row by guid so it is counted as synced in
									// this run.
									downloadProjectCommonParameters.dbAdapter.updateSyncTime("project_team_members", nidGuid, "guid=?", Collections.singletonList(unchangedMemberId), syncTimeMillis);
								}
								else
								{
									Log.e(TAG, "Sync error!  Unchanged project team member not found in database with id: " + unchangedMemberId);
									
									// Do nothing else
								}

								yieldOrCancel(downloadProjectCommonParameters);
							}
							finally
							{
								DbAdapter.closeCursor(projectTeamMemberCursor);
		                    }
						}						
					}
					finally
					{
                        downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                        downloadProjectCommonParameters.dbAdapter.endTransaction();
					}                    
	
					downloadProjectCommonParameters.dbAdapter.beginTransaction();
					try
					{
	                    for (MobileMessages.ProjectTeamMemberInfo member : response.ChangedMembers)
						{
							numChangedItems++;
							
	                        String changedMemberId = member.ProjectTeamMemberId;
							// Each member is built from the response and the current project,
							// tying the saved row to that project.
							ProjectTeamMember projectTeamMember = new ProjectTeamMember(member, downloadProjectCommonParameters.project);

							projectTeamMember.setSyncTime(syncTimeMillis);

	                        Log.v(TAG, "About to insert project team member with id: " + changedMemberId);	
							
							downloadProjectCommonParameters.dbAdapter.saveProjectTeamMember(projectTeamMember);							
							
							yieldOrCancel(downloadProjectCommonParameters);
						}						
					}
					finally
					{
                        downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                        downloadProjectCommonParameters.dbAdapter.endTransaction();
					}    
				}
			}
			else
			{
				return false;
			}
		}
		
		
        downloadProjectCommonParameters.logger.addSplit("Downloaded Project Team Members: " + numChangedItems + " changed, " + numUnchangedItems + " unchanged");

		Log.i(TAG, "Done with downloading project team members for project " + downloadProjectCommonParameters.project.getName());

		
		MobileMessages.MobileGetProjectTeamGroupMembers_AWESOMEResponse responseGroupMember;

    	final MobileMessages.MobileGetProjectTeamGroupMembers_AWESOMERequest reqGroupMember;

    	reqGroupMember = new MobileMessages.MobileGetProjectTeamGroupMembers_AWESOMERequest();
		// Reuses the member batch size; the group-member request has its own object, so its offset
		// starts at 0.
		reqGroupMember.Limit = batchSize;
		reqGroupMember.Offset = 0;
		reqGroupMember.UserToken = downloadProjectCommonParameters.token;
		
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			String[] projectGuidsAsArray = downloadProjectCommonParameters.projectGuidsList.toArray(new String[downloadProjectCommonParameters.projectGuidsList.size()]);
			reqGroupMember.ProjectIds = projectGuidsAsArray;
		}
		else
		{
			String[] projectGuidsAsArray = new String[1];
			projectGuidsAsArray[0] = downloadProjectCommonParameters.project.getGuid();
			reqGroupMember.ProjectIds = projectGuidsAsArray;
		}
		
		reqGroupMember.TimestampFilter = downloadProjectCommonParameters.project.getServerTimestamp();
		
		int numUnchangedItemsForGroupMember = 0;
	    int numChangedItemsForGroupMember = 0;
        // Resets the shared offset variable that ended at -1 after the member loop; without this
        // the group-member loop would not run.
        offset = 0;
		
        while (offset != -1)
		{
			final WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();
			
			final String operation = "Download project team group members";

			WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamGroupMembers_AWESOMEResponse> reqGroupMemberInfo 
				= new WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamGroupMembers_AWESOMEResponse>(downloadProjectCommonParameters,
					downloadProjectCommonParameters.project,
					false,
					"DownloadService",
					operation,
					true,
					WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems,
					procRes, 
					null,
					"MobileGetProjectTeamGroupMembers_AWESOMERequest",
					reqGroupMember, 
					MobileMessages.MobileGetProjectTeamGroupMembers_AWESOMEResponse.class
				);
			
			for (;;)
			{
				responseGroupMember = new WebServices<MobileMessages.MobileGetProjectTeamGroupMembers_AWESOMEResponse>().processRequestWrapper(reqGroupMemberInfo);
				   
				if (responseGroupMember != null)
				{
					break;
				}
				else
				{
					sendRequestStatus(downloadProjectCommonParameters, reqGroupMemberInfo.result, DownloadProjectListState.PROJECT_TEAM_MEMBERS);
		        }
				
				reqGroupMemberInfo.result = new WebServicesUtil.ProcessRequestResult();
				yieldOrCancel(downloadProjectCommonParameters);
			}
			
			boolean proceedProcess = WebServicesUtil.checkProjectDownloadResponse(responseGroupMember, downloadProjectCommonParameters, TAG);
			
			if (proceedProcess)
			{
				offset = responseGroupMember.NextOffset;
				reqGroupMember.Offset = offset;
				
				{
					final long syncTimeMillis = downloadProjectCommonParameters.syncTime.getTime();
					
					downloadProjectCommonParameters.dbAdapter.beginTransaction();
					try
					{							
						for (String unchangedMemberId : responseGroupMember.UnchangedGroupMemberIds)
						{
							numUnchangedItemsForGroupMember++;
							
							Cursor projectTeamMemberCursor = null;
							try
							{
								// Check that cursor exists in database, just for sanity
								projectTeamMemberCursor = downloadProjectCommonParameters.dbAdapter.getProjectTeamGroupMemberCursor(nidGuid, unchangedMemberId);
	
								if (projectTeamMemberCursor != null && projectTeamMemberCursor.moveToFirst())
								{
									// Stamps the existing group member row; unknown ids are only
									// logged.
									downloadProjectCommonParameters.dbAdapter.updateSyncTime("project_team_group_members", nidGuid, "guid=?", Collections.singletonList(unchangedMemberId), syncTimeMillis);
								}
								else
								{
									Log.e(TAG, "Sync error!  Unchanged project team group member not found in database with id: " + unchangedMemberId);
									
									// Do nothing else
								}

								yieldOrCancel(downloadProjectCommonParameters);
							}
							finally
							{
								DbAdapter.closeCursor(projectTeamMemberCursor);
	                        }
						}						
					}
					finally
					{
                        downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                        downloadProjectCommonParameters.dbAdapter.endTransaction();
					}                    
	
					downloadProjectCommonParameters.dbAdapter.beginTransaction();
					try
					{
	                    for (MobileMessages.ProjectTeamGroupMemberInfo member : responseGroupMember.ChangedGroupMembers)
						{
							numChangedItemsForGroupMember++;
							
	                        String changedMemberId = member.ProjectTeamGroupMemberId;
							// The variable name aside, this builds and saves a
							// ProjectTeamGroupMember tied to the current project.
							ProjectTeamGroupMember projectTeamMember = new ProjectTeamGroupMember(member, downloadProjectCommonParameters.project);

							projectTeamMember.setSyncTime(syncTimeMillis);

	                        Log.v(TAG, "About to insert project team group member with id: " + changedMemberId);
							
							downloadProjectCommonParameters.dbAdapter.saveProjectTeamGroupMember(projectTeamMember);							
							
							yieldOrCancel(downloadProjectCommonParameters);
						}	
					}
					finally
					{
                        downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                        downloadProjectCommonParameters.dbAdapter.endTransaction();
					}                    
				}
			}
			else
			{
				return false;
			}
		}
		
        downloadProjectCommonParameters.logger.addSplit("Downloaded Project Team Group Members: " + numChangedItemsForGroupMember + " changed, " + numUnchangedItemsForGroupMember + " unchanged");

		Log.i(TAG, "Done with downloading project team group members for project " + downloadProjectCommonParameters.project.getName());
		

		MobileMessages.MobileGetProjectTeamGroups_AWESOMEResponse responseGroup;

    	final MobileMessages.MobileGetProjectTeamGroups_AWESOMERequest reqGroup;

    	reqGroup = new MobileMessages.MobileGetProjectTeamGroups_AWESOMERequest();
		reqGroup.Limit = batchSize;
		reqGroup.Offset = 0;
		reqGroup.UserToken = downloadProjectCommonParameters.token;
		
		if (downloadProjectCommonParameters.projectGuidsList != null)
		{
			String[] projectGuidsAsArray = downloadProjectCommonParameters.projectGuidsList.toArray(new String[downloadProjectCommonParameters.projectGuidsList.size()]);
			reqGroup.ProjectIds = projectGuidsAsArray;
		}
		else
		{
			String[] projectGuidsAsArray = new String[1];
			projectGuidsAsArray[0] = downloadProjectCommonParameters.project.getGuid();
			reqGroup.ProjectIds = projectGuidsAsArray;
		}
		
		// Uses the same project timestamp as the member and group-member requests.
		reqGroup.TimestampFilter = downloadProjectCommonParameters.project.getServerTimestamp();
		
		int numUnchangedItemsForGroup = 0;
	    int numChangedItemsForGroup = 0;
        // Reset for the same reason as before the group-member loop.
        offset = 0;
		
        while (offset != -1)
		{
			final WebServicesUtil.ProcessRequestResult procRes = new WebServicesUtil.ProcessRequestResult();
			
			final String operation = "Download project team groups";

			WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamGroups_AWESOMEResponse> reqGroupInfo 
				= new WebServicesUtil.RequestInfo<MobileMessages.MobileGetProjectTeamGroups_AWESOMEResponse>(downloadProjectCommonParameters,
					downloadProjectCommonParameters.project,
					false,
					"DownloadService",
					operation,
					true,
					WebServicesUtil.BatchSize.TypeBatchSize.ProjectItems,
					procRes, 
					null,
					"MobileGetProjectTeamGroups_AWESOMERequest",
					reqGroup, 
					MobileMessages.MobileGetProjectTeamGroups_AWESOMEResponse.class
				);
			
			for (;;)
			{
				responseGroup = new WebServices<MobileMessages.MobileGetProjectTeamGroups_AWESOMEResponse>().processRequestWrapper(reqGroupInfo);
				   
				if (responseGroup != null)
				{
					break;
				}
				else
				{
					sendRequestStatus(downloadProjectCommonParameters, reqGroupInfo.result, DownloadProjectListState.PROJECT_TEAM_MEMBERS);
		        }
				
				reqGroupInfo.result = new WebServicesUtil.ProcessRequestResult();
				yieldOrCancel(downloadProjectCommonParameters);
			}
			
			boolean proceedProcess = WebServicesUtil.checkProjectDownloadResponse(responseGroup, downloadProjectCommonParameters, TAG);
			
			if (proceedProcess)
			{
				offset = responseGroup.NextOffset;
				reqGroup.Offset = offset;
				
				{
					final long syncTimeMillis = downloadProjectCommonParameters.syncTime.getTime();
					
					downloadProjectCommonParameters.dbAdapter.beginTransaction();
					try
					{							
						for (String unchangedGroupId : responseGroup.UnchangedGroupIds)
						{
							numUnchangedItemsForGroup++;
							
							Cursor projectTeamMemberCursor = null;
							try
							{
								// Check that cursor exists in database, just for sanity
								projectTeamMemberCursor = downloadProjectCommonParameters.dbAdapter.getProjectTeamGroupCursor(nidGuid, unchangedGroupId);
	
								if (projectTeamMemberCursor != null && projectTeamMemberCursor.moveToFirst())
								{
									// Stamps the existing group row in project_team_groups by
									// guid.
									downloadProjectCommonParameters.dbAdapter.updateSyncTime("project_team_groups", nidGuid, "guid=?", Collections.singletonList(unchangedGroupId), syncTimeMillis);
								}
								else
								{
									Log.e(TAG, "Sync error!  Unchanged project team group not found in database with id: " + unchangedGroupId);
									
									// Do nothing else
								}

								yieldOrCancel(downloadProjectCommonParameters);
							}
							finally
							{
								DbAdapter.closeCursor(projectTeamMemberCursor);
	                        }
						}						
					}
					finally
					{
                        downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                        downloadProjectCommonParameters.dbAdapter.endTransaction();
					}                    
	
					downloadProjectCommonParameters.dbAdapter.beginTransaction();
					try
					{
	                    for (MobileMessages.ProjectTeamGroupInfo member : responseGroup.ChangedGroups)
						{
							numChangedItemsForGroup++;
							
	                        String changedGroupId = member.ProjectTeamGroupId;
							// Built from the response and the current project, stamped with this
							// run's sync time, then saved.
							ProjectTeamGroup projectTeamGroup = new ProjectTeamGroup(member, downloadProjectCommonParameters.project);

							projectTeamGroup.setSyncTime(syncTimeMillis);

	                        Log.v(TAG, "About to insert project team group " + projectTeamGroup.getFullName() + " with id: " + changedGroupId);
							
							downloadProjectCommonParameters.dbAdapter.saveProjectTeamGroup(projectTeamGroup);
							
							yieldOrCancel(downloadProjectCommonParameters);
						}	
					}
					finally
					{
                        downloadProjectCommonParameters.dbAdapter.setTransactionSuccessful();
                        downloadProjectCommonParameters.dbAdapter.endTransaction();
					}                    
				}
			}
			else
			{
				return false;
			}
		}
		
        downloadProjectCommonParameters.logger.addSplit("Downloaded Project Team Groups: " + numChangedItemsForGroup + " changed, " + numUnchangedItemsForGroup + " unchanged");

		Log.i(TAG, "Done with downloading project team groups for project " + downloadProjectCommonParameters.project.getName());
				
		return true;
	}    

    /**
     * Publishes one progress step in a fixed order: static flags on SydavioActivity, the
     * notification, a cancel check, the stored project state, then a broadcast. Because
     * yieldOrCancel runs in the middle, a cancel throws InterruptedException before the state is
     * written or broadcast. Every step that reports progress is therefore also a cancel point.
     */
    private void sendProgress(DownloadProjectCommonParameters downloadProjectCommonParameters, String message, int percentComplete) throws Exception
    {
        boolean syncActive = Project.isDownloading(percentComplete);
        
        Log.i(TAG, "sendProgress: percentComplete=" + percentComplete + ", message=" + message);
        
        // Plain static fields written from the worker thread; they hold the latest state for
        // activities that read them.
        SydavioActivity.Downloading = syncActive;
        SydavioActivity.LastDownloadMessage = message;
        
        // Skipped when no builder exists or the message is null or empty, so an empty status does
        // not blank the notification text.
        if(_notificationBuilder != null && message != null && message.length() > 0)
        {
            String title = null;
            
            // The title prefers the project name, then the organization name, then a default;
            // during the list-level steps before any project download, project is null and the
            // organization name is used.
            if(downloadProjectCommonParameters.project != null)
            {
                title = getString(R.string.notificationDownloadProjectTitle, downloadProjectCommonParameters.project.getName());
            }
            else if(downloadProjectCommonParameters.organization != null)
            {
                title = getString(R.string.notificationDownloadProjectTitle, downloadProjectCommonParameters.organization.getName());
            }
            else
            {
                title = getString(R.string.notificationDownloadProjectDefaultTitle);
            }
                
            _notificationBuilder.setContentTitle(title);
            _notificationBuilder.setContentText(message);
            
            NotificationManager notificationManager = (NotificationManager) downloadProjectCommonParameters.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, _notificationBuilder.build());
        }
        
        yieldOrCancel(downloadProjectCommonParameters);
        
        // Project state is written only while a project GUID is set; downloadAllProjects clears it
        // afterwards, so list-level steps do not touch project rows.
        if(downloadProjectCommonParameters.projectGuid != null)
        {
            downloadProjectCommonParameters.dbAdapter.setProjectDownloadState(downloadProjectCommonParameters.projectGuid, downloadProjectCommonParameters.user.getId(), percentComplete);
        }

        // Broadcast under the action from SydavioActivity, carrying the percent, message, task
        // and, when set, the project GUID.
        final Intent broadcastIntent = new Intent(SydavioActivity.getDownloadServiceBroadcastIntentStatic());
        broadcastIntent.putExtra("EXTRA_DOWNLOAD_STATE", percentComplete);
        broadcastIntent.putExtra("EXTRA_MESSAGE", message);
        broadcastIntent.putExtra("EXTRA_TASK", downloadProjectCommonParameters.task);
        
        if(downloadProjectCommonParameters.projectGuid != null)
        {
            broadcastIntent.putExtra("EXTRA_PROJECT_GUID", downloadProjectCommonParameters.projectGuid);
        }
        
        sendBroadcast(broadcastIntent);
    }

    /**
     * Uses a 200 ms pause after a yield.
     */
    public static void yieldOrCancel(DownloadProjectCommonParameters downloadProjectCommonParameters) throws Exception 
    {
        yieldOrCancel(downloadProjectCommonParameters, 200);
    }
    
    /**
     * Lets the adapter give up its open transaction when another thread is waiting, then checks
     * both cancel flags. A yield failure is only logged, so it never stops the cancellation check
     * from running.
     */
    private static void yieldOrCancel(DownloadProjectCommonParameters downloadProjectCommonParameters, long sleepAfterYieldDelay) throws Exception 
    {
        try
        {
            // The boolean only drives the debug log below.
            boolean yielded = downloadProjectCommonParameters.dbAdapter.yieldIfContendedSafely(sleepAfterYieldDelay);
            
            if(yielded)
            {
                Log.d(TAG, "yieldOrCancel: " + yielded + " (sleepAfterYieldDelay=" + sleepAfterYieldDelay + ")");
            }
        }
        catch(Exception ex)
        {
            Log.w(TAG, "yieldOrCancel: " + ex.getMessage());
        }
        
        checkForDownloadCanceled((DbAdapter) downloadProjectCommonParameters.dbAdapter, downloadProjectCommonParameters.project);
    }

    /**
     * Throws InterruptedException when the global flag is set, or when the database marks this
     * project's download as canceled. With no project only the global flag is checked. A failing
     * lookup counts as not canceled.
     */
    private static void checkForDownloadCanceled(DbAdapter dbAdapter, Project project) throws Exception
    {
    	if(_cancelDownload)
		{
			Log.w(TAG, "Canceling download!");
			
			throw new InterruptedException("Download canceled.");
		}
    	
    	if(project == null)
    	{
    		return;
    	}
    	
    	boolean cancelProjectDownload = false;
    	
    	try
    	{
    		cancelProjectDownload = dbAdapter.getCancelProjectDownload(project);
    	}
    	catch(Exception ex)
    	{
    		// Treats a failed lookup as no cancel request, so a database error here does not stop
    		// the download.
    		return;
    	}
    	
		if(cancelProjectDownload)
		{
			Log.w(TAG, "Canceling project download!");
			
			throw new InterruptedException("Project download canceled.");
		}
    }
    
    /**
     * Reports the result of a web service request that returned no response
     * as download progress, using its error message when there is one.
     */
    private void sendRequestStatus(final DownloadProjectCommonParameters downloadProjectCommonParameters, final WebServicesUtil.ProcessRequestResult result, int currentPercentComplete) throws Exception
    {
        // ErrorMessage is used first; when it is null or empty, the plain Message is used instead,
        // and a null ErrorMessage is also logged as an error.
        String message = result.ErrorMessage;
        
        if(message == null)
        {
            Log.e(TAG, "Null request result message!");
        }
        
        if(message == null || message.length() == 0)
        {
            message = result.Message;
        }
        
        // The percent passed in is the current step's, so a retry does not move the progress bar;
        // a message that is still null or empty leaves the notification text unchanged.
        sendProgress(downloadProjectCommonParameters, message, currentPercentComplete);        
    }
}
