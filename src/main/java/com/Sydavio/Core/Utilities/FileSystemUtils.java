package com.Sydavio.Core.Utilities;

import android.content.Context;
import android.os.Environment;

import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Project;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers plus one subclass instance that supplies the project root. getInstance returns
 * null until setInstance is called, so the Context overloads below need that call to have happened
 * first.
 */
abstract public class FileSystemUtils {
	
	private static final String TAG = "FileSystemUtils";
	private static final String PROJECT_INFO_FILENAME = "$ProjectInformation$.txt";
	public static final char ATTACHMENT_SEPARATOR = '\032';
	public static final char ATTACHMENT_SEPARATOR_PRINTABLE = '\u2192';

	private static FileSystemUtils _fileSystemUtils;
	public static void setInstance(FileSystemUtils fsu){
		_fileSystemUtils=fsu;
	}
	public static FileSystemUtils getInstance(){
		return _fileSystemUtils;
	}
	public static boolean isPathInProjectFolder(Context context, String filePath){
		return isPathInProjectFolder(FileSystemUtils.getInstance().getRootProjectFolder(context), filePath);
	}
	abstract public File getRootProjectFolder(Context context);
	abstract public String getRootFolderName();
	
	public static File getSupportingDocsFolderForProject(Context context, Project p){
		return getSupportingDocsFolderForProject(p, 
				FileSystemUtils.getInstance().getRootProjectFolder(context), true);
	}
	
    /**
     * Retrieves the file extension from a string file name.
     * @param filename Name of the file, without the path.
     * @return The extension without the dot if there's an extension and success, else an empty string.
     */
    public static String getExtension(String filename) {
    	// A null name is treated like a name without an extension.
    	if (filename == null) {
    		return "";
    	} else {
	        // The text after the last dot is returned: "plan.doc" gives "doc" and ".profile" gives
	        // "profile", while "plan" and "plan." both give "".
	        int dotIndex = filename.lastIndexOf('.');
	        if (dotIndex >= 0 && (dotIndex < filename.length() - 1)) {
	        	return filename.substring(dotIndex + 1);
	        } else {
	        	return "";
	        }
    	}
    }
    
	
    /**
     * Returns the old temp folder for all apps.
     */
    public static File getOldSydavioTempDir() {
    	String sydavioTempFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SydavioTemp";
    	return new File(sydavioTempFolder);
    }
    
    /**
     * Returns the temp folder that is used by Sydavio apps to store temporary files such as log files and temporary database backup copies.
     */
    public static File getSydavioTempDir(Context context) throws Exception {
        // Ensure that the sydavio temp folder exists.
    	String sydavioTempDir = Objects.requireNonNull(context.getExternalFilesDir(null)).getAbsolutePath() + File.separator + "SydavioTemp";
        // If getExternalFilesDir returned null, requireNonNull has already thrown a
        // NullPointerException before any folder is made.
        File sydavioTempFolder = new File(sydavioTempDir);
		StringBuilder errorMsg = new StringBuilder();
		// A creation failure surfaces as an Exception carrying the collected message, so callers
		// never get back a folder that is missing.
		if (!createSydavioLogTempDir(sydavioTempFolder, errorMsg)) {
			throw new Exception(errorMsg.toString());
		}
    	return sydavioTempFolder;
    }
    
