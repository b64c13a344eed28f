/*
 * Adapts the portlet user-info map, read from a servlet request attribute, to the UserInfo
 * interface. It adds a USER_ID attribute that always resolves to the user passed to the
 * constructor, ahead of any map entry with that key.
 */
package com.valvatia.portlet.util;

import com.valvatia.webapp.util.UserInfo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

public class PortalUserInfo implements UserInfo
{
	public static String USER_ID = "User";
	protected String user = null;
	private HttpServletRequest request = null;
	private Map<String, Object> userAttributes = null;
	private String[] attributeNames = { USER_ID };

	/**
	 * Constructor for PortalUserInfo
	 */
	public PortalUserInfo(String user, HttpServletRequest request)
	{
		this.user = user;
		this.request = request;

		// Null when the request has no USER_INFO attribute; both getKnownAttributeNames and
		// getAttribute check for that case.
		userAttributes = (Map<String, Object>) request.getAttribute(PortletRequest.USER_INFO);

	}

	/* (non-Javadoc)
	 * @see com.valvatia.webapp.util.UserInfo#getUserID()
	 */
	public String getUserID()
	{
		return user;
	}

	/* (non-Javadoc)
	 * @see com.valvatia.webapp.util.UserInfo#getKnownAttributeNames()
	 */
	public Iterator<String> getKnownAttributeNames()
	{
		if (userAttributes == null)
		{
			return Arrays.asList(attributeNames).iterator();
		}
		else
		{
			Vector<String> v = new Vector<String> (userAttributes.keySet()); 

			// Added after the map keys, so a map key equal to USER_ID is listed twice.
			v.addElement(attributeNames[0]);
			return v.iterator();

		}
	}

	/* (non-Javadoc)
	 * @see com.valvatia.webapp.util.UserInfo#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String key)
	{
		if (USER_ID.equals(key))
		{
			return user;
		}
		else if (userAttributes != null)
		{
			return userAttributes.get(key);
		}
		else
		{
			return null;
		}
	}

}
