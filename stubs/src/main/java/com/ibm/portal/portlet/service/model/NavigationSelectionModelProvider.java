// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.portlet.service.model;

import com.ibm.portal.navigation.NavigationSelectionModel;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/** Portlet service: the navigation selection (current page) of a request. */
public interface NavigationSelectionModelProvider {

	NavigationSelectionModel getNavigationSelectionModel(PortletRequest request, PortletResponse response);
}
