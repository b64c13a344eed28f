package com.valvatia.ibmportal.profiles;

import com.valvatia.appserver.log4j.LogCategory;
import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.profiles.Profile;
import com.valvatia.profiles.ProfileSet;
import com.valvatia.profiles.SegmentList;
import com.valvatia.profiles.SelectionHandlerBase;
import com.valvatia.util.WrappedException;
import com.valvatia.webapp.ModelInstanceCreator;
import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.um.Group;
import com.ibm.portal.um.PumaLocator;
import com.ibm.portal.um.PumaProfile;
import com.ibm.portal.um.User;
import com.ibm.portal.um.portletservice.PumaHome;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Selects user profiles based on the user's group membership.
 */
public class WPSGroupProfileSelection extends SelectionHandlerBase implements SegmentList{
    /**
     * The category name differs from the class name. Log configuration must use the name given
     * here.
     */
    private LogCategory logger = LogCategory.getInstance(
            "valvatia.profile.selectionHandler.WPSJSR168GroupProfileSelection");

    /**
     * Resolved once in the constructor. getPumaProfile and getPumaLocator return null while it is
     * null.
     */
    private PumaHome pumaHome = null;

	/**
	 * This is the default constructor
	 */
	public WPSGroupProfileSelection() 
    {
        // this is to ensure this code is not instantiated if the WPS API is not found in the class path
        try
        {
            // A missing class makes forName throw. That failure, like the lookups below, ends up
            // wrapped in WrappedException, so this handler cannot be built without the portal API.
            Class clazz = Class.forName("com.ibm.portal.um.User");
            if(clazz == null)
            { 
                Throwable thr = new NoClassDefFoundError("com.ibm.portal.um.User");
                LogEvent.writeLogEntry(2, 9, thr);
                throw thr;
            }
            Context ctx = new InitialContext();
            
            // The PUMA portlet service must be bound under this JNDI name. Outside the portal the
            // lookup throws.
            PortletServiceHome psh = (PortletServiceHome)ctx.lookup("portletservice/com.ibm.portal.um.portletservice.PumaHome");
                       
            if (psh == null) {
                Throwable thr = new NamingException("portletservice/com.ibm.portal.um.portletservice.PumaHome");
                LogEvent.writeLogEntry(2, 9, thr);
                throw thr;
            }
    		pumaHome = (PumaHome)psh.getPortletService(PumaHome.class);
        }
        catch(Throwable thr)
        {
        	throw new WrappedException(thr);
        }
	}

	/**
	 * Select the profile for the user.  If an explicit profile name is given
	 * and it is a valid profile name then use it, else use the WPS user management API
	 * to determine the groups of the user and select the profile that is tied to one of
	 * those groups.  If no group is mapped to a profile in the profile set, then the
	 * "Default" profile is selected.
	 * 
	 * @return the profile name.
	 */	
    public String selectProfile(HttpServletRequest request,
                              ProfileSet profileSet,
                              String modelName,
                              String explicitProfileName,
                              ModelInstanceCreator modelInstanceCreator)
    {
		if(logger.isDebugEnabled())
	       logSelectionRequest(logger, request.getRemoteUser(), profileSet, modelName, explicitProfileName);
	
		// if user specified an explicit profile name, and it is a name of a valid profile
		// then use that.
		if (validateExplicitProfile(request, explicitProfileName, profileSet, null))
		{
			if (logger.isDebugEnabled())
		     	logger.debug("Using Explicit Profile Name: " + explicitProfileName);
		
		   return explicitProfileName;
	    }
	
	    // this will invoke the code that determines the profile based on the 
	    // users groups.
	    String profileName = getProfileForUser(profileSet.getName(), request);
	
		if (logger.isDebugEnabled())
		     logger.debug("Selected Profile: " + profileName);
			
		return profileName;
    }

	/**
	 * Returns the known segments of the profile set, which is always empty
	 * for this handler.
	 * 
	 * @param profileSet the profile set
	 * @return an iterator over an empty list
	 */
	public Iterator getSegments(ProfileSet profileSet) {
        // Groups are based on the actual user's group membership which is not
        // limited by the profile set. So this method really just returns an empty
        // list.
        List knownRoles = new ArrayList();

        // Always empty. Groups come from the user's live membership, not from the profile set.
        return knownRoles.iterator();
    }

    /**
     * Answers true/false based on whether the given segment meets the given profile 
     * criteria or not.
     * @return boolean
     */
    public boolean isSegmentInProfile(HttpServletRequest request, Profile profile, Iterator segments) {
        // Since the real intersection is between the
        // group the user is in, and a profile, we need to get the list of groups
        // the user is in, and then match that up to the profile. So disregard
        // segments and go back to the portlet request to get it.
        List groups = getUserGroups(request);
 
        // Group display names are compared with role names by List.contains, so the match is exact
        // and case-sensitive.
        Iterator roles = profile.getRoles();
        while (roles.hasNext()) {
            String role = (String)roles.next();
            if (groups.contains(role)){
                return true;
			}	
        }
        return false;
    }

