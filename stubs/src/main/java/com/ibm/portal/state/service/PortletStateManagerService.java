// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.service;

import com.ibm.portal.state.PortletStateManager;
import com.ibm.portal.state.exceptions.StateManagerException;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/** Portlet service: the state manager of a portlet request. */
public interface PortletStateManagerService {

	PortletStateManager getPortletStateManager(PortletRequest request, PortletResponse response)
			throws StateManagerException;
}
