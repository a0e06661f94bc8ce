/*
 * Holds one field note as two column maps: the inherited _cvProjectItem for fields shared by
 * project items (item type 75, guid, name, number, version, project key) and _cv for note columns.
 * A note is built fresh with defaults and a random external id, from a database cursor row, or
 * from a web service note item. The web service path goes through updateNote, so the same mapping
 * also serves later refreshes of an existing note. Getters and setters read and write _cv by
 * column name. isInUseByUpload compares modified_time against upload_time to report whether the
 * note changed after its last upload.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Represents a field note
 */

public class Note extends ProjectItem {

	private static final String TAG = "Note";

	/**
	 * Construct a new Note object.
	 */
	public Note(Project project) {
		super(project);

		// Item type of a field note.
		_cvProjectItem.put("item_type", 75);

		// Ensure default values are set.
		_cv.put("altitude", 0.0);
		// creation_date starts at -1 until setCreationDate or updateNote writes a real time, and
		// getCreationDate returns it unchanged.
		_cv.put("creation_date", -1);
		_cv.put("description", "");
		// Kept equal to description, so hasDescriptionChangedByUser returns false for a new note
		// until the description is edited.
		_cv.put("description_previous", "");
		_cv.put("download_to_device", 1);
		// Each new note gets its own random external id, while the web service constructor sets
		// external_id to an empty string instead.
		_cv.put("external_id", UUID.randomUUID().toString());
		_cv.put("keywords", "");
		_cv.put("latitude", 0.0);
		_cv.put("longitude", 0.0);
		_cv.put("modified_time", 0);
		_cv.put("space_guid", "");
		_cv.put("supporting_docs_count", 0);
		_cv.put("upload_time", 0); // Tracks the time that this note was uploaded to the service.
		_cv.put("sync_time", 0);
	}

	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor on
	 * a row first, and every listed column must exist in the query.
	 */
	public Note(Cursor cursor) {
		super(cursor);

		_cv.put("altitude", cursor.getDouble(cursor.getColumnIndex("altitude")));
		_cv.put("creation_date", cursor.getLong(cursor.getColumnIndex("creation_date")));
		_cv.put("description", cursor.getString(cursor.getColumnIndex("description")));
		_cv.put("description_previous", cursor.getString(cursor.getColumnIndex("description_previous")));
		_cv.put("download_to_device", cursor.getLong(cursor.getColumnIndex("download_to_device")));
		_cv.put("external_id", cursor.getString(cursor.getColumnIndex("external_id")));
		_cv.put("keywords", cursor.getString(cursor.getColumnIndex("keywords")));
		_cv.put("latitude", cursor.getDouble(cursor.getColumnIndex("latitude")));
		_cv.put("longitude", cursor.getDouble(cursor.getColumnIndex("longitude")));
		_cv.put("modified_time", cursor.getLong(cursor.getColumnIndex("modified_time")));
		_cv.put("space_guid", cursor.getString(cursor.getColumnIndex("space_guid")));
		_cv.put("supporting_docs_count", cursor.getLong(cursor.getColumnIndex("supporting_docs_count")));
		_cv.put("upload_time", cursor.getLong(cursor.getColumnIndex("upload_time")));
		_cv.put("sync_time", cursor.getLong(cursor.getColumnIndex("sync_time")));
	}

	/**
	 * Create a new Note object and populate it with the data taken from a remote WS object.
	 * @param note Contains data for new object.
	 * @param project Also contains data for new object.
	 */
	public Note(MobileMessages.FieldNoteAppGetFieldNoteItemsResponseFieldNotesItem note, Project project) {
		super(project);

		// Item type of a field note.
		_cvProjectItem.put("item_type", 75);

		// Ensure default values are set.
		_cv.put("external_id", "");

		// The owning project's id is stored as project_key; the defaults constructor does not set
		// this key.
		_cvProjectItem.put("project_key", project.getId());

		// updateNote fills the fields taken from the service item, while modified_time,
		// upload_time and sync_time are not set on this path.
		updateNote(note);
	}

	/**
	 * Update the Note object with data from a remote WS Note object.
	 * @param note - Note object to apply data from.
	 */
	public void updateNote(MobileMessages.FieldNoteAppGetFieldNoteItemsResponseFieldNotesItem note) {

		_cvProjectItem.put("guid", JavaUtils.newNonNullString(note.Id));
		_cvProjectItem.put("name", JavaUtils.newNonNullString(note.Subject));
		_cvProjectItem.put("number", JavaUtils.newNonNullString(note.Number));
		// version_number is set on every refresh, so it always follows the server's value.
		_cvProjectItem.put("version_number", Long.valueOf(note.VersionNumber));

		// Coordinates come as strings; null, empty or unparsable text stores 0.0, and only parse
		// failures are logged.
		_cv.put("altitude", getDoubleFromString(note.Altitude, 0.0));
		// The parsed time is stored in full milliseconds, not rounded to the second as
		// setCreationDate does.
		_cv.put("creation_date", DateTimeUtils.ParseWebServiceDateTime(note.CreationDate).getTime());
		_cv.put("keywords", JavaUtils.newNonNullString(note.Keywords));
		_cv.put("latitude", getDoubleFromString(note.Latitude, 0.0));
		_cv.put("longitude", getDoubleFromString(note.Longitude, 0.0));
		_cv.put("description", JavaUtils.newNonNullString(note.Description));
		// Setting both description columns to the server text makes hasDescriptionChangedByUser
		// false right after a refresh.
		_cv.put("description_previous", JavaUtils.newNonNullString(note.Description));
		// Each refresh marks the note for download again, overriding an earlier
		// setDownloadToDevice(false).
		_cv.put("download_to_device", 1);
		_cv.put("space_guid", JavaUtils.newNonNullString(note.SpaceItemId));
		_cv.put("supporting_docs_count", note.SupportingDocumentCount);
	}

