/*
 * Sends app log messages to a rotating set of files through a java.util.logging Logger, and sends
 * debug and verbose messages to Android logcat as well. A subclass constructor sets the app name
 * and short name, then initialize builds the file pattern, attaches a FileHandler with the nested
 * formatter, and records the package name and device ID. The static d, i, e, v and w methods
 * prefix and trim the tag and message, then write a LogRecord only once loggingConfigured is set.
 * Until then only d and v produce any output, and that goes to logcat. removePassword masks
 * credentials in strings before they are logged.
 */
package com.Sydavio.Core;

import android.content.Context;

import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.FileSystemUtils;
import com.Sydavio.Core.Utilities.Installation;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.io.File;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log
{
    /**
     * Ends each formatted record, so every record takes exactly one line in the file.
     */
    private final static String         LINE_SEPARATOR = System.getProperty("line.separator");
    public final static String          TAG = "Log";
    public static String                _packageName;
    public static String                _android_Id;
    public final static String          SydavioLogFileSuffix = ".logcat";
    public final static String          SydavioLogTempDirName = "SydavioTemp";
    public final static String          SydavioLoggingFileSuffix = ".logging";
    /**
     * Fallback device ID, used only when initialize fails and no ID was obtained.
     */
    public final static String          SydavioDeviceIdError = "1234567890";
    public static String                LogFilePattern = null;
    public static String                SydavioLogFileAppName = "LogFile";
    public static String                SydavioLogFileAppNameShort = "NF";
    public static String                SydavioLogFilePrefix = "Sydavio" + SydavioLogFileAppName;
    /**
     * Gates every file write; it is set only as the last step of a successful initialize, so any
     * failure leaves file logging off.
     */
    private static boolean              loggingConfigured = false;
    private static Logger               _logger = null;

    /**
     * These fields are static, so each construction changes the prefix and tag used by all later
     * calls. The names must be set before initialize, because the file pattern and the logger name
     * are built from them.
     */
    protected Log(Context context, String logName, String logNameShort)
    {
        SydavioLogFileAppName = logName;
        SydavioLogFileAppNameShort = logNameShort;
        SydavioLogFilePrefix = "Sydavio" + SydavioLogFileAppName;
        initialize(context);
    }

    private void initialize(Context context)
    {
        try
        {
            // Setup a rotating log file handler.
            File logFileDir = FileSystemUtils.getSydavioTempDir(context);
            // With the default app name, the file name becomes SydavioLogFile_%g.logging, and
            // FileHandler replaces %g with the generation number, 0 through 9.
            LogFilePattern = logFileDir.getAbsolutePath() + File.separator + SydavioLogFilePrefix + "_%g" + SydavioLoggingFileSuffix;

            int numLogsToRotate = 10;
            // Each file is capped at 10,000,000 bytes, 10 files rotate, and append mode keeps
            // earlier content across restarts.
            FileHandler fileHandler = new FileHandler(LogFilePattern, 10 * 1000 * 1000, numLogsToRotate, true);
            fileHandler.setFormatter(new SydavioLogFormatter());

            // Get our logger instance.
            _logger = Logger.getLogger("com.Sydavio." + SydavioLogFileAppName);
            _logger.addHandler(fileHandler);
            _logger.log(Level.INFO, "Logging Initialized.  LogFilePattern=" + LogFilePattern);
            // FINEST lets the FINE and FINER records from d and v pass the logger's own level
            // check.
            _logger.setLevel(Level.FINEST);
            _packageName = context.getPackageName();

            // Get the unique device ID.
            _android_Id = Installation.getUniqueDeviceId(context.getContentResolver());
            loggingConfigured = true;
        }
        catch (Exception ex)
        {
            // getBetterTag works here because the short name was set before initialize ran.
            android.util.Log.e(getBetterTag(TAG), getBetterMsg("Error configuring logging."), ex);
            // Keeps an ID obtained before the failure; otherwise the fixed error ID is used.
            if (_android_Id == null || _android_Id.length() == 0)
            {
                _android_Id = SydavioDeviceIdError;
            }
        }
    }

    /**
     * Goes to logcat even when file logging is off, and to the file at FINE.
     */
    public static void d(String tag, String msg)
    {
        tag = getBetterTag(tag);
        msg = getBetterMsg(msg);

        android.util.Log.d(tag, msg);
        if (loggingConfigured)
        {
            LogRecord lr = new LogRecord(Level.FINE, msg);
            lr.setLoggerName(tag);
            _logger.log(lr);
        }

    }

    /**
     * Writes only to the file; nothing reaches logcat.
     */
    public static void i(String tag, String msg)
    {
        tag = getBetterTag(tag);
        msg = getBetterMsg(msg);
        if (loggingConfigured)
        {
            LogRecord lr = new LogRecord(Level.INFO, msg);
            lr.setLoggerName(tag);
            _logger.log(lr);
        }
    }

    public static void e(String tag, String msg)
    {
        tag = getBetterTag(tag);
        msg = getBetterMsg(msg);
        if (loggingConfigured)
        {
            LogRecord lr = new LogRecord(Level.SEVERE, msg);
            lr.setLoggerName(tag);
            _logger.log(lr);
        }
    }

    /**
     * Writes the message, then the exception's text, then one record per stack frame, all at
     * SEVERE.
     */
    public static void e(String tag, String msg, Exception ex)
    {
        tag = getBetterTag(tag);
        msg = getBetterMsg(msg);
        if (loggingConfigured)
        {
            LogRecord lr = new LogRecord(Level.SEVERE, msg);
            lr.setLoggerName(tag);
            _logger.log(lr);
            logExceptionAndStackTrace(Level.SEVERE, tag, ex);
        }
    }

    /**
     * Writes to logcat at debug priority and to the file at FINER.
     */
    public static void v(String tag, String msg)
    {
        tag = getBetterTag(tag);
        msg = getBetterMsg(msg);

        android.util.Log.d(tag, msg);
        if (loggingConfigured)
        {
            LogRecord lr = new LogRecord(Level.FINER, msg);
            lr.setLoggerName(tag);
            _logger.log(lr);
        }
    }

    public static void w(String tag, String msg)
    {
        tag = getBetterTag(tag);
        msg = getBetterMsg(msg);
        if (loggingConfigured)
        {
            LogRecord lr = new LogRecord(Level.WARNING, msg);
            lr.setLoggerName(tag);
            _logger.log(lr);
        }
    }

    public static void w(String tag, String msg, Exception ex)
    {
        tag = getBetterTag(tag);
        msg = getBetterMsg(msg);
        if (loggingConfigured)
        {
            LogRecord lr = new LogRecord(Level.WARNING, msg);
            lr.setLoggerName(tag);
            _logger.log(lr);
            logExceptionAndStackTrace(Level.WARNING, tag, ex);
        }
    }

    /**
     * Example: with short name NF and tag Log the result is NF_Log; a 30-character tag keeps NF_
     * plus its first 20 characters, which gives 23 in all.
     */
    private static String getBetterTag(String tag)
    {
        tag = SydavioLogFileAppNameShort + "_" + tag;
        return tag.substring(0, Math.min(23, tag.length()));
    }

    private static String getBetterMsg(String msg)
    {
        // The prefix is added after JavaUtils.truncateText runs, so it is not counted in the 4090
        // passed to truncateText.
        msg = SydavioLogFileAppNameShort + ": " + JavaUtils.truncateText(msg, 4090);
        return msg;
    }

    /**
     * Callers pass a tag that is already prefixed, so it is used as given.
     */
    private static void logExceptionAndStackTrace(Level level, String tag, Exception ex)
    {
        if (ex == null)
            return;
        LogRecord lr = new LogRecord(level, getBetterMsg(ex.toString()));
        lr.setLoggerName(tag);
        _logger.log(lr);
        logStackTrace(level, tag, ex.getStackTrace());
    }

    /**
     * Prefixes the tag once; the Level overload below uses its tag unchanged.
     */
    public static void logStackTrace(String tag, StackTraceElement[] stackTrace)
    {
        tag = getBetterTag(tag);
        logStackTrace(Level.SEVERE, tag, stackTrace);
    }

    public static void logStackTrace(Level level, String tag, StackTraceElement[] stackTrace)
    {
        if (!loggingConfigured || stackTrace.length == 0)
            return;
        for (StackTraceElement ste : stackTrace)
        {
            // Matches the "at" line form of a standard Java stack trace.
            String line = "    at " + ste.toString();
            LogRecord lr = new LogRecord(level, getBetterMsg(line));
            lr.setLoggerName(tag);
            _logger.log(lr);
        }
    }

    /**
     * This removes the password from the connection mechanisms before writing it to the log file.
     * @param isUrl True if the given string is a URL with a "password=" argument.
     * @param requestObject The string to strip the password from.
     * @return The string without the password.
     */
    public static String removePassword(boolean isUrl, String requestObject)
    {
        // Null or empty input is returned unchanged.
        String stringWOPassword = requestObject;
        if (stringWOPassword == null || stringWOPassword.length() == 0)
            return stringWOPassword;
        try
        {
            if (isUrl)
            {
                final String passwordArg = "password=";
                // Get the position of the start of the password.
                int passwordStartPosition = requestObject.indexOf(passwordArg);
                if (passwordStartPosition >= 0)
                {
                    // Everything after the first "password=" is dropped, later parameters
                    // included. For example, u=x&password=s&b=1 becomes
                    // u=x&password=***PasswordRemoved***.
                    stringWOPassword = requestObject.substring(0, passwordStartPosition + passwordArg.length()) + "***PasswordRemoved***";
                }
            }
            else
            {
                // Example: {"UserToken":"u;pw","x":1} splits at the first comma. The semicolon
                // marks where the password starts, and the result is
                // {"UserToken":"u;***PasswordRemoved***","x":1}.
                if (stringWOPassword.startsWith("{\"UserToken\""))
                {
                    // Get the position of the end of the userToken.
                    final int firstCommaInd = stringWOPassword.indexOf(",");
                    String userTokenStr = (firstCommaInd != -1) ? stringWOPassword.substring(0, firstCommaInd) : stringWOPassword;

                    // Get the password field within the UserToken.
                    final int startPasswordInd = userTokenStr.indexOf(";");
                    if (startPasswordInd != -1)
                    {
                        userTokenStr = userTokenStr.substring(0, startPasswordInd + 1) + "***PasswordRemoved***\"";
                    }

                    // When there is no comma, or the comma is the last character, no remainder is
                    // kept, and the brace is closed by the branch below.
                    if (firstCommaInd != -1 && (firstCommaInd + 1) != stringWOPassword.length())
                    {
                        stringWOPassword = String.format("%s,%s", userTokenStr, stringWOPassword.substring(firstCommaInd + 1));
                    }
                    else
                    {
                        stringWOPassword = String.format("%s}", userTokenStr);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The string is returned as it stood when the exception was thrown.
            Log.e("Log", String.format("Unable to remove password:%s", ex.getMessage()));
        }
        return stringWOPassword;
    }

    /**
     * Each record is formatted as thread ID, logger name (the tag), level and timestamp, each in
     * brackets, then the message.
     */
    public static class SydavioLogFormatter extends Formatter
    {
        @Override
        public String format(LogRecord logRecord)
        {
            StringBuffer sb = new StringBuffer(1000); // Initial size guess
            addCommonLogInfo(sb, logRecord);
            sb.append(logRecord.getMessage());
            sb.append(LINE_SEPARATOR);
            return sb.toString();
        }

        private void addCommonLogInfo(StringBuffer sb, LogRecord logRecord)
        {
            // The widths of 4, 23, 5 and 23 right-align the columns; 23 matches the cap on tags in
            // getBetterTag.
            sb.append(String.format(Locale.US, "[%4d]", android.os.Process.myTid()));
            sb.append(String.format(Locale.US, "[%23s]", logRecord.getLoggerName()));
            sb.append(String.format(Locale.US, "[%5s]", getLevelStr(logRecord.getLevel())));
            sb.append(String.format(Locale.US, "[%23s] ", DateTimeUtils.toDateTimeLog(logRecord.getMillis())));
        }

        /**
         * Compares against the standard Level constants by identity, so any other Level gets the
         * placeholder.
         */
        private String getLevelStr(Level level)
        {
            if (level == Level.INFO)
                return "INFO";
            else if (level == Level.WARNING)
                return "WARN";
            else if (level == Level.SEVERE)
                return "ERROR";
            else if (level == Level.FINE)
                return "DEBUG";
            else if (level == Level.FINER)
                return "FINER";
            else if (level == Level.FINEST)
                return "FINEST";
            else if (level == Level.ALL)
                return "ALL";
            else if (level == Level.CONFIG)
                return "CONFIG";
            else if (level == Level.OFF)
                return "OFF";

            // Set default so we don't crash if a special log level
            //   other than those provided by Level above is added.
            return "?????";
        }
    }
}
