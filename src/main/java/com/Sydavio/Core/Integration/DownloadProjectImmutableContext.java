/*
 * Holds the project-wide download settings that every callable reads through Value().
 * ResetDownloadProjectContext creates the single instance on its first call and afterwards
 * overwrites its fields in place, so references obtained earlier see the new values. Value()
 * returns null until the first reset, and call() dereferences that result, so InitExecutorService
 * must run before any download callable.
 */
package com.Sydavio.Core.Integration;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.Utilities.Installation;

public class DownloadProjectImmutableContext 
{
    private static DownloadProjectImmutableContext _projectContext; 
    
    public DbAdapter DbAdapter;
    public Project Project;
    public Installation.ClientAppInformation ClientInfo;
    public String ServerName;
    public String ProjectId;
    public String ProjectName;
    public String UserToken;
    
    public static void ResetDownloadProjectContext(DbAdapter dbAdapter, Project project, String serverName, Installation.ClientAppInformation clientInfo, String projectId, String projectName, String userToken)
    {
        // Only the first call creates the instance; later calls reuse it.
        if (_projectContext == null)
        {
            _projectContext = new DownloadProjectImmutableContext();
        }

        _projectContext.DbAdapter = dbAdapter;
        _projectContext.Project = project;
        _projectContext.ServerName = serverName;
        _projectContext.ClientInfo = clientInfo;
        _projectContext.ProjectId = projectId;
        _projectContext.ProjectName = projectName;
        _projectContext.UserToken = userToken; 
    }
    
    public static synchronized DownloadProjectImmutableContext Value()
    {
        return _projectContext;
    }
}
