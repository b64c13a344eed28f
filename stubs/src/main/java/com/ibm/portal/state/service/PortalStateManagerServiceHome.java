// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.service;

import com.ibm.portal.state.exceptions.StateManagerException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** JNDI portal:service/state/PortalStateManager: the state manager of a servlet request. */
public interface PortalStateManagerServiceHome {

	StateManagerService getPortalStateManagerService(HttpServletRequest request, HttpServletResponse response)
			throws StateManagerException;
}
