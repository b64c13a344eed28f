// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.portlet;

import com.ibm.portal.state.StateHolderController;

public interface PortletTargetAccessorFactory {

	PortletTargetAccessorController getPortletTargetAccessorController(StateHolderController state);

	/** Removes the action or render target from the state (the callers look this method up reflectively). */
	void removePortletTarget(StateHolderController state);
}
