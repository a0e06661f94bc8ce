package com.Sydavio.Core;

import android.content.Context;

import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;

import java.util.Date;
import java.util.List;

/**
 * The values shared by the steps of one download run.
 */
public class DownloadProjectCommonParameters
{
	public final Context context;
	public DbAdapter dbAdapter;
	public String task;
	public Date syncTime;
	public User user;
	public String token;
	public Organization organization;
	public String authUrl;
	public String serverName;
	public Project project;
	public String projectGuid;
	public List<String> projectGuidsList;
	public long serverTimestamp;
	public long serverTimestampOldest;
	public String methodName;
	public String errorMsg;
	public SydavioTimingLogger logger;

	public DownloadProjectCommonParameters(Context context)
	{
		this.context = context;
	}

	/**
	 * Sets serverTimestampOldest to the oldest server timestamp of the run's projects,
	 * so that one request covers them all; a project never downloaded gives 0 (everything).
	 */
	public void determineOldestProjectTimestamp()
	{
		long oldest = Long.MAX_VALUE;
		for (String guid : projectGuidsList)
		{
			Project project = dbAdapter.getProject(guid, user.getId());
			oldest = Math.min(oldest, project == null ? 0 : project.getServerTimestamp());
		}
		serverTimestampOldest = (oldest == Long.MAX_VALUE) ? 0 : oldest;
	}
}
