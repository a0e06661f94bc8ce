/*
 * Per-file record shared by a callable and the collector; the constructor leaves File,
 * ProjectFilePath and Status null, so creators must set Status before use.
 */
package com.Sydavio.Core.Integration;

import java.io.File;

public class DownloadOneFileContentContext 
{
    public DownloadOneFileContentContext()
    {
        Canceled = false;
        FileContentDownloadURL = ""; 
    }
    
    public File File;
    
    public String ProjectFilePath;   
    public String FileContentDownloadURL;   
    
    public FileDownload.FileDownloadStatus Status;
    
    public boolean Canceled;
}
