// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.solo;

import com.ibm.portal.ObjectID;

/** The portlet window shown alone (solo) by a URL. */
public interface SoloAccessorController {

	void setSoloPortlet(ObjectID window);

	void dispose();
}
