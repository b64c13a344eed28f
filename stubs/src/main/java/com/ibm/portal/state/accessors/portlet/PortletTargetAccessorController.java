// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.portlet;

import com.ibm.portal.ObjectID;

/** The portlet window a URL targets, for an action or a render. */
public interface PortletTargetAccessorController {

	void setActionTarget(ObjectID window);

	void setRenderTarget(ObjectID window);

	void dispose();
}
