// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state;

import com.ibm.portal.state.accessors.portlet.PortletTargetAccessorController;
import com.ibm.portal.state.service.StateManagerService;

/** The state manager of a portlet request. */
public interface PortletStateManager extends StateManagerService {

	PortletTargetAccessorController getPortletTargetAccessorController(StateHolderController state);
}
