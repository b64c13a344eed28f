// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.propertybroker.service;

/** The property broker could not answer. */
public class AccessFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessFailedException(String message) {
		super(message);
	}
}
