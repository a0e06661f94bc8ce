/*
 * Gives the shared mobile messages base this app's settings: one shared instance and the protocol
 * versions the client offers.
 */
package com.Sydavio.ProjectTeams.Integration;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Integration.WebServicesUtil;

public class ProjectTeamsMobileMessages extends MobileMessages
{
    // The Singleton "pattern":
    public static ProjectTeamsMobileMessages getInstance()
    {
        return com.Sydavio.ProjectTeams.Integration.ProjectTeamsMobileMessages.SingletonHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * built lazily and only once.
     */
    protected static class SingletonHolder 
    {
        public static final ProjectTeamsMobileMessages instance = new ProjectTeamsMobileMessages();
    }

    public int[] getClientVersions()
    {
        // The only client version of this app is "1000"
        return new int[] { WebServicesUtil.SydavioProtocolVersions.Version100 };
    }


    public static class MethodName
    {
    }
}
