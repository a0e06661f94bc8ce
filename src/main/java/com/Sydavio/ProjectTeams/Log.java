/*
 * Creates the core logger with this app's two fixed name strings.
 */
package com.Sydavio.ProjectTeams;

import android.content.Context;

public class Log extends com.Sydavio.Core.Log
{
	public Log(Context context)
	{
		super(context, "ProjectTeams", "NPT");
	}
}
