package com.Sydavio.Core;

import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.SydavioItems.Project;

/**
 * What a server supports, from the protocol version it reported.
 */
public class FeatureAvailability
{
	private final int _serverVersion;

	public FeatureAvailability(Project project)
	{
		_serverVersion = project.getSupportedServerVersion();
	}

	public FeatureAvailability(String appVersion)
	{
		int version = 0;
		try
		{
			version = Integer.parseInt(appVersion);
		}
		catch (Exception e)
		{
			// unknown version
		}
		_serverVersion = version;
	}

	/**
	 * @return true when the server predates the apps' own User-Agent names and
	 * only knows the old one.
	 */
	public boolean serverSupportsAppUsingOldUserAgent(String appName)
	{
		return _serverVersion > 0 && _serverVersion < WebServicesUtil.SydavioProtocolVersions.Version100;
	}
}