    /**
     * This method will determine the Profile Name for the given request.
     * It will find the user's groups and return the matching profile name
     * Precondition: The group name and profile name should be the same 
     * profileSetName: the profile set name
     * request: the current request
     */
    protected String getProfileForUser(String profileSetName, HttpServletRequest request){
        // Stays "Default" when the request is null.
        String profileName = "Default";
        
        // If request is null, then do nothing
        if (request != null) 
        {
            // Get a list of groups for the user
            Iterator usersGroups = getUserSegments(request);

    	    // Get the profile of the profile set matching those groups
            profileName = getProfileBySegment(profileSetName, usersGroups);
        }

        return profileName;
    }

    /*
     * Returns the groups of the current user as segments.
     */ 
    public Iterator getUserSegments(HttpServletRequest request)
    {
        // Never null. On any failure the list is empty.
        return getUserGroups(request).iterator();
    }

    // Retrieves the display names of the groups the current user belongs to.
    // The group id is read by reflection.
    public List getUserGroups(HttpServletRequest request)
    {
        // from the user name get the groups it belongs to
        List returnGroups = new ArrayList();
        
        // portal methods may fail if no portlet request is found
        if(request != null)
        {
            // this is the current user.
            User currentUser = getCurrentUser(request);
            // Null when there is no portlet request attribute or the PUMA call failed. The result
            // is then an empty list.
            if(currentUser != null)
            {
                try
                {
                	// Null without a portlet request. The call below would then throw, and the
                	// catch returns an empty list.
                	PumaLocator pumaLocator = getPumaLocator(request);        
                	// true asks PUMA to include nested groups as well as direct membership.
                	List groups = pumaLocator.findGroupsByPrincipal(currentUser, true);
					Iterator iter = groups.iterator();
					while (iter.hasNext()) {
						Group wpsGroup = (Group) iter.next();
						// getId is called reflectively and cast to String. A failure here drops to
						// the catch, which keeps the groups added so far and skips the rest.
						String groupId = (String) MethodUtils.invokeMethod(wpsGroup, "getId", new Object[0]);
						// For example "cn=managers,o=corp" becomes "managers".
						String groupName = getDisplayName(groupId);
						returnGroups.add(groupName);
					}
                }
                catch(Throwable thr)
                {
                    // portal calls may fail when the portlet request is not available.
                    LogEvent.writeLogEntry(2, 9, thr);
                    // The full stack trace is logged at debug level only.
                    if(logger.isDebugEnabled())
                        logger.debug(thr.getMessage(), thr);
                }
            }
        }
        
        // The request may be null here, so the remote user is read only when it is present.
        if(logger.isDebugEnabled())
            logRoles(logger, request == null ? null : request.getRemoteUser(), "groups", returnGroups);

        return returnGroups;
    }
    
    // this uses the PUMA API to get the current user from the portlet request.
    private User getCurrentUser(HttpServletRequest request)
    {
        // getPumaProfile returns null without a portlet request. The resulting exception is
        // logged, and null is returned.
        User currentUser = null;
        try
        {
        	PumaProfile wpsProfile = getPumaProfile(request);
        	currentUser = wpsProfile.getCurrentUser();
        }
        catch(Throwable thr)
        {
            // portal calls may fail when the portlet request is not available.
            LogEvent.writeLogEntry(2, 9, thr);
        }
        
        return currentUser;
    }
    
	/**
	 * Null if the request, pumaHome or the portlet request attribute is missing.
	 */
	private PumaProfile getPumaProfile(HttpServletRequest request) {
		PumaProfile profile = null;
		if ((request != null) && (pumaHome != null)){
			PortletRequest portletRequest = (PortletRequest) request.getAttribute("valvatia.portlet.portletRequest");
			if(portletRequest != null) {
				profile =  pumaHome.getProfile(portletRequest);
			}
		}
		return profile;
	}


	/**
	 * Null if the request, pumaHome or the portlet request attribute is missing.
	 */
	private PumaLocator getPumaLocator(HttpServletRequest request) {
		PumaLocator locator = null;
		if ((request != null) && (pumaHome != null)){
			PortletRequest portletRequest = (PortletRequest) request.getAttribute("valvatia.portlet.portletRequest");
			if(portletRequest != null) {
				locator =  pumaHome.getLocator(portletRequest);
			}
		}
		return locator;
	}

    // returns the value of the first attribute of a distinguished name, or the id itself
    private String getDisplayName(String id) {
		// Takes the text between the first '=' and the first ','. For example
		// "cn=admins,ou=groups" gives "admins", "cn=admins" gives "admins", and "admins" stays
		// "admins". Any ',' must come after the first '=', or substring throws.
		String commonName = id;
		int begin = id.indexOf("=");
		if (begin != -1) {
			int end = id.indexOf(",");
			if (end == -1) {
				end = id.length();
			}
			commonName = id.substring(begin + 1, end);
		}
		return commonName;
	}
}
