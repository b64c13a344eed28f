// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.portlet;

import com.ibm.portal.ObjectID;
import com.ibm.portal.state.StateHolderController;

public interface PortletAccessorFactory {

	PortletAccessorController getPortletAccessorController(ObjectID window, StateHolderController state);
}
