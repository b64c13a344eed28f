// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.navigation;

/** The navigation as seen by one request. */
public interface NavigationSelectionModel {

	/** The selected node (a NavigationNode). */
	Object getSelectedNode();
}
