// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.portlet;

import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

/** The state of one portlet window in a URL state. */
public interface PortletAccessorController {

	void setPortletMode(PortletMode mode);

	void setWindowState(WindowState state);

	/** The window's parameters (name to String[]); changes go into the URL. */
	Map<String, String[]> getParameters();

	void dispose();
}