    /**
     * Generates the full path to a temporary file used for storing one of the Sydavio Apps local DB's (primarily, this is used for DB backups).
     */
    public static String generateTempDbFilePath(Context context, String dbFileExtension) throws Exception {
		// First create a unique file name. 
    	final String sydavioTempDb = getSydavioTempDir(context).getAbsolutePath() + File.separator;
    	final String dateString = DateTimeUtils.ToWebServiceDateTimeString(new Date());
    	final String formatStr = "%s%s%s";
    	
    	// dbFileExtension is appended unchanged, so it must carry its own leading dot.
    	return String.format(formatStr, sydavioTempDb, dateString, dbFileExtension);
    }
    
    
    /**
     * Creates the SydavioTemp folder if needed; any problem is appended to errorMessage.
     *  @return true if the SydavioTemp folder exists before this method is called, or is created successfully.
     */
	public static boolean createSydavioLogTempDir(File logFolder, StringBuilder errorMessage) {
        boolean fileIsCreated = false;

		try {
			// exists() is also true for a plain file, and that case returns true without creating
			// anything.
			boolean fileOrDirectoryExists = logFolder.exists();
	        // mkdir creates only the last level, so the parent folder must already exist.
	        if (!fileOrDirectoryExists) {
				// Create the temp folder so that it's able to store a log file.
				fileIsCreated = logFolder.mkdir();
				if (!fileIsCreated) {
	                errorMessage.append("Unable to create temporary Sydavio folder ");
	                errorMessage.append(logFolder.getAbsolutePath());
	            }

	        } else {
	        	fileIsCreated = true;
	        }
			
	    } catch (Exception ex) {
	    	String exceptionMessage = (ex.getMessage() != null) ? ex.getMessage() : "";
	    	errorMessage.append("Unable to create temporary Sydavio folder. ");
	    	errorMessage.append(exceptionMessage);
	    } finally {
	    	// Log an error message unless there were no errors and nothing happened.
	    	if (errorMessage.toString().length() > 0) {
	    		// errorMessage may already hold text from the caller, so a non-empty builder is
	    		// logged even when this call succeeded.
	    		Log.v(TAG, errorMessage.toString());
	    	}
	        
	    }
        
    	return fileIsCreated;
	}
	
	/**
	 * Deletes the Sydavio log files and the DB files with the given extension from the temp folder,
	 * and optionally removes the old temp folder.
	 * @return true if every matching file could be deleted.
	 */
	public static boolean cleanSydavioLogTempDir(Context context, String dbFileExtension, boolean cleanOldDir) throws Exception {
		
	    try {		
			File oldSydavioTempFolder = getOldSydavioTempDir();
			// Failures while removing the old external folder are only logged, and the current
			// temp folder is still cleaned.
			if (cleanOldDir && oldSydavioTempFolder != null && oldSydavioTempFolder.exists() && oldSydavioTempFolder.isDirectory()) {
				Log.w(TAG, "Cleaning up the old Sydavio temp folder: " + oldSydavioTempFolder);
				deleteDirectory(oldSydavioTempFolder);
	    	}
	    } catch (Exception ex) {Log.e(TAG, "Failed to clean old Sydavio temp folder.", ex);}
	    
		// This call sits outside the try, so a temp folder that is missing and cannot be created
		// propagates as an exception instead of returning false.
		File sydavioTempFolder = getSydavioTempDir(context);
		boolean deleteSucceeded = false;
		
		try {
			// listFiles returns null when the folder cannot be read. The loop then throws, the
			// outer catch logs it, and the result stays false.
			File[] folderFiles = sydavioTempFolder.listFiles();
			boolean allDeleted = true;
			
			for (File f : folderFiles) {
				String fileName = f.getName();
				String filePath = f.getAbsolutePath();
				
				// Only files matching one of these patterns are touched. Everything else in the
				// folder stays.
				if ((fileName.startsWith(Log.SydavioLogFilePrefix) && fileName.endsWith(".logcat"))
						|| fileName.endsWith(dbFileExtension)) {
					// This is a log file or a DB file. Delete unconditionally.
					try {
						Log.v(TAG, "About to delete Sydavio log/db file: " + filePath);
						f.delete();
						Log.v(TAG, "Successfully deleted Sydavio log file: " + filePath);
					} catch (Exception ex) {
						// If anything goes wrong, log an error and continue.
						Log.v(TAG, String.format("Failed to delete Sydavio log/db file (%s): %s", filePath, ""));
						allDeleted = false;
					}
				}
			}
			deleteSucceeded = allDeleted;
	    } catch (Exception ex) {Log.e(TAG, "Failed to clean Sydavio temp folder.", ex);}

	    return deleteSucceeded;		
	}
	
