// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.exceptions;

/** A portal state (URL) operation failed. */
public class StateException extends Exception {

	private static final long serialVersionUID = 1L;

	public StateException(String message) {
		super(message);
	}

	public StateException(String message, Throwable cause) {
		super(message, cause);
	}
}
