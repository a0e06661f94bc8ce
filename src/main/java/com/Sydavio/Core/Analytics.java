package com.Sydavio.Core;

import android.app.Activity;
import android.content.Context;

/**
 * Usage tracking. No analytics service can be reached from here, so events,
 * page views and visits are written to the app log.
 */
public abstract class Analytics
{
	private static final String TAG = "Analytics";

	private String _serverName;
	private String _accountType;

	protected abstract String getWebPropertyIdNewformants();

	protected abstract String getWebPropertyIdCustomers();

	protected abstract String getWebPropertyIdMisc();

	protected void initializeAnalytics(Context context, String campaignMedium, String accountType)
	{
		_serverName = campaignMedium;
		_accountType = accountType;
	}

	public void trackEvent(String event)
	{
		Log.i(TAG, "Event: " + event + " (server " + _serverName + ")");
	}

	public void trackPageView(Activity activity, String page)
	{
		Log.i(TAG, "Page view: " + page);
	}

	public void setServerName(String serverName)
	{
		_serverName = serverName;
		Log.i(TAG, "Server name: " + serverName);
	}

	public void endVisit()
	{
		Log.i(TAG, "End of visit (" + _accountType + ")");
	}

	public void clearUserInfo()
	{
		Log.i(TAG, "User info cleared");
	}
}
