/*
 * Gathers diagnostic files on a background task, packs them into one zip and hands that zip to an
 * email chooser. A caller builds ShareTempFileTask with any files it already has, switches on the
 * database copy, rotated log files or a logcat dump through the setters, then executes it.
 * doInBackground appends each produced path to the shared _filesToShare list, and onPostExecute
 * zips that list and passes the zip to SharingUtils.sendEmail. The static helpers log device
 * details and report the database file's size.
 */
package com.Sydavio.Core.Utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class SendLogUtils
{
    public static final String TAG = "AboutDialogUtils";

    /**
     * Each gathering step runs in its own try block, so a failure in one is logged and the later
     * steps still run. The setters must be called before the task is executed, because
     * doInBackground reads the flags they set.
     */
    public static class ShareTempFileTask extends AsyncTask<Void, Void, Void>
    {
        private final Context _context;
        private DbAdapter _dbAdapter;
        private final String _appName;
        private final int _subjectRedId;
        private final boolean _cleanOldPunchListFiles;
        private boolean _getLogcatFile = false;
        private boolean _getLogFiles = false;
        private boolean _getDatabase = false;
        /**
         * Paths collected for the zip. When the caller passes its own list, that list replaces
         * this one and is appended to in place; a null list keeps this empty default.
         */
        private ArrayList<String> _filesToShare = new ArrayList<String>(16);
        private ArrayList<String> _logcatArgs = null;
        private int _logFileCount = 0;
        private String _logFilePrefix;
        private String _logFileSuffix;

        public ShareTempFileTask(Context context, DbAdapter dbAdapter, String appName,
                                 int subjectRedId, ArrayList<String> filesToShare, boolean cleanOldPunchListFiles)
        {
            this._context = context;
            this._dbAdapter = dbAdapter;
            this._appName = appName;
            this._subjectRedId = subjectRedId;
            if (filesToShare != null) this._filesToShare = filesToShare;
            this._cleanOldPunchListFiles = cleanOldPunchListFiles;
        }

        /**
         * logFileCount is the largest number of rotated log files to pick up, counting generations
         * from 0.
         */
        public void setShareLogFiles(boolean getLogFiles, int logFileCount)
        {
            this._getLogFiles = getLogFiles;
            this._logFileCount = logFileCount;
        }

        /**
         * The prefix and suffix name the temp file that logcat writes to. logcatArgs are placed
         * after "-d" on the logcat command line and must be non-null when logcat is requested, or
         * building the command throws and no logcat file is added.
         */
        public void setShareLogcat(boolean getLogcatFile, final ArrayList<String> logcatArgs,
                                   String logFilePrefix, String logFileSuffix)
        {
            this._getLogcatFile = getLogcatFile;
            this._logcatArgs = logcatArgs;
            this._logFilePrefix = logFilePrefix;
            this._logFileSuffix = logFileSuffix;
        }

        public void setShareDatabase(boolean getDatabase)
        {
            this._getDatabase = getDatabase;
        }

        /**
         * isCancelled is checked only between steps, so a step that has started always runs to its
         * end before the task stops.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            JavaUtils.setCurrentThreadName(TAG, "ShareTempFileTask");

            // clean up any old files
            try
            {
                // Old temp files are removed first, so the files created below in the same
                // directory are not swept away by this cleanup.
                FileSystemUtils.cleanSydavioLogTempDir(_context,
                                                        _dbAdapter.getDatabaseName(),
                                                        _cleanOldPunchListFiles);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error in cleanSydavioLogTempDir", e);
            }

            try
            {
                // copy the database to a temp file
                if (_getDatabase)
                {
                    Log.i(TAG, "Getting database file...");
                    generateDbFile();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error generating database file", e);
            }

            // do this after copying the database in case we're sharing the
            // database, since we want to get any error messages recorded while
            // we're creating a copy of the database

            if (this.isCancelled()) return null;

            try
            {
                // copy all the log files to a temp file
                if (_getLogFiles)
                {
                    Log.i(TAG, "Getting log files...");
                    generateLogFiles();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error generating log files", e);
            }

            // Do this after copying the database and Log file in case
            // we're sharing the database, since we want to get any error
            // messages recorded while we are creating a copy of the database,
            // and we want to get an errors while copying the Log files.

            if (this.isCancelled()) return null;
            try
            {
                // generate logcat, if requested
                if (_getLogcatFile)
                {
                    Log.i(TAG, "Getting logcat file...");
                    generateLogcatFile();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error generating logcat file", e);
            }
            return null;
        }

        /**
         * Copies the live database file to a generated temp path and queues that path for sharing.
         */
        private void generateDbFile()
        {
            String logTempFileName = null;
            try
            {
                final String dbPath = _dbAdapter.getDatabasePath();
                logTempFileName = FileSystemUtils.generateTempDbFilePath(_context, _dbAdapter.getDatabaseName());
                FileSystemUtils.copyAFile(dbPath, logTempFileName);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Unable to generate temp DB file", e);
            }
            if(logTempFileName != null && logTempFileName.length() > 0)
            {
                // add the create log file to the list of files to be shared
                _filesToShare.add(logTempFileName);
            }
        }

        private void generateLogFiles()
        {
            if (null != Log.LogFilePattern)
            {
                int i = 0;
                String fileName = null;
                while (i < _logFileCount)
                {
                    // Each generation number replaces "%g" in the pattern. For a count of 3 where
                    // generations 0 and 1 exist but 2 does not, two paths are added and the loop
                    // stops at the first gap.
                    fileName = Log.LogFilePattern.replace("%g", Integer.toString(i));
                    File fTest = new File(fileName);
                    if (fTest.exists()) _filesToShare.add(fileName); else break;
                    i++;
                }
            }
            else
            {
                Log.w(TAG, "LogFilePattern was null.");
            }
        }

        /**
         * Runs logcat as a child process that writes straight into a new temp file, then waits for
         * that process to exit.
         */
        private void generateLogcatFile()
        {
            // add relevant appName and deviceInfo to the Log
            // in case the user only sends logcat output
            SendLogUtils.logAdditionalInfo(_context);

            // generate the output file
            String logTempFileName = null;
            try
            {
                final ArrayList<String> cmdOptions = new ArrayList<String>();
                cmdOptions.add("logcat");
                cmdOptions.add("-d"); // Dump the log & exit (doesn't block)
                // The command is built as "logcat -d", then the caller's arguments, then "-f" and
                // the file path, and the array is passed to exec without a shell.
                cmdOptions.addAll(_logcatArgs);

                File tempDir = FileSystemUtils.getSydavioTempDir(_context);

                File tempFile = File.createTempFile(_logFilePrefix, _logFileSuffix, tempDir);
                try
                {
                    tempFile.deleteOnExit();
                }
                catch (Exception e)
                {
                }
                logTempFileName = tempFile.getAbsolutePath();
                Log.i(TAG, "logat temporary filename: " + logTempFileName);

                // "-f" with the temp path makes logcat write to that file instead of standard
                // output, so no process output stream has to be drained here.
                cmdOptions.add("-f");
                cmdOptions.add(logTempFileName);
                final String[] cmdArray = cmdOptions.toArray(new String[0]);

                Process result = Runtime.getRuntime().exec(cmdArray);

                // check the result (throws InterruptedException)
                if(result.waitFor() != 0)
                {
                    // log failed!
                    Log.e(TAG, "Unable to generate the logcat file!");
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "CollectLogTask.doInBackground error", e);
                // After an exception there is no usable file, so the name is cleared and nothing
                // is queued.
                logTempFileName = null;
            }

            if(logTempFileName != null && logTempFileName.length() > 0)
            {
                // add the create log file to the list of files to be shared
                _filesToShare.add(logTempFileName);
            }
        }

        /**
         * Runs after doInBackground finishes. When the list is empty nothing is zipped or sent,
         * and a failed zip also ends the method before the chooser opens.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // if we have files to share
                if(_filesToShare != null && !_filesToShare.isEmpty())
                {
                    File tempDir = FileSystemUtils.getSydavioTempDir(_context);

                    // Picks the part of the zip name that follows the app name: database and log
                    // files together give "Files", the database alone gives "Database", and any
                    // other mix gives "Logs".
                    final String typeOfLogs =
                            _getDatabase && _getLogFiles ? "Files" : _getDatabase ? "Database" : "Logs";

                    // Spaces are stripped from the prefix, so an app name "My App" with only the
                    // database gives a name made of "MyAppDatabase", some random digits and
                    // ".zip".
                    File tempFile = File.createTempFile((_appName + typeOfLogs).replace(" ", ""), ".zip", tempDir);
                    try
                    {
                        tempFile.deleteOnExit();
                    }
                    catch (Exception e)
                    {
                    }
                    final String logZipFileName = tempFile.getAbsolutePath();
                    Log.i(TAG, "zip temporary filename: " + logZipFileName);

                    // create a zip file from the list of files
                    final String[] fileList = new String[_filesToShare.size()];
                    _filesToShare.toArray(fileList);
                    final FileSystemUtils.Compress zipCompress = new FileSystemUtils.Compress(fileList, logZipFileName);
                    if(!zipCompress.zip())
                    {
                        Log.w(TAG, "Error creating zip file of logs.");
                        return;
                    }

                    // create a list with just the zip file
                    final ArrayList<String> filesToShare = new ArrayList<String>(1);
                    // The chooser gets only the zip, not the separate files. The subject below is
                    // the string resource with _subjectRedId, formatted with _appName as its
                    // argument.
                    if(logZipFileName.length() > 0) filesToShare.add(logZipFileName);

                    // build the subject
                    final String subject = String.format(_context.getString(_subjectRedId), _appName);

                    // send the message
                    SharingUtils.sendEmail(_context, subject, "", false, null, null, filesToShare);
                }
                else
                {
                    Log.e(TAG, "No files to send.");
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "CollectLogTask.onPostExecute error", e);
            }
        }
    }

    /**
     * Writes the app version and the device's build fields to the debug log, so they are present
     * in a logcat dump taken right after.
     */
    public static void logAdditionalInfo(Context context)
    {
        try
        {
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
            // Nested try so that a failure reading ActivityManager data loses only these two
            // lines, not the build fields already logged.
            try
            {
                Log.d(TAG, "IsUserAMonkey: " + ActivityManager.isUserAMonkey());
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // A null system service is turned into an exception here, and the inner catch logs
                // it as a warning.
                Objects.requireNonNull(activityManager);
                Log.d(TAG, "MemoryClass: " + activityManager.getMemoryClass());
            }
            catch(Exception e)
            {
                Log.w(TAG, "Could not get ActivityManager information.");
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, "Error logging additional information", e);
        }
    }

    /**
     * Returns the database file's length in bytes, or 0 when the path does not exist or is not a
     * regular file.
     */
    public static long getDatabaseSize(DbAdapter dbAdapter)
    {
        final String dbPath = dbAdapter.getDatabasePath();
        File fDb = new File(dbPath);
        if (fDb.exists() && fDb.isFile()) return fDb.length(); else return 0;
    }

    public static long getLogSize(int logFileCount)
    {
        return 0;
    }

}
