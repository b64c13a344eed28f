// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state;

/** Makes portal URLs. */
public interface URLFactory {

	/** A new URL whose state starts from the request's state; the callers pass null as context. */
	EngineURL newURL(Object context);

	void dispose();
}
