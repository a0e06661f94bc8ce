package com.Sydavio.Core.Utilities;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AndroidUtils {
	
	/**
	 * Get the current version number of the app from manifest
	 * @param context the context of the app
	 * @return the current version name, or "?" if it could not be read
	 */
	public static String getAppVersionNumber(Context context) {
		String version = "?";
		  
		try {
	    	PackageInfo packageInfo = context.getPackageManager().
	    			getPackageInfo(context.getPackageName(), 0);
	    	// versionName can itself be null when the manifest declares none, so callers may get
	    	// null rather than "?".
	    	version = packageInfo.versionName;
	    } catch (Exception e) {
			// keep the default version string
		}
		return version;
	}
}
