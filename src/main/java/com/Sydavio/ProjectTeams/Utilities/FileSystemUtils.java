package com.Sydavio.ProjectTeams.Utilities;

import android.content.Context;

import java.io.File;

/**
 * File system operations
 */
public class FileSystemUtils extends com.Sydavio.Core.Utilities.FileSystemUtils {

	/**
	 * Folder in external storage where all of our stuff is stored.
	 */
    private static final String RootFolderName = "SydavioProjectTeams";

	@Override
	public File getRootProjectFolder(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; the File
        // constructor then treats the folder name as a relative path.
        File externalFilesDir = context.getExternalFilesDir(null);
        return new File(externalFilesDir, RootFolderName);
	}

    @Override
    public String getRootFolderName() {
        return RootFolderName;
    }

}
