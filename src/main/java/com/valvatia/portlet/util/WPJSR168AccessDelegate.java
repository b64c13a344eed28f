/*
 * Adapts the portal's PUMA user-management services to the AccessDelegate interface. The
 * constructor resolves a PumaHome once through JNDI, and each query then asks it for a PumaProfile
 * or PumaLocator bound to the portlet request stored on the current web app access's servlet
 * request. Portal users, groups and members are wrapped in the access impl User, Group or
 * Principal types, each with an id and a display name cut from that id. Most lookups wrap any
 * failure in WrappedException, while getCurrentUser and getCurrentUserID only log failures. When
 * no portlet request is reachable, the profile and locator come back null, so the queries fail.
 */
package com.valvatia.portlet.util;

import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.util.StringUtil;
import com.valvatia.util.WrappedException;
import com.valvatia.util.access.AccessDelegate;
import com.valvatia.util.access.Principal;
import com.valvatia.util.access.User;
import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.engine.CurrentWebAppAccessStack;
import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.um.Group;
import com.ibm.portal.um.PumaLocator;
import com.ibm.portal.um.PumaProfile;
import com.ibm.portal.um.portletservice.PumaHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.MethodUtils;

/**
 * AccessDelegate implementation for portlets, backed by the
 * WebSphere Portal PUMA services.
 */
public class WPJSR168AccessDelegate implements AccessDelegate {

  /**
   * Searched with the "*" value by getGroups() and getUsers() to list every group or user.
   */
  private static final String CN_ATTRIBUTE = "cn";

  // Puma services home; initialized by the constructor
  private PumaHome pumaHome = null;

  /**
   * Default constructor; looks up the PUMA home portlet service.
   */
  public WPJSR168AccessDelegate() {

    // Any lookup failure, including a missing service home, becomes a WrappedException, so
    // construction fails outright instead of producing a delegate with no PumaHome.
    try {
      Context ctx = new InitialContext();
      PortletServiceHome serviceHome = (PortletServiceHome) ctx.lookup("portletservice/com.ibm.portal.um.portletservice.PumaHome");
      if (serviceHome == null) {
        // Turns a null lookup result into an exception so the catch below wraps it like any other
        // lookup failure.
        throw new RuntimeException();
      }
      pumaHome = (PumaHome) serviceHome.getPortletService(PumaHome.class);
    } catch (Throwable t) {
      throw new WrappedException(t);
    }
  }

  /**
   * @see com.valvatia.util.access.AccessDelegate#getAttributes(Principal, List)
   */
  public Map getAttributes(Principal principal, List attributeNames) {
    // Stays the shared immutable empty map when the principal has no backing object, so callers
    // must not add to the result.
    Map results = Collections.EMPTY_MAP;
    PumaProfile pumaProfile = getPumaProfile();
    // The backing object must be a portal Principal; this cast sits outside the try, so a wrong
    // type surfaces as ClassCastException rather than WrappedException.
    com.ibm.portal.um.Principal wpsPrincipal = (com.ibm.portal.um.Principal) principal.getBackingObject();
    if (wpsPrincipal != null) {
      try {
        results = pumaProfile.getAttributes(wpsPrincipal, attributeNames);
      } catch (Throwable t) {
        throw new WrappedException(t);
      }
    }
    return results;
  }

  /**
   * @see com.valvatia.util.access.AccessDelegate#getUserAttributeNames()
   */
  public List getUserAttributeNames() {
    List names = null;
    try {
	  PumaProfile pumaProfile = getPumaProfile();
      names = pumaProfile.getDefinedUserAttributeNames();
    } catch (Throwable t) {
      throw new WrappedException(t);
    }
    return names;
  }

  public User getCurrentUser() {

    // Failures are logged, not thrown; if one happens before the User is built, the caller
    // receives null.
    com.valvatia.util.access.impl.User user = null;
    try {
	  PumaProfile pumaProfile = getPumaProfile();
      com.ibm.portal.um.User wpsUser = pumaProfile.getCurrentUser();
	  String id = getPrincipalID(pumaProfile, wpsUser);
      // If getId could not be read, id is null and getDisplayName throws, which the catch logs, so
      // null is returned.
      String displayName = getDisplayName(id);
      user = new com.valvatia.util.access.impl.User(id, wpsUser);
      user.setDisplayName(displayName);

    } catch (Throwable t) {
      LogEvent.writeLogEntry(2, 1, t);
    }
    return user;
  }

  /**
   * @see com.valvatia.util.access.AccessDelegate#getCurrentUserID()
   */
  public String getCurrentUserID() {
    String userID = null;

    try {
	  PumaProfile pumaProfile = getPumaProfile();
      com.ibm.portal.um.User user = pumaProfile.getCurrentUser();
	  if (user != null) {
        userID = getPrincipalID(pumaProfile, user);    
      }
    } catch (Throwable t) {
      LogEvent.writeLogEntry(2, 1, t);
    }
    return userID;
  }

