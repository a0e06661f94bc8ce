package com.Sydavio.Core.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A generic helper class for managing auto-logout.
 * Supports configurable auto-logout times based on user preference.
 */
public class AutoLogout
{
    private static final String TAG = "AutoLogout";
    
    /**
     * The timer polls every 30 seconds and first runs 30 s after it starts, so logout can happen
     * up to this long after the idle period runs out.
     */
    private static final long AUTO_LOGOUT_POLL_PERIOD = 30000;	// in milliseconds
    
    private Context _appContext;
    private final OnAutoLogoutListener _autoLogoutListener;
    private long _autoLogoutTimeoutPeriod = 600000;	// in milliseconds
    private Timer _autoLogoutTimer;
    private boolean _autoLogoutPaused;
    /**
     * Starts at 0, which reads as idle since the epoch. Record an interaction, resume or restore
     * before the first poll, or the first check logs out.
     */
    private long _lastUserInteractionTime;
    
    /**
     * @param context The application that this object is operating within.
     * This is necessary to be able to access the DB preferences.
     * @param listener Listener to call when an auto-logout event occurs.
     */
    public AutoLogout(Context context, OnAutoLogoutListener listener)
    {
    	_appContext = context.getApplicationContext();
        _autoLogoutListener = listener;
    }

	/**
	 * Updates the auto-logout period from the preferences and starts or stops the timer.
	 * @param keyId Resource id of the preference key for the idle timeout period.
	 * @param defaultId Resource id of the default idle timeout period (in minutes),
	 * used if the preference isn't found.
	 */
	public synchronized void updatePeriodFromPreferences(
		int keyId, int defaultId)
	{
        // Read the auto-logout inactivity timeout period (which the user can configure)
        SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(_appContext);
        String timerVal = prefs.getString(
			_appContext.getResources().getString(keyId), 
			_appContext.getResources().getString(defaultId));
        
        // Set the auto-logout inactivity timeout period
        _autoLogoutTimeoutPeriod = 600000;	// 10 minutes in milliseconds
        // The period is reassigned before parsing so a failed parse never leaves the previous
        // period in place.
        try
        {
            // The preference is in minutes, so "10" gives 600000 ms. Zero or negative disables
            // auto-logout below; text that doesn't parse keeps the 10-minute default.
            _autoLogoutTimeoutPeriod = 60000 * Integer.parseInt(timerVal);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error getting auto logout timeout preference", e);
        }
        
        // If a timeout period is configured...
        if (_autoLogoutTimeoutPeriod > 0)
        {
            // ...and an auto-logout timer has not already been created...
            if (_autoLogoutTimer == null)
            {
                // ...create a timer to check for auto logout
                _autoLogoutTimer = new Timer();
                
                // ...and start an auto logout polling task
                _autoLogoutTimer.scheduleAtFixedRate(new AutoLogoutTask(),
                    AUTO_LOGOUT_POLL_PERIOD, AUTO_LOGOUT_POLL_PERIOD);
            }
        }
        // Otherwise if a timer has been created, cancel it...
        else if (_autoLogoutTimer != null)
        {
            // ...and delete the timer
            _autoLogoutTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so the reference is dropped and a later
            // positive period creates a new one. While the period stays positive a running timer
            // is kept, and only the period used by checks changes.
            _autoLogoutTimer = null;
        }
	}
	
	/**
	 * Disable the auto-logout timer; methods such as {@link #checkAutoLogout} will always return
	 * false until after {@link #resume} is called.
	 */
	public synchronized void pause()
	{
		_autoLogoutPaused = true;
	}
	/**
	 * Re-enable the auto-logout timer and also act as if a user interaction had just occurred.
	 */
	public synchronized void resume()
	{
		_autoLogoutPaused = false;
		
		// Consider this as the time of the last interaction
		recordUserInteraction();
	}
	
	/**
	 * Public method that simply calls the listener (if it has been specified).
	 */
	public void callOnAutoLogoutListener()
	{
		// Not synchronized. When reached from AutoLogoutTask, the listener runs on the Timer's
		// background thread, not the main thread.
		if (_autoLogoutListener != null)
		{
			_autoLogoutListener.onAutoLogout(_appContext);
		}
	}
	
