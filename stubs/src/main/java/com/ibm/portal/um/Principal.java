// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.um;

/** A user or a group of the portal's user registry. */
public interface Principal {
}