	public static File getSupportingDocsFolderForProject(Project p, File rootProjectFolder, boolean createIfItDoesNotExist){
		String projectFolderName=getProjectFolderName(rootProjectFolder,p);
		String projectFolderPath=appendSubdirectory(rootProjectFolder.getPath(),projectFolderName);
		// The information file is written even when createIfItDoesNotExist is false. If the folder
		// is missing, that write fails and is only logged.
		File projectFolder=new File(projectFolderPath);
		
		//make sure it exists
		if (createIfItDoesNotExist && !projectFolder.isDirectory()) {
			// create new 		
			Log.i(TAG, "Creating project folder: " + projectFolder.getPath());
			// mkdirs also creates any missing parents under rootProjectFolder.
			boolean result = projectFolder.mkdirs();
			if (!result){
				Log.e(TAG, "Couldn't create project folder."
                        + "  projectFolderName=" + projectFolderName
                        + ", projectName=" + p.getName()
                        + ", projectGuid=" + p.getGuid()
                        + ", rootProjectFolder=" + rootProjectFolder);
				// A null return tells the caller that the folder could not be created, and no
				// information file is written in that case.
				return null;
			}
		}
		// Write the project information file
		writeProjectInformationFile(projectFolder, p);
		return projectFolder;
	}
	
	public static void writeProjectInformationFile(File projectFolder, Project p) {
		File projectInfoFile = null;
		try {
			projectInfoFile = new File(projectFolder, PROJECT_INFO_FILENAME);
			// The file is rewritten only when it is missing or older than 12 × 60 × 60 × 1000 =
			// 43,200,000 ms.
			if (projectInfoFile.exists() && DateTimeUtils.isTimeRecent(projectInfoFile.lastModified(), 43200000L)) { // 12 hours since last write
				return;
			}
			Log.i(TAG, "Write new project information file: " + projectInfoFile.getPath());
			// Passing false overwrites the previous contents instead of appending to them.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(projectInfoFile, false))) {
				writer.write("Project Name: " + p.getName() + "\n");
				writer.write("Project Number: " + p.getNumber() + "\n");
				writer.write("Project GUID: " + p.getGuid() + "\n");
				writer.write("Project Code: " + p.getProjectCode() + "\n");
				writer.write("Project URL: " + p.getUrl() + "\n");
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so the folder lookup still returns its result.
			Log.w(TAG, "Problem writing project information file.", e);
		}
	}

	/**
	 * An existing old-format folder is preferred so that documents stored under it stay reachable.
	 * Otherwise the sanitized "<nidGuid>-<guid>" name is used.
	 */
	private static String getProjectFolderName(File rootProjectFolder, Project p) {
		String newFormatName=null;
		String oldFormatName=null;
		try{
			
			String projectFullName=p.getFullName();
			String projectGuidString=p.getGuid();
			// In the old format, dots and spaces in the full name and colons in the GUID become
			// underscores. For example, "A.B C" with GUID "1:2" gives "A_B_C-1_2".
			oldFormatName = String.format("%s-%s", 
					projectFullName.replace('.', '_').replace(' ', '_'),
					projectGuidString.replace(':', '_'));
			
			String nidGuid = p.getNidGuid();
			nidGuid = removeIllegalFileSystemChars(nidGuid, "_");
			projectGuidString = removeIllegalFileSystemChars(projectGuidString, "_");
			newFormatName=String.format("%s-%s", nidGuid,
					projectGuidString);
			
			if (newFormatName.equals(oldFormatName)) {
				// similar enough
				return oldFormatName;
			}
			String oldFormatPath=appendSubdirectory(rootProjectFolder.getPath(),oldFormatName);
			if (new File(oldFormatPath).isDirectory()) {
				// old format exists
				Log.d(TAG, "Using existing old format project folder: " + oldFormatName);
				return oldFormatName;
			}
			
		} catch (Exception e) {
			// Both names were built but the folder check failed: fall back to the old format name.
			if (newFormatName != null) {
				newFormatName = oldFormatName;
			}
			Log.e(TAG, "Error getting project folder name", e);
		}
		// This can be null when an exception happened before newFormatName was built.
		return newFormatName;
	}
	
