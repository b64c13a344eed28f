package com.valvatia.ibmportal.profiles;

import com.valvatia.appserver.log4j.LogCategory;
import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.profiles.Profile;
import com.valvatia.profiles.ProfileSet;
import com.valvatia.profiles.SelectionHandlerBase;
import com.valvatia.webapp.ModelInstanceCreator;
import com.valvatia.webapp.engine.WebAppRuntimeException;
import com.ibm.websphere.personalization.ContentSpot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Picks a profile from the user's WebSphere Portal personalization roles, asked through
 * ContentSpot. A role selects the profile that has the same name.
 */
public class WPPZNRoleProfileSelection extends SelectionHandlerBase {
    private LogCategory logger = LogCategory.getInstance(
            "valvatia.profile.selectionHandler.WPPZNRoleProfileSelection");

    /**
     * Built on the first isProfiledAs call and kept for the life of this handler. Its portlet
     * request, content spot name and rule name are the ones current at that first call.
     */
    private ContentSpot spot = null;

    // optional rule and content spot names; null keeps the ContentSpot defaults.
    private String contentSpotName = null;
    private String ruleName = null;
    
    // property keys used to customize the rule and content spot names
    private static final String RULE_NAME = "wp.pzn.rule.name";
    private static final String CONTENT_SPOT_NAME = "wp.pzn.contentspot.name";

    /**
     * This is the default constructor
     */
    public WPPZNRoleProfileSelection() {
        // this is to ensure this code is not instantiated if the ContentSpot API is not found in the class path
        try{
            // A missing class makes forName throw. The catch below wraps that, so construction
            // fails at once instead of each later role check failing.
            Class c = Class.forName("com.ibm.websphere.personalization.ContentSpot");
            if(c == null)
            { 
                Throwable thr = new NoClassDefFoundError("com.ibm.websphere.personalization.ContentSpot");
                LogEvent.writeLogEntry(2, 9, thr);
                throw thr;
            }
        }catch(Throwable thr){
            // Every failure, Errors included, reaches the caller as a WebAppRuntimeException.
            throw new WebAppRuntimeException(thr);
        }
	}
	
	/** 
	 * loads the rule name and content spot name from the given properties.
	 */
	public void init(Map properties) {
	    // A missing key leaves the field null, and the ContentSpot default is kept. Values read
	    // after the cached spot exists are not applied to it.
	    ruleName = (String)properties.get(RULE_NAME);
	    contentSpotName = (String)properties.get(CONTENT_SPOT_NAME);     
    }

	/**
	 * Select the profile for the user.  If an explicit profile name is given
	 * and it is a valid profile name then use it, else use the WP personalization
	 * API to determine the appropriate role for the user and select the profile
	 * that is tied to that role.
	 * If no explicit profile is specified, then get the list of roles for the current user, and
	 * find a role that matches one of the  pulldown items in the expression assistant
	 * that are defined in the profile set. if found then select the profile named the same as the
	 * role and return 'name' of that profile.
	 * If no profile is found, return the
	 * name as "Default'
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
	    // users role.
	    String profileName = getProfileForUser(profileSet.getName(), request);
	
		if (logger.isDebugEnabled())
		     logger.debug("Selected Profile: " + profileName);
			
		return profileName;
    }

    /**
     * Answers true/false based on whether the given segment meets the given profile 
     * criteria or not.
     * @return boolean
     */
    public boolean isSegmentInProfile(HttpServletRequest request, Profile profile, Iterator segments) {
        // The segments argument is not used. Each role of the profile is checked live, and the
        // first match returns true. A profile with no roles gives false.
        Iterator roles = profile.getRoles();
        while (roles.hasNext()) {
            String role = (String)roles.next();
            if (isProfiledAs(role, request)){
                return true;
			}	
        }
        return false;
    }

    /**
     * This method will determine the Profile Name for the given request.
     * It will find the user's roles and return the matching profile name
     * Precondition: The role name and profile name should be the same 
     * profileSetName: the profile set name
     * request: the current request
     */
    protected String getProfileForUser(String profileSetName, HttpServletRequest request){
        // Returned as is when the request is null.
        String profileName = "Default";
		
        // If request is null, then do nothing
        if (request != null) 
        {
            // Get a list of segments in use
            Iterator segmentsInUse = profileStorageManager.getSegmentsInUse(profileSetName).iterator();
            
            // Get a list of segments for the user
            Iterator usersRoles = getUserSegments(request, segmentsInUse);
    
    	    // Get the profile of the profile set matching those segments
            profileName = getProfileBySegment(profileSetName, usersRoles);
        }

        return profileName;
    }


	/**
	 * Keeps the roles the user holds, in the order the iterator gives them. Only roles the profile
	 * set uses are queried. With no match the iterator is empty.
	 */
	public Iterator getUserSegments(HttpServletRequest request, Iterator segmentsInUseIter) {
        
		// Create an empty list to hold the user's roles
	    List pznRoles = new ArrayList();
	    
		while (segmentsInUseIter.hasNext()) {
			
			// Get one of the roles in use by the profile set
			String pznProfileName = (String)segmentsInUseIter.next();

			// Determine if the user belongs to this role
			if (isProfiledAs(pznProfileName, request)) {
					
				// add the profile to the list
				pznRoles.add(pznProfileName);
			}
		}
			
		return pznRoles.iterator();		
	}
    
    /*
     * This is the method which will use the content spot API to check the PZN roles for this user.
    */ 
   protected boolean isProfiledAs(String pznProfileName, HttpServletRequest request) 
   {
       // Any Throwable is logged and answered as false. This includes a missing or wrongly typed
       // portlet request attribute, so a failed check reads as "not in role".
       try{
               
           // cache the ContentSpot object...
           if(spot  == null){
               // Taken from the request that first reaches this point and reused for all later
               // checks.
               PortletRequest portletRequest = (PortletRequest)request.getAttribute("valvatia.portlet.portletRequest");
               spot = new ContentSpot();
               spot.setRequest(portletRequest);

               if(contentSpotName != null)
                  spot.setContentSpotName(contentSpotName);
               if(ruleName != null)
                  spot.setRuleName(ruleName);
           }
                        
            return spot.isProfiledAs(pznProfileName);
            
      }catch(Throwable thr){
            LogEvent.writeLogEntry(2, 9, thr);
      }
      return false;
   } // end isProfiledAs
}