	/**
	 * Transient method to check whether auto-logout should occur based on inactivity.
	 * If this method returns true, the code should perform whatever action is necessary
	 * (e.g., displaying the logon screen and clearing in-memory data).
	 * @return true if auto-logout is enabled AND the user has been inactive for longer than
	 * the specified period of time; false otherwise.
	 */
    public synchronized boolean checkAutoLogout()
    {
    	boolean autoLogout;
    	
    	// Pausing overrides everything else. resume() records an interaction so the paused span
    	// doesn't count as idle time.
    	if (_autoLogoutPaused)
    	{
    		// Don't update anything while we're paused
    		autoLogout = false;
    	}
    	else if (_autoLogoutTimeoutPeriod <= 0)
    	{
    		// Auto-logout is disabled
    		autoLogout = false;
    	}
    	else
    	{
    		// How long has it been since the last activity?
    		long currentTime = System.currentTimeMillis();
    		long idleTime = currentTime - _lastUserInteractionTime;
    		
    		// Strictly greater: with a 600000 ms period, exactly 600000 ms of idle time does not
    		// log out yet.
    		if (idleTime > _autoLogoutTimeoutPeriod)
    		{
    			// Exceeding the threshold; should log out
    			autoLogout = true;
    		}
    		else
    		{
    			// All is well; no auto-logout yet
    			autoLogout = false;
    		}
    	}
    	
    	return autoLogout;
    }
    
    /**
     * Write the last user interaction time field to storage.
     * Normally this should be saved in the event that the app is about
     * to be destroyed.
     * @return {@link DbAdapter} error code.
     */
    public synchronized int saveLastUserInteractionTime()
    {
    	// Saves whatever is in memory, including 0 if no interaction was ever recorded; restore
    	// treats 0 as nothing stored.
    	return DbAdapter.getInstance().setLastInteractionTime(_lastUserInteractionTime);
    }
    
    /**
     * Restore the last user interaction time from storage.
     * Normally this should be done immediately after the app
     * has been initialized.
     * If the restored user interaction time is more recent than
     * the current one, this method may call the auto logout listener.
     * @return true if the restored time was valid and auto logout
     * is required, false otherwise.
     */
    public synchronized boolean restoreLastUserInteractionTime()
    {
    	boolean autoLogoutTimeRestored = false;
	        
		long restoredInteractionTime = DbAdapter.getInstance().getLastInteractionTime();
		// 0 or less means nothing was stored. The in-memory time is then left untouched and this
		// returns false.
		if (restoredInteractionTime > 0)
		{		
			// A newer stored time is adopted. Otherwise the time is reset to now rather than
			// keeping the in-memory value.
			if (restoredInteractionTime > _lastUserInteractionTime)
			{
				// Guard against overwriting a more recent interaction time
				_lastUserInteractionTime = restoredInteractionTime;
			}
			else
			{
				// Our recent interaction time is more recent:
				// refresh WRT the current time
				recordUserInteraction();
			}
			
			// If we've been inactive too long, log out automatically
			if (checkAutoLogout())
			{
				callOnAutoLogoutListener();
				autoLogoutTimeRestored = true;
			}
		}
		
		return autoLogoutTimeRestored;
    }
    
    /**
     * Call this every time the user performs any action (such as navigating between screens).
     * This stores the timestamp to check against for auto-logout.
     */
    public synchronized void recordUserInteraction()
    {
        // Record the time that the user is interacting with the app
        _lastUserInteractionTime = System.currentTimeMillis();
    }

    /**
     * Interface for calling back when auto-logout has ocurred.  
     * Typically, the implementation will direct the user to the
     * login screen and clear in-memory data.
     */
    public interface OnAutoLogoutListener
    {
        void onAutoLogout(Context context);
    }
    
    /**
     * Timer task that will periodically check for auto logout.
     */
    private class AutoLogoutTask extends TimerTask
    {
        /**
         * Checks for auto logout and performs that action if the user
         * has been idle for too long.
         */
        @Override
        public void run()
        {	        
			// Runs on the Timer thread. checkAutoLogout takes the object lock, but the listener
			// call that follows does not.
			if (checkAutoLogout())
			{
				// Too idle: log out!
				Log.i(TAG, "Logging out user due to inactivity");
				callOnAutoLogoutListener();
			}
        }
    }
}
