/*
 * Answers user-info queries for one request by combining the portlet USER_INFO map stored on the
 * servlet request with the PUMA profile of the current user, fetched through JNDI in the
 * constructor. Attribute lookups try the fixed keys, then the map, then a single-attribute PUMA
 * query; failures are logged and give null or a shorter name list.
 */
package com.valvatia.portlet.util;

import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.webapp.util.UserInfo;
import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.um.PumaProfile;
import com.ibm.portal.um.User;
import com.ibm.portal.um.portletservice.PumaHome;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

public class WPUserInfo  implements UserInfo {

  /**
   * Key answered with the id passed to the constructor and always present in the known attribute
   * names.
   */
  public static String USER_ID = "User";
  
  protected String user = null;
  private Map<String,Object> userAttributes = null; 
  private PumaProfile pp = null;
  private User userObj = null;

  
  public WPUserInfo(String user, HttpServletRequest request) {
    this.user = user;
    this.userAttributes = (Map)request.getAttribute(PortletRequest.USER_INFO);
    try {
        Context ctx = new InitialContext();
        PortletServiceHome psh  = (PortletServiceHome) ctx.lookup("portletservice/com.ibm.portal.um.portletservice.PumaHome");
        if(psh != null) {
	        PumaHome service = (PumaHome)psh.getPortletService(PumaHome.class);
	        pp = service.getProfile((PortletRequest)request.getAttribute("valvatia.portlet.portletRequest"));
	        userObj = pp.getCurrentUser();
        }
    } catch (Exception e) {
    	   // A failed lookup leaves pp and userObj null, and the methods below then rely only on
    	   // the USER_INFO map.
    	   LogEvent.writeLogEntry(5, 1, e);
    }
  }
  public String getUserID() {
    return user;
  }

  public Iterator<String> getKnownAttributeNames() {
    Vector<String> names = new Vector<String>();
    
    try {
        if (pp != null) {
        	   Iterator iterator = pp.getDefinedUserAttributeNames().iterator();
        	   while(iterator.hasNext()) {
        	   	String name = (String)iterator.next();
        	   	names.add(name);
        	   }
        }
    } catch (Exception pe) {
    	   LogEvent.writeLogEntry(5, 1, pe);
    }
    if(userAttributes != null) {
    	   // Names defined both in PUMA and in the map appear twice; only USER_ID is checked for
    	   // duplicates.
    	   names.addAll(userAttributes.keySet());
    }
    if(!names.contains(USER_ID)) {
        names.add(USER_ID);
    }
    return names.iterator();
  }

  /**
   * @see com.valvatia.webapp.util.UserInfo#getAttribute(String)
   */
  public Object getAttribute(String key) {
	Object retval = null;
	try {
		if(USER_ID.equals(key)) {
			retval = user;
		}
		else if("identifier".equals(key) && userObj != null) {
			retval = pp.getIdentifier(userObj);
		}
		else if(userAttributes != null) {
			retval = userAttributes.get(key);
		}
		// Reached whenever the earlier branches gave null, so a key such as "mail" missing from
		// the map is fetched from PUMA alone, as a one-element attribute list.
		if(retval == null && pp != null) {
			ArrayList<String> l = new ArrayList<String>(1);
			l.add(key);
			Map m = pp.getAttributes(userObj, l);
			retval = m.get(key);
		}
	} catch (Exception e) {
		   LogEvent.writeLogEntry(5, 1, e);
	}
    return retval;
  }
}
