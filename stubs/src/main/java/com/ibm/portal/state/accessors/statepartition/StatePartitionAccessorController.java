// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.accessors.statepartition;

/** The state partition of a URL (a new one makes the URL open a new browser window's state). */
public interface StatePartitionAccessorController {

	void includeStatePartitionId();

	void dispose();
}
