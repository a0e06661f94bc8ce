/*
 * Application subclass that, when the process starts, records itself as the static singleton and
 * creates the logger. It names and opens the app database, then registers the database adapter and
 * the file system helper as shared instances. Requests to refresh the project list are passed on
 * to DownloadService. The static getters return null until onCreate has run.
 */
package com.Sydavio.ProjectTeams;

import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;

import com.Sydavio.Core.Utilities.Installation;
import com.Sydavio.ProjectTeams.Utilities.FileSystemUtils;

public class ApplicationEx extends Application
{
	private static final String TAG = "ApplicationEx";

	private static DbAdapter _dbAdapter = null;

	private static ApplicationEx singleton;
	private FileSystemUtils _fileSystemUtils;


	public ApplicationEx()
	{
	}


	/**
	 * Stores the application singleton and sets up logging, the database adapter
	 * and the file system utilities.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		singleton = this;
		
		Context context = getApplicationContext(); 

		new Log(context);

		// This runs before the adapter is constructed, and the constructor opens the database
		// straight away.
		com.Sydavio.Core.DbAdapter.initializeAppDatabaseName(DbAdapter.DATABASE_NAME);
		
		_dbAdapter = new DbAdapter(context);
		DbAdapter.setInstance(_dbAdapter);

		Installation.getClientAppInformation(context);

		_fileSystemUtils = new FileSystemUtils();

		FileSystemUtils.setInstance(_fileSystemUtils);
		
		// Load the AsyncTask class from the main thread
		try { 
			// Loading AsyncTask here initializes its class on the main thread; any exception from
			// the lookup is ignored.
			Class.forName("android.os.AsyncTask"); 
		}
		catch ( Exception e) {};
		
		FragmentManager.enableDebugLogging(true);
	}
	
	
	public static ApplicationEx getInstance()
	{
		return singleton;
	}

	
	public static DbAdapter getDbAdapter() {
		return _dbAdapter;
	}


	public static void updateProjectList(Context context, boolean showNotifications)
	{
		Log.i(TAG, "updateProjectList");

		DownloadService.updateProjectList(context, showNotifications);
	}

	/**
	 * Instance form that only delegates to the static refresh.
	 */
	public void updateProjectInformation(Context context, boolean showNotifications)
	{
		updateProjectList(context, showNotifications);
	}

}
