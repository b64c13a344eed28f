// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state;

/** The changeable portal state of a URL; the accessor factories hand out controllers for parts of it. */
public interface StateHolderController {
}
