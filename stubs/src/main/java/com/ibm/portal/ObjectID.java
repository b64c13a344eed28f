// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal;

/** Identifies a portal resource: a page, a portlet window, a credential segment. */
public interface ObjectID {
}
