/*
 * Gathers diagnostic material and sends it by email. It logs device and build details, reports the
 * database file size, and runs a background task that collects a copy of the database, numbered
 * log files and a logcat dump into a temp directory. The task is configured through its
 * constructor and setters before it is executed. doInBackground appends paths to the shared
 * _filesToShare list in the order database, log files, logcat. onPostExecute then zips every
 * collected path into one archive and hands only that zip to SharingUtils.sendEmail.
 */
package com.Sydavio.Core.Activities;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.AndroidUtils;
import com.Sydavio.Core.Utilities.FileSystemUtils;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.Utilities.SharingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class AboutDialogUtils
{
	public static final String TAG = "AboutDialogUtils"; 
	
	/**
	 * Writes build properties at debug level. The outer try keeps any failure from reaching the
	 * caller. The inner try isolates the ActivityManager queries, so a failure there still leaves
	 * the build lines logged. generateLogcatFile calls this just before dumping, so these lines
	 * appear in the dump.
	 */
	public static void logAdditionalInfo(Context context)
	{
		try {
			Log.d(TAG, "App Version: " + AndroidUtils.getAppVersionNumber(context));
			Log.d(TAG, "Brand: " + Build.BRAND);
			Log.d(TAG, "Device: " + Build.DEVICE);
			Log.d(TAG, "Display: " + Build.DISPLAY);
			Log.d(TAG, "Fingerprint: " + Build.FINGERPRINT);
			Log.d(TAG, "Hardware: " + Build.HARDWARE);
			Log.d(TAG, "Host: " + Build.HOST);
			Log.d(TAG, "Id: " + Build.ID);
			Log.d(TAG, "Manufacturer: " + Build.MANUFACTURER);
			Log.d(TAG, "Model: " + Build.MODEL);
			Log.d(TAG, "Product: " + Build.PRODUCT);
			Log.d(TAG, "Tags: " + Build.TAGS);
			Log.d(TAG, "Time: " + new Date(Build.TIME));
			Log.d(TAG, "User: " + Build.USER);
			Log.d(TAG, "Version (Release): " + Build.VERSION.RELEASE);
			Log.d(TAG, "Version (SDK): " + Build.VERSION.SDK_INT);
			Log.d(TAG, "Radio: " + Build.RADIO);

			try
			{
				//see if this is a monkey test
				boolean isMonkey = ActivityManager.isUserAMonkey();
				Log.d(TAG, "IsUserAMonkey: " + isMonkey);
				
				// If the service lookup, the cast or getMemoryClass fails, the inner catch logs a
				// warning without the exception and the method returns normally.
				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				int memoryClass = am.getMemoryClass(); 
				Log.d(TAG, "MemoryClass: " + memoryClass);
			}
			catch (Exception ex)
			{
				Log.w(TAG, "Could not get ActivityManager information.");
			}
		}
		catch (Exception ex)
		{
			Log.w(TAG, "Error logging additional information", ex);
		}
	}
	
	/**
	 * Returns the byte length of the file at the adapter's path. It returns 0 when the file is
	 * missing or the path names a directory.
	 */
	public static long getDatabaseSize(DbAdapter dbAdapter)
	{
		String filepath = dbAdapter.getDatabasePath();
		File file = new File(filepath);
		
		long size = 0;
		
		if (file.exists() && file.isFile())
			size = file.length();
		
		return size;
	}
	
	//The log size is not computed; always reports zero.
	public static long getLogSize(int logFileCount)
	{
		return 0;
	}
	
	/**
	 * All three share flags start false, so the task shares only caller-supplied files unless a
	 * setter turns a step on. Setters must be called before execute, because doInBackground reads
	 * these fields on the worker thread.
	 */
	public static class ShareTempFileTask extends AsyncTask<Void, Void, Void>
	{
		private final Context _context; 
		private final int _appNameId;
		private final int _subjectRedId;
		private final boolean _cleanOldPunchListFiles;
		
		private boolean _getLogcatFile = false;
		private boolean _getLogFiles = false;
		private boolean _getDatabase = false;
		
		/**
		 * Replaced by the caller's list when that list is non-null, so the caller's own list
		 * object is appended to in place.
		 */
		private ArrayList<String> _filesToShare = new ArrayList<String>(16);

		private ArrayList<String> _logcatArgs = null;
		private String _logFilePrefix;
		private String _logFileSuffix;
		
		private int _logFileCount = 0;
		
		private DbAdapter _dbAdapter; 
		
		/**
		 * appNameId is a string resource used to build the zip file name prefix, and subjectRedId
		 * is a string resource used as the email subject.
		 */
		public ShareTempFileTask(Context context, DbAdapter dbAdapter, int appNameId, int subjectRedId, ArrayList<String> filesToShare, boolean cleanOldPunchListFiles)
		{
			_context = context;
			_dbAdapter = dbAdapter;
			_appNameId = appNameId;
			_subjectRedId = subjectRedId;
			
			if (filesToShare != null)
				_filesToShare = filesToShare;
			
			_cleanOldPunchListFiles = cleanOldPunchListFiles;
		}
		
		/**
		 * logFileCount is the upper bound on numbered log files checked by generateLogFiles.
		 */
		public void setShareLogFiles(boolean getLogFiles, int logFileCount)
		{
			_getLogFiles = getLogFiles;
			_logFileCount = logFileCount;
		}
		
		/**
		 * The prefix and suffix go to File.createTempFile, so the prefix must be at least three
		 * characters or createTempFile throws; a null suffix becomes ".tmp".
		 */
		public void setShareLogcat(boolean getLogcatFile, ArrayList<String> logcatArgs, String logFilePrefix, String logFileSuffix)
		{
			_getLogcatFile = getLogcatFile;
			_logcatArgs = logcatArgs;
			_logFilePrefix = logFilePrefix;
			_logFileSuffix = logFileSuffix;
		}
		
		public void setShareDatabase(boolean getDatabase)
		{
			_getDatabase = getDatabase;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			JavaUtils.setCurrentThreadName(TAG,  "ShareTempFileTask");
			
			try
			{
				// Cleaning runs first so old temp files are cleared before new ones are written. A
				// failure is only logged and collection continues.
				FileSystemUtils.cleanSydavioLogTempDir(_context, _dbAdapter.getDatabaseName(), _cleanOldPunchListFiles);
			}
			catch (Exception ex)
			{
				Log.w(TAG,  "Error in cleanSydavioLogTempDir", ex);
			}
			
			try
			{
				// Each step has its own try, so a failing step does not skip the later ones.
				// Between steps a cancelled task returns early; AsyncTask then calls onCancelled
				// instead of onPostExecute, so nothing is zipped or sent.
				if (_getDatabase)
				{
					Log.i(TAG, "Getting database file...");
					generateDbFile();
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error generating database file", ex);
			}
			
			if (isCancelled())
				return null;
			
			try
			{
				if (_getLogFiles)
				{
					Log.i(TAG, "Getting log files...");
					generateLogFiles();
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error generating log files", ex);
			}

			if (isCancelled())
				return null;
			
			try
			{
				if (_getLogcatFile)
				{
					Log.i(TAG, "Getting logcat file...");
					generateLogcatFile();
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error generating logcat file", ex);
			}
			
			return null;
		}

		/**
		 * Copies the database file to a temp path from generateTempDbFilePath. If the copy throws
		 * after the path was generated, that path is still added to the list.
		 */
		private void generateDbFile()
		{
			String localTempDbFilePath = null;
			String dbAbsPath = null;
			
			try
			{
				dbAbsPath = _dbAdapter.getDatabasePath();
				localTempDbFilePath = FileSystemUtils.generateTempDbFilePath(_context, _dbAdapter.getDatabaseName());
				
				//Now copy the database to that temp folder
				FileSystemUtils.copyAFile(dbAbsPath, localTempDbFilePath);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Unable to generate temp DB file", ex);
			}
			if (localTempDbFilePath != null && localTempDbFilePath.length() > 0)
				_filesToShare.add(localTempDbFilePath);
		}

		/**
		 * Substitutes each index for "%g" in the pattern. With pattern "/d/app%g.log" and count 3,
		 * it checks app0, app1 and app2 in turn. It stops at the first missing index, so if app1
		 * is missing only app0 is shared even when app2 exists.
		 */
		private void generateLogFiles()
		{
			if (Log.LogFilePattern == null)
			{
				Log.w(TAG, "LogFilePattern was null.");
				return;
			}
			
			for (int i = 0; i < _logFileCount; i++)
			{
				String logFileName = Log.LogFilePattern.replace("%g", Integer.toString(i));
				
				File file = new File(logFileName);
				if (file.exists())
				{
					_filesToShare.add(logFileName);
				}
				else
				{
					break;
				}
			}
		}
		
		private void generateLogcatFile()
		{
			logAdditionalInfo(_context);	//call it before creating the file, so it's up there at the top...
			
			//collect the log
			logcatToFile: {
				String filename = null;
				
				try
				{
					ArrayList<String> commandLine = new ArrayList<String>();
					commandLine.add("logcat");
					commandLine.add("-d");
					commandLine.addAll(_logcatArgs);				
					
					File tempDir = FileSystemUtils.getSydavioTempDir(_context);
					// createTempFile gives a unique name inside the temp directory. deleteOnExit
					// only schedules removal at JVM exit, and any exception from it is ignored.
					File localTempLog = File.createTempFile(_logFilePrefix, _logFileSuffix, tempDir);
					
					//so it will be deleted automatically on close
					try {
						localTempLog.deleteOnExit();
					} catch (Exception ex) {}
					
					filename = localTempLog.getAbsolutePath();

					Log.i(TAG, "logat temporary filename: " + filename);

					commandLine.add("-f");
					commandLine.add(filename);
		
					// Runtime.exec starts logcat, and waitFor blocks until it exits. A non-zero
					// exit code is only logged, and the file path is still added to the list.
					String[] cmdLine = commandLine.toArray(new String[0]);
					
					//executes the command
					Process process = Runtime.getRuntime().exec(cmdLine);
					
					// wait for logcat to finish
					if (process.waitFor() != 0)
						Log.e(TAG,  "Unable to generate the logcat file!");
				}
				catch (Exception ex)			        
				{
					Log.e(TAG, "CollectLogTask.doInBackground error", ex);
					// Clearing the name means a failed dump adds no path to the share list.
					filename = null;
				}
				
				if (filename != null && filename.length() > 0)
				{
					_filesToShare.add(filename);
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// Runs on the UI thread after all steps. With nothing collected, it logs and
				// returns without creating a zip.
				if (_filesToShare == null || _filesToShare.isEmpty())
				{
					//I would throw an exception, but then we wouldn't see it... Well, not until we throw it out the top.
					Log.e(TAG, "No files to send.");
					return;
				}

				File tempDir = FileSystemUtils.getSydavioTempDir(_context);
				
				String fileDescription;
				
				// Database and logs together give "Files", and the database alone gives
				// "Database". Every other combination, including logcat only, gives "Logs".
				if (_getDatabase && _getLogFiles)
					fileDescription = "Files";
				else if (_getDatabase)
					fileDescription = "Database";
				else
					fileDescription = "Logs";				
				
				// An app name "My App" plus "Logs" gives "MyAppLogs" after spaces are removed.
				// createTempFile then appends random digits and ".zip".
				String filenamePrefix = _context.getResources().getString(_appNameId) + fileDescription;
				filenamePrefix = filenamePrefix.replace(" ", "");
				
				final String zipSuffix = ".zip";
				File zipLog = File.createTempFile(filenamePrefix, zipSuffix, tempDir);
				
				//so it will be deleted automatically on close
				try {
					zipLog.deleteOnExit();
				} catch (Exception ex) {}
				
				String zipFilename = zipLog.getAbsolutePath();

				Log.i(TAG, "zip temporary filename: " + zipFilename);

				String[] fs = new String[_filesToShare.size()];
				_filesToShare.toArray(fs);					  
				
				// All collected paths go into one archive. If zip returns false, a warning is
				// logged and no email is sent.
				FileSystemUtils.Compress c = new FileSystemUtils.Compress(fs, zipFilename);
				boolean zipped = c.zip();
				if (!zipped)
				{
					String text = "Error creating zip file of logs.";
					Log.w(TAG, text);
					return;
				}
				
				ArrayList<String> filesToShare2 = new ArrayList<String>(1);
				if (zipFilename.length() > 0)
					filesToShare2.add(zipFilename);
				
				String subject = _context.getString(_subjectRedId);
				final String body = "";
				final boolean html = false;
				
				// Only the zip is attached, with the subject from the resource and an empty
				// plain-text body.
				SharingUtils.sendEmail(_context, subject, body, html, null, null, filesToShare2);
			}
			catch (Exception ex)			        
			{
				Log.e(TAG, "CollectLogTask.onPostExecute error", ex);
			}
		}
	}
}