	public static String removeIllegalFileSystemChars(String originalString, String replacementString){
    	// replaceAll takes a regex, so metacharacters are escaped, and "]" needs no escape outside
    	// a character class. With "_" as the replacement, "a.b:c d" becomes "a_b_c_d". A null
    	// originalString throws.
    	return originalString.replaceAll("<", replacementString)
    			.replaceAll(">", replacementString)
    			.replaceAll(":", replacementString)
    			.replaceAll("\"", replacementString)
    			.replaceAll("/", replacementString)
    			.replaceAll("\\\\", replacementString) //special handling - regex
    			.replaceAll("\\|", replacementString) //special handling - regex
    			.replaceAll("\\+", replacementString) //special handling - regex
    			.replaceAll("\\?", replacementString) //special handling - regex
    			.replaceAll("\\*", replacementString) //special handling - regex
    			.replaceAll("\\.", replacementString) //special handling - regex
    			.replaceAll(",", replacementString)
    			.replaceAll(";", replacementString)
    			.replaceAll("=", replacementString)
    			.replaceAll("\\[", replacementString) //special handling - regex
    			.replaceAll("]", replacementString)
    			.replaceAll(" ", replacementString);
    }
	
	public static String appendSubdirectory(String path, String subdirectoryName) {
		// The check avoids doubling the separator: both "/root/" and "/root" with "p" give
		// "/root/p".
		if (path.endsWith(File.separator)) {
			return path + subdirectoryName;
		} else {
			return path + File.separator + subdirectoryName;
		}
	}


	/**
	 * Creates a File object in the supporting documents folder for a SharePoint file.
	 * The name is taken from the SharePoint path (the part after the attachment separator,
	 * if there is one) and the current date and time are appended to it.
	 * @param sharePointFilePath The SharePoint file path.
	 * @param enclosingFolder The supporting documents folder object.
	 * @return The file in the supporting documents folder.
	 */
	public static File getSupportingDocPath(String sharePointFilePath, File enclosingFolder) {
		// Backslashes become the local separator so that File.getName below splits on them.
		String localPath = sharePointFilePath.replace('\\', File.separatorChar);
		int separatorIndex = localPath.lastIndexOf(ATTACHMENT_SEPARATOR);
		// With a separator present, the directory part is kept and the name is replaced by the
		// text after the separator. For example, "dir/a.msg", then the separator, then "b.pdf"
		// gives "dir/b.pdf".
		String attachmentPath = separatorIndex >= 0
				? localPath.substring(0, localPath.lastIndexOf(File.separatorChar) + 1) + localPath.substring(separatorIndex + 1)
				: localPath;

		String fileTitle = new File(attachmentPath).getName();
		String fileExtension = "";
		// Only the last dot splits the title, so "a.b.pdf" gives the title "a.b" and the extension
		// "pdf".
		int dotIndex = fileTitle.lastIndexOf('.');
		if (dotIndex != -1) {
			fileExtension = fileTitle.substring(dotIndex + 1);
			fileTitle = fileTitle.substring(0, dotIndex);
		}

		// Hyphens instead of colons keep the stamp usable in a file name, giving names like
		// "plan-yyyy-MM-dd HH-mm-ss.pdf". Locale.US keeps the digits ASCII whatever the device
		// locale is.
		SimpleDateFormat ft = 
			      new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss", Locale.US);

		String uniqueFilePath = String.format(Locale.US, "%s-%s.%s", 
				fileTitle, ft.format(new Date()), fileExtension);
		return new File(enclosingFolder, uniqueFilePath);
	}
	
	public static boolean isPathInProjectFolder(File rootProjectFolder, String filePath){
		boolean result=false;
		String searchFolder = rootProjectFolder.getAbsolutePath();
		// The trailing separator stops a sibling such as "/root2/x" from matching the root
		// "/root". The test is a plain text prefix, and the paths are not normalised first.
		if (!searchFolder.endsWith(File.separator)){
			searchFolder = searchFolder + File.separator;
		}
		if (filePath.startsWith(searchFolder)) {
			result=true;
		}
		return result;
	}
	
