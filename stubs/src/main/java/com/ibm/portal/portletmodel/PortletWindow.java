// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.portletmodel;

import com.ibm.portal.ObjectID;

/** A portlet window on a portal page. */
public interface PortletWindow {

	ObjectID getObjectID();
}
