package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Utilities.FileSystemUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.io.File;

/**
 * Holds one project file row in _cv: the local and server paths, the server length and times, the
 * upload and sync times, and the download URL. A time of 0 means it was never set. isToBeUploaded
 * depends on modified_time being 0 after a download.
 */
public class ProjectFile extends Item {
	
	private static final String TAG = "ProjectFile"; 
	
	/**
	 * Keeps the given map itself rather than a copy, so a later change through either reference is
	 * seen by both.
	 */
	public ProjectFile(ContentValues cv)
	{
		_cv = cv;
	}
	
	/*
	 * Set the ContentValues based on values from the database
	 */
	public ProjectFile(Cursor cur) {
		// Moves to the first row only when the cursor has not been positioned yet; otherwise the
		// current row is read.
		if (cur != null && cur.isBeforeFirst())
			cur.moveToFirst();

		_cv.put("_id", cur.getLong(cur
				.getColumnIndex("_id")));
		_cv.put("local_path", cur.getString(cur
				.getColumnIndex("local_path")));
		_cv.put("project_path", cur.getString(cur
				.getColumnIndex("project_path")));
		_cv.put("project_length", cur.getLong(cur
				.getColumnIndex("project_length")));
		_cv.put("modified_time", cur.getLong(cur
				.getColumnIndex("modified_time")));
		_cv.put("project_modified_time", cur.getLong(cur
				.getColumnIndex("project_modified_time")));
		_cv.put("upload_time", cur.getLong(cur
				.getColumnIndex("upload_time")));
		_cv.put("project_guid", cur.getString(cur
				.getColumnIndex("project_guid")));
		_cv.put("sync_time", cur.getLong(cur
				.getColumnIndex("sync_time")));
		_cv.put("download_url", cur.getString(cur
				.getColumnIndex("download_url")));
	}

	/**
	 * Initialize a ProjectFile with data from strings returned from the server
	 * 
	 * @param projectPath		The path on the server
	 * @param localPath			The local path
	 * @param projectFileModifiedTime	When the file was last modified on the server
	 * @param length			The length of the file
	 */
	public ProjectFile(String projectPath, String localPath,
			long projectFileModifiedTime, long length, String projectGuid, String downloadUrl) {
		// All three local times start at 0, so isToBeUploaded never reports a file built from
		// server data. No _id is set here.
		_cv.put("local_path", JavaUtils.newNonNullString(localPath));
		_cv.put("modified_time", 0);
		_cv.put("project_length", length);
		_cv.put("project_modified_time", projectFileModifiedTime);
		_cv.put("project_path", JavaUtils.newNonNullString(projectPath));
		_cv.put("upload_time", 0);
		_cv.put("project_guid", JavaUtils.newNonNullString(projectGuid));
		_cv.put("sync_time", 0);
		_cv.put("download_url", JavaUtils.newNonNullString(downloadUrl));
	}

	public String getLocalPath() {
		return _cv.getAsString("local_path");
	}

	public void setLocalPath(String localPath) {
		if (_cv.containsKey("local_path"))
			_cv.remove("local_path");
		_cv.put("local_path", localPath);
	}

	/**
	 * Returns -1 when no local path is recorded or the lookup throws. A recorded path whose file
	 * is missing gives 0, since File.length() returns 0 for a nonexistent file.
	 */
	public long getLocalFileLength() {
		String path = getLocalPath();
		try {
			if (path != null && path.length() != 0) {
				File f = new File(path);
				return f.length();
			}
		} catch (Exception ex) {
			Log.v(TAG, path + ":Unable to get local file length:" + ex);
		}
		return -1;
	}

	/**
	 * The key must be present: getAsLong returns null for a missing key, and unboxing that null
	 * throws NullPointerException.
	 */
	public long getModifiedTime() {
		return _cv.getAsLong("modified_time");
	}

	public void setModifiedTime(long modifiedTime) {
		if (_cv.containsKey("modified_time"))
			_cv.remove("modified_time");
		_cv.put("modified_time", modifiedTime);
	}

	public long getProjectFileModifiedTime() {
		return _cv.getAsLong("project_modified_time");
	}

	public void setProjectFileModifiedTime(long projectModifiedTime) {
		setValue("project_modified_time", projectModifiedTime);
	}

	public long getProjectFileLength() {
		return _cv.getAsLong("project_length");
	}
	
	public void setProjectFileLength(long projectFileLength) {
		setValue("project_length", projectFileLength);
	}

	public String getProjectPath() {
		return _cv.getAsString("project_path");
	}
	
	/**
	 * Uses the local path and falls back to the project path only when the local one is null or
	 * empty. Backslashes are not converted here, unlike in getFilename.
	 */
	public String getName() {
		// Prefer the LOCAL file name first
		String localPath = getLocalPath();
		if (localPath == null || localPath.length() == 0)
		{
			localPath = getProjectPath();
		}
		if (localPath == null)
		{
			return null;
		}
		
		File file = new File(localPath);
		return file.getName();
	}