	public static boolean copyAFile (String sourceFileName, String destFileName) throws IOException {
    	boolean success = true;
		File sourceFile = null;
		File destFile = null;
		FileChannel src = null;
		FileChannel dst = null;
		sourceFile = new File(sourceFileName);
		destFile = new File(destFileName);
		// False is returned only when the source is missing. I/O errors are thrown to the caller.
		if (sourceFile.exists()){
			// FileOutputStream truncates an existing destination, so it is overwritten without an
			// explicit delete.
			if (destFile.exists()) {
				Log.v(TAG, "Deleting destination file prior to write at " + destFileName);
			}
			try {
				src = new FileInputStream(sourceFile).getChannel();
				dst = new FileOutputStream(destFile).getChannel();
				dst.transferFrom(src, 0, src.size());
			}
			finally {
				if (src != null) src.close();
				if (dst != null) dst.close();
			}
		}
		else {
			// file does not exist
			Log.v(TAG, "Unable to copy: source file does not exist at " + sourceFileName);
			success = false;
		}
		return success;
	}
    
	
	///// 
	// Helper for zipping files
	
	public static class Compress {
		private static final int BUFFER = 2048;

		private String[] _files;
		private String _zipFile;

		public Compress(String[] files, String zipFile) {
			_files = files;
			_zipFile = zipFile;
		}

		public boolean zip() {
			try {
				FileOutputStream dest = new FileOutputStream(_zipFile);
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
						dest));
				byte data[] = new byte[BUFFER];

