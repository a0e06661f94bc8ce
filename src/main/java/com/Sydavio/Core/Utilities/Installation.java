/*
 * Builds strings that identify this client: a cached record of device model, app version and
 * device id, a device description, and an HTTP user agent. The version getters only read the
 * cached record, so getClientAppInformation must run first; otherwise they return empty or
 * placeholder values. The user agent joins an app name, the version and the device description.
 * When the caller gives no app name, it is taken from the log app name, and server feature checks
 * can replace it.
 */
package com.Sydavio.Core.Utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.FeatureAvailability;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;

public class Installation {
	private static String _deviceModelString = "";
	private static final String TAG = "Installation";
	private static String _httpRequestUserAgentPunchListAppName = "Punchlist";
    private static String _httpRequestUserAgentFieldNotesAppName = "Fieldnotes";
    private static String _httpRequestUserAgentProjectTeamsAppName = "ProjectTeam";

	public static class InternalAppNames {
		public static final String Capture = "Capture";
		public static final String ProjectEmail = "ProjectEmail";
		public static final String Tasks = "Tasks";
		public static final String Notes = "Notes";
		public static final String ProjectTeams = "ProjectTeams";
		public static final String PunchList = "PunchList";
		public static final String Plans = "Plans";
	}

	public static class ClientAppInformation {
    	public String ModelId;
    	public String DeviceId;
    	public String ClientVersion; // see getAppVersionIfAvailable
    	
    	@Override
    	public String toString() {
    		return "ClientAppInformation [ModelId=" + ModelId + ", DeviceId="
    				+ DeviceId + ", ClientVersion=" + ClientVersion + "]";
    	}
    }
	/**
	 * Shared cache that the first getClientAppInformation call fills; it stays null until then.
	 */
	private static ClientAppInformation _clientInfo;


    // Builds the client information once and caches it.
    public static ClientAppInformation getClientAppInformation(Context context){
		// Only the first call's context is used, and later calls return the same cached object
		// even when given a different context.
		if (_clientInfo == null) {
			ClientAppInformation info = 
					new ClientAppInformation();
			info.ModelId = android.os.Build.MODEL;
			info.ClientVersion = AndroidUtils.getAppVersionNumber(context);

			// Get Unique User Id
			ContentResolver cr = context.getContentResolver();
			String deviceId = getUniqueDeviceId(cr);
			info.DeviceId = deviceId;
			_clientInfo = info;
			
			Log.i(TAG, info.toString());

		}
		return _clientInfo;
    }
	
	// Returns XX.XX.XX.XX or "" 
	public static String getClientVersionIfAvailable() {
		if (_clientInfo == null) {
    		Log.e(TAG, "clientInfo was not initialized!");
    		return "";
		} else {
			return _clientInfo.ClientVersion;
		}
	}

	// Returns XX.XX.XX.XX or 0.0.0.0
	public static String getAppVersionIfAvailable() {
		String clientVersion = getClientVersionIfAvailable();
		if (clientVersion.length() == 0) {
    		Log.e(TAG, "clientInfo was not initialized!");
			return "0.0.0.0";
		} 
		return clientVersion;
	}
	
	/**
	 * builds and returns a device information string like: Android/<release> <model without spaces> <device id>
	 */
	public static String getDeviceInformationString(){
		final String formatString= "Android/%s %s %s";
		String deviceId="";

		// When the logger's id is null or empty, the device id part stays empty and the result
		// ends with a trailing space, e.g. "Android/13 Pixel7Pro ".
		if (Log._android_Id!=null){
			if (Log._android_Id.length()>0){
				deviceId=Log._android_Id;
			}
		}

		return String.format(formatString,
                android.os.Build.VERSION.RELEASE, getDeviceModelString(),deviceId);
	}
	
	public static synchronized String getDeviceModelString(){
		// The model string is cached after the first non-empty result, and the method is
		// synchronized so only one thread computes it at a time.
		if ( _deviceModelString==null || _deviceModelString.length()==0){
			String model = android.os.Build.MODEL;
			StringBuilder modelOut=new StringBuilder();
			// Spaces are dropped by joining the split segments, so a model of "Pixel 7 Pro"
			// becomes "Pixel7Pro".
			for (String segment: model.split(" ")){
				modelOut.append(segment.trim());
			}
			_deviceModelString = modelOut.toString();
		}
		return _deviceModelString;
	}
	
	
	public static String getUniqueDeviceId(ContentResolver resolver) {
		String deviceId = Settings.System.getString(resolver,
				Settings.Secure.ANDROID_ID);
		// The match ignores case and only logs an error; the id is still returned unchanged.
		if ("9774d56d682e549c".equalsIgnoreCase(deviceId)) {
			Log.e(TAG, "ANDROID_ID is 9774d56d682e549c, which is not unique on some devices.");
		}
		return deviceId;
	}
	
	public static String getApplicationUserAgentString(String appName, DbAdapter dba, String orgId, Project project){
		
		String userAgentFormatStr = "%s/%s %s";
		String clientVersion = Installation.getAppVersionIfAvailable();

		// Only a defaulted name goes through this mapping: a name passed in by the caller skips
		// the switch, and log app names with no mapping are used as they are.
		if (appName == null || appName.length() == 0) { // pass in null to get default
			appName = Log.SydavioLogFileAppName; // defaults to the Log.SydavioLogFileAppName
			switch (appName){
	            case InternalAppNames.PunchList:
	                appName = _httpRequestUserAgentPunchListAppName;
	                break;
				case InternalAppNames.Notes:
					appName = _httpRequestUserAgentFieldNotesAppName;
					break;
				case InternalAppNames.ProjectTeams:
					appName = _httpRequestUserAgentProjectTeamsAppName;
					break;
				default:
					break;
			}
		}
		
		// A given project takes priority; the organization lookup runs only without one, and it
		// needs a database adapter and a non-empty org id.
		FeatureAvailability fa = null;
		if (project != null){
			fa = new FeatureAvailability(project);
		}
		else if (dba != null && orgId  != null && orgId.length() > 0) {
			Organization org = dba.getOrganization(orgId);
			if (org != null && "nix".equals(org.getApp())){
				fa = new FeatureAvailability(org.getAppVersion());
			}
		}
		
		// Servers that expect the old user agent get the Field Notes app name.
		if (fa != null) 
			if (fa.serverSupportsAppUsingOldUserAgent(appName)) appName = _httpRequestUserAgentFieldNotesAppName;
		
		return String.format(userAgentFormatStr,
				appName, clientVersion, 
				Installation.getDeviceInformationString());
	}
}
