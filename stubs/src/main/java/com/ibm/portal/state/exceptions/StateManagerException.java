// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.exceptions;

/** A state manager could not be had. */
public class StateManagerException extends StateException {

	private static final long serialVersionUID = 1L;

	public StateManagerException(String message) {
		super(message);
	}

	public StateManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
