/*
 * Keeps outer-session attributes in the portlet session's application scope, which the portlet API
 * shares with servlets of the same web application. Neither method uses the WebAppAccess argument.
 */
package com.valvatia.portlet.util;

import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.util.OuterSessionAccessor;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

public class JSR168OuterSessionAccessor extends OuterSessionAccessor {
	protected PortletRequest portletRequest;

	public JSR168OuterSessionAccessor( PortletRequest portletRequest ) {
		this.portletRequest = portletRequest;
	}

	/*
	* @see com.valvatia.webapp.util.OuterSessionAccessor#getAttribute(com.valvatia.webapp.WebAppAccess, java.lang.String)
	*/
	public Object getAttribute( WebAppAccess wa, String key ) {
		Object value = null;
		// Passing false avoids creating a session just to read; with no session the result is
		// null.
		PortletSession portletSession = portletRequest.getPortletSession( false );
		if ( portletSession != null ) {
			value = portletSession.getAttribute( key, PortletSession.APPLICATION_SCOPE );
		}
		return value;
	}

	/*
	* @see com.valvatia.webapp.util.OuterSessionAccessor#setAttribute(com.valvatia.webapp.WebAppAccess, java.lang.String, java.lang.Object)
	*/
	public void setAttribute( WebAppAccess wa, String key, Object value ) {
		// Unlike the read, getPortletSession() here creates a session if none exists, so a write
		// always has a session to go into.
		portletRequest.getPortletSession().setAttribute( key, value, PortletSession.APPLICATION_SCOPE );
	}

}