  /**
   * @see com.valvatia.util.access.AccessDelegate#isUserInGroup(String, String)
   */
  public boolean isUserInGroup(String userName, String groupName) {

    // Empty user or group names answer false without any portal query.
    if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(groupName)) {
      return false;
    }
    
    try {
      PumaLocator pumaLocator = getPumaLocator();
	  PumaProfile pumaProfile = getPumaProfile();

      com.ibm.portal.um.User user = pumaLocator.findUserByIdentifier(userName);

      if (user != null) {
        //get group list
        List groups = pumaLocator.findGroupsByPrincipal(user, true);
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
          Group group = (Group) iter.next();
          String groupID = getPrincipalID(pumaProfile, group);
          // Group ids whose getId call failed are skipped, and the match ignores case, so
          // "Editors" matches an id of "editors".
          if ((groupID != null)
          		&& (groupID.equalsIgnoreCase(groupName))) {
          	return true;
          }
        }
      }
    } catch (Throwable t) {
      throw new WrappedException(t);
    }

    return false;
  }

  /**
   * @see com.valvatia.util.access.AccessDelegate#getGroups(String)
   */
  public List getGroups(String userName) {

    // A fresh mutable list is returned, empty for an empty name or a user the locator does not
    // find.
    List usersGroups = new ArrayList();
    if (StringUtil.isEmpty(userName)) {
      return usersGroups;
    }

    try {
      PumaLocator pumaLocator = getPumaLocator();
	  PumaProfile pumaProfile = getPumaProfile();

      com.ibm.portal.um.User user = pumaLocator.findUserByIdentifier(userName);

      if (user != null) {
        List groups = pumaLocator.findGroupsByPrincipal(user, true);
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
          Group wpsGroup = (Group) iter.next();
          String id = getPrincipalID(pumaProfile, wpsGroup);    

          String displayName = getDisplayName(id);
          com.valvatia.util.access.impl.Group group = new com.valvatia.util.access.impl.Group(id, wpsGroup);
          group.setDisplayName(displayName);
          usersGroups.add(group);
        }
      }
    } catch (Throwable t) {
      throw new WrappedException(t);
    }

    return usersGroups;
  }

  /**
   * @see com.valvatia.util.access.AccessDelegate#getGroupMembers(String, boolean)
   */
  public List getGroupMembers(String groupName, boolean nested) {

    List groupMembers = new ArrayList();
    if (StringUtil.isEmpty(groupName)) {
      return groupMembers;
    }

    try {
      PumaLocator pumaLocator = getPumaLocator();
	  PumaProfile pumaProfile = getPumaProfile();

      Group wpsGroup = pumaLocator.findGroupByIdentifier(groupName);

      if (wpsGroup != null) {
        // The nested flag is passed straight through to the locator's member search.
        List members = pumaLocator.findMembersByGroup(wpsGroup, nested);
        Iterator iter = members.iterator();

        while (iter.hasNext()) {
          com.ibm.portal.um.Principal wpsPrincipal = (com.ibm.portal.um.Principal) iter.next();
          String id = getPrincipalID(pumaProfile, wpsPrincipal);    
          String displayName = getDisplayName(id);
          com.valvatia.util.access.impl.Principal principal = null;

          // Users and groups keep their specific wrapper type; any other principal kind becomes a
          // plain Principal, and all get the same id and display-name treatment.
          if (wpsPrincipal instanceof com.ibm.portal.um.User) {
            principal = new com.valvatia.util.access.impl.User(id, wpsPrincipal);
          } else if (wpsPrincipal instanceof Group) {
            principal = new com.valvatia.util.access.impl.Group(id, wpsPrincipal);
          } else {
            principal = new com.valvatia.util.access.impl.Principal(id, wpsPrincipal);
          }
          principal.setDisplayName(displayName);
          groupMembers.add(principal);
        }
      }

    } catch (Throwable t) {
      throw new WrappedException(t);
    }

    return groupMembers;
  }

  /**
   * @see com.valvatia.util.access.AccessDelegate#getGroups()
   */
  public List getGroups() {

    return findGroupsByAttribute(CN_ATTRIBUTE, "*");
  }
  
  /**
   * @see com.valvatia.util.access.AccessDelegate#findGroupsByAttribute(String, String)
   */
  public List findGroupsByAttribute(String attribute, String value) {

    List groups = new ArrayList();
    
    try {
      PumaLocator pumaLocator = getPumaLocator();
	  PumaProfile pumaProfile = getPumaProfile();

      List wpsGroups = pumaLocator.findGroupsByAttribute(attribute, value);
      Iterator iter = wpsGroups.iterator();
      
      while (iter.hasNext()) {
        Group wpsGroup = (Group) iter.next();
        // Here the id comes from the profile's getIdentifier, not the reflective getId used by the
        // per-user and per-group lookups.
        String id = pumaProfile.getIdentifier(wpsGroup);    
        String displayName = getDisplayName(id);
        com.valvatia.util.access.impl.Group group = new com.valvatia.util.access.impl.Group(id, wpsGroup);
        group.setDisplayName(displayName);
        groups.add(group);
      }
    } catch (Throwable t) {
      throw new WrappedException(t);
    }

    return groups;
  }
  
  /**
   * @see com.valvatia.util.access.AccessDelegate#getUsers()
   */
  public List getUsers() {

    return findUsersByAttribute(CN_ATTRIBUTE, "*");
  }
  
  /**
   * @see com.valvatia.util.access.AccessDelegate#findUsersByAttribute(String, String)
   */
  public List findUsersByAttribute(String attribute, String value) {

    List users = new ArrayList();
    
    try {
      PumaLocator pumaLocator = getPumaLocator();
	  PumaProfile pumaProfile = getPumaProfile();

      List wpsUsers = pumaLocator.findUsersByAttribute(attribute, value);
      Iterator iter = wpsUsers.iterator();
      
      while (iter.hasNext()) {
        com.ibm.portal.um.User wpsUser = (com.ibm.portal.um.User) iter.next();
        String id = pumaProfile.getIdentifier(wpsUser);    
        String displayName = getDisplayName(id);
        com.valvatia.util.access.impl.User user = new com.valvatia.util.access.impl.User(id, wpsUser);
        user.setDisplayName(displayName);
        users.add(user);
      }
    } catch (Throwable t) {
      throw new WrappedException(t);
    }

    return users;
  }
  
  /**
   * @see com.valvatia.util.access.AccessDelegate#areNamesCaseSensitive()
   */
  public boolean areNamesCaseSensitive() {
    // Tells callers to compare names ignoring case, which isUserInGroup does.
    return false;
  }

  /**
   * Get the PumaLocator that we need for queries.
   * @return PumaLocator
   */
  private PumaLocator getPumaLocator() {

    // Null when no portlet request is reachable; callers then throw NullPointerException inside
    // their try and wrap or log it.
    PumaLocator pumaLocator = null;
    PortletRequest portletRequest = getPortletRequest();
    if (portletRequest != null) {
      pumaLocator = pumaHome.getLocator(portletRequest);
    }
    return pumaLocator;
  }

  /**
   * Get the PumaProfile that we need for queries.
   * @return PumaProfile
   */
  private PumaProfile getPumaProfile() {

    PumaProfile pumaProfile = null;
    PortletRequest portletRequest = getPortletRequest();
    if (portletRequest != null) {
      pumaProfile = pumaHome.getProfile(portletRequest);
    }
    return pumaProfile;
  }

  /**
   * Returns the PortletRequest of the servlet request identified by pre-seeded
   * attributes
   */
  private PortletRequest getPortletRequest() {

    PortletRequest portletRequest = null;
    // Uses the top entry of the web app access stack; an empty stack or a missing pumaHome yields
    // no request.
    WebAppAccess webAppAccess = CurrentWebAppAccessStack.peek();

    if ((webAppAccess != null) && (pumaHome != null)) {
      HttpServletRequest request = webAppAccess.getHttpServletRequest();
      if (request != null) {
        // The portlet request must already be stored under this attribute; without it the result
        // is null.
        portletRequest = (PortletRequest) request.getAttribute("valvatia.portlet.portletRequest");
      }
    }
    return portletRequest;
  }

  /**
   * Takes the text between the first '=' and the first ',' (or the end), so "cn=editors,o=site"
   * gives "editors" and "editors" stays as is; a comma before the '=' makes substring throw, and a
   * null id throws NullPointerException.
   */
  private String getDisplayName(String id) {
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

  /**
   * The profile argument is not used; the id is read reflectively and is null, with the failure
   * logged, when getId cannot be called.
   */
  private String getPrincipalID(PumaProfile pumaProfile, com.ibm.portal.um.Principal principal) {
	  // Use reflection to call principal.getId
	  return invokeMethod(principal, "getId");
  }

  // Invokes a no-argument String method reflectively; failures are logged and yield null
  private String invokeMethod(com.ibm.portal.um.Principal principal, String methodName) {
	  String result = null;
	  try {
		  // MethodUtils finds an accessible no-argument method of that name; a missing method or a
		  // non-String result throws, which is logged and leaves null.
		  result = (String)MethodUtils.invokeMethod(principal, methodName, new Object[0]);
	  } catch (Throwable t) {
		  LogEvent.writeLogEntry(2, 1, t);	
	  }
	  return result;
  }
}
