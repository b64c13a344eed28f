// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.portlet.service.model;

import com.ibm.portal.portletmodel.PortletWindow;

import javax.portlet.PortletRequest;

/** Portlet service: the portlet window a request is for. */
public interface PortletModelProvider {

	PortletWindow getCurrentPortletWindow(PortletRequest request);
}
