package com.Sydavio.Core.Utilities;

import android.content.Context;

import com.Sydavio.Core.Log;
import com.Sydavio.Core.R;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods for converting to and from date & time format strings
 */
public class DateTimeUtils
{
	private static final String TAG = "DateTimeUtils";
	
	/**
	 * Constant for the format used for exchanging date and time with web server methods.
	 */
	public static final String WebServiceDateTimeFormatString = "yyyy-MM-dd-HH-mm-ss-SSS";

	/**
	 * Date formatter for dates & times short/short style in the current locale.
	 * Note: It's necessary to set the time zone on this instance before calling format() if the time zone is not GMT.
	 */
	public static final DateFormat _dateTimeFormatterShortShort = SimpleDateFormat.getDateTimeInstance(
		DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Date formatter for dates & times short/long style in the current locale.
	 * Note: It's necessary to set the time zone on this instance before calling format() if the time zone is not GMT.
	 */
	public static final DateFormat _dateTimeFormatterShortLong = SimpleDateFormat.getDateTimeInstance 
	(
		DateFormat.SHORT, DateFormat.LONG);
	

	/**
	 * Date formatter for dates short style in the current locale.
	 * Note: It's necessary to set the time zone on this instance before calling format() if the time zone is not GMT.
	 */
	public static final DateFormat _dateFormatterShort = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
	
	/**
	 * holds instance of the date formatter used to display dates
	 * Prefer to use the same formatter across several areas of the application to minimize
	 * the use of format strings throughout the app.
	 */
	public static final DateFormat _dateFormatterDefault = SimpleDateFormat.getDateInstance();
	
	/**
	 * Date formatter for times short style in the current locale.
	 * Note: It's necessary to set the time zone on this instance before calling format() if the time zone is not GMT.
	 */
	public static final DateFormat _timeFormatterShort = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
	
	/**
	 * Used only by toDateTimeLog. It carries the default time zone from class load, so log stamps
	 * are local time in that zone, not UTC.
	 */
	private static GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Get the number of seconds since midnight UTC, Jan. 1, 1970.
	 * @return Number of seconds since midnight UTC, Jan. 1, 1970
	 */
    public static long getTimeInSeconds()
    {
        return getTimeInSeconds(new Date());
    }
    /**
	 * Get the number of seconds since midnight UTC, Jan. 1, 1970.
     * @param time The date to convert
	 * @return Number of seconds since midnight UTC, Jan. 1, 1970
	 */
    public static long getTimeInSeconds(Date time)
    {
        long timeInMillis = time.getTime();
        // Integer division truncates toward zero: 1999 ms gives 1 s, and -1500 ms gives -1 s.
        return timeInMillis/1000;
    }
    /**
     * Format the given date and time in the locale's short date and time format.
     * @param time The date to format
     * @return The formatted date and time string
     */
    public static String toDateTimeShort(Date time)
    {
        // A new formatter on each call, unlike the shared instances used below, so setting its
        // time zone affects no other caller.
        DateFormat dateTimeFormatter = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        dateTimeFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
        return dateTimeFormatter.format(time);
    }
    /**
     * Format the given date and time in the locale's short date and time format.
     * @param time The time expressed as the number of milliseconds since January 1, 1970
     * @return The formatted date and time string
     */
    public static String toDateTimeShort(long time)
    {
        return toDateTimeShort((new Date(time)));
    }

    /**
     * Format the given date (only) in the locale's short date format.
     * @param time The date to format
     * @return The formatted date string
     */
    public static String toDateShort(Date time)
    {
        DateFormat dateFormatter = _dateFormatterShort;
        // This changes the time zone of the shared static formatter, and every other user of
        // _dateFormatterShort then sees that zone.
        dateFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
        return dateFormatter.format(time);
    }
    /**
     * Format the given date (only) in the locale's short date format.
     * @param time The time expressed as the number of milliseconds since January 1, 1970
     * @return The formatted date string
     */
    public static String toDateShort(long time)
    {
        return toDateShort((new Date(time)));
    }

    /**
     * Format the given time (only) in the locale's short time format.
     * @param time The date to format
     * @return The formatted time string
     */
    public static String toTimeShort(Date time)
    {
        DateFormat timeFormatter = _timeFormatterShort;
        timeFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
        return timeFormatter.format(time);
    }
    /**
     * Format the given time (only) in the locale's short time format.
     * @param time The time expressed as the number of milliseconds since January 1, 1970
     * @return The formatted time string
     */
    public static String toTimeShort(long time)
    {
        return toTimeShort((new Date(time)));
    }

    /**
     * Generates a timestamp string formatted for logging (YYYY-MM-DD hh:mm:ss,mmm) from a system timestamp in milliseconds
     * @param timeInMillis The time expressed as the number of milliseconds since January 1, 1970 in UTC.
     * @return The formatted timestamp string
     */
    public static String toDateTimeLog(long timeInMillis)
    {
    	calendar.setTimeInMillis(timeInMillis);
        // Calendar.MONTH is zero-based, hence the +1. Locale.US keeps ASCII digits, and %4d pads
        // the year with spaces, not zeros.
        return String.format(Locale.US, "%4d-%02d-%02d %02d:%02d:%02d,%03d",
        	calendar.get(Calendar.YEAR),
        	calendar.get(Calendar.MONTH)+1,
        	calendar.get(Calendar.DATE),
        	calendar.get(Calendar.HOUR_OF_DAY),
        	calendar.get(Calendar.MINUTE),
        	calendar.get(Calendar.SECOND),
        	calendar.get(Calendar.MILLISECOND));
    }
    
    /**
     * Format the given timestamp based on the following rules:
     * If given time is later than the beginning of today, format the time,
     * otherwise format the date only.
     */
    public static String toDateDefaultTimeOnlyIfToday(Date timestamp)
    {
		Calendar beginningOfDay = Calendar.getInstance();
		// Both HOUR_OF_DAY and HOUR (with AM) are set to 0 so the calendar resolves to midnight
		// whichever hour field it applies last.
		beginningOfDay.set(Calendar.AM_PM, Calendar.AM);
    	beginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
    	beginningOfDay.set(Calendar.HOUR, 0);
		beginningOfDay.set(Calendar.MINUTE, 0);
		beginningOfDay.set(Calendar.SECOND, 0);
		
		// before() is strict: a timestamp exactly at this boundary is shown as a date, not a time.
		Date dateAfterZeroClock = beginningOfDay.getTime();

		// Is the given date after 12:00 AM today?
		if (dateAfterZeroClock.before(timestamp))
		{
			// Date is same as today--just print the time
            DateFormat timeFormat = _timeFormatterShort;
            timeFormat.setTimeZone(beginningOfDay.getTimeZone()); // need the time zone to match up with the calendar which was initialized with the current time zone.
			return timeFormat.format(timestamp);
		}

		// We have a valid date--format it
		// Implementer's note: we don't want to format a short date because that format may be different from other
		// places in which we simply display the date (e.g. project list)
        DateFormat dateFormat = _dateFormatterDefault;
        dateFormat.setTimeZone(beginningOfDay.getTimeZone());
        return dateFormat.format(timestamp);
    }
    
    
    /**
     * Prepare a date to be displayed in the email list
     *  @param date
     *  @return the short time if the date is within the same day,
     *  otherwise the short date
     */
    public static String getDateTimeForEmailList(Date date) {

	        // Same midnight boundary as toDateDefaultTimeOnlyIfToday, but earlier dates use the
	        // short date style instead of the default one.
	        Calendar dateBeginningOfDay = Calendar.getInstance();
	        dateBeginningOfDay.set(Calendar.AM_PM, Calendar.AM);
	        dateBeginningOfDay.set(Calendar.HOUR_OF_DAY, 0);
	        dateBeginningOfDay.set(Calendar.HOUR, 0);
	        dateBeginningOfDay.set(Calendar.MINUTE, 0);
	        dateBeginningOfDay.set(Calendar.SECOND, 0);
	        
	        Date zeroClock= dateBeginningOfDay.getTime();
	
		if (zeroClock.before(date)) 
		{
	     	// Date is same as today--just print the time
	            DateFormat timeFormatter = _timeFormatterShort;
	            timeFormatter.setTimeZone(dateBeginningOfDay.getTimeZone()); // need the time zone to match up with the calendar which was initialized with the current time zone.
	            return timeFormatter.format(date); 
	    }
            
	        // We have a valid date--format it
	            DateFormat dateFormatter = _dateFormatterShort ;
	            dateFormatter.setTimeZone(dateBeginningOfDay.getTimeZone());
	            return dateFormatter.format(date);   
    }
    
    /**
     * Return a format date/time for the current time. This will be used as initial text for
     * the name of a note field.
     * @return see above
     */
    public static String getDateTimeForNoteSubject(Context context) {
        // Format the date & time
        Date now = new Date();
        
        String date = DateTimeUtils.toDateShort(now);
        String time = DateTimeUtils.toTimeShort(now);
        
        // The string resource receives the short date as its first argument and the short time as
        // its second.
        return context.getString(R.string.dateTimeNoteSubject, date, time);
    }

    /**
     * Returns a string of the time elapsed in a more readable format.
     * Potential values returned: "a year and x months", "a month and x days", "a day and x hours",
     * "an hour and x minutes", "about x seconds"
     * @param elapsedTime time elapsed in milliseconds
     * @return Readable string of the time elapsed
     */
    public static String getFriendlyTime(long elapsedTime)
    {
    	// We are converting milliseconds into seconds, minutes, hours, days, months and years.
    	// We then use the two largest non-zero time units to describe the range of time.
    	long second;
        long minute;
        long hour;
        long day;
        long month;
        long year;
        
        // Zero or negative input falls through every branch to "about a second".
        StringBuilder timeElapsed = new StringBuilder();
        
        // Units are approximate: a month is 30 days and a year is 12 such months (360 days). For
        // example, 90061000 ms is 1 d 1 h 1 min 1 s and gives "a day and an hour".
        long tempSec = elapsedTime / 1000;
    	if (tempSec >= 60)
    		second = tempSec % 60;
    	else
    		second = tempSec;
    	
    	tempSec = tempSec / 60;
    	if (tempSec >= 60)
    		minute = tempSec % 60;
    	else
    		minute = tempSec;
    	
    	tempSec = tempSec / 60;
    	if (tempSec >= 24)
    		hour = tempSec % 24;
    	else
    		hour = tempSec;
    	
    	tempSec = tempSec / 24;
    	if (tempSec >= 30)
    		day = tempSec % 30;
    	else
    		day = tempSec;
    	
    	tempSec = tempSec / 30;
    	if (tempSec >= 12)
    		month = tempSec % 12;
    	else
    		month = tempSec;
    	
    	year = tempSec / 12;

        // Only the largest non-zero unit and the next smaller one are shown. The second appears
        // only while the first is small: up to 6 years, 6 months or 3 days.
        if (year > 0)
        {
        	if (year == 1)
        	{
        		timeElapsed.append("a year");
        	}
        	else
        	{
        		timeElapsed.append(year + " years");
        	}
        	
        	if (year <= 6 && month > 0)
        	{
        		if (month == 1)
            	{
        			timeElapsed.append(" and a month");
            	}
        		else
        		{
        			timeElapsed.append(" and " + month + " months");
        		}
        	}
        }
        else if (month > 0)
        {
        	if (month == 1)
        	{
        		timeElapsed.append("a month");
        	}
        	else
        	{
        		timeElapsed.append(month + " months");
        	}
        	
        	if (month <= 6 && day > 0)
        	{
        		if (day == 1)
            	{
        			timeElapsed.append(" and a day");
            	}
        		else
        		{
        			timeElapsed.append(" and " + day + " days");
        		}
        	}
        }
        else if (day > 0)
        {
        	if (day == 1)
        	{
        		timeElapsed.append("a day");
        	}
        	else
        	{
        		timeElapsed.append(day + " days");
        	}
        	
        	if (day <= 3 && hour > 0)
        	{
        		if (hour == 1)
            	{
        			timeElapsed.append(" and an hour");
            	}
        		else
        		{
        			timeElapsed.append(" and " + hour + " hours");
        		}	
        	}
        }
        else if (hour > 0)
        {
        	if (hour == 1)
        	{
        		timeElapsed.append("an hour");
        	}
        	else
        	{
        		timeElapsed.append(hour + " hours");
        	}
        	
        	// Here the smaller unit appears only when above 1. For example, 3725000 ms (1 h 2 min
        	// 5 s) gives "an hour and 2 minutes".
        	if (minute > 1)
        	{
        		timeElapsed.append(" and " + minute + " minutes");
            }
        }
        else if (minute > 0)
        {
        	if (minute == 1)
        	{
        		timeElapsed.append("a minute");
        	}
        	else
        	{
        		timeElapsed.append(minute + " minutes");
        	}
        	
        	if (second > 1)
        	{
        		timeElapsed.append(" and " + second + " seconds");
            }
        }
        else if (second > 1)
        {
        	timeElapsed.append("about " + second + " seconds");
        }
        else
        {
        	// a second or less
        	timeElapsed.append("about a second");
        }
        
        return timeElapsed.toString();
    }
	
    /**
     * Reformats duration in milliseconds into a more readable format: HH:MM:SS
     * @param duration duration in milliseconds
     * @return A readable string.
     */
    public static String getDurationBreakdown(long duration) 
    {
    	 // Negative input returns the literal text "Error"; zero gives "00:00:00".
    	 if(duration < 0)
    	 {
    	    	Log.e(TAG, "Duration must be greater than zero!");
    	    	return "Error";
    	 }

        long millis = duration;
        // Hours are not wrapped at 24 and leftover milliseconds are dropped, so 90061500 ms gives
        // "25:01:01".
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        
        millis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

        return String.format(Locale.US, "%02d:%02d:%02d", 
                hours, minutes,
                seconds);
    }


    /**
     * Converts the specified date to a string that can be passed to a web service method.
     * @param dateTime The date to be converted
     *@return The resulting string to be passed to the web service method in web service format.
     */
    public static String ToWebServiceDateTimeString(Date dateTime)
    {
    	// Both default times map to an empty string, which ParseWebServiceDateTime maps back to
    	// Date(0). dateTime must not be null.
    	if (DateTimeUtils.isDefaultTime(dateTime.getTime()))
    	{
    		return "";
    	}
    	else
    	{
    		// A new formatter on each call. The pattern joins year, month, day, hour, minute,
    		// second and milliseconds with hyphens, always in GMT.
    		SimpleDateFormat formatter = new SimpleDateFormat(WebServiceDateTimeFormatString, Locale.US);
    		formatter.setTimeZone(TimeZone.getTimeZone("GMT")); // Need to return web service date/time values in universal time
    		return formatter.format(dateTime);
    	}
    }
    
    /**
     * Converts a string returned by a web service method to a date.
     * @param wsDateTime date & time string returned by a web service.
     *@return The resulting date in local time
     */
    public static Date ParseWebServiceDateTime(String wsDateTime)
    {
    	// if there was no value returned, return the default date
    	if ((wsDateTime == null)||(wsDateTime.trim().length() == 0))
    	{
    		// Null or blank input yields the epoch, which isDefaultTime reports as a default time.
    		return new Date(0);
    	}
    	else
    	{
    		SimpleDateFormat formatter = new SimpleDateFormat(WebServiceDateTimeFormatString, Locale.US);
    		// Web service date/time valuse are always in universal time
    		formatter.setTimeZone(TimeZone.getTimeZone("GMT")); 
    		ParsePosition position = new ParsePosition(0);
    		// This parse overload returns null instead of throwing when the text doesn't match,
    		// and it ignores any text after a matching prefix.
    		return formatter.parse(wsDateTime, position);
    	}
    }

	/**
	 * Compare the given time to see if it lies within the specified number of milliseconds
	 * of current time.
	 * @param time The time to compare
	 * @param maxGap The maximum gap between current time and the specified time
	 * @return True if the time is within the max gap
	 */
	public static boolean isTimeRecent(long time, long maxGap)
	{
		// A future time gives a negative difference, so it always counts as recent. The comparison
		// is strict.
		return ((new Date().getTime() - time) < maxGap ? true : false); 
	}
	
	/**
	 * Check to see if the given time or date marks "zero time" or "default time",
	 * i.e. Long.MIN_VALUE or 0.
	 * @param time The given time in milli seconds 
	 * @return True if default date/time
	 */

	public static boolean isDefaultTime(long time)
	{
		return (time == Long.MIN_VALUE || time == 0) ? true : false;
	}    
}
