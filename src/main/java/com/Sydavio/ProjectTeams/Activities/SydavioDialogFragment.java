package com.Sydavio.ProjectTeams.Activities;

import android.app.Activity;

import com.Sydavio.Core.Integration.WebServices;

/**
 * Base of the Project Teams dialogs.
 */
public abstract class SydavioDialogFragment extends com.Sydavio.Core.Activities.SydavioDialogFragment
{
	/** The ID server the app is set to use (the server name preference). */
	public static String getNixServerName(Activity activity)
	{
		return WebServices.getNixServer(activity);
	}
}