				for (String filePath : _files) {
					Log.v("Compress", "Adding: " + filePath);
					try (FileInputStream fi = new FileInputStream(filePath);
						 BufferedInputStream origin = new BufferedInputStream(fi,
								 BUFFER)) {
						// Entries are named by the file name alone, so two inputs with the same
						// name make putNextEntry throw, and zip returns false.
						ZipEntry entry = new ZipEntry(filePath.substring(filePath
								.lastIndexOf(File.separator) + 1));
						out.putNextEntry(entry);
						int count;

						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
					}
				}
				// Closing writes the zip's central directory, and the archive is complete only
				// after this line.
				out.close();
			} catch (Exception e) {
				Log.w(TAG, "zip error", e);
				return false;
			}
			return true;
		}
	}
		
	/**
	 * Creates a unique new filename for the folder that contains file.
	 * Duplicate filenames are created by adding an incrementing number as a suffix.
	 * Without any duplicates, the desired name in this instance is:
	 *   c:\Documents\plan1.doc -> c:\Documents\plan1 Copy 1.doc
	 * @param file The file to be copied.
	 * @return Path of a file that does not exist yet.
	 */
    public static String createCopyFilename(File file) {
    	if (file == null) {
    		throw new IllegalArgumentException("file cannot be null");
    	}
		File folder = file.getParentFile();
		if (folder == null) {
			throw new IllegalArgumentException("file must point to a file in a folder");
		}
    	String filename = file.getName();
    	String baseFilename = "";
    	String extension = "";

    	extension = FileSystemUtils.getExtension(filename);
    	// The base name is everything before the extension's dot: "plan1.doc" gives "plan1".
    	if (extension.length() > 0) {
    		// File *.doc or *.docx with no extra "." periods in any file name will result in baseFilename 
    		// not having a "." at the end.
    		baseFilename = filename.substring(0, filename.length() - (extension.length() + 1));
    	} else {
    		// File extension missing.
    		baseFilename = filename;
    	}
        String newFilename = "";
        int copyNumber = 1;
        File newFile = null;
        // The loop tries "Copy 1", "Copy 2" and so on until a name is free, so an existing copy is
        // never returned.
        do {
        	newFilename = String.format("%s Copy %s.%s", baseFilename, copyNumber, extension);
        	newFile = new File(folder, newFilename);
        	copyNumber++;
        } while (newFile.exists());
        // The full path inside folder is returned, not just the name.
        newFilename = newFile.getPath();
    	return newFilename;
    }
    
    
    /**
     * Copies until the end of the stream and returns the byte count. Both given streams are closed
     * afterwards, so callers cannot reuse them.
     */
    public static int copyStream(InputStream inStream, OutputStream outStream) throws Exception {
        byte[] buf = new byte[2048];
        int n = 0;
        int offset = 0;
        
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        
        try {
        	in = new BufferedInputStream(inStream, 2048);
        	out = new BufferedOutputStream(outStream, 2048);
        	
			while (-1 != (n = in.read(buf, 0, 2048))) {
				out.write(buf, 0, n);
				offset += n;
			}
			// Flushing inside the try lets a write error reach the caller. The close below would
			// only log it.
			out.flush();
			return offset;
        }
        finally {
        	if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					
					Log.e(TAG, e.getMessage(), e);
				}
        	if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
        }
        
        
    }
    
    /**
     * The stream is decoded as UTF-8 and always closed. A null stream yields "".
     */
    public static String convertStreamToString(InputStream is) throws IOException {
		/*
		 * To convert the InputStream to String we use the
		 * Reader.read(char[] buffer) method. We iterate until the
		 * Reader return -1 which means there's no more data to
		 * read. We use the StringWriter class to produce the string.
		 */
    	if (is != null) {
    		Writer writer = new StringWriter();
    		char[] buffer = new char[1024];
    		try {
    			try (Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
    				int n;
    				while ((n = reader.read(buffer)) != -1) {
    					writer.write(buffer, 0, n);
    				}
    			}
    		} finally {
    			is.close();
    		}
    		return writer.toString();
    	} else {
    		return "";
    	} 
    }
    
    public static void copyFile(File from, File toFile) throws IOException  {
    	// Unlike copyAFile, a missing source throws here instead of returning false.
    	if (!toFile.exists()) {
    		toFile.createNewFile();
    	}
		FileChannel src = null;
		FileChannel dst = null;
		try {
			 src = new FileInputStream(from).getChannel();
			 dst = new FileOutputStream(toFile).getChannel();
			 dst.transferFrom(src, 0, src.size());
		}
		finally {
			if (src != null) src.close();
			if (dst != null) dst.close();
		}

    }
    
    /**
     * Children are deleted first because File.delete does not remove a non-empty directory. Delete
     * results are not reported.
     */
    public static void deleteDirectory(File deleteThis) {
    	if (!deleteThis.exists()) {
    		return;
    	}
		if (deleteThis.isDirectory()) {
			Log.w(TAG, "Deleting directory: " + deleteThis.getName());
			for (File child : deleteThis.listFiles()) {
				deleteDirectory(child);
			}
		}
		Log.w(TAG, "Deleting file: " + deleteThis.getName());
		deleteThis.delete();
	}


	/**
	 * Returns the size of a file or the size of all of its contents if it's a directory.
	 */
	public static long getFileSize(File directory) {
		if (directory == null || !directory.exists()) {
			return 0;
		} else {
			long size = 0;
			if (directory.isDirectory()) {
				// This is a breadth-first walk over a queue, which avoids recursion. Every entry's
				// length is added, including directory entries.
				List<File> listOfFiles = new LinkedList<File>();
				listOfFiles.add(directory);
				while (! listOfFiles.isEmpty()) {
					File startDir = listOfFiles.remove(0);
					if (startDir.exists()) {
						File[] files = startDir.listFiles();
						if (files != null && files.length != 0) {
							for (File file : files) {
								size += file.length();
								if (file.isDirectory()) {
									listOfFiles.add(file); // Queue subdirectories instead of recursing.
								}
							}
						}
					}
				}
			} else {
				size = directory.length();
			}
			return size;
		}
	}


	/**
	 * False is returned for null, empty or non-file paths, and directories do not count.
	 */
	public static boolean fileExists(Context context, String url) {
		boolean exists = false;
		try {
			if (url!=null){
				if (url.length()>0) {
					File file = new File(url);
					exists = file.isFile() && file.exists();
				}
			}
		} catch(Exception e) {
			// file does not exists
		}
		return(exists);
	}
    
}
