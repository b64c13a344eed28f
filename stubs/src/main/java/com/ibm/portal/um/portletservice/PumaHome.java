// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.um.portletservice;

import com.ibm.portal.um.PumaLocator;
import com.ibm.portal.um.PumaProfile;

import javax.portlet.PortletRequest;

/** Portlet service: the user management (PUMA) views of a request. */
public interface PumaHome {

	PumaProfile getProfile(PortletRequest request);

	PumaLocator getLocator(PortletRequest request);
}
