// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.portlet.service;

/** Looked up in JNDI as portletservice/&lt;service interface name&gt;; hands out the service. */
public interface PortletServiceHome {

	Object getPortletService(Class<?> serviceClass);
}