	@Override
	public long getId() {
		// Returns -1 when no _id is stored, for example before setId or after clearId.
		if(!_cv.containsKey("_id")) {
			return -1;
		}
		return _cv.getAsLong("_id");
	}

	@Override
	public void setId(long id) {
		_cv.put("_id", id);
	}

	@Override
	public void clearId() {
		_cv.remove("_id");
	}

	// altitude getter and setter...
	public void setAltitude(double altitude){
		_cv.put("altitude", altitude);
	}

	public double getAltitude(){
		return _cv.getAsDouble("altitude");
	}

	// creation_date getter and setter...
	public long getCreationDate(){
		return  _cv.getAsLong("creation_date").longValue();
	}

	/**
	 * Drops the milliseconds part, so 1700000000123 is stored as 1700000000000.
	 */
	public void setCreationDate (long creationDate) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(creationDate);
		date.clear(Calendar.MILLISECOND);

		long cleanDate = date.getTime().getTime();

		_cv.put("creation_date", cleanDate);
	}

	// description getter...
	public String getDescription(){
		return _cv.getAsString("description");
	}

	public void setDescription(String description){
		_cv.put("description", description);
	}

	// description_previous getter...
	public String getDescriptionPrevious(){
		return _cv.getAsString("description_previous");
	}

	public void setDescriptionPrevious(String sDescription){
		_cv.put("description_previous", sDescription);
	}

	/**
	 * True when the current description differs from description_previous, which updateNote and
	 * the defaults constructor keep equal to it.
	 */
	public boolean hasDescriptionChangedByUser(){

		String originalDescription = getDescriptionPrevious();
		String description = getDescription();
		if(!description.equals(originalDescription)) {
			return true;
		}
		return false;
	}

	// download_to_device getter/setter...
	public void setDownloadToDevice(boolean downloadToDevice){
		if(downloadToDevice){
			_cv.put("download_to_device", 1);
		}else{
			_cv.put("download_to_device", 0);
		}
	}

	public boolean getDownloadToDevice(){
		// Any nonzero stored value reads as true; setDownloadToDevice only writes 1 or 0.
		return _cv.getAsLong("download_to_device") != 0;
	}

	// external_id getter...
	public String getExternalId(){
		return _cv.getAsString("external_id");
	}

	// keywords getter...
	public String getKeywords(){
		return _cv.getAsString("keywords");
	}

	// latitude getter setter...
	public void setLatitude(double latitude){
		_cv.put("latitude", latitude);
	}

	public double getLatitude(){
		return _cv.getAsDouble("latitude");
	}

	// longitude getter...
	public void setLongitude(double longitude){
		_cv.put("longitude", longitude);
	}

	public double getLongitude(){
		return _cv.getAsDouble("longitude");
	}

	// modified_time getter/setter...
	public void setModified(Date latest) {
		setModified(latest.getTime());
	}

	public void setModified(long latest) {
		_cv.put("modified_time", latest);
	}

	public long getModified() {
		return _cv.getAsLong("modified_time");
	}

	public Date getModifiedDate() {
		long longModified = getModified();
		return new Date(longModified);
	}

	// space_guid getter and setter...
	public String getSpaceGuid(){
		return _cv.getAsString("space_guid");
	}

	public void setSpaceGuid(String spaceGuid) {
		_cv.put("space_guid", spaceGuid);
	}

	// supporting_docs_count getter...
	public long getSupportingDocsCount(){
		return _cv.getAsLong("supporting_docs_count").longValue();
	}

	// upload_time getter/setter
	public void setUploadTime(Date newTime) {
		setUploadTime(newTime.getTime());
	}

	public void setUploadTime(long lTime) {
		_cv.put("upload_time", lTime);
	}

	public long getUploadTime() {
		return _cv.getAsLong("upload_time").longValue();
	}

	public Date getUploadTimeAsDate() {
		long longUpload = getUploadTime();
		return new Date(longUpload);
	}

	public boolean isInUseByUpload() {

		// Modified after the last upload.
		if (getModified() > getUploadTime()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns defaultValue for null or empty input without logging, and logs then returns
	 * defaultValue when parsing throws.
	 */
	private double getDoubleFromString(String valueString, double defaultValue) {
		double result = defaultValue;

		try {
			if(valueString != null && valueString.length() > 0) {
				result = Double.parseDouble(valueString);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Error parsing double: " + valueString);
		}

		return result;
	}

	// Sync time setter...
	public void setSyncTime(long syncTime) {
		// put would replace an existing value anyway, so the remove only clears the key first.
		if(_cv.containsKey("sync_time")) {
			_cv.remove("sync_time");
		}

		_cv.put("sync_time", syncTime);
	}

	@Override
	public String toString(){
		if (_cv != null) {
			// Locale.US fixes number formatting regardless of device locale, and %d takes the long
			// docs count.
			return String.format(Locale.US, "%s, %s: %s, %s: %s, %s: %d",
					super.toString(),
					"creation_date", DateTimeUtils.toDateTimeShort(getCreationDate()),
					"version_number", getVersionNumber(),
					"supporting_docs_count", getSupportingDocsCount());
		}
		return super.toString();
	}

	@Override
	public String getFullName() {
		// The note's full name is its number, not its name.
		return getNumber();
	}
}
