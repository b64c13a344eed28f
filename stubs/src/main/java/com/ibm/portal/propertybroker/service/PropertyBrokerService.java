// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.propertybroker.service;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/** Portlet service: whether a property of the requesting portlet is wired to other portlets. */
public interface PropertyBrokerService {

	boolean areWiresActive(PortletRequest request, String propertyName) throws AccessFailedException;

	boolean areWiresActive(PortletRequest request, PortletResponse response, String propertyName)
			throws AccessFailedException;
}
