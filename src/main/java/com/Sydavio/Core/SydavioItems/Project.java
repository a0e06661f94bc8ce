package com.Sydavio.Core.SydavioItems;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.Utilities.LocationUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A project row held in _cv under its database column names. It is built either from a cursor row
 * or from a server response, and it caches its three contacts in one-element lists.
 */
public class Project extends Item {
	private ArrayList<Contact> _mainContact = null;
	private ArrayList<Contact> _projectManager = null;
	private ArrayList<Contact> _principalInCharge = null;

	public Project(Cursor cursor) {
		// A cursor still before its first row is moved onto it; otherwise the current row is read
		// as it stands. A null cursor skips the move and then fails in requireNonNull.
		if (cursor != null && cursor.isBeforeFirst()) cursor.moveToFirst();
		Objects.requireNonNull(cursor);

		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		_cv.put("_id", id);

		_cv.put("address_city", cursor.getString(cursor.getColumnIndex("address_city")));
		_cv.put("address_country", cursor.getString(cursor.getColumnIndex("address_country")));
		_cv.put("address_postal_code", cursor.getString(cursor.getColumnIndex("address_postal_code")));
		_cv.put("address_state", cursor.getString(cursor.getColumnIndex("address_state")));
		_cv.put("address_street", cursor.getString(cursor.getColumnIndex("address_street")));
		_cv.put("client", cursor.getString(cursor.getColumnIndex("client")));
		_cv.put("client_project_number", cursor.getString(cursor.getColumnIndex("client_project_number")));
		_cv.put("description", cursor.getString(cursor.getColumnIndex("description")));

		_cv.put("distance_in_meters_calculated", cursor.getDouble(cursor.getColumnIndex("distance_in_meters_calculated")));

		// These columns hold integers; any nonzero value is read as true.
		_cv.put("download_room_data_sheets", cursor.getInt(cursor.getColumnIndex("download_room_data_sheets")) != 0);
		_cv.put("download_supporting_docs", cursor.getInt(cursor.getColumnIndex("download_supporting_docs")) != 0);
		_cv.put("download_time", cursor.getLong(cursor.getColumnIndex("download_time")));
		_cv.put("downloaded", cursor.getLong(cursor.getColumnIndex("downloaded")));
		_cv.put("enterprise_subscription", cursor.getLong(cursor.getColumnIndex("enterprise_subscription")));
		_cv.put("my_project_display_order", cursor.getInt(cursor.getColumnIndex("my_project_display_order")));
		_cv.put("folder", cursor.getString(cursor.getColumnIndex("folder")));
		_cv.put("guid", cursor.getString(cursor.getColumnIndex("guid")));
		_cv.put("latitude_calculated", cursor.getDouble(cursor.getColumnIndex("latitude_calculated")));
		_cv.put("latitude", cursor.getString(cursor.getColumnIndex("latitude")));
		_cv.put("longitude_calculated", cursor.getDouble(cursor.getColumnIndex("longitude_calculated")));
		_cv.put("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
		_cv.put("modified_time", cursor.getLong(cursor.getColumnIndex("modified_time")));
		_cv.put("nid_guid", cursor.getString(cursor.getColumnIndex("nid_guid")));
		_cv.put("nid_user_key", cursor.getLong(cursor.getColumnIndex("nid_user_key")));
		_cv.put("need_to_accept_terms_and_conditions", cursor.getLong(cursor.getColumnIndex("need_to_accept_terms_and_conditions")));
		_cv.put("organization_guid", cursor.getString(cursor.getColumnIndex("organization_guid")));
		_cv.put("organization_key", cursor.getLong(cursor.getColumnIndex("organization_key")));
		_cv.put("project_code", cursor.getString(cursor.getColumnIndex("project_code")));
		_cv.put("project_email_address", cursor.getString(cursor.getColumnIndex("project_email_address")));
		_cv.put("project_image_path", cursor.getString(cursor.getColumnIndex("project_image_path")));
		_cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
		_cv.put("number", cursor.getString(cursor.getColumnIndex("number")));
		_cv.put("server", cursor.getString(cursor.getColumnIndex("server")));
		_cv.put("server_timestamp", cursor.getLong(cursor.getColumnIndex("server_timestamp")));
		_cv.put("supported_server_version", cursor.getInt(cursor.getColumnIndex("supported_server_version")));
		_cv.put("terms_and_conditions", cursor.getString(cursor.getColumnIndex("terms_and_conditions")));
		_cv.put("upload_time", cursor.getLong(cursor.getColumnIndex("upload_time")));
		_cv.put("url", cursor.getString(cursor.getColumnIndex("url")));
		_cv.put("user_key", cursor.getLong(cursor.getColumnIndex("user_key")));
	}

	/*** Begin Constructors ***/
	public Project(MobileMessages.BaseGetMyInfoExchangeProjectsResponseProject project, Context context, User user, String server, String organizationGuid, String url, String terms_and_conditions) {
		// The defaults go in first because updateProjectUsingResponse never sets the distance,
		// folder or download fields, and the getters unbox them.
		setProjectDefaults();

		// The nid values must be in _cv before the update runs, because the contacts built there
		// read them through getNidGuid and getNidUserKey.
		_cv.put("nid_guid", user.getNidGuid(true));
		_cv.put("nid_user_key", user.getNidUserKey(true));
		_cv.put("user_key", user.getId());

		updateProjectUsingResponse(project, context, server, organizationGuid, user.getOrganizationKey(), url, false, terms_and_conditions);
	}

	private void setProjectDefaults() {
		// 1E+9 meters is the "distance unknown" sentinel that isDistanceInMetersKnown tests for by
		// exact equality.
		_cv.put("distance_in_meters_calculated", 1000000000d);
		_cv.put("download_room_data_sheets", true);
		_cv.put("download_supporting_docs", true);
		_cv.put("downloaded", 0);
		_cv.put("download_time", 0);
		_cv.put("folder", "");
		_cv.put("latitude_calculated", 0.0d);
		_cv.put("longitude_calculated", 0.0d);
		_cv.put("modified_time", 0);
		_cv.put("upload_time", 0);
		_cv.put("server_timestamp", 0);
	}
	
	/* Update the project fields with data from a response message. */
	public void updateProjectUsingResponse(MobileMessages.BaseGetMyInfoExchangeProjectsResponseProject project, Context context, String server, String organizationGuid, long organizationKey, String url, boolean clearDownloadState, String terms_and_conditions) {
		// cast to Mobile response so we can access mobile sepecific fields
		MobileMessages.MobileGetMyProjectsResponseProject myProjectsProject = null;
		if (project instanceof MobileMessages.MobileGetMyProjectsResponseProject) myProjectsProject = (MobileMessages.MobileGetMyProjectsResponseProject)project;
		
		// Removing these keys leaves them unset in _cv until a setter or a reload puts them back.
		if (clearDownloadState) {
			_cv.remove("downloaded");
			_cv.remove("download_time");
			_cv.remove("modified_time");
			_cv.remove("upload_time");
		}

		_cv.put("address_city", project.ProjectAddressCity);
		_cv.put("address_country", project.ProjectAddressCountry);
		_cv.put("address_postal_code", project.ProjectAddressZip);
		_cv.put("address_state", project.ProjectAddressState);
		_cv.put("address_street", project.ProjectAddressStreet);
		// These fields are stored as non-null strings, while the address fields above keep
		// whatever the response holds, null included.
		_cv.put("client", JavaUtils.newNonNullString(project.Client));
		_cv.put("client_project_number", JavaUtils.newNonNullString(project.ClientProjectNumber));
		_cv.put("description", JavaUtils.newNonNullString(project.ProjectDescription));
		_cv.put("guid", JavaUtils.newNonNullString(project.ProjectId));
		_cv.put("latitude", JavaUtils.newNonNullString(project.ProjectLatitude));
		_cv.put("longitude", JavaUtils.newNonNullString(project.ProjectLongitude));
		// Stored as 1 or 0; needToAcceptTermsAndConditions treats any nonzero value as true.
		_cv.put("need_to_accept_terms_and_conditions", project.NeedToAcceptTermsAndConditions ? 1 : 0);
		_cv.put("server", server);
		_cv.put("terms_and_conditions", JavaUtils.newNonNullString(terms_and_conditions));
		// The organization guid and key must be stored before the contacts below are built, since
		// the contacts read them back from _cv.
		_cv.put("organization_guid", JavaUtils.newNonNullString(organizationGuid));
		_cv.put("organization_key", organizationKey);

		String serverName = server;
		
		// Only the mobile response type carries these fields. For it, ServerName replaces the
		// server argument stored above, even when ServerName is null.
		if (myProjectsProject != null) {
			_cv.put("project_code", myProjectsProject.ProjectCode);
			_cv.put("is_favorite", myProjectsProject.IsFavorite);
			_cv.put("enterprise_subscription", myProjectsProject.EnterpriseSubscription);
			_cv.put("my_project_display_order", myProjectsProject.FavoriteDisplayOrder);
			_cv.put("server", myProjectsProject.ServerName);
			serverName = myProjectsProject.ServerName;
			
			_cv.put("project_email_address", myProjectsProject.ProjectEmailAddress);
		}
		
		// The unmodified url is stored first, so it stays in place when the server name is empty
		// or the url cannot be parsed.
		_cv.put("url", JavaUtils.newNonNullString(url));
		// The host is replaced by the project's server name while the protocol and file (path plus
		// query) are kept. The three-argument URL constructor uses the protocol's default port, so
		// an explicit port and any fragment are dropped.
		if (serverName != null && serverName.length() > 0 && url != null && url.length() > 0) {
			try {
				// Replace the host in the URL with the project's server name
				URL u = new URL(url);
				u = new URL(u.getProtocol(), serverName, u.getFile());  
				_cv.put("url", JavaUtils.newNonNullString(u.toString()));
			} catch (MalformedURLException ex) {
				// ignore silently
			}
		}
		
		// Each update replaces the list. An empty list means "no contact" and stops the getters
		// from loading one from the database.
		_mainContact = new ArrayList<Contact>();
		if (project.MainContact != null) {
			Contact mainContact = new Contact(project.MainContact, getNidGuid(), getNidUserKey(), getOrganizationGuid(), getOrganizationKey());
			_mainContact.clear();
			_mainContact.add(mainContact);
		}

		_projectManager = new ArrayList<Contact>();
		if (project.ProjectManager != null) {
			Contact projectManagerContact = new Contact(project.ProjectManager, getNidGuid(), getNidUserKey(), getOrganizationGuid(), getOrganizationKey());
			_projectManager.clear();
			_projectManager.add(projectManagerContact);
		}

		_cv.put("name", JavaUtils.newNonNullString(project.ProjectName));
		_cv.put("number", JavaUtils.newNonNullString(project.ProjectNumber));

		_principalInCharge = new ArrayList<Contact>();
		if (project.PrincipalInCharge != null) {
			Contact principalInChargeContact = new Contact(project.PrincipalInCharge, getNidGuid(), getNidUserKey(), getOrganizationGuid(), getOrganizationKey());
			_principalInCharge.clear();
			_principalInCharge.add(principalInChargeContact);
		}
		
		// This must run after the address fields are stored, because the geocoding fallback reads
		// them through getAddressFormatted.
		calculateProjectLocation(context, project);
	}

	/* Calculate the project location from the lat/long in the project settings, falling back to geocoding the street address. */
	private void calculateProjectLocation(Context context, MobileMessages.BaseGetMyInfoExchangeProjectsResponseProject project) {
		// Both values are reset first, so 0,0 is what remains when neither source yields a
		// location.
		setLatitudeCalculated(0.0d);
		setLongitudeCalculated(0.0d);

		// The settings lat/long win when both are non-empty. If parsing throws, the code falls
		// through to geocoding. A latitude set before the longitude fails stays in place unless
		// geocoding replaces it.
		try {
			if (project.ProjectLatitude != null && project.ProjectLatitude.length() > 0
					&& project.ProjectLongitude != null && project.ProjectLongitude.length() > 0) {
				Log.d(TAG, "Calculating project location from lat/long in project settings.");
				double latitude = LocationUtils.convertDmsToDecimal(project.ProjectLatitude);
				Log.d(TAG, "Latitude \"" + project.ProjectLatitude + "\" --> " + latitude);
				setLatitudeCalculated(latitude);
				double longitude = LocationUtils.convertDmsToDecimal(project.ProjectLongitude);
				Log.d(TAG, "Longitude \"" + project.ProjectLongitude + "\" --> " + longitude);
				setLongitudeCalculated(longitude);
				return;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error calculating project location from lat/long in project settings.", ex);
		}

		try {
			String addressFormatted = getAddressFormatted();
			if (addressFormatted != null && addressFormatted.length() > 0) {
				Log.d(TAG, "Calculating project location from street address in project settings.");
				Log.d(TAG, "Street Address: " + addressFormatted);
				// Only the first match is requested and used. Any exception from the geocoder is
				// caught below and leaves the previous values.
				List<Address> addresses = new Geocoder(context).getFromLocationName(addressFormatted, 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					double latitude = address.getLatitude();
					Log.d(TAG, "Latitude: " + latitude);
					setLatitudeCalculated(latitude);
					double longitude = address.getLongitude();
					Log.d(TAG, "Longitude: " + longitude);
					setLongitudeCalculated(longitude);
				} else {
					Log.w(TAG, "No address information returned from getFromLocationName().");
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error calculating project location from street address in project settings.", ex);
		}
	}

	/**
	 * Calculates and stores the distance, in meters, to this project.
	 * @param locationUtils
	 * @return
	 */
	public double calculateProjectDistance(LocationUtils locationUtils) {
		// The distance is stored as well as returned, so isDistanceInMetersKnown reflects it
		// afterwards.
		double distanceInMeters = locationUtils.getDistanceInMetersFromProject(this);
		setDistanceInMetersCalculated(distanceInMeters);
		return distanceInMeters;
	}

	public void setId(long id) {
		_cv.put("_id", id);
	}

	/*** Begin Getters and Setters ***/
	
	/**
	 * Get a struct with the address information for the project
	 * @return
	 */
	public Address getAddress() {
		return LocationUtils.getAddress(
				_cv.getAsString("address_street"), 
				_cv.getAsString("address_city"), 
				_cv.getAsString("address_state"), 
				_cv.getAsString("address_postal_code"), 
				_cv.getAsString("address_country")
		);
	};

	/**
	 * Get a string representation of the address information.
	 * @return
	 */
	public String getAddressFormatted() {
		return UiUtils.getAddressFormatted(
				_cv.getAsString("address_street"), 
				_cv.getAsString("address_city"), 
				_cv.getAsString("address_state"), 
				_cv.getAsString("address_postal_code"), 
				_cv.getAsString("address_country")
		);
	}

	public String getClient() {
		return _cv.getAsString("client");
	}
	
	public String getClientProjectNumber() {
		return _cv.getAsString("client_project_number");
	}
	
	public String getDescription() {
		return _cv.getAsString("description");
	}

	/**
	 * Stores the calculated distance, in meters, to this project.
	 * @param distanceInMeters
	 */
	public void setDistanceInMetersCalculated(double distanceInMeters) {
		if (_cv.containsKey("distance_in_meters_calculated")) _cv.remove("distance_in_meters_calculated");
		_cv.put("distance_in_meters_calculated", distanceInMeters);
	}

	/**
	 * Returns the calculated distance, in meters, to this project. If the
	 * distance has not been calculated, will return 1000000000.0d as an
	 * improbable value (1E+9 meters).
	 * @return
	 */
	public double getDistanceInMetersCalculated() {
		return _cv.getAsDouble("distance_in_meters_calculated");
	}

	/**
	 * Returns true if getDistanceInMetersCalculated doesn't return the improbable value of
	 * 1000000000.0d (1E+9 meters), indicating that the distance has been 
	 * calculated. Returns false otherwise.
	 * @return
	 */
	public boolean isDistanceInMetersKnown() {
		// Exact comparison against the default sentinel; a computed distance of exactly 1E+9 would
		// read as unknown.
		return getDistanceInMetersCalculated() != 1000000000.0d;
	}

	/*** Option used when downloading items for this project ***/
	public boolean getDownloadRoomDataSheets() {
		return _cv.getAsBoolean("download_room_data_sheets");
	}
	public boolean getDownloadSupportingDocs() {
		return _cv.getAsBoolean("download_supporting_docs");
	}

	public void setDownloadTime(Date time) {
		if (_cv.containsKey("download_time")) _cv.remove("download_time");
		// Stores epoch milliseconds from the Date.
		_cv.put("download_time", time.getTime());
	}

	public void setDownloadTime(long time) {
		if (_cv.containsKey("download_time")) _cv.remove("download_time");
		_cv.put("download_time", time);
	}

	public long getDownloadTime() {
		return _cv.getAsLong("download_time");
	}

	/**
	 * Returns the download state of the project.
	 * @return
	 */
	public int getDownloadState() {
		return _cv.getAsInteger("downloaded");
	}

	/**
	 * Sets the download state of the project.
	 * @param downloadState
	 */
	public void setDownloadState(int downloadState) {
		if (_cv.containsKey("downloaded")) _cv.remove("downloaded");
		_cv.put("downloaded", downloadState);
	}

	/**
	 * Returns true if the project is downloading. Returns false otherwise.
	 * @return
	 */
	public boolean isDownloading() {
		return Project.isDownloading(getDownloadState());
	}
	
	/**
	 * Returns true if the project has been downloaded. Returns false otherwise.
	 * @return
	 */
	public boolean isDownloaded() {
		return Project.isDownloaded(getDownloadState());
	}
	
	// -99 marks the index download; values between 0 and 100 (exclusive) are in progress
	public static boolean isDownloading(int downloadState) {
		// Values 1 to 99 count as downloading, and so does -99. The values 0 and 100 do not.
		return (downloadState == -99
				|| (downloadState > 0 && downloadState < 100));
	}

	public static boolean isDownloaded(int downloadState) {
		return DbAdapter.Projects.DownloadState.isDownloaded(downloadState);
	}

	/**
	* Determines if a project is an paid enterprise subscription
	*/
	public boolean isPaidEnterpriseSubscription() {
		// The value is an expiry time in seconds, compared against the current time in seconds.
		// For example, an expiry of 1000 is paid at time 1000 and unpaid at 1001. A stored value
		// of 0 is never paid for a current time after the epoch.
		return (_cv.getAsLong("enterprise_subscription") >= DateTimeUtils.getTimeInSeconds());
	}

	/**
	* Sets the enterprise subscription expiration time
	*/
	public void setEnterpriseSubscription(long enterpriseSubscription) {
		if (_cv.containsKey("enterprise_subscription")) _cv.remove("enterprise_subscription");
		_cv.put("enterprise_subscription", enterpriseSubscription);
	}

	/**
	* Gets the enterprise subscription expiration time
	*/
	public long getEnterpriseSubscription() {
		return _cv.getAsLong("enterprise_subscription");
	}

	/**
	 * Local folder where the project's files are located.
	 * @return
	 */
	public String getFolder() {
		return _cv.getAsString("folder");
	}

	/**
	 * A globally unique identifier (GUID) string identifying the project on the
	 * server.
	 * @return
	 */
	public String getGuid() {
		return _cv.getAsString("guid");
	}

	public void setLatitudeCalculated(double latitudeCalculated) {
		if (_cv.containsKey("latitude_calculated")) _cv.remove("latitude_calculated");
		_cv.put("latitude_calculated", latitudeCalculated);
	}

	/**
	 * Returns the calculated latitude of the project.
	 * @return
	 */
	public double getLatitudeCalculated() {
		return _cv.getAsDouble("latitude_calculated");
	}

	/**
	 * Returns the latitude of the project as supplied in the project settings.
	 * @return
	 */
	public String getLatitudeFromSettings() {
		return _cv.getAsString("latitude");
	}

	public void setLongitudeCalculated(double longitudeCalculated) {
		if (_cv.containsKey("longitude_calculated")) _cv.remove("longitude_calculated");
		_cv.put("longitude_calculated", longitudeCalculated);
	}

	/**
	 * Returns the calculated longitude of the project.
	 * @return
	 */
	public double getLongitudeCalculated() {
		return _cv.getAsDouble("longitude_calculated");
	}

	/**
	 * Returns the longitude of the project as supplied in the project settings.
	 * @return
	 */
	public String getLongitudeFromSettings() {
		return _cv.getAsString("longitude");
	}

	/**
	 * Gets the main contact for the project, loading it from the database
	 * if it hasn't been set.
	 * @return
	 */
	public Contact getMainContact() {
		if (_mainContact == null) {
			// The contact is loaded lazily, once. A missing contact is cached as an empty list, so
			// later calls return null without querying again.
			Contact contact = DbAdapter.getInstance().getContact(getNidGuid(), getOrganizationGuid(), getId(), -1L, "ProjectMainContact");
			_mainContact = new ArrayList<Contact>();
			if (contact != null) _mainContact.add(contact);
		}
		return _mainContact.isEmpty() ? null : _mainContact.get(0);
	}

	/**
	 * Returns the modified time of the project.
	 * @return
	 */
	public long getModified() {
		return _cv.getAsLong("modified_time");
	}

	public void setModified(Date modified) {
		if (_cv.containsKey("modified_time")) _cv.remove("modified_time");
		// Stores epoch milliseconds from the Date.
		_cv.put("modified_time", modified.getTime());
	}

	/**
	 * Gets the display order of the project in My Projects.
	 * @return
	 */
	public int getMyProjectDisplayOrder() {
		return _cv.getAsInteger("my_project_display_order");
	}
	
	/**
	 * Sets the display order of the project in My Projects.
	 * @param myProjectDisplayOrder
	 */
	public void setMyProjectDisplayOrder(int myProjectDisplayOrder) {
		if (_cv.containsKey("my_project_display_order")) _cv.remove("my_project_display_order");
		_cv.put("my_project_display_order", myProjectDisplayOrder);
	}	
	
	/**
	 * Gets the project name.
	 */
	public String getName() {
		return _cv.getAsString("name");
	}

	public boolean needToAcceptTermsAndConditions() {
		return _cv.getAsLong("need_to_accept_terms_and_conditions") != 0;
	}

	public void setNeedToAcceptTermsAndConditions(boolean needToAcceptTermsAndConditions) {
		_cv.put("need_to_accept_terms_and_conditions", needToAcceptTermsAndConditions ? 1 : 0);
	}

	/**
	 * Gets the project number.
	 */
	public String getNumber() {
		return _cv.getAsString("number");
	}

	public String getNidGuid() {
		return _cv.getAsString("nid_guid");
	}

	public long getNidUserKey() {
		return _cv.getAsLong("nid_user_key");
	}

	public String getOrganizationGuid() {
		return _cv.getAsString("organization_guid");
	}

	public long getOrganizationKey() {
		return _cv.getAsLong("organization_key");
	}

	public String getProjectCode() {
		return _cv.getAsString("project_code");
	}

	/**
	 * Set the project code.
	 * @param projectCode
	 */
	public void setProjectCode(String projectCode) {
		if (_cv.containsKey("project_code")) _cv.remove("project_code");
		_cv.put("project_code", projectCode);
	}

	/**
	 * Get the full name (the formatted project name and number) for the project.
	 */
	@Override
	public String getFullName() {
		// For example, name "Tower" and number "12" give "12-Tower".
		return formatProjectNameAndNumber(getName(), getNumber());
	}

	/**
	 * Format the project name and number.
	 * @param name
	 * @param number
	 * @return
	 */
	public static String formatProjectNameAndNumber(String name, String number) {
		// A null or empty number yields the name alone, which may itself be null.
		return (number != null && number.length() > 0) ? number + "-" + name : name;
	}

	public Contact getPrincipalInCharge() {
		if (_principalInCharge == null) {
			// Loaded and cached the same way as the main contact.
			Contact contact = DbAdapter.getInstance().getContact(getNidGuid(), getOrganizationGuid(), getId(), -1L, "ProjectPrincipalInCharge");
			_principalInCharge = new ArrayList<Contact>();
			if (contact != null) _principalInCharge.add(contact);
		}
		return _principalInCharge.isEmpty() ? null : _principalInCharge.get(0);
	}

	/**
	 * Gets the project email address.
	 */
	public String getProjectEmailAddress() {
		return _cv.getAsString("project_email_address");
	}

	public void setProjectImagePath(String projectImagePath) {
		_cv.put("project_image_path", projectImagePath);
	}

	/**
	 * Gets the path of the project image.
	 * @return
	 */
	public String getProjectImagePath() {
		return _cv.getAsString("project_image_path");
	}

	public Contact getProjectManager() {
		if (_projectManager == null) {
			// Loaded and cached the same way as the main contact.
			Contact contact = DbAdapter.getInstance().getContact(getNidGuid(), getOrganizationGuid(), getId(), -1L, "ProjectProjectManager");
			_projectManager = new ArrayList<Contact>();
			if (contact != null) _projectManager.add(contact);
		}
		return _projectManager.isEmpty() ? null : _projectManager.get(0);
	}

	/**
	 * Returns a one-character section header string for the project.
	 * @return
	 */
	public String getSectionHeader() {
		String name = getName();
		// A null or empty name gives a single-space header. Otherwise the header is the
		// upper-cased first character.
		if (name == null || name.length() == 0) name = " ";
		name = name.substring(0, 1).toUpperCase();
		return name;
	}

	public void setServer(String server) {
		if (_cv.containsKey("server")) _cv.remove("server");
		_cv.put("server", server);
	}
	
	/**
	 * Return the name of the server where the project is located.
	 * @return
	 */
	public String getServer() {
		return _cv.getAsString("server");
	}

	/**
	 * Returns the timestamp sent by the server.
	 * @return
	 */
	public long getServerTimestamp() {
		return _cv.getAsLong("server_timestamp");
	}

	/**
	 * Sets the timestamp sent by the server.
	 * @param timestamp
	 */
	public void setServerTimestamp(long timestamp) {
		_cv.put("server_timestamp", timestamp);
	}

	/*** Supported server version ***/
	public int getSupportedServerVersion() {
		return _cv.getAsInteger("supported_server_version");
	}

	public void setSupportedServerVersion(int supportedServerVersion) {
		_cv.put("supported_server_version", supportedServerVersion);
	}

	public String getTermsAndConditions() {
		return _cv.getAsString("terms_and_conditions");
	}

	public void setUploadTime(Date uploadTime) {
		if (_cv.containsKey("upload_time")) _cv.remove("upload_time");
		// Stores epoch milliseconds from the Date.
		_cv.put("upload_time", uploadTime.getTime());
	}

	public void setUploadTime(long uploadTime) {
		if (_cv.containsKey("upload_time")) _cv.remove("upload_time");
		_cv.put("upload_time", uploadTime);
	}

	public long getUploadTime() {
		return _cv.getAsLong("upload_time");
	}

	/*** Project URL ***/
	public String getUrl() {
		return _cv.getAsString("url");
	}

	public long getUserKey() {
		return _cv.getAsLong("user_key");
	}

	/*** Utilities ***/

	public User getUser(DbAdapter dbAdapter) {
		long userKey = getUserKey();
		// A negative user key means no user, and no database lookup is made.
		if (userKey < 0) return null;
		return dbAdapter.getUser(userKey);
	}

	@Override
	public String toString() {
		// If _cv is null, the field getters cannot be used, so Object's default string is
		// returned.
		if (_cv != null) {
			return new StringBuilder()
			.append(getFullName())
			.append(", key=")
			.append(this.getId())
			.append(", userKey=")
			.append(this.getUserKey())
			.append(", downloadState=")
			.append(this.getDownloadState())
			.append(", modified=")
			.append(DateTimeUtils.toDateTimeShort(this.getModified()))
			.append(", server=")
			.append(this.getServer())
			.toString();
		}
		else {
			return super.toString();
		}
	}
	
	/*** Private members ***/

	private static final String TAG = "Project";
}