	public void setProjectPath(String filePath) {
		if (_cv.containsKey("project_path"))
			_cv.remove("project_path");
		_cv.put("project_path", filePath);
	}

	public void setUploadTime(long uploadTime) {
		if (_cv.containsKey("upload_time"))
			_cv.remove("upload_time");
		_cv.put("upload_time", uploadTime);
	}

	public long getUploadTime() {
		return _cv.getAsLong("upload_time");
	}

	/**
	 * True whenever a non-empty local path is recorded; it does not check that the file is still
	 * on disk, which existsLocally does.
	 */
	public boolean hasBeenDownloaded() {
		String localPath = getLocalPath();
		if (localPath == null || localPath.length() == 0)
			return false;
		else
			return true;
	}

	public boolean existsLocally() {
		// If we've never been downloaded, then we obviously don't
		// exist locally.
		if (!hasBeenDownloaded())
			return false;

		// We have a local filespec -- does this filespec
		// exist on this device?
		String localPath = getLocalPath();
		File file = new File(localPath);
		return file.exists(); 
	}

	public boolean hasBeenUploaded() {
		// If we have no project path, then we've never been on the server 
		String projectPath = getProjectPath();
		if (projectPath == null || projectPath.length() == 0)
			return false;
		else
			return true;
	}

	/**
	 * True only when modified_time is nonzero and no project path is set. Once a project path
	 * exists, the file no longer counts as waiting.
	 */
	public boolean isToBeUploaded() {
		// If we were just downloaded from the server (or are being updated)
		// then we are not waiting to be uploaded.
		if (getModifiedTime() == 0) {
			return false;
		}

		// If we were modified locally and have no project path yet,
		// then we still need to be uploaded.
		if (getProjectPath() == null || getProjectPath().length() == 0) {
			return true;
		}

		return false;
	}

	private void setValue(String key, long val) {
		if (_cv.containsKey(key))
			_cv.remove(key);
		_cv.put(key, val);
	}

	/**
	 * Works from the project path, keeping only the text after the last ATTACHMENT_SEPARATOR. It
	 * falls back to the local path only when the project path is null, so an empty project path
	 * gives an empty name.
	 */
	public String getFilename()
	{
		String filePath = getProjectPath();
		if (filePath != null)
		{
			int start = filePath.lastIndexOf( FileSystemUtils.ATTACHMENT_SEPARATOR ); // Ascii 26 is an arrow pointing to the right
			if (start >= 0)
			{
				filePath = filePath.substring(start+1);
			}
		}
		if (filePath == null)
		{
			filePath = getLocalPath();
		}
		else
		{
			// Normalize the path by changing '\' to '/'
			filePath = filePath.replace('\\', '/');
		}
		
		// Use normal filename parsing technique to grab just the filename
		File file = new File(filePath);
		// Backslashes were turned into slashes first so that File splits server paths:
		// Docs\Plans\a.pdf becomes Docs/Plans/a.pdf, giving a.pdf.
		return file.getName();
	}
	
	@Override
	public String getFullName() {
		return getFilename();
	}

	/**
	 * Update the ProjectFiles table to reference the local filespec instead of the server filespec.
	 * 
	 * @param dba						The database
	 * @param serverFilespec			The full filespec as we know it on the server
	 * @param localFilename				What the filespec should now be updated to
	 * @return							Returns the resulting updated ProjectFile
	 */
	public static ProjectFile updateProjectFilePathInDb(DbAdapter dba, String serverFilespec, File localFilename)
	{
		ProjectFile pf = dba.getFileByProjectPath(serverFilespec);
		
		// Set before updateProjectFile so that the stored row carries the new local path.
		pf.setLocalPath(localFilename.toString());
		dba.updateProjectFile(pf);

		return pf;
	}
	
    public long getSyncTime() {
        return _cv.getAsLong("sync_time");
	}

	public void setSyncTime(long syncTime)
	{
        if (_cv.containsKey("sync_time")) {
            _cv.remove("sync_time");
        }
        _cv.put("sync_time", syncTime);
	}

    public String getDownloadUrl() {
        return _cv.getAsString("download_url");
	}

	public void setDownloadUrl(String url)
	{
        if (_cv.containsKey("download_url"))
            _cv.remove("download_url");
        _cv.put("download_url", url);
	}
	
    @Override
	public String toString()
    {
    	String str;
    	// Falls back to Object's text when _cv is null.
    	if (_cv != null)
    	{
    		str = getFullName()
    		+ ", key=" + getId()
    		+ ", ProjectFileLength=" + getProjectFileLength()
    		+ ", SyncTime=" + getSyncTime()
    		+ ", ModifiedTime=" + getModifiedTime()
    		+ ", LocalPath=" + getLocalPath()
    		+ ", ProjectPath=" + getProjectPath();
    	}
    	else
    	{
    		str = super.toString();
    	}
    	return str;
    }
}
