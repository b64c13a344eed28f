// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.navigation;

import com.ibm.portal.ObjectID;

/** A node of the portal's navigation: a page. */
public interface NavigationNode {

	ObjectID getObjectID();
}
