/*
 * Checks and logs the device's active network through ConnectivityManager. Both public methods use
 * getActiveNetworkInfo, which gives null when there is no connectivity service or no active
 * network.
 */
package com.Sydavio.Core.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.Sydavio.Core.Log;

public class NetworkUtils
{
	private static final String TAG = "NetworkUtils";

	/**
	 * @return whether a network is connected; if not, tells the user so.
	 */
	public static boolean isConnectedWithToast(Context context)
	{
		NetworkInfo info = getActiveNetworkInfo(context);
		// The toast shows, and false is returned, both when no network is active and when the
		// active one is not connected.
		if (info != null && info.isConnected())
			return true;

		Toast.makeText(context, "No network connection is available.", Toast.LENGTH_LONG).show();
		return false;
	}

	public static void logNetworkConnection(Context context)
	{
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null)
			Log.i(TAG, "No active network");
		else
			Log.i(TAG, "Active network: type=" + info.getTypeName() + ", state=" + info.getState());
	}

	private static NetworkInfo getActiveNetworkInfo(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
